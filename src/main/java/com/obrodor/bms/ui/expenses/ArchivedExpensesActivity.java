/*
 * Lists expenses the server holds as archived and lets the user restore each one or delete it
 * permanently, with a confirmation dialog in front of both actions. loadArchived fetches the list
 * into ArchivedAdapter and switches between the list and the empty-state view. Both row actions
 * post the row's id and, when the server reports success, call loadArchived again so the list
 * matches the server. If a fetch fails and the reply's data carries "premium_required", the list
 * is hidden and a dialog offers to send the user to MainActivity with an "open_premium" extra.
 */
package com.obrodor.bms.ui.expenses;

import android.app.Dialog;
import android.content.Intent;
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

public class ArchivedExpensesActivity extends AppCompatActivity {
    private SessionManager session;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LinearLayout emptyState;
    private ArchivedAdapter adapter;

    /**
     * Turns server category keys into display labels. onBindViewHolder shows a key that is not in
     * the map as its raw text.
     */
    private static final Map<String,String> CAT_MAP = new HashMap<String,String>(){{
        put("electricity","বিল ও ইউটিলিটি"); put("rent","ভাড়া"); put("salary","বেতন");
        put("transport","পরিবহন"); put("marketing","মার্কেটিং"); put("maintenance","রক্ষণাবেক্ষণ");
        put("food","খাবার"); put("other","অন্যান্য");
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archived_expenses);
        getWindow().setStatusBarColor(0xFF1A237E);

        session = new SessionManager(this);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        emptyState = findViewById(R.id.emptyState);

        adapter = new ArchivedAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        loadArchived();
    }

