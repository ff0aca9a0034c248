/*
 * Shows supplier JSON records in a RecyclerView, one row per supplier with name, company, phone,
 * amount due and a due or paid badge, and offers a case-insensitive search over them. setData
 * fills two lists: allItems holds every record received, and items holds the rows currently shown,
 * which filter rebuilds from allItems. getItemCount and onBindViewHolder read only items. Each
 * row's ledger and edit buttons start other screens with the supplier's id, while delete asks for
 * confirmation and then passes the id to the owning fragment's deleteSupplier.
 */
package com.obrodor.bms.ui.suppliers;

import android.app.Activity;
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

public class SuppliersAdapter extends RecyclerView.Adapter<SuppliersAdapter.VH> {

    /**
     * Rows currently on screen; filter rebuilds this from allItems, so it is always a subset of
     * it.
     */
    private List<JSONObject> items    = new ArrayList<>();
    /**
     * Every record from the last setData call; filter reads from it and never changes it, so rows
     * hidden by a search can come back.
     */
    private List<JSONObject> allItems = new ArrayList<>();
    private SuppliersFragment fragment;
    private String currency;

    public SuppliersAdapter(SuppliersFragment fragment, String currency) {
        this.fragment = fragment; this.currency = currency;
    }

    /**
     * Both lists are cleared and refilled together, and an element that cannot be read as a
     * JSONObject is skipped in both, so the two lists hold the same records. No search query is
     * reapplied here, so the caller must call filter afterwards to keep a typed search in effect.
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
     * An empty query restores every row. Otherwise a record is kept when its name, phone or
     * company_name contains the lower-cased query. For example, q "RA" matches the name "Rahim"
     * because "rahim" contains "ra". q must not be null.
     */
    public void filter(String q) {
        items.clear();
        if (q.isEmpty()) {
            items.addAll(allItems);
        } else {
            for (JSONObject s : allItems) {
                // A missing field becomes "", which never contains a non-empty query.
                String name  = s.optString("name","").toLowerCase();
                String phone = s.optString("phone","").toLowerCase();
                String comp  = s.optString("company_name","").toLowerCase();
                if (name.contains(q.toLowerCase()) || phone.contains(q.toLowerCase()) || comp.contains(q.toLowerCase()))
                    items.add(s);
            }
        }
        notifyDataSetChanged();
    }

    @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_supplier, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {
        try {
            JSONObject s = items.get(pos);
            // These values are final so the click listeners created below keep this row's id and
            // name.
            final int    supplierId   = s.optInt("id", 0);
            final String supplierName = s.optString("name", "");
            String supplierCompany = s.optString("company_name", "");
            String supplierPhone   = s.optString("phone", "");
            double currentDue = s.optDouble("current_due", 0);

            h.tvName.setText(supplierName);
            // The literal text "null" counts as no value, so a placeholder is shown in grey
            // instead of the word "null".
            h.tvCompany.setText(!supplierCompany.isEmpty() && !supplierCompany.equals("null") ? supplierCompany : "কোম্পানি নেই");
            h.tvCompany.setTextColor(!supplierCompany.isEmpty() && !supplierCompany.equals("null") ? 0xFF1A237E : 0xFFAAAAAA);
            h.tvPhone.setText(!supplierPhone.isEmpty() && !supplierPhone.equals("null") ? "📞 " + supplierPhone : "ফোন নেই");
            // "%,.0f" rounds to whole units and adds grouping separators. For example, a due of
            // 12345.6 shows as the currency text followed by 12,346.
            h.tvDue.setText(currency + String.format("%,.0f", currentDue));
            h.tvDue.setTextColor(currentDue > 0 ? 0xFFC62828 : 0xFF2E7D32);

            // Only a positive due shows the red due badge. Zero or a negative due shows the green
            // paid badge.
            if (currentDue > 0) {
                h.tvDueBadge.setText("⚠ বাকি আছে");
                h.tvDueBadge.setBackgroundResource(R.drawable.badge_due);
                h.tvDueBadge.setTextColor(0xFFC62828);
            } else {
                h.tvDueBadge.setText("✓ পরিশোধিত");
                h.tvDueBadge.setBackgroundResource(R.drawable.chip_green);
                h.tvDueBadge.setTextColor(0xFF2E7D32);
            }

            h.btnLedger.setOnClickListener(v -> {
                Intent i = new Intent(v.getContext(), SupplierLedgerActivity.class);
                i.putExtra("supplier_id",   supplierId);
                i.putExtra("supplier_name", supplierName);
                v.getContext().startActivity(i);
            });

            // The whole record goes to the edit screen as JSON text together with its id. The
            // view's context is cast to Activity, so the row must live inside an Activity context.
            h.btnEdit.setOnClickListener(v -> {
                Intent i = new Intent(v.getContext(), AddSupplierActivity.class);
                i.putExtra("supplier_id",   supplierId);
                i.putExtra("supplier_data", s.toString());
                ((Activity)v.getContext()).startActivityForResult(i, 600);
            });

            // No delete request is sent until the positive button is pressed. The fragment's
            // deleteSupplier then sends the request and reloads the list.
            h.btnDelete.setOnClickListener(v -> new AlertDialog.Builder(v.getContext())
                    .setTitle("সাপ্লায়ার মুছুন")
                    .setMessage("\"" + supplierName + "\" মুছে ফেলবেন?")
                    .setPositiveButton("হ্যাঁ", (d, w) -> fragment.deleteSupplier(supplierId))
                    .setNegativeButton("না", null).show());

        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override public int getItemCount() { return items.size(); }

    /**
     * Holds the row's views, looked up once when the row is inflated and reused on every bind.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvName, tvCompany, tvPhone, tvDue, tvDueBadge;
        LinearLayout btnLedger, btnEdit, btnDelete;

        VH(View v) {
            super(v);
            tvName     = v.findViewById(R.id.tvName);
            tvCompany  = v.findViewById(R.id.tvCompany);
            tvPhone    = v.findViewById(R.id.tvPhone);
            tvDue      = v.findViewById(R.id.tvDue);
            tvDueBadge = v.findViewById(R.id.tvDueBadge);
            btnLedger  = v.findViewById(R.id.btnLedger);
            btnEdit    = v.findViewById(R.id.btnEdit);
            btnDelete  = v.findViewById(R.id.btnDelete);
        }
    }
}
