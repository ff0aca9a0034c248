/*
 * Shows the user's archived purchases in a list and lets them restore or permanently delete each
 * one. onCreate wires the views and calls loadArchived, which posts to the server with the session
 * token as the Authorization header and hands the returned purchases array to ArchivedAdapter.
 * Each row's buttons open a confirmation dialog whose positive choice calls restore or
 * permanentDelete, and a successful reply to either triggers loadArchived again so the list
 * matches the server. When a load fails with premium_required set inside data, showPremiumLock
 * hides the list and shows an upgrade dialog instead.
 */
package com.obrodor.bms.ui.purchases;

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

import androidx.annotation.NonNull;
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

public class ArchivedPurchasesActivity extends AppCompatActivity {

    /**
     * All five fields are assigned in onCreate before loadArchived is first called, so the network
     * callbacks can use them without null checks.
     */
    private ProgressBar    progressBar;
    private RecyclerView   recyclerView;
    private LinearLayout   emptyState;
    private SessionManager session;
    /**
     * A single adapter instance lives for the whole activity; each successful load swaps in a new
     * array rather than appending to the old one.
     */
    private ArchivedAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archived_purchases);
        getWindow().setStatusBarColor(0xFF1A237E);

        session    = new SessionManager(this);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        emptyState  = findViewById(R.id.emptyState);

        // The adapter is attached before loadArchived runs, so the response callback always has an
        // adapter to feed.
        adapter = new ArchivedAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        loadArchived();
    }

    private void loadArchived() {
        // The progress bar is hidden in both the response and error callbacks. The response
        // callback hides it before parsing, so a malformed reply cannot leave it spinning.
        progressBar.setVisibility(View.VISIBLE);
        // The token is read once, when the request is built, and captured by getHeaders. A token
        // change after this point does not affect a request already queued.
        String token = session.getToken();
        try {
            // The body is an empty JSON object, so the server can tell which user is asking only
            // from the Authorization header.
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://bms.example/api/get_archived_purchases.php",
                    new JSONObject(),
                    response -> {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // On failure, premium_required inside data selects the lock dialog and
                            // any other failure shows the server's message. The return skips the
                            // list update, so rows from a previous load stay on screen.
                            if (!response.getBoolean("success")) {
                                JSONObject data = response.optJSONObject("data");
                                if (data != null && data.optBoolean("premium_required", false)) {
                                    showPremiumLock();
                                } else {
                                    Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }
                            // getJSONObject and getJSONArray throw when data or purchases is
                            // missing. The catch below swallows that, leaving the list and the
                            // visibility of both views as they were.
                            JSONArray list = response.getJSONObject("data").getJSONArray("purchases");
                            adapter.setData(list);
                            // Only one of the list and the empty-state view is visible at a time.
                            // For example, zero purchases shows the empty state and three shows
                            // the list.
                            if (list.length() == 0) {
                                recyclerView.setVisibility(View.GONE);
                                emptyState.setVisibility(View.VISIBLE);
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyState.setVisibility(View.GONE);
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> { progressBar.setVisibility(View.GONE);
                        Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show(); }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    // The token is sent exactly as SessionManager returns it, with no scheme
                    // prefix added here.
                    h.put("Authorization", token);
                    h.put("Content-Type",  "application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Restores one archived purchase by id. Unlike loadArchived, it shows no progress indicator
     * while the request is in flight.
     */
    private void restore(int purchaseId) {
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("purchase_id", purchaseId);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://bms.example/api/restore_purchase.php",
                    body,
                    response -> {
                        try {
                            Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                            // RESULT_OK is set before reloading so a caller that started this
                            // screen for a result learns that something was restored. Nothing here
                            // resets it, so it stays OK even if a later restore fails.
                            if (response.getBoolean("success")) { setResult(RESULT_OK); loadArchived(); }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show()) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type",  "application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Built the same way as restore, but a successful delete only reloads the list and leaves the
     * activity result untouched.
     */
    private void permanentDelete(int purchaseId) {
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("purchase_id", purchaseId);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://bms.example/api/permanent_delete_purchase.php",
                    body,
                    response -> {
                        try {
                            Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                            if (response.getBoolean("success")) loadArchived();
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show()) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type",  "application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void showPremiumLock() {
        // Both views are hidden so neither stale rows nor the empty-state message show behind the
        // dialog.
        recyclerView.setVisibility(View.GONE);
        emptyState.setVisibility(View.GONE);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            // The transparent background lets the inflated layout's own shape show through, while
            // the 0.5 dim darkens the screen behind it by half.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setDimAmount(0.5f);
        }

        // The dialog_limit layout is reused here. Its count view is hidden because this lock has
        // no number to show.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_limit, null);
        TextView tvTitle    = v.findViewById(R.id.tvDialogTitle);
        TextView tvMsg      = v.findViewById(R.id.tvDialogMsg);
        View     tvCount    = v.findViewById(R.id.tvLimitCount);
        LinearLayout btnPremium = v.findViewById(R.id.btnPremium);

        tvTitle.setText("প্রিমিয়াম প্রয়োজন");
        tvMsg.setText("আর্কাইভ দেখতে এবং ক্রয় পুনরুদ্ধার করতে প্রিমিয়াম সাবস্ক্রিপশন নিন।");
        tvCount.setVisibility(View.GONE);

        btnPremium.setOnClickListener(click -> {
            dialog.dismiss();
            // The open_premium extra is passed to MainActivity, CLEAR_TOP is set on the intent,
            // and finish removes this screen from the back stack.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("open_premium", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        dialog.setContentView(v);
        // The width is 85% of the screen width. For example, 1080 px wide gives (int)(1080 × 0.85)
        // = 918 px. The height wraps the content.
        dialog.getWindow().setLayout(
            (int)(getResources().getDisplayMetrics().widthPixels * 0.85f),
            LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Keeps the raw JSONArray and reads fields from it only when a row is bound, so no model
     * objects are built.
     */
    private class ArchivedAdapter extends RecyclerView.Adapter<ArchivedAdapter.VH> {
        private JSONArray data = new JSONArray();
        /**
         * Replaces the reference outright and redraws every row; passing the same array instance
         * still triggers a full refresh.
         */
        void setData(JSONArray d) { data = d; notifyDataSetChanged(); }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archived_purchase, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            try {
                JSONObject p = data.getJSONObject(pos);
                // A missing id produces the label "PUR-" with nothing after it.
                h.tvInvoice.setText("PUR-" + p.optString("id", ""));
                // The amount is the currency prefix plus two decimals with grouping in the default
                // locale. For example, 1234.5 becomes "1,234.50".
                h.tvTotal.setText(session.getCurrency() + String.format("%,.2f", p.optDouble("grand_total", 0)));
                h.tvSupplier.setText(p.optString("supplier_name", "সাপ্লায়ার নেই"));
                double due = p.optDouble("due_amount", 0);
                // A due amount of zero or less, or a missing one, leaves the due text blank.
                h.tvDue.setText(due > 0 ? session.getCurrency() + String.format("%,.2f", due) + " বাকি" : "");
                h.tvDate.setText(p.optString("purchase_date", ""));
                // deleted_at — show just date part
                String delAt = p.optString("deleted_at", "");
                // Keeps only the first 10 characters of deleted_at. A 19-character "date time"
                // value shrinks to its date part, and shorter strings are shown whole.
                h.tvDeletedAt.setText(delAt.length() >= 10 ? delAt.substring(0, 10) : delAt);

                // The id is captured by both click listeners; a missing id defaults to 0 and would
                // be sent as purchase_id 0. Rebinding a recycled holder replaces the listeners, so
                // an old row's id cannot leak into a new one.
                int id = p.optInt("id", 0);
                h.btnRestore.setOnClickListener(v ->
                    new AlertDialog.Builder(ArchivedPurchasesActivity.this)
                        .setTitle("পুনরুদ্ধার করবেন?")
                        .setMessage("এই ক্রয় পুনরুদ্ধার করবেন?")
                        .setPositiveButton("হ্যাঁ", (d, w) -> restore(id))
                        .setNegativeButton("না", null).show());

                h.btnDelete.setOnClickListener(v ->
                    new AlertDialog.Builder(ArchivedPurchasesActivity.this)
                        .setTitle("স্থায়ীভাবে মুছবেন?")
                        .setMessage("সতর্কতা! মুছলে স্টক কমবে এবং সাপ্লায়ারের বাকি কমবে!")
                        .setPositiveButton("মুছুন", (d, w) -> permanentDelete(id))
                        .setNegativeButton("বাতিল", null).show());
            } catch (Exception e) { e.printStackTrace(); }
        }

        /**
         * The count follows the current array, so an empty or replaced array is reflected as soon
         * as setData notifies.
         */
        @Override public int getItemCount() { return data.length(); }

        /**
         * Looks up each row's views once when the holder is created, so onBindViewHolder only sets
         * text and listeners.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvInvoice, tvTotal, tvSupplier, tvDue, tvDate, tvDeletedAt;
            LinearLayout btnRestore, btnDelete;
            VH(View v) {
                super(v);
                tvInvoice   = v.findViewById(R.id.tvInvoice);
                tvTotal     = v.findViewById(R.id.tvTotal);
                tvSupplier  = v.findViewById(R.id.tvSupplier);
                tvDue       = v.findViewById(R.id.tvDue);
                tvDate      = v.findViewById(R.id.tvDate);
                tvDeletedAt = v.findViewById(R.id.tvDeletedAt);
                btnRestore  = v.findViewById(R.id.btnRestore);
                btnDelete   = v.findViewById(R.id.btnDelete);
            }
        }
    }
}
