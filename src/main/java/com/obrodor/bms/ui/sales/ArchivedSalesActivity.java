/*
 * Shows the signed-in user's archived sales from a server and lets each one be restored or deleted
 * for good. On create, loadArchived posts to the server and fills the inner adapter with the
 * returned sales array, or shows a premium lock when the server flags it. Each row's buttons open
 * a confirmation dialog that calls restore or permanentDelete, and on success both reload the list
 * through loadArchived. The session supplies the token for every request header and the currency
 * prefix for amounts, and a successful restore sets RESULT_OK for the caller.
 */
package com.obrodor.bms.ui.sales;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obrodor.bms.MainActivity;
import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchivedSalesActivity extends AppCompatActivity {

    /**
     * Shown only while loadArchived is waiting; restore and permanentDelete run without it.
     */
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Shown in place of the list when the server returns an empty sales array.
     */
    private LinearLayout emptyState;
    /**
     * A single adapter lives for the whole activity; each load replaces its array rather than
     * creating a new adapter.
     */
    private ArchivedAdapter adapter;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archived_sales);
        getWindow().setStatusBarColor(0xFF1A237E);

        session     = new SessionManager(this);
        progressBar = findViewById(R.id.progressBar);
        recyclerView= findViewById(R.id.recyclerView);
        emptyState  = findViewById(R.id.emptyState);

        // The adapter must exist before loadArchived runs, because the response callback writes
        // into it.
        adapter = new ArchivedAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        loadArchived();
    }

    /**
     * Posts an empty JSON body. A reply with success false either opens the premium lock, when
     * data.premium_required is true, or shows the server message. A successful reply must carry
     * data.sales, which becomes the list.
     */
    private void loadArchived() {
        progressBar.setVisibility(View.VISIBLE);
        String token = session.getToken();

        try {
            JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                "https://bizapp.example/api/get_archived_sales.php",
                new JSONObject(),

                response -> {
                    // The spinner is hidden before parsing, so it goes away even if the reply
                    // turns out malformed.
                    progressBar.setVisibility(View.GONE);
                    try {
                        // getBoolean throws when "success" is missing; the catch below then only
                        // logs it, and the list keeps its earlier contents.
                        if (!response.getBoolean("success")) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null && data.optBoolean("premium_required")) {
                                showPremiumLock();
                            } else {
                                Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                            // Returning here leaves the adapter and both views as they were before
                            // this load.
                            return;
                        }
                        JSONArray arr = response.getJSONObject("data").getJSONArray("sales");
                        adapter.setData(arr);
                        // The views are chosen by array size: with 0 sales the list is GONE and
                        // the empty view is VISIBLE, with 3 sales the reverse.
                        recyclerView.setVisibility(arr.length() == 0 ? View.GONE : View.VISIBLE);
                        emptyState.setVisibility(arr.length() == 0 ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Volley sends network and HTTP failures here, and the user gets one fixed
                    // toast for all of them.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
                }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            // Volley runs the request off the main thread and delivers both callbacks on the main
            // thread, so they can touch views directly.
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Sends {"sale_id": id}. The server message is shown whether or not it worked; only a true
     * "success" marks the result and reloads the list.
     */
    private void restore(int saleId) {
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("sale_id", saleId);
            JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                "https://bizapp.example/api/restore_sale.php",
                body,
                response -> {
                    try {
                        Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        if (response.getBoolean("success")) {
                            // The result stays RESULT_OK until the activity finishes, so the
                            // caller learns that at least one sale came back.
                            setResult(RESULT_OK);
                            loadArchived();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show()
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Same request shape as restore, but a successful delete only reloads and leaves the activity
     * result untouched.
     */
    private void permanentDelete(int saleId) {
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("sale_id", saleId);
            JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                "https://bizapp.example/api/permanent_delete_sale.php",
                body,
                response -> {
                    try {
                        Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        if (response.getBoolean("success")) loadArchived();
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show()
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Hides both the list and the empty view so nothing shows behind the dialog. The dialog is not
     * cancelable, which turns off dismissal by back press and by outside touch.
     */
    private void showPremiumLock() {
        recyclerView.setVisibility(View.GONE);
        emptyState.setVisibility(View.GONE);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setDimAmount(0.5f);
        }

        // Inflated with a null parent because the view becomes the dialog's content below.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_limit, null);
        TextView tvTitle  = v.findViewById(R.id.tvDialogTitle);
        TextView tvMsg    = v.findViewById(R.id.tvDialogMsg);
        View tvCount      = v.findViewById(R.id.tvLimitCount);
        LinearLayout btnPremium = v.findViewById(R.id.btnPremium);

        tvTitle.setText("প্রিমিয়াম প্রয়োজন");
        tvMsg.setText("আর্কাইভ দেখতে এবং বিক্রয় পুনরুদ্ধার করতে প্রিমিয়াম সাবস্ক্রিপশন নিন।");
        // The shared limit layout has a count field that does not apply here, so it is hidden.
        tvCount.setVisibility(View.GONE);
        btnPremium.setOnClickListener(vv -> {
            dialog.dismiss();
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("open_premium", true);
            // CLEAR_TOP brings an existing MainActivity to the top with the open_premium extra,
            // and finish removes this screen as well.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        });

        dialog.setContentView(v);
        // Width is 85% of the screen, e.g. 1080 px gives (int) 918.0 = 918 px, while height
        // follows the content.
        dialog.getWindow().setLayout(
            (int)(getResources().getDisplayMetrics().widthPixels * 0.85f),
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dialog.show();
    }

    // ── RecyclerView Adapter ─────────────────────────────────────

    private class ArchivedAdapter extends RecyclerView.Adapter<ArchivedAdapter.VH> {

        /**
         * Starts empty, so the list shows no rows before the first load completes.
         */
        private JSONArray data = new JSONArray();

        /**
         * Swaps in the whole array and rebinds every row; the array is kept by reference.
         */
        void setData(JSONArray arr) { this.data = arr; notifyDataSetChanged(); }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_archived_sale, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int i) {
            try {
                // getJSONObject throws if the element is not an object; the catch below logs it
                // and stops binding that row.
                JSONObject s = data.getJSONObject(i);

                // The id is read as text with the prefix added, e.g. id 42 shows "INV-42".
                h.tvInvoice.setText("INV-" + s.optString("id", ""));
                // "%,.2f" uses the default locale, e.g. 12345.5 becomes "12,345.50" under an
                // English locale; a missing total shows 0.00.
                h.tvTotal.setText(session.getCurrency() + String.format("%,.2f",
                        s.optDouble("grand_total", 0)));
                // The fallback label is used when customer_name is absent from the sale.
                h.tvCustomer.setText(s.optString("customer_name", "ক্যাশ বিক্রয়"));

                double due = s.optDouble("due_amount", 0);
                // The due line appears only for a positive amount; zero or a missing value leaves
                // it blank.
                h.tvDue.setText(due > 0 ? session.getCurrency() + String.format("%,.2f", due) + " বাকি" : "");

                h.tvDate.setText(s.optString("sale_date", ""));

                String deletedAt = s.optString("deleted_at", "");
                // Keeps only the first ten characters of deleted_at; shorter strings are shown
                // whole.
                h.tvDeletedAt.setText(deletedAt.length() >= 10 ? deletedAt.substring(0, 10) : deletedAt);

                // A missing id gives 0. Both click listeners below capture this value.
                int saleId = s.optInt("id", 0);

                // Listeners are set again on every bind, so a recycled holder always acts on the
                // sale it currently shows.
                h.btnRestore.setOnClickListener(v -> {
                    new AlertDialog.Builder(ArchivedSalesActivity.this)
                        .setTitle("পুনরুদ্ধার করবেন?")
                        .setMessage("এই বিক্রয় পুনরুদ্ধার করবেন?")
                        .setPositiveButton("হ্যাঁ", (d, w) -> restore(saleId))
                        .setNegativeButton("না", null)
                        .show();
                });

                // Asks for confirmation before the irreversible delete, whose warning text is
                // shown in the dialog.
                h.btnDelete.setOnClickListener(v -> {
                    new AlertDialog.Builder(ArchivedSalesActivity.this)
                        .setTitle("স্থায়ীভাবে মুছবেন?")
                        .setMessage("সতর্কতা! মুছলে স্টক ফেরত যাবে এবং কাস্টমারের বাকি কমবে!")
                        .setPositiveButton("মুছুন", (d, w) -> permanentDelete(saleId))
                        .setNegativeButton("বাতিল", null)
                        .show();
                });

            } catch (Exception e) { e.printStackTrace(); }
        }

        @Override
        public int getItemCount() { return data.length(); }

        /**
         * Holds the row's views, looked up once when the holder is created, so binding does no
         * further view lookups.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvInvoice, tvTotal, tvCustomer, tvDue, tvDate, tvDeletedAt;
            LinearLayout btnRestore, btnDelete;
            VH(View v) {
                super(v);
                tvInvoice   = v.findViewById(R.id.tvInvoice);
                tvTotal     = v.findViewById(R.id.tvTotal);
                tvCustomer  = v.findViewById(R.id.tvCustomer);
                tvDue       = v.findViewById(R.id.tvDue);
                tvDate      = v.findViewById(R.id.tvDate);
                tvDeletedAt = v.findViewById(R.id.tvDeletedAt);
                btnRestore  = v.findViewById(R.id.btnRestore);
                btnDelete   = v.findViewById(R.id.btnDelete);
            }
        }
    }
}
