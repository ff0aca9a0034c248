/*
 * Binds product JSON objects to RecyclerView rows that show prices, stock with a low-stock badge
 * and the profit per unit, and sends row actions back to the owning ProductsFragment. setData
 * loads a fresh server array into both lists, and filter narrows the shown list by name without
 * touching the full one. Each bind wires edit to start the product form for a result, and delete
 * to a confirmation dialog that calls the fragment. The currency symbol is fixed when the adapter
 * is built.
 */
package com.obrodor.bms.ui.products;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obrodor.bms.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists products from the server's JSON. allItems holds the full last-loaded list; items holds
 * the subset currently shown, which filter rebuilds from allItems.
 */
public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.VH> {

    private List<JSONObject> items    = new ArrayList<>();
    private List<JSONObject> allItems = new ArrayList<>();
    /**
     * Used both to start the edit screen for a result and to carry out deletes, so rows never talk
     * to the server themselves.
     */
    private ProductsFragment fragment;
    /**
     * Captured once, so a currency changed later appears only in a newly built adapter.
     */
    private String currency;

    public ProductsAdapter(ProductsFragment fragment, String currency) {
        this.fragment = fragment;
        this.currency = currency;
    }

    /**
     * Replaces both lists with the array's entries, so any earlier search is dropped until filter
     * runs again. An entry that can't be read as an object is skipped in both lists.
     */
    public void setData(JSONArray arr) {
        items.clear(); allItems.clear();
        for (int i = 0; i < arr.length(); i++) {
            // Both lists receive the same object from the array, so items always holds references
            // into allItems.
            try { items.add(arr.getJSONObject(i)); allItems.add(arr.getJSONObject(i)); }
            catch (Exception e) { e.printStackTrace(); }
        }
        notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on the name, always against allItems. An empty query
     * restores every row; q must not be null.
     */
    public void filter(String q) {
        // items is rebuilt from scratch on every call, so a new search never narrows a list that
        // an earlier search already narrowed.
        items.clear();
        if (q.isEmpty()) {
            items.addAll(allItems);
        } else {
            for (JSONObject p : allItems) {
                String name = p.optString("name", "").toLowerCase();
                // For example, "rice" and "Rice" both match a product named "Basmati Rice".
                if (name.contains(q.toLowerCase())) items.add(p);
            }
        }
        notifyDataSetChanged();
    }

    @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {
        try {
            JSONObject p = items.get(pos);
            // A missing id becomes 0, and that 0 is what the edit and delete actions receive.
            final int    productId   = p.optInt("id", 0);
            // Captured for the confirmation message, which quotes the name.
            final String productName = p.optString("name", "");
            String category = p.optString("category", "");
            String unit     = p.optString("unit", "");
            // Missing prices read as 0, so a product with no purchase price shows its whole sale
            // price as profit.
            double buy      = p.optDouble("purchase_price", 0);
            double sale     = p.optDouble("sale_price", 0);
            double stock    = p.optDouble("stock_quantity", 0);
            // Without min_stock_level the threshold is 5, so a stock of 5 shows the low-stock
            // badge and a stock of 6 does not.
            double minStock = p.optDouble("min_stock_level", 5);

            h.tvProductName.setText(productName);
            // optString turns a JSON null into the text "null", so that counts as missing too.
            boolean hasCat = !category.isEmpty() && !category.equals("null");
            h.tvProductCategory.setText(hasCat ? category : "ক্যাটাগরি নেই");
            h.tvProductCategory.setTextColor(hasCat ? 0xFF1A237E : 0xFFAAAAAA);

            h.tvPurchasePrice.setText("ক্রয়: " + currency + String.format("%,.2f", buy));
            h.tvSalePrice.setText("বিক্রয়: " + currency + String.format("%,.2f", sale));
            // Stock is rounded to a whole number before the unit, so 2.5 pcs shows as "3 pcs".
            h.tvStock.setText(String.format("%.0f %s", stock, unit));

            // Low stock means stock at or below the minimum level, the same rule as the "low"
            // filter. Both branches set the views because holders are recycled.
            if (stock <= minStock) {
                h.tvStockBadge.setVisibility(View.VISIBLE);
                h.tvStockBadge.setText("⚠ লো স্টক");
                h.tvStockBadge.setBackgroundResource(R.drawable.badge_due);
                h.tvStockBadge.setTextColor(0xFFC62828);
                h.tvStock.setTextColor(0xFFC62828);
            } else {
                h.tvStockBadge.setVisibility(View.GONE);
                h.tvStock.setTextColor(0xFF2E7D32);
            }

            // Profit per unit, e.g. buy 80 and sell 100 shows "লাভ ৳20.00"; a loss shows red.
            double profit = sale - buy;
            // A zero margin counts as profit and shows "লাভ" with 0.00 in green.
            boolean isLoss = profit < 0;
            // Math.abs drops the sign because the leading word already tells gain from loss: buy
            // 120 and sell 100 shows "ক্ষতি" with 20.00.
            h.tvProfitChip.setText((isLoss ? "ক্ষতি " : "লাভ ") + currency + String.format("%,.2f", Math.abs(profit)));
            h.tvProfitChip.setBackgroundResource(isLoss ? R.drawable.badge_due : R.drawable.chip_green);
            h.tvProfitChip.setTextColor(isLoss ? 0xFFC62828 : 0xFF2E7D32);

            // Started through the fragment, so its onActivityResult sees request code 300 and
            // reloads after a save.
            h.btnEdit.setOnClickListener(v -> {
                Intent i = new Intent(v.getContext(), AddProductActivity.class);
                i.putExtra("product_id",   productId);
                // Sends the whole row as JSON text so the edit screen can prefill from it.
                i.putExtra("product_data", p.toString());
                fragment.startActivityForResult(i, 300);
            });

            // Nothing is deleted until the user confirms. The fragment then sends the request and
            // reloads.
            h.btnDelete.setOnClickListener(v -> new AlertDialog.Builder(v.getContext())
                    .setTitle("পণ্য মুছুন")
                    .setMessage("\"" + productName + "\" মুছে ফেলবেন?")
                    .setPositiveButton("হ্যাঁ, মুছুন", (d, w) -> fragment.deleteProduct(productId))
                    .setNegativeButton("না", null).show());

        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Counts the shown subset, not allItems.
     */
    @Override public int getItemCount() { return items.size(); }

    /**
     * Looks up each row's views once when the row is inflated. The edit and delete targets are
     * whole layouts, not buttons.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvProductName, tvProductCategory, tvPurchasePrice, tvSalePrice, tvStock, tvStockBadge, tvProfitChip;
        LinearLayout btnEdit, btnDelete;

        VH(View v) {
            super(v);
            tvProductName     = v.findViewById(R.id.tvProductName);
            tvProductCategory = v.findViewById(R.id.tvProductCategory);
            tvPurchasePrice   = v.findViewById(R.id.tvPurchasePrice);
            tvSalePrice       = v.findViewById(R.id.tvSalePrice);
            tvStock           = v.findViewById(R.id.tvStock);
            tvStockBadge      = v.findViewById(R.id.tvStockBadge);
            tvProfitChip      = v.findViewById(R.id.tvProfitChip);
            btnEdit           = v.findViewById(R.id.btnEdit);
            btnDelete         = v.findViewById(R.id.btnDelete);
        }
    }
}
