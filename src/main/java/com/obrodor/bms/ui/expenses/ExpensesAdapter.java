/*
 * Binds a list of expense JSON objects to rows, each showing a description, category, formatted
 * amount, date and payment-method badge, with edit and delete actions. setData stores the full set
 * in allItems, and items holds the rows currently shown. filter rebuilds items from allItems, and
 * the row count and every bind read items. Edit opens AddExpenseActivity with the row's data.
 * Delete asks for confirmation in a dialog, then hands the id back to the owning ExpensesFragment.
 */
package com.obrodor.bms.ui.expenses;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obrodor.bms.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpensesAdapter extends RecyclerView.Adapter<ExpensesAdapter.VH> {

    /**
     * Owning screen; the delete confirmation calls back into it to send the server request.
     */
    private final ExpensesFragment fragment;
    private String currency;
    /**
     * Visible rows, a subset of allItems after filter; the positions passed to onBindViewHolder
     * index this list.
     */
    private List<JSONObject> items    = new ArrayList<>();
    private List<JSONObject> allItems = new ArrayList<>();

    /**
     * These four arrays are parallel by index and must keep the same length and order. The lookup
     * loop is bounded by METHOD_KEYS, so a shorter sibling throws and the row is left partly
     * bound.
     */
    private static final String[] METHOD_KEYS = {"cash", "bkash", "nagad", "rocket", "bank"};
    private static final String[] METHOD_NAMES  = {"নগদ", "বিকাশ", "নগদ মোবাইল", "রকেট", "ব্যাংক"};
    private static final int[] METHOD_COLORS = {
        0xFF2E7D32, 0xFFC2185B, 0xFFE65100, 0xFF1565C0, 0xFF283593,
    };
    private static final int[] METHOD_BG = {
        R.drawable.chip_green,
        R.drawable.badge_due,
        R.drawable.icon_amber_bg,
        R.drawable.icon_blue_bg,
        R.drawable.icon_blue_bg,
    };

    public ExpensesAdapter(ExpensesFragment fragment, String currency) {
        this.fragment = fragment;
        this.currency = currency;
    }

    /**
     * Replaces both lists with the array's objects, so any earlier search result is dropped and
     * every row shows until filter runs again. An element that is not an object throws before
     * either add, so the two lists keep the same length.
     */
    public void setData(JSONArray arr) {
        items.clear(); allItems.clear();
        for (int i = 0; i < arr.length(); i++) {
            try { items.add(arr.getJSONObject(i)); allItems.add(arr.getJSONObject(i)); }
            catch (Exception e) { e.printStackTrace(); }
        }
        notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match against description or category; an empty query restores
     * the full list. For example, "rent" keeps an expense described as "Monthly Rent" and also one
     * whose category is "RENT".
     */
    public void filter(String q) {
        items.clear();
        if (q.isEmpty()) { items.addAll(allItems); }
        else {
            for (JSONObject expense : allItems) {
                String desc = expense.optString("description", "").toLowerCase();
                String cat  = expense.optString("category",    "").toLowerCase();
                if (desc.contains(q.toLowerCase()) || cat.contains(q.toLowerCase()))
                    items.add(expense);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expense, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        try {
            JSONObject expense = items.get(pos);
            // Missing fields fall back to defaults: id 0, empty text, amount 0, and payment_method
            // "cash", which maps to the first badge entry.
            int expenseId = expense.optInt("id", 0);
            String desc   = expense.optString("description", "");
            String cat    = expense.optString("category",    "");
            double amount = expense.optDouble("amount", 0);
            String date   = expense.optString("expense_date", "");
            String method = expense.optString("payment_method", "cash");

            h.tvDescription.setText(desc);
            // An empty category shows a placeholder in gray; a filled one is drawn in orange.
            h.tvCategory.setText(cat.isEmpty() ? "ক্যাটাগরি নেই" : cat);
            h.tvCategory.setTextColor(cat.isEmpty() ? 0xFFAAAAAA : 0xFFE65100);
            // Two decimals with grouping, so 1234.5 shows as the currency prefix followed by
            // "1,234.50".
            h.tvAmount.setText(currency + String.format("%,.2f", amount));
            h.tvDate.setText(date);

            // পেমেন্ট মেথড badge
            String methodName = method;
            int methodColor   = Color.GRAY;
            int methodBg      = R.drawable.pm_badge_bg;
            // Maps the stored payment_method key to a display name, text color and background by
            // shared index. A key not found in METHOD_KEYS keeps its raw text, drawn gray on
            // pm_badge_bg.
            for (int i = 0; i < METHOD_KEYS.length; i++) {
                if (METHOD_KEYS[i].equals(method)) {
                    methodName  = METHOD_NAMES[i];
                    methodColor = METHOD_COLORS[i];
                    methodBg    = METHOD_BG[i];
                    break;
                }
            }
            h.tvPayMethod.setText(methodName);
            h.tvPayMethod.setTextColor(methodColor);
            h.tvPayMethod.setBackgroundResource(methodBg);

            // Edit
            h.btnEdit.setOnClickListener(v -> {
            	// Listeners are reassigned on every bind, so a recycled holder acts on the expense
            	// captured in this bind, not on a row it showed before.
            	Intent intent = new Intent(v.getContext(), AddExpenseActivity.class);
            	// Sends the id and the row's full JSON so the edit screen can prefill. Request
            	// code 700 matches the code the fragment uses for adding.
            	intent.putExtra("expense_id", expenseId);
            	intent.putExtra("expense_data", expense.toString());
            	((android.app.Activity) v.getContext()).startActivityForResult(intent, 700);
            });

            // Delete
            h.btnDelete.setOnClickListener(v ->
                new AlertDialog.Builder(v.getContext())
                    .setTitle("খরচ মুছুন")
                    .setMessage("\"" + desc + "\" মুছে ফেলবেন?")
                    .setPositiveButton("হ্যাঁ", (d, w) -> fragment.deleteExpense(expenseId))
                    .setNegativeButton("না", null)
                    .show()
            );

        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Counts the filtered list, so the RecyclerView shows only rows that passed the last filter.
     */
    @Override public int getItemCount() { return items.size(); }

    /**
     * Looks up the row's views once, when a row is inflated from item_expense, so binding only
     * sets values. Each id must exist in that layout, or its field is null.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvDescription, tvCategory, tvAmount, tvDate, tvPayMethod;
        LinearLayout btnEdit, btnDelete;
        VH(View v) {
            super(v);
            tvDescription = v.findViewById(R.id.tvDescription);
            tvCategory    = v.findViewById(R.id.tvCategory);
            tvAmount      = v.findViewById(R.id.tvAmount);
            tvDate        = v.findViewById(R.id.tvDate);
            tvPayMethod   = v.findViewById(R.id.tvPayMethod);
            btnEdit       = v.findViewById(R.id.btnEdit);
            btnDelete     = v.findViewById(R.id.btnDelete);
        }
    }
}
