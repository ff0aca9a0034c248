/*
 * Checks MainActivity's navigation and the screens it leads to: bottom tabs, the More sheet's
 * rows, dashboard shortcuts and a launch extra. It then covers settings with the currency and
 * business name, the report tabs, the notification bell and the web invoice maker. Records are
 * seeded through the backend's endpoints, and the screens' figures are compared with what
 * dashboard.php, sale_detail.php and get_notifications.php return. current reads the fragment in
 * the main container, and tab clicks a bottom item and lets the work finish, so each step is
 * checked against the fragment shown. fetch reaches the invoice page over HTTP directly, beside
 * the WebView.
 */
package com.obrodor.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obrodor.bms.ui.complaints.ComplaintsFragment;
import com.obrodor.bms.ui.customers.CustomersFragment;
import com.obrodor.bms.ui.dashboard.DashboardFragment;
import com.obrodor.bms.ui.diary.DiaryFragment;
import com.obrodor.bms.ui.expenses.ExpensesFragment;
import com.obrodor.bms.ui.invoicemaker.InvoiceMakerActivity;
import com.obrodor.bms.ui.notifications.NotificationsActivity;
import com.obrodor.bms.ui.premium.PremiumFragment;
import com.obrodor.bms.ui.products.ProductsFragment;
import com.obrodor.bms.ui.purchases.PurchasesFragment;
import com.obrodor.bms.ui.reports.ReportsFragment;
import com.obrodor.bms.ui.sales.SalesFragment;
import com.obrodor.bms.ui.settings.SettingsFragment;
import com.obrodor.bms.ui.setup.BusinessSetupActivity;
import com.obrodor.bms.ui.suppliers.SuppliersFragment;
import com.obrodor.bms.utils.SessionManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Issue 10: navigation, settings, reports, notifications and the invoice maker. */
public class NavigationTest extends AppTest {

    /**
     * Returns the fragment shown in the main container, or null when none is attached.
     */
    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Clicks the item's view inside the bottom bar, as a user tap would, then runs pending work so
     * the fragment switch has happened.
     */
    private void tab(MainActivity main, int itemId) {
        main.findViewById(R.id.bottomNav).findViewById(itemId).performClick();
        idle();
    }

    /**
     * Lines carry no price, so the backend prices them. For example, a sale of 12 pens at sale
     * price 10 totals 120, and a purchase of 10 soaps at cost 30 totals 300.
     */
    private JsonArray items(int productId, int qty) {
        JsonArray a = new JsonArray();
        a.add(json("product_id", productId, "quantity", qty));
        return a;
    }

    /**
     * Every product gets unit pcs and 50 in stock; the method returns the new id.
     */
    private int product(String name, double buy, double sell) {
        return call("add_product.php", json("name", name, "unit", "pcs", "purchase_price", buy, "sale_price", sell,
                "stock_quantity", 50)).getAsJsonObject("data").get("product_id").getAsInt();
    }

