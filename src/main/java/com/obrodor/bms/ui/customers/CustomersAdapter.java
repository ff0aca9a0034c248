/*
 * Shows a searchable list of customer records held as JSON objects, with each row's due amount, a
 * due or paid badge, and ledger, edit and delete actions. setData loads the full list, and filter
 * narrows the visible list from that copy. Row actions start other screens directly, except
 * delete, which asks for confirmation and then hands the id back to the owning fragment.
 */
package com.obrodor.bms.ui.customers;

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

public class CustomersAdapter extends RecyclerView.Adapter<CustomersAdapter.VH> {

    /**
     * Rows shown on screen. filter rebuilds this list from allItems, so positions refer to this
     * list and not to the full load.
     */
    private List<JSONObject> items = new ArrayList<>();
    /**
     * Full list from the last setData call; filter reads it and never changes it.
     */
    private List<JSONObject> allItems = new ArrayList<>();
    /**
     * Receives the confirmed delete so the network call and reload happen in the fragment.
     */
    private CustomersFragment fragment;

    private String currency;

    public CustomersAdapter(CustomersFragment fragment, String currency) {
        this.fragment = fragment;
        this.currency = currency;
    }

    /**
     * Replaces both lists with the array's objects. An element that cannot be read as an object is
     * logged and left out of both lists. Any search text is not applied again here, so the full
     * list shows until filter is next called.
     */
    public void setData(JSONArray arr) {
        items.clear();
        allItems.clear();

        for (int i = 0; i < arr.length(); i++) {
            try {
                items.add(arr.getJSONObject(i));
                allItems.add(arr.getJSONObject(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        notifyDataSetChanged();
    }

    /**
     * q must be non-null because isEmpty is called on it. The match is a case-insensitive
     * substring test on name or phone; for example "017" keeps a customer whose phone is
     * "01712...", and an empty q restores every loaded customer.
     */
    public void filter(String q) {
        items.clear();

        if (q.isEmpty()) {
            items.addAll(allItems);
        } else {
            for (JSONObject c : allItems) {
                String name = c.optString("name", "").toLowerCase();
                String phone = c.optString("phone", "").toLowerCase();

                if (name.contains(q.toLowerCase()) ||
                        phone.contains(q.toLowerCase())) {

                    items.add(c);
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_customer, parent, false);

        return new VH(v);
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {

        try {

            // pos indexes the filtered list, so while a search is active row 0 is the first match
            // and not the first loaded customer.
            JSONObject c = items.get(pos);

            // A missing id becomes 0, and that 0 is what the ledger, edit and delete actions below
            // receive.
            final int cid = c.optInt("id", 0);
            final String name = c.optString("name", "");
            final String phone = c.optString("phone", "");
            final double due = c.optDouble("current_due", 0);

            h.tvName.setText(name);

            h.tvPhone.setText(

                    phone.isEmpty()
                            ? "ফোন নেই"
                            : "📞 " + phone
            );

            // "%,.0f" rounds to a whole number with grouping separators, so a due of 12345.6 shows
            // as the currency text followed by "12,346".
            h.tvDue.setText(

                    currency +
                            String.format("%,.0f", due)
            );

            // Only a strictly positive due is red; zero or a negative due is shown green like a
            // paid account.
            h.tvDue.setTextColor(

                    due > 0
                            ? 0xFFC62828
                            : 0xFF2E7D32
            );

            /* Due Badge */

            if (due > 0) {

                h.tvDueBadge.setText("⚠ বাকি আছে");

                h.tvDueBadge.setBackgroundResource(
                        R.drawable.badge_due
                );

                h.tvDueBadge.setTextColor(0xFFC62828);

            } else {

                h.tvDueBadge.setText("✓ পরিশোধিত");

                h.tvDueBadge.setBackgroundResource(
                        R.drawable.chip_green
                );

                h.tvDueBadge.setTextColor(0xFF2E7D32);
            }

            /* Ledger Button */

            h.btnLedger.setOnClickListener(v -> {

                // Opens the ledger screen with the customer's id and name as extras.
                Intent i = new Intent(
                        v.getContext(),
                        CustomerLedgerActivity.class
                );

                i.putExtra("customer_id", cid);
                i.putExtra("customer_name", name);

                v.getContext().startActivity(i);
            });

            /* Edit Button */

            h.btnEdit.setOnClickListener(v -> {

                // The full customer object goes along as a JSON string. The context is cast to
                // Activity, so request code 400 returns to the host activity and not to the
                // fragment's onActivityResult.
                Intent i = new Intent(
                        v.getContext(),
                        AddCustomerActivity.class
                );

                i.putExtra("customer_id", cid);
                i.putExtra("customer_data", c.toString());

                ((Activity) v.getContext()).startActivityForResult(
                        i,
                        400
                );
            });

            /* Delete Button */

            h.btnDelete.setOnClickListener(v -> {

                // Only the positive button calls fragment.deleteCustomer. The negative button has
                // no listener and just dismisses the dialog.
                new AlertDialog.Builder(v.getContext())

                        .setTitle("কাস্টমার মুছুন")

                        .setMessage(
                                "\"" + name +
                                        "\" মুছে ফেলবেন?"
                        )

                        .setPositiveButton(

                                "হ্যাঁ, মুছুন",

                                (d, w) ->

                                        fragment.deleteCustomer(cid)
                        )

                        .setNegativeButton(
                                "না",
                                null
                        )

                        .show();
            });

        } catch (Exception e) {

            // An exception here stops binding partway, so this row keeps whatever was already set
            // and any listeners from its previous use.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {

        // Counts the filtered list, which is what the RecyclerView displays.
        return items.size();
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding only sets values.
     */
    static class VH extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvPhone;
        TextView tvDue;
        TextView tvTotalSales;
        TextView tvDueBadge;

        LinearLayout btnLedger;
        LinearLayout btnEdit;
        LinearLayout btnDelete;

        VH(View v) {

            super(v);

            tvName =
                    v.findViewById(R.id.tvName);

            tvPhone =
                    v.findViewById(R.id.tvPhone);

            tvDue =
                    v.findViewById(R.id.tvDue);

            tvTotalSales =
                    v.findViewById(R.id.tvTotalSales);

            tvDueBadge =
                    v.findViewById(R.id.tvDueBadge);

            btnLedger =
                    v.findViewById(R.id.btnLedger);

            btnEdit =
                    v.findViewById(R.id.btnEdit);

            btnDelete =
                    v.findViewById(R.id.btnDelete);
        }
    }
}
