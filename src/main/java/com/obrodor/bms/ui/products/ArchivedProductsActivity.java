package com.obrodor.bms.ui.products;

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

/**
 * Lists archived products fetched from the server and lets the user restore or permanently delete
 * each one. Every successful action reloads the whole list from the server.
 */
public class ArchivedProductsActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LinearLayout emptyState;
    private ArchivedAdapter adapter;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archived_products);
        getWindow().setStatusBarColor(0xFF1A237E);

        session     = new SessionManager(this);
        progressBar = findViewById(R.id.progressBar);
        recyclerView= findViewById(R.id.recyclerView);
        emptyState  = findViewById(R.id.emptyState);

        adapter = new ArchivedAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        loadArchived();
    }

    private void loadArchived() {
        progressBar.setVisibility(View.VISIBLE);
        String token = session.getToken();

        try {
            JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                "https://bms-backend.example/api/get_archived_products.php",
                new JSONObject(),

                response -> {
                    progressBar.setVisibility(View.GONE);
                    try {
                        // A failed response with data.premium_required set opens the blocking
                        // premium dialog. Any other failure only shows the server's message.
                        if (!response.getBoolean("success")) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null && data.optBoolean("premium_required")) {
                                showPremiumLock();
                            } else {
                                Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        JSONArray arr = response.getJSONObject("data").getJSONArray("products");
                        adapter.setData(arr);
                        // Both visibilities are set so a reload after the last item is removed
                        // shows the empty state.
                        recyclerView.setVisibility(arr.length() == 0 ? View.GONE : View.VISIBLE);
                        emptyState.setVisibility(arr.length() == 0 ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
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
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void restore(int productId) {
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("product_id", productId);
            JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                "https://bms-backend.example/api/restore_product.php",
                body,
                response -> {
                    try {
                        Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        if (response.getBoolean("success")) {
                            // Only a restore sets RESULT_OK, so the products list reloads.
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

    private void permanentDelete(int productId) {
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("product_id", productId);
            JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                "https://bms-backend.example/api/permanent_delete_product.php",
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

    private void showPremiumLock() {
        // Both the list and the empty state are hidden, so nothing shows behind the locked dialog.
        recyclerView.setVisibility(View.GONE);
        emptyState.setVisibility(View.GONE);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The premium button is the only exit, and it also finishes this activity.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setDimAmount(0.5f);
        }

        View v = LayoutInflater.from(this).inflate(R.layout.dialog_limit, null);
        TextView tvTitle  = v.findViewById(R.id.tvDialogTitle);
        TextView tvMsg    = v.findViewById(R.id.tvDialogMsg);
        View tvCount      = v.findViewById(R.id.tvLimitCount);
        LinearLayout btnPremium = v.findViewById(R.id.btnPremium);

        tvTitle.setText("প্রিমিয়াম প্রয়োজন");
        tvMsg.setText("আর্কাইভ দেখতে এবং পণ্য পুনরুদ্ধার করতে প্রিমিয়াম সাবস্ক্রিপশন নিন।");
        tvCount.setVisibility(View.GONE);
        btnPremium.setOnClickListener(vv -> {
            dialog.dismiss();
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("open_premium", true);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        });

        dialog.setContentView(v);
        dialog.getWindow().setLayout(
            (int)(getResources().getDisplayMetrics().widthPixels * 0.85f),
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dialog.show();
    }

    // ── RecyclerView Adapter ─────────────────────────────────────

    private class ArchivedAdapter extends RecyclerView.Adapter<ArchivedAdapter.VH> {

        private JSONArray data = new JSONArray();

        void setData(JSONArray arr) { this.data = arr; notifyDataSetChanged(); }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_archived_product, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int i) {
            try {
                JSONObject p = data.getJSONObject(i);

                h.tvName.setText(p.optString("name", ""));
                String category = p.optString("category", "");
                h.tvCategory.setText(!category.isEmpty() && !category.equals("null") ? category : "ক্যাটাগরি নেই");
                h.tvSalePrice.setText(session.getCurrency() + String.format("%,.2f",
                        p.optDouble("sale_price", 0)));
                h.tvStock.setText(String.format("%.0f %s", p.optDouble("stock_quantity", 0),
                        p.optString("unit", "")));

                String deletedAt = p.optString("deleted_at", "");
                // Only the date part (first 10 characters) of the timestamp is shown.
                h.tvDeletedAt.setText(deletedAt.length() >= 10 ? deletedAt.substring(0, 10) : deletedAt);

                // A missing id becomes 0, and that 0 is what restore or delete would then send.
                int productId = p.optInt("id", 0);

                h.btnRestore.setOnClickListener(v -> {
                    new AlertDialog.Builder(ArchivedProductsActivity.this)
                        .setTitle("পুনরুদ্ধার করবেন?")
                        .setMessage("এই পণ্য পুনরুদ্ধার করবেন?")
                        .setPositiveButton("হ্যাঁ", (d, w) -> restore(productId))
                        .setNegativeButton("না", null)
                        .show();
                });

                h.btnDelete.setOnClickListener(v -> {
                    new AlertDialog.Builder(ArchivedProductsActivity.this)
                        .setTitle("স্থায়ীভাবে মুছবেন?")
                        .setMessage("সতর্কতা! এই পণ্য চিরতরে মুছে যাবে!")
                        .setPositiveButton("মুছুন", (d, w) -> permanentDelete(productId))
                        .setNegativeButton("বাতিল", null)
                        .show();
                });

            } catch (Exception e) { e.printStackTrace(); }
        }

        @Override
        public int getItemCount() { return data.length(); }

        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvCategory, tvSalePrice, tvStock, tvDeletedAt;
            LinearLayout btnRestore, btnDelete;
            VH(View v) {
                super(v);
                tvName      = v.findViewById(R.id.tvName);
                tvCategory  = v.findViewById(R.id.tvCategory);
                tvSalePrice = v.findViewById(R.id.tvSalePrice);
                tvStock     = v.findViewById(R.id.tvStock);
                tvDeletedAt = v.findViewById(R.id.tvDeletedAt);
                btnRestore  = v.findViewById(R.id.btnRestore);
                btnDelete   = v.findViewById(R.id.btnDelete);
            }
        }
    }
}
