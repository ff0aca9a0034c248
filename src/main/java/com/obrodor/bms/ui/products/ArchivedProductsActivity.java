/*
 * Passes the product layouts, the endpoints, the "products" array key and the "product_id" key to
 * the shared archived-items screen. bindRow then fills each row with its category, sale price and
 * stock.
 */
package com.obrodor.bms.ui.products;

import android.view.View;
import android.widget.TextView;

import com.obrodor.bms.R;
import com.obrodor.bms.ui.ArchivedItemsActivity;

import org.json.JSONObject;

/**
 * The archived products, each with its category, sale price and stock. The premium lock can't be
 * cancelled: its button is the only exit, and it also finishes this activity.
 */
public class ArchivedProductsActivity extends ArchivedItemsActivity {

    public ArchivedProductsActivity() {
        super(R.layout.activity_archived_products, R.layout.item_archived_product,
                "https://bms-backend.example/api/get_archived_products.php", "products",
                "https://bms-backend.example/api/restore_product.php",
                "https://bms-backend.example/api/permanent_delete_product.php",
                "product_id", "পণ্য", false);
    }

    /**
     * The price is grouped with two decimals, so 1234.5 shows as "1,234.50" after the currency.
     * Stock is rounded to a whole number before the unit, so 12.6 kg shows as "13 kg".
     */
    @Override
    protected void bindRow(View row, JSONObject p) {
        // A missing category, or a JSON null read as "null", shows the no-category text.
        String category = p.optString("category", "");
        ((TextView) row.findViewById(R.id.tvCategory)).setText(
                !category.isEmpty() && !category.equals("null") ? category : "ক্যাটাগরি নেই");
        ((TextView) row.findViewById(R.id.tvSalePrice)).setText(session.getCurrency()
                + String.format("%,.2f", p.optDouble("sale_price", 0)));
        ((TextView) row.findViewById(R.id.tvStock)).setText(String.format("%.0f %s",
                p.optDouble("stock_quantity", 0), p.optString("unit", "")));
    }
}
