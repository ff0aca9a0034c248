/*
 * Shows archived customers through the shared archived-items screen. The constructor hands that
 * screen this screen's layouts, the list, restore and delete endpoints, the "customers" array key
 * and the "customer_id" key. bindRow then fills each row's phone and due.
 */
package com.obrodor.bms.ui.customers;

import android.view.View;
import android.widget.TextView;

import com.obrodor.bms.R;
import com.obrodor.bms.ui.ArchivedItemsActivity;

import org.json.JSONObject;

/** The archived customers, each with its phone and due. */
public class ArchivedCustomersActivity extends ArchivedItemsActivity {

    public ArchivedCustomersActivity() {
        super(R.layout.activity_archived_customers, R.layout.item_archived_customer,
                "https://ledger-api.example/api/get_archived_customers.php", "customers",
                "https://ledger-api.example/api/restore_customer.php",
                "https://ledger-api.example/api/permanent_delete_customer.php",
                "customer_id", "কাস্টমার", true);
    }

    @Override
    protected void bindRow(View row, JSONObject c) {
        // A missing phone, or a JSON null that optString returns as "null", shows the no-phone
        // text.
        String phone = c.optString("phone", "");
        ((TextView) row.findViewById(R.id.tvPhone)).setText(
                !phone.isEmpty() && !phone.equals("null") ? "📞 " + phone : "ফোন নেই");

        // Only a positive due is shown: 1234.5 becomes the currency followed by "1,234.50". A zero
        // or negative due leaves the text empty.
        double due = c.optDouble("current_due", 0);
        ((TextView) row.findViewById(R.id.tvDue)).setText(
                due > 0 ? session.getCurrency() + String.format("%,.2f", due) + " বাকি" : "");
    }
}