    /**
     * Sends a GET when form is null, otherwise a form-encoded UTF-8 POST. Anything but HTTP 200
     * fails, and the body is returned as UTF-8 text.
     */
    private static String fetch(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void tabsMoreRowsSeeAllAvatarAndOpenPremiumOpenTheirScreens() {
        MainActivity main = startMain();
        BottomNavigationView nav = main.bottomNav;
        assertTrue(current(main) instanceof DashboardFragment);
        tab(main, R.id.nav_sales);
        assertTrue(current(main) instanceof SalesFragment);
        tab(main, R.id.nav_products);
        assertTrue(current(main) instanceof ProductsFragment);
        tab(main, R.id.nav_dashboard);
        assertTrue(current(main) instanceof DashboardFragment);

        // rows and screens are parallel arrays: rows[i] must open screens[i].
        int[] rows = {R.id.rowCustomers, R.id.rowPurchases, R.id.rowSuppliers, R.id.rowExpenses, R.id.rowSettings,
                R.id.rowPremium, R.id.rowReports, R.id.rowDiary, R.id.rowComplaints};
        Class<?>[] screens = {CustomersFragment.class, PurchasesFragment.class, SuppliersFragment.class,
                ExpensesFragment.class, SettingsFragment.class, PremiumFragment.class, ReportsFragment.class,
                DiaryFragment.class, ComplaintsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            openMore(main, rows[i]);
            assertEquals(screens[i], current(main).getClass());
            // The More sheet, tagged "more", must be gone once a row has opened its screen.
            assertNull(main.getSupportFragmentManager().findFragmentByTag("more")); // the sheet closed
            // The dashboard tab, still the selected one, brings the dashboard back
            tab(main, R.id.nav_dashboard);
            assertTrue(screens[i] + " -> dashboard", current(main) instanceof DashboardFragment);
        }
        openMore(main, R.id.rowInvoiceMaker);
        next(main, InvoiceMakerActivity.class);
        // The invoice maker is its own activity, so the fragment underneath stays the dashboard.
        assertTrue(current(main) instanceof DashboardFragment);

        View dash = screen(main);
        click(dash, R.id.tvSeeAllSales);
        assertTrue(current(main) instanceof SalesFragment);
        // See all opens sales and moves the bottom bar's selection along with it.
        assertEquals(R.id.nav_sales, nav.getSelectedItemId());

        tab(main, R.id.nav_dashboard);
        click(screen(main), R.id.tvAvatar);
        assertTrue(current(main) instanceof SettingsFragment);

        Intent premium = new Intent(context, MainActivity.class).putExtra("open_premium", true);
        // With open_premium set, MainActivity starts on the premium screen.
        MainActivity again = launch(premium, MainActivity.class);
        assertTrue(current(again) instanceof PremiumFragment);
    }

    @Test
    public void settingsShowsTheBusinessSetsTheCurrencyAndChangesTheName() {
        int pen = product("কলম", 8, 10);
        // Twelve pens at 10 make a 120 sale, fully paid, with a gross profit of 12 × (10 − 8) =
        // 24.
        call("create_sale.php", json("customer_id", 0, "items", items(pen, 12), "paid_amount", 120));
        MainActivity main = startMain();
        waitForText(screen(main), "1টি লেনদেন আজ");
        click(screen(main), R.id.tvAvatar);
        View settings = screen(main);
        assertEquals("টেস্ট স্টোর", text(settings, R.id.tvBizName));

        android.view.ViewGroup chips = settings.findViewById(R.id.currencyContainer);
        assertEquals(4, chips.getChildCount());
        chips.getChildAt(2).performClick(); // ₹
        chips.getChildAt(1).performClick(); // $, the user's final choice
        // Only the last chip tapped is kept in the session.
        assertEquals("$", new SessionManager(context).getCurrency());
        tab(main, R.id.nav_dashboard);
        View dash = screen(main);
        waitForText(dash, "1টি লেনদেন আজ");
        // The dashboard takes the new sign and keeps the space only on today's sales.
        assertEquals("$ 120", text(dash, R.id.tvTodaySales));
        assertEquals("$24", text(dash, R.id.tvMonthProfit));

        click(dash, R.id.tvAvatar);
        click(screen(main), R.id.layoutBusiness);
        BusinessSetupActivity setup = next(main, BusinessSetupActivity.class);
        View form = setup.getWindow().getDecorView();
        // Saving with the name left empty says so and changes nothing
        type(form, R.id.etPhone, "01722222222");
        // With the name empty, submit sets an error on the name field, keeps the activity open and
        // leaves the saved name unchanged.
        click(form, R.id.btnSubmit);
        assertEquals("ব্যবসার নাম দিন", ((TextView) form.findViewById(R.id.etBizName)).getError().toString());
        assertFalse(setup.isFinishing());
        assertEquals("টেস্ট স্টোর", new SessionManager(context).getBizName());

        type(form, R.id.etBizName, "নতুন বিতান");
        click(form, R.id.btnSubmit);
        waitFor("setup to finish", setup::isFinishing);
        // Saving finishes setup and starts MainActivity afresh, which shows the new name and keeps
        // the chosen currency.
        MainActivity restarted = next(setup, MainActivity.class);
        View dash2 = screen(restarted);
        waitForText(dash2, "1টি লেনদেন আজ");
        assertEquals("নতুন বিতান", text(dash2, R.id.tvBizName));
        assertEquals("$ 120", text(dash2, R.id.tvTodaySales));
        // The sale's business block carries the new name and phone, so setup also sent them to the
        // backend.
        JsonObject biz = call("sale_detail.php", json("sale_id", 1)).getAsJsonObject("data").getAsJsonObject("business");
        assertEquals("নতুন বিতান", biz.get("business_name").getAsString());
        assertEquals("01722222222", biz.get("phone").getAsString());
    }

    @Test
    public void reportTabsShowThisMonthsFiguresFromTheStoredRecords() {
        int soap = product("সাবান", 30, 40);
        int oil = product("তেল", 150, 180);
        // Sales of 5 × 40 = 200 and 2 × 180 = 360 make 560 over 2 transactions; purchases of 10 ×
        // 30 + 4 × 150 make 900.
        call("create_sale.php", json("customer_id", 0, "items", items(soap, 5), "paid_amount", 200));
        call("create_sale.php", json("customer_id", 0, "items", items(oil, 2), "paid_amount", 100));
        call("create_purchase.php", json("supplier_id", 0, "items", items(soap, 10), "paid_amount", 300));
        call("create_purchase.php", json("supplier_id", 0, "items", items(oil, 4), "paid_amount", 600));
        call("add_expense.php", json("description", "ভাড়া", "category", "ভাড়া", "amount", 2500));
        call("add_expense.php", json("description", "চা", "category", "অন্যান্য", "amount", 75));

        MainActivity main = startMain();
        View reports = openMore(main, R.id.rowReports);
        waitForText(reports, "এই মাসের বিক্রয়");
        // The same month figures straight from dashboard.php, checked against the screen below.
        JsonObject month = call("dashboard.php", null).getAsJsonObject("data").getAsJsonObject("this_month");
        assertEquals(560, month.get("sales").getAsDouble(), 0.001);
        assertTrue(texts(reports).containsAll(java.util.List.of("৳560", "লেনদেন", "2টি")));

        click(reports, R.id.tabPurchases);
        assertTrue(texts(reports).containsAll(java.util.List.of("এই মাসের ক্রয়", "৳900")));
        // Switching tabs replaces the sales content instead of adding to it.
        assertFalse(texts(reports).contains("এই মাসের বিক্রয়"));
        click(reports, R.id.tabExpenses);
        // Expenses are 2,500 + 75 = 2,575.
        assertTrue(texts(reports).containsAll(java.util.List.of("এই মাসের খরচ", "৳2,575")));
        click(reports, R.id.tabProfit);
        assertTrue(texts(reports).containsAll(java.util.List.of("এই মাসের লাভ", "৳110"))); // (200−150) + (360−300)
        // Tapping the open tab again draws it once, not twice
        click(reports, R.id.tabProfit);
        assertEquals(1, texts(reports).stream().filter("এই মাসের লাভ"::equals).count());
        assertEquals(900, month.get("purchases").getAsDouble(), 0.001);
        assertEquals(2575, month.get("expenses").getAsDouble(), 0.001);
        // Profit is gross: 110, with the 2,575 of expenses not taken off.
        assertEquals(110, month.get("profit").getAsDouble(), 0.001);
    }

    @Test
    public void bellShowsUnreadNotificationsAndMarkAllReadClearsThem() throws Exception {
        MainActivity main = startMain();
        View dash = screen(main);
        // Any count of today's sales will do here, and settle lets the notification check finish
        // before the dot is read.
        waitForText(dash, "টি লেনদেন আজ");
        settle();
        assertEquals(View.GONE, dash.findViewById(R.id.notifDot).getVisibility());
        // With none yet, the list says there are none
        click(dash, R.id.btnNotification);
        NotificationsActivity empty = next(main, NotificationsActivity.class);
        View list = empty.getWindow().getDecorView();
        // With no notifications the list shows its empty state.
        waitFor("empty state", () -> list.findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        assertTrue(texts(list).contains("কোনো নোটিফিকেশন নেই"));
        click(list, R.id.btnBack);
        assertTrue(empty.isFinishing());

        backend.addNotification("", "স্টক শেষ", "ডাল স্টকে নেই");
        backend.addNotification("", "নতুন ফিচার", "রিপোর্ট দেখুন");
        // Only after a pull does the dashboard see the new notifications and show the dot.
        pull(dash);
        waitFor("the bell's dot", () -> dash.findViewById(R.id.notifDot).getVisibility() == View.VISIBLE);

        click(dash, R.id.btnNotification);
        NotificationsActivity act = next(main, NotificationsActivity.class);
        View root = act.getWindow().getDecorView();
        waitForText(root, "নতুন ফিচার");
        RecyclerView rv = root.findViewById(R.id.recyclerView);
        // Laid out by hand so the RecyclerView has child rows to read.
        rv.layout(0, 0, 1000, 2000);
        assertEquals(2, rv.getChildCount());
        // Newest first: the second notification added is at the top.
        assertEquals("নতুন ফিচার", text(rv.getChildAt(0), R.id.tvTitle));
        assertEquals("ডাল স্টকে নেই", text(rv.getChildAt(1), R.id.tvMessage));
        for (int i = 0; i < 2; i++)
            assertEquals(View.VISIBLE, rv.getChildAt(i).findViewById(R.id.dotUnread).getVisibility());

        click(root, R.id.tvMarkAll);
        waitFor("dots to clear", () -> {
            // Laid out again on each poll, so rows rebound after mark-all show their hidden dots.
            rv.layout(0, 0, 1000, 2000);
            return rv.getChildCount() == 2
                    && rv.getChildAt(0).findViewById(R.id.dotUnread).getVisibility() == View.GONE
                    && rv.getChildAt(1).findViewById(R.id.dotUnread).getVisibility() == View.GONE;
        });
        assertEquals("সব নোটিফিকেশন পড়া হয়েছে", lastToast());
        // The backend's unread count is now 0, matching the cleared dots.
        assertEquals(0, call("get_notifications.php", null).getAsJsonObject("data").get("unread_count").getAsInt());

        click(root, R.id.btnBack);
        assertTrue(act.isFinishing());
        // The pull reloads the count, which hides the dot.
        pull(dash);
        waitFor("the dot to go", () -> dash.findViewById(R.id.notifDot).getVisibility() == View.GONE);
    }

    @Test
    public void invoiceMakerLoadsTheStandInsPageAndBackClosesIt() throws Exception {
        MainActivity main = startMain();
        openMore(main, R.id.rowInvoiceMaker);
        InvoiceMakerActivity act = next(main, InvoiceMakerActivity.class);
        View root = act.getWindow().getDecorView();
        WebView web = root.findViewById(R.id.webViewInvoice);
        // The WebView is pointed at the backend's invoice page, and the progress bar shows until
        // the page finishes.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(backend.origin() + "/api/invoice_maker.php", url);
        assertEquals(View.VISIBLE, root.findViewById(R.id.progressBarInvoice).getVisibility());

        // A plain GET returns the empty form.
        String form = fetch(url, null);
        assertTrue(form.contains("<form method=\"post\"") && form.contains("name=\"customer\""));
        // The page's form as the user fills it in: two lines, a third left empty
        String invoice = fetch(url, "customer=%E0%A6%B0%E0%A6%B9%E0%A6%BF%E0%A6%AE&name=Pen&quantity=3&price=12.5"
                + "&name=Book&quantity=2&price=40&name=&quantity=&price=");
        assertTrue(invoice, invoice.contains("কাস্টমার: রহিম"));
        // Pen at 3 × 12.50 = 37.50 and Book at 2 × 40 = 80 give 117.50; the empty third line adds
        // nothing.
        assertTrue(invoice.contains("<td>Pen</td><td>3</td><td>12.50</td><td>37.50</td>"));
        assertTrue(invoice.contains("<th id=\"grand_total\">117.50</th>"));

        // Called directly as the page-finished event, which must hide the progress bar.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, root.findViewById(R.id.progressBarInvoice).getVisibility());
        click(root, R.id.btnBackInvoice);
        assertTrue(act.isFinishing());
    }
}
