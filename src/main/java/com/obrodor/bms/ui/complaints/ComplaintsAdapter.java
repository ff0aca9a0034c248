/*
 * Shows complaint rows for ComplaintsFragment and passes resolve and delete actions back to it
 * after a confirm dialog. setData fills both lists with the same JSONObject instances, so the
 * shown list starts unfiltered. Calling setData again clears any earlier filter, so filter has to
 * be run again to restore the current search and status. Loss amounts carry the currency string
 * given at construction.
 */
package com.obrodor.bms.ui.complaints;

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

/**
 * Keeps the full complaint list from the server plus the filtered copy that is shown. filter
 * rebuilds the shown list from the full one with both the search text and the status.
 */
public class ComplaintsAdapter extends RecyclerView.Adapter<ComplaintsAdapter.VH> {

    private List<JSONObject> items    = new ArrayList<>();
    private List<JSONObject> allItems = new ArrayList<>();
    /**
     * Only used to send confirmed resolve and delete actions. The adapter never changes its own
     * lists after an action.
     */
    private ComplaintsFragment fragment;
    private String currency;

    public ComplaintsAdapter(ComplaintsFragment fragment, String currency) {
        this.fragment = fragment;
        this.currency = currency;
    }

    public void setData(JSONArray arr) {
        items.clear();
        allItems.clear();
        for (int i = 0; i < arr.length(); i++) {
            try {
                // If an entry is not an object, the first call throws before either add, so the
                // entry is left out of both lists and the lists stay in step.
                items.add(arr.getJSONObject(i));
                allItems.add(arr.getJSONObject(i));
            } catch (Exception e) { e.printStackTrace(); }
        }
        notifyDataSetChanged();
    }

    /**
     * status "open" or "resolved" keeps only complaints with that status; any other value keeps
     * all. The query is a case-insensitive substring match on type or details.
     */
    public void filter(String q, String status) {
        items.clear();
        // q must not be null. An empty query skips the text test and filters by status only.
        String query = q.toLowerCase();
        for (JSONObject c : allItems) {
            // A missing status counts as open, the same default that onBindViewHolder uses.
            String st = c.optString("status", "open");
            // For example, with status "resolved", an open complaint is skipped, while with "all"
            // no complaint is skipped for its status.
            if (status.equals("open") && !st.equals("open")) continue;
            if (status.equals("resolved") && !st.equals("resolved")) continue;
            if (!query.isEmpty()) {
                String type = c.optString("complaint_type", "").toLowerCase();
                String details = c.optString("details", "").toLowerCase();
                if (!type.contains(query) && !details.contains(query)) continue;
            }
            items.add(c);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_complaint, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        try {
            JSONObject c = items.get(position);
            // Captured as final for the dialog lambdas. A missing id becomes 0, and that 0 is what
            // gets passed to the fragment.
            final int id      = c.optInt("id", 0);
            String type       = c.optString("complaint_type", "");
            String details    = c.optString("details", "");
            String date       = c.optString("complaint_date", "");
            double loss       = c.optDouble("loss_amount", 0);
            // Only the exact text "resolved" counts. Any other status is shown as open and keeps
            // the resolve button.
            boolean resolved  = c.optString("status", "open").equals("resolved");

            h.tvType.setText(type);
            h.tvDetails.setText(details);
            h.tvDate.setText(date);
            // The loss is rounded to a whole number with grouping in the default locale, for
            // example 1500.4 becomes 1,500 in an English locale.
            h.tvLoss.setText("ক্ষতি: " + currency + String.format("%,.0f", loss));

            // স্ট্যাটাস
            h.tvStatus.setText(resolved ? "✓ সমাধান হয়েছে" : "⏳ খোলা");
            h.tvStatus.setBackgroundResource(resolved ? R.drawable.chip_green : R.drawable.badge_due);
            h.tvStatus.setTextColor(resolved ? 0xFF2E7D32 : 0xFFC62828);

            // সমাধান বাটন: only an open complaint can be resolved.
            h.btnResolve.setVisibility(resolved ? View.GONE : View.VISIBLE);
            // Listeners are set again on every bind, so a recycled row always acts on its current
            // complaint's id and type.
            h.btnResolve.setOnClickListener(v ->
                new AlertDialog.Builder(v.getContext())
                    .setTitle("অভিযোগ সমাধান")
                    .setMessage("\"" + type + "\" সমাধান হয়েছে?")
                    .setPositiveButton("হ্যাঁ", (d, w) -> fragment.resolveComplaint(id))
                    .setNegativeButton("না", null)
                    .show());

            // ডিলিট
            h.btnDelete.setOnClickListener(v ->
                new AlertDialog.Builder(v.getContext())
                    .setTitle("অভিযোগ মুছুন")
                    .setMessage("\"" + type + "\" মুছে ফেলবেন?")
                    .setPositiveButton("হ্যাঁ, মুছুন", (d, w) -> fragment.deleteComplaint(id))
                    .setNegativeButton("না", null)
                    .show());

        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvType, tvDetails, tvDate, tvStatus, tvLoss;
        LinearLayout btnResolve, btnDelete;
        VH(@NonNull View v) {
            super(v);
            tvType     = v.findViewById(R.id.tvComplaintType);
            tvDetails  = v.findViewById(R.id.tvComplaintDetails);
            tvDate     = v.findViewById(R.id.tvComplaintDate);
            tvStatus   = v.findViewById(R.id.tvComplaintStatus);
            tvLoss     = v.findViewById(R.id.tvLossAmount);
            btnResolve = v.findViewById(R.id.btnResolve);
            btnDelete  = v.findViewById(R.id.btnDelete);
        }
    }
}
