/*
 * Shows sales records as rows in a RecyclerView, each row a JSONObject read with opt getters so
 * missing fields fall back to defaults. The owning SalesFragment pushes each loaded set through
 * updateList, and filter narrows the shown rows from the last full set by search text. Row buttons
 * call back into the fragment: view opens details, delete posts a request through the app's Volley
 * queue and asks the fragment to reload on success, and edit starts an edit screen from the row's
 * activity.
 */
package com.obrodor.bms.ui.sales;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obrodor.bms.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SalesAdapter extends RecyclerView.Adapter<SalesAdapter.SaleVH> {

    /**
     * Rows currently shown. filter() clears and refills this list in place, and getItemCount and
     * onBindViewHolder read only from it.
     */
    private List<JSONObject> list;
    /**
     * Last complete set from the constructor or updateList. filter always searches this list, so
     * an empty query restores every row.
     */
    private List<JSONObject> fullList;
    private String currency;
    /**
     * Supplies the session token, openDetail and loadSales for the row actions.
     */
    private SalesFragment fragment;

    public SalesAdapter(List<JSONObject> list, String currency, SalesFragment fragment) {
        // Both lists are copies, so filter() never clears the caller's own list.
        this.list     = new ArrayList<>(list);
        this.fullList = new ArrayList<>(list);
        this.currency = currency;
        this.fragment = fragment;
    }

    /**
     * Copies newList, so the fragment can later clear or append to its own salesList without
     * changing the shown rows until the next call. Any active search is dropped, because both
     * lists become the full set.
     */
    public void updateList(List<JSONObject> newList) {
        this.list     = new ArrayList<>(newList);
        this.fullList = new ArrayList<>(newList);
        notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on invoice number or customer name. For example, q "42"
     * keeps a row whose invoice is "INV-0042". A null q would throw on isEmpty.
     */
    public void filter(String q) {
        list.clear();
        if (q.isEmpty()) {
            list.addAll(fullList);
        } else {
            String lower = q.toLowerCase();
            for (JSONObject s : fullList) {
                String inv      = s.optString("invoice_number","").toLowerCase();
                String customer = s.optString("customer_name","").toLowerCase();
                if (inv.contains(lower) || customer.contains(lower)) {
                    list.add(s);
                }
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SaleVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sale, parent, false);
        return new SaleVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SaleVH h, int pos) {
        JSONObject s = list.get(pos);
        String invoice  = s.optString("invoice_number","");
        String date     = s.optString("sale_date","");
        String customer = s.optString("customer_name","");
        // Missing amounts read as 0, so a row with no due_amount takes the settled branch below.
        double grand    = s.optDouble("grand_total",0);
        double paid     = s.optDouble("paid_amount",0);
        double due      = s.optDouble("due_amount",0);
        String payMethod = s.optString("payment_method","cash");

        // Also catches the literal text null, which optString can return for a JSON null value.
        if (customer.isEmpty() || customer.equals("null")) customer = "Walk-in Customer";

        h.tvInvoice.setText(invoice);
        h.tvDate.setText(date);
        h.tvCustomerName.setText(customer);
        // %,.0f rounds to whole units with the default locale's grouping, so 12345.6 shows as
        // 12,346 after the currency prefix.
        h.tvGrandTotal.setText("মোট: " + currency + String.format("%,.0f", grand));
        h.tvPaidAmount.setText("পেইড: " + currency + String.format("%,.0f", paid));
        h.tvDueAmount.setText("বাকি: "  + currency + String.format("%,.0f", due));
        h.tvPayMethod.setText(payMethod);

        // Status badge
        if (due <= 0) {
            // Status depends only on paid and due. A due of zero or less counts as settled;
            // otherwise any payment means partial, else unpaid. For example, grand 1000, paid 400,
            // due 600 takes the partial branch. Each branch also sets the due text colour, because
            // recycled rows keep colours from their previous binding.
            h.tvStatus.setText("✓ পরিশোধিত");
            h.tvStatus.setBackgroundResource(R.drawable.badge_paid);
            h.tvStatus.setTextColor(0xFF2E7D32);
            h.tvDueAmount.setTextColor(0xFF2E7D32);
        } else if (paid > 0) {
            h.tvStatus.setText("আংশিক");
            h.tvStatus.setBackgroundResource(R.drawable.badge_due);
            h.tvStatus.setTextColor(0xFFF57F17);
            h.tvDueAmount.setTextColor(0xFFC62828);
        } else {
            h.tvStatus.setText("বাকি");
            h.tvStatus.setBackgroundResource(R.drawable.badge_due);
            h.tvStatus.setTextColor(0xFFC62828);
            h.tvDueAmount.setTextColor(0xFFC62828);
        }

        // A missing id gives 0, which is still passed to the detail, delete and edit actions.
        int saleId = s.optInt("id", 0);
        h.btnView.setOnClickListener(v -> fragment.openDetail(saleId));

        // Delete asks for confirmation first. Only the positive button calls deleteSale; the
        // negative button just closes the dialog.
        h.btnDelete.setOnClickListener(v -> {
            new android.app.AlertDialog.Builder(v.getContext())
                    .setTitle("\u09ac\u09bf\u0995\u09cd\u09b0\u09af\u09bc \u09ae\u09c1\u099b\u09c1\u09a8")
                    .setMessage("\u098f\u0987 \u09ac\u09bf\u0995\u09cd\u09b0\u09af\u09bc \u09ae\u09c1\u099b\u09c7 \u09ab\u09c7\u09b2\u09ac\u09c7\u09a8?")
                    .setPositiveButton("হ্যাঁ, মুছুন", (dialog, which) -> deleteSale(saleId, v.getContext()))
                    .setNegativeButton("না", null)
                    .show();
        });

        h.btnEdit.setOnClickListener(v -> {
            // The row's context must be an Activity for the cast below. The result goes to that
            // activity, not to SalesFragment, which reloads in onResume.
            android.content.Intent intent = new android.content.Intent(v.getContext(), EditSaleActivity.class);
            intent.putExtra("sale_id", saleId);
            ((android.app.Activity)v.getContext()).startActivityForResult(intent, 100);
        });
    }

    /**
     * Posts {sale_id} with the session token. A true success shows a toast and makes the fragment
     * reload from page one. A false success shows the server's message, and a network error shows
     * a generic toast. A JSON error, including a reply without success, is only printed.
     */
    private void deleteSale(int saleId, android.content.Context ctx) {
        String token = fragment.session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("sale_id", saleId);
            com.android.volley.toolbox.JsonObjectRequest req = new com.android.volley.toolbox.JsonObjectRequest(
                    com.android.volley.Request.Method.POST,
                    "https://shopledger.example/api/delete_sale.php",
                    body,
                    response -> {
                        try {
                            if (response.getBoolean("success")) {
                                android.widget.Toast.makeText(ctx, "\u2713 \u09ac\u09bf\u0995\u09cd\u09b0\u09af\u09bc \u09ae\u09c1\u099b\u09c7 \u09ab\u09c7\u09b2\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7", android.widget.Toast.LENGTH_SHORT).show();
                                fragment.loadSales();
                            } else {
                                android.widget.Toast.makeText(ctx, response.optString("message"), android.widget.Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> android.widget.Toast.makeText(ctx, "ইন্টারনেট সমস্যা", android.widget.Toast.LENGTH_SHORT).show()
            ) {
                @Override
                public java.util.Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                    java.util.Map<String, String> headers = new java.util.HashMap<>();
                    // The token is sent as is, with no scheme prefix.
                    headers.put("Authorization", token);
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };
            // The request runs asynchronously. Volley delivers the response and error callbacks on
            // the main thread, so they can show toasts directly.
            com.obrodor.bms.utils.AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override public int getItemCount() { return list.size(); }

    /**
     * Looks up each row's views once per inflated layout, so each bind only sets text, colours and
     * listeners.
     */
    static class SaleVH extends RecyclerView.ViewHolder {
        TextView tvInvoice, tvDate, tvCustomerName, tvGrandTotal,
                tvPaidAmount, tvDueAmount, tvStatus, tvPayMethod;
        ImageView btnView, btnEdit, btnDelete;

        SaleVH(@NonNull View v) {
            super(v);
            tvInvoice      = v.findViewById(R.id.tvInvoice);
            tvDate         = v.findViewById(R.id.tvDate);
            tvCustomerName = v.findViewById(R.id.tvCustomerName);
            tvGrandTotal   = v.findViewById(R.id.tvGrandTotal);
            tvPaidAmount   = v.findViewById(R.id.tvPaidAmount);
            tvDueAmount    = v.findViewById(R.id.tvDueAmount);
            tvStatus       = v.findViewById(R.id.tvStatus);
            tvPayMethod    = v.findViewById(R.id.tvPayMethod);
            btnView        = v.findViewById(R.id.btnView);
            btnEdit        = v.findViewById(R.id.btnEdit);
            btnDelete      = v.findViewById(R.id.btnDelete);
        }
    }
}
