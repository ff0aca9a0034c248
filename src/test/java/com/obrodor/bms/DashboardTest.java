/*
 * Seeds two products, a customer, a supplier, two sales, a purchase and an expense through the
 * backend's endpoints. It then checks that the dashboard shows the totals, the monthly bar chart,
 * the recent sales and the low-stock list worked out from those records. The add helper asserts
 * that each call succeeded and returns the new id, and items builds sale or purchase lines from
 * flat triples. After the first load a third sale is recorded, and a pull refresh must show it. A
 * second pull must leave both lists without duplicated rows.
 */
package com.obrodor.bms;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;


import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Calendar;

import org.junit.Test;

/** Issue 3: the dashboard with data, as computed by the stand-in from the records the test made. */
public class DashboardTest extends AppTest {

    /**
     * Posts kv as a JSON body to endpoint and fails with the whole response text unless success is
     * true, then returns data[idKey] as an int. Every seeded record goes through it, so a failed
     * seed stops the test at once.
     */
    private int add(String endpoint, String idKey, Object... kv) {
        JsonObject r = call(endpoint, json(kv));
        assertEquals(r.toString(), true, r.get("success").getAsBoolean());
        return r.getAsJsonObject("data").get(idKey).getAsInt();
    }

    /**
     * Reads the arguments as product, quantity, price triples, so a count not divisible by three
     * runs past the array end at i + 2. Example: items(rice, 10, 60) gives one line of 10 at 60, a
     * 600 total.
     */
    private JsonArray items(Object... productQtyPrice) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < productQtyPrice.length; i += 3)
            a.add(json("product_id", productQtyPrice[i], "quantity", productQtyPrice[i + 1], "price", productQtyPrice[i + 2]));
        return a;
    }

    /**
     * Joins every text in the i-th child of container with " | ", so a whole row is compared as
     * one string in its on-screen order.
     */
    private static String row(ViewGroup container, int i) {
        View r = container.getChildAt(i);
        return String.join(" | ", texts(r));
    }

    @Test
    public void dashboardShowsTodayMonthChartRecentSalesAndLowStockFromTheRecords() throws Exception {
        int rice = add("add_product.php", "product_id", "name", "চাল", "unit", "kg", "category", "খাদ্য",
                "purchase_price", 50, "sale_price", 60, "stock_quantity", 100, "min_stock_level", 5);
        int dal = add("add_product.php", "product_id", "name", "ডাল", "unit", "kg", "category", "খাদ্য",
                "purchase_price", 80, "sale_price", 100, "stock_quantity", 12, "min_stock_level", 10);
        int rahim = add("add_customer.php", "customer_id", "name", "রহিম", "phone", "01711111111");
        int karim = add("add_supplier.php", "supplier_id", "name", "করিম", "phone", "01811111111");
        // A walk-in sale paid in full, and a sale to রহিম leaving 300 due
        add("create_sale.php", "sale_id", "customer_id", 0, "items", items(rice, 10, 60), "paid_amount", 600, "payment_method", "cash");
        // Dal at 5 × 100 = 500 with 200 paid leaves the 300 customer due, while the rice sale of
        // 10 × 60 = 600 above is paid in full.
        add("create_sale.php", "sale_id", "customer_id", rahim, "items", items(dal, 5, 100), "paid_amount", 200, "payment_method", "cash");
        // Buying 20 kg of rice at 50 costs 1,000 with 600 paid, which gives the 400 supplier due
        // and brings rice stock to 100 − 10 + 20 = 110.
        add("create_purchase.php", "purchase_id", "supplier_id", karim, "items", items(rice, 20, 50), "paid_amount", 600);
        add("add_expense.php", "expense_id", "description", "বিদ্যুৎ বিল", "category", "বিদ্যুৎ", "amount", 150);

        MainActivity main = startMain();
        View dash = screen(main);
        // The other fields are read only after the count of today's two sales appears, so they
        // come from a finished load.
        waitForText(dash, "2টি লেনদেন আজ");

        // Today's sales are 600 + 500 = 1,100, written with a space after the currency sign,
        // unlike the other amounts.
        assertEquals("৳ 1,100", text(dash, R.id.tvTodaySales));
        assertEquals("↑ লাভ ৳200", text(dash, R.id.tvTodayProfit));          // (600−500) + (500−400)
        assertEquals("↓ ক্রয় ৳1,000", text(dash, R.id.tvTodayPurchase));
        assertEquals("৳150", text(dash, R.id.tvTodayExpenses));
        assertEquals("৳300", text(dash, R.id.tvCustomerDue));
        assertEquals("৳400", text(dash, R.id.tvSupplierDue));
        assertEquals("৳6,060", text(dash, R.id.tvStockValue));                // 110 kg × 50 + 7 kg × 80
        assertEquals("৳1,100", text(dash, R.id.tvMonthSales));
        assertEquals("2টি লেনদেন", text(dash, R.id.tvMonthSalesCount));
        assertEquals("৳1,000", text(dash, R.id.tvMonthPurchases));
        assertEquals("৳150", text(dash, R.id.tvMonthExpenses));
        // Month profit is the same 200 as today's gross profit; the 150 expense is not taken off
        // it.
        assertEquals("৳200", text(dash, R.id.tvMonthProfit));

        // Calendar.MONTH is zero-based, matching the chart's twelve entries, which are indexed by
        // month.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        BarDataSet bars = ((BarChart) dash.findViewById(R.id.barChart)).getData().getDataSet();
        assertEquals(12, bars.getEntries().size());
        assertEquals(1100f, bars.getEntries().get(month).getY(), 0.001f);
        // Only the bar at the current month's index is checked for this colour.
        assertEquals(0xFF1a237e, bars.getColor(month));

        ViewGroup recent = dash.findViewById(R.id.recentSalesContainer);
        assertEquals(2, recent.getChildCount());
        // Recent sales are listed newest first. Each row reads initial, customer name, invoice
        // number, total and paid-or-due status, and the sale with customer_id 0 gets the walk-in
        // name.
        assertEquals("র | রহিম | INV-0002 | ৳500 | বাকি", row(recent, 0));
        assertEquals("W | Walk-in Customer | INV-0001 | ৳600 | পরিশোধ", row(recent, 1));

        ViewGroup low = dash.findViewById(R.id.lowStockContainer);
        assertEquals(View.VISIBLE, dash.findViewById(R.id.cardLowStock).getVisibility());
        // Only dal is listed: its 7 kg is below its minimum of 10, while rice's 110 is far above
        // its 5.
        assertEquals(1, low.getChildCount());
        assertEquals("ডাল | 7 kg", row(low, 0));

        // What the stand-in holds agrees with the screen
        assertEquals(300, call("customer_ledger.php", json("customer_id", rahim))
                .getAsJsonObject("data").getAsJsonObject("summary").get("current_due").getAsDouble(), 0.001);

        // A sale made after the first load shows once the user pulls the dashboard down
        add("create_sale.php", "sale_id", "customer_id", rahim, "items", items(rice, 2, 60), "paid_amount", 0);
        // The third sale is 2 × 60 = 120 unpaid, so sales become 1,220 and the customer due 300 +
        // 120 = 420, and its INV-0003 row goes to the top.
        pull(dash);
        waitForText(dash, "3টি লেনদেন আজ");
        assertEquals("৳ 1,220", text(dash, R.id.tvTodaySales));
        assertEquals("৳420", text(dash, R.id.tvCustomerDue));
        assertEquals("র | রহিম | INV-0003 | ৳120 | বাকি", row(recent, 0));
        // The data set is read from the chart again, so the check sees the data after the refresh.
        bars = ((BarChart) dash.findViewById(R.id.barChart)).getData().getDataSet();
        assertEquals(1220f, bars.getEntries().get(month).getY(), 0.001f);

        // Pulling again with nothing new changes nothing and adds no rows twice
        pull(dash);
        // Pending work is let finish before counting, so a refresh that appended rows without
        // clearing would show here as more than 3 recent rows or more than 1 low-stock row.
        settle();
        assertEquals(3, recent.getChildCount());
        assertEquals(1, low.getChildCount());
        assertEquals("৳ 1,220", text(dash, R.id.tvTodaySales));
    }
}