    /**
     * Posts an empty JSON object, and the token alone decides which records come back. The reply
     * must carry data.expenses as an array; any other shape is only logged.
     */
    private void loadArchived() {
        progressBar.setVisibility(View.VISIBLE);
        String token = session.getToken();
        try {
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, "https://bms-api.example/api/get_archived_expenses.php", new JSONObject(),
                response -> {
                    progressBar.setVisibility(View.GONE);
                    try {
                        if (response.getBoolean("success")) {
                            JSONArray expenses = response.getJSONObject("data").getJSONArray("expenses");
                            adapter.setData(expenses);
                            // An empty array shows the empty-state view instead of a blank list.
                            if (expenses.length() == 0) { recyclerView.setVisibility(View.GONE); emptyState.setVisibility(View.VISIBLE); }
                            else { recyclerView.setVisibility(View.VISIBLE); emptyState.setVisibility(View.GONE); }
                        } else {
                            JSONObject data = response.optJSONObject("data");
                            // A failure reply that does not flag premium_required just shows the
                            // server's message.
                            if (data != null && data.optBoolean("premium_required")) showPremiumLock();
                            else Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> { progressBar.setVisibility(View.GONE); Toast.makeText(this,"ইন্টারনেট সমস্যা",Toast.LENGTH_SHORT).show(); }
            ) {
                @Override public Map<String,String> getHeaders() throws AuthFailureError {
                    Map<String,String> h = new HashMap<>(); h.put("Authorization",token); h.put("Content-Type","application/json"); return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Sets RESULT_OK on success so the caller can tell something changed, then reloads the list.
     */
    private void restore(int expenseId) {
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject(); body.put("expense_id", expenseId);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, "https://bms-api.example/api/restore_expense.php", body,
                response -> {
                    try {
                        // The server message is shown before success is checked, so it appears for
                        // failures too.
                        Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        if (response.getBoolean("success")) { setResult(RESULT_OK); loadArchived(); }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show()
            ) {
                @Override public Map<String,String> getHeaders() throws AuthFailureError {
                    Map<String,String> h = new HashMap<>(); h.put("Authorization",token); h.put("Content-Type","application/json"); return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Same request pattern as restore(), but success only reloads the list and does not set a
     * result.
     */
    private void permanentDelete(int expenseId) {
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject(); body.put("expense_id", expenseId);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, "https://bms-api.example/api/permanent_delete_expense.php", body,
                response -> {
                    try {
                        Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        if (response.getBoolean("success")) loadArchived();
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show()
            ) {
                @Override public Map<String,String> getHeaders() throws AuthFailureError {
                    Map<String,String> h = new HashMap<>(); h.put("Authorization",token); h.put("Content-Type","application/json"); return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Hides both the list and the empty state so that only the dialog is visible.
     */
    private void showPremiumLock() {
        recyclerView.setVisibility(View.GONE); emptyState.setVisibility(View.GONE);
        Dialog dialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout's own background show, and the
        // dim is set to half.
        if (dialog.getWindow() != null) { dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT)); dialog.getWindow().setDimAmount(0.5f); }
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_limit, null);
        android.widget.TextView tvTitle = view.findViewById(R.id.tvDialogTitle);
        android.widget.TextView tvMsg = view.findViewById(R.id.tvDialogMsg);
        android.view.View tvLimitCount = view.findViewById(R.id.tvLimitCount);
        LinearLayout btnPremium = view.findViewById(R.id.btnPremium);
        tvTitle.setText("প্রিমিয়াম প্রয়োজন");
        tvMsg.setText("আর্কাইভ দেখতে এবং খরচ পুনরুদ্ধার করতে প্রিমিয়াম সাবস্ক্রিপশন নিন।");
        // The shared limit dialog layout has a count view that this message does not use.
        tvLimitCount.setVisibility(View.GONE);
        // CLEAR_TOP brings an existing MainActivity forward, and finish() closes this screen too.
        btnPremium.setOnClickListener(v -> { dialog.dismiss(); Intent i = new Intent(this, MainActivity.class); i.putExtra("open_premium", true); i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(i); finish(); });
        dialog.setContentView(view);
        // The width is set after setContentView, at 85% of the screen width: 1080 px gives 918 px.
        dialog.getWindow().setLayout((int)(getResources().getDisplayMetrics().widthPixels * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Holds the JSONArray from the last fetch and builds rows straight from it.
     */
    private class ArchivedAdapter extends RecyclerView.Adapter<ArchivedAdapter.VH> {
        private JSONArray data = new JSONArray();
        /**
         * Replaces the whole array and redraws every row.
         */
        void setData(JSONArray d) { data=d; notifyDataSetChanged(); }

        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archived_expense, parent, false);
            return new VH(v);
        }

        @Override public void onBindViewHolder(VH h, int pos) {
            try {
                JSONObject expense = data.getJSONObject(pos);
                String cat = expense.optString("category", "other");
                h.tvCategory.setText(CAT_MAP.containsKey(cat) ? CAT_MAP.get(cat) : cat);
                // The number is formatted with the default locale's grouping, so 12345.5 shows as
                // "12,345.50" in an English locale, prefixed by the session currency.
                h.tvAmount.setText(session.getCurrency() + String.format("%,.2f", expense.optDouble("amount",0)));
                h.tvDate.setText(expense.optString("expense_date",""));
                String deletedAt = expense.optString("deleted_at","");
                // Keeps only the first 10 characters, the date part of a "yyyy-MM-dd hh:mm:ss"
                // style value; shorter strings are shown whole.
                h.tvDeletedAt.setText(deletedAt.length() >= 10 ? deletedAt.substring(0,10) : deletedAt);

                // A row without "id" sends 0 to the server.
                int id = expense.optInt("id", 0);

                // Listeners are set again on every bind because holders are recycled; each lambda
                // captures this row's id.
                h.btnRestore.setOnClickListener(v ->
                    new AlertDialog.Builder(ArchivedExpensesActivity.this)
                        .setTitle("পুনরুদ্ধার করবেন?")
                        .setMessage("এই খরচ পুনরুদ্ধার করবেন?")
                        .setPositiveButton("হ্যাঁ", (d, w) -> restore(id))
                        .setNegativeButton("না", null).show()
                );

                h.btnDelete.setOnClickListener(v ->
                    new AlertDialog.Builder(ArchivedExpensesActivity.this)
                        .setTitle("স্থায়ীভাবে মুছবেন?")
                        .setMessage("সতর্কতা! এই খরচ চিরতরে মুছে যাবে!")
                        .setPositiveButton("মুছুন", (d, w) -> permanentDelete(id))
                        .setNegativeButton("বাতিল", null).show()
                );
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        @Override public int getItemCount() { return data.length(); }

        /**
         * Looks up the row's views once so that binding does not search the layout again.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvCategory, tvAmount, tvDate, tvDeletedAt;
            LinearLayout btnRestore, btnDelete;
            VH(View v) {
                super(v);
                tvCategory = v.findViewById(R.id.tvCategory);
                tvAmount = v.findViewById(R.id.tvAmount);
                tvDate = v.findViewById(R.id.tvDate);
                tvDeletedAt = v.findViewById(R.id.tvDeletedAt);
                btnRestore = v.findViewById(R.id.btnRestore);
                btnDelete = v.findViewById(R.id.btnDelete);
            }
        }
    }
}
