/*
 * Shows archived suppliers through the shared archived-items screen, passing it this screen's
 * layouts, the endpoints, the "suppliers" array key and the "supplier_id" key. bindRow fills each
 * row's company, phone and due.
 */
package com.obrodor.bms.ui.suppliers;

import android.view.View;
import android.widget.TextView;

import com.obrodor.bms.R;
import com.obrodor.bms.ui.ArchivedItemsActivity;

import org.json.JSONObject;

/** The archived suppliers, each with its company, phone and due. */
public class ArchivedSuppliersActivity extends ArchivedItemsActivity {

    public ArchivedSuppliersActivity() {
        super(R.layout.activity_archived_suppliers, R.layout.item_archived_supplier,
                "https://shop-ledger.example/api/get_archived_suppliers.php", "suppliers",
                "https://shop-ledger.example/api/restore_supplier.php",
                "https://shop-ledger.example/api/permanent_delete_supplier.php",
                "supplier_id", "সাপ্লায়ার", true);
    }

    @Override
    protected void bindRow(View row, JSONObject s) {
        // A missing company, or a JSON null that optString reads as "null", shows the no-company
        // text. Phone follows the same rule.
        String company = s.optString("company_name", "");
        ((TextView) row.findViewById(R.id.tvCompany)).setText(
                !company.isEmpty() && !company.equals("null") ? company : "কোম্পানি নেই");
        String phone = s.optString("phone", "");
        ((TextView) row.findViewById(R.id.tvPhone)).setText(
                !phone.isEmpty() && !phone.equals("null") ? "📞 " + phone : "ফোন নেই");

        // The due appears only when positive: 500 shows as the symbol plus "500.00" and the due
        // word. Otherwise the text is cleared.
        double due = s.optDouble("current_due", 0);
        ((TextView) row.findViewById(R.id.tvDue)).setText(
                due > 0 ? session.getCurrency() + String.format("%,.2f", due) + " বাকি" : "");
    }
}
