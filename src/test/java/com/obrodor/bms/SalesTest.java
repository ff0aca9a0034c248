/*
 * Drives the sales screens end to end against the backend the base class provides. Each test seeds
 * data with sale(), opens MainActivity with start(), then moves between screens with tab(), open()
 * and chip(), and reads results back with held(), stock() and due(). The fields main, last and rv
 * carry the main activity, the screen opened most recently and the sales list between helper
 * calls. For that reason tab() must run before any use of rv, and open() before any use of last.
 */
package com.obrodor.bms;

import static com.obrodor.bms.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.view.*;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.*;
import com.obrodor.bms.ui.customers.CustomerLedgerActivity;
import com.obrodor.bms.ui.sales.*;

import java.io.*;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Sales jobs: the list, a new sale, the detail and its PDF, editing, delete and the archive. */
public class SalesTest extends AppTest {

    private MainActivity main;
    /**
     * last is whichever activity open() reached most recently; every wait on last::isFinishing
     * depends on it.
     */
    private Activity last;
    private RecyclerView rv;
    /**
     * today is fixed once per test, so seeded dates, date-picker choices and expected sale_date
     * strings all agree.
     */
    private final LocalDate today = LocalDate.now();

    @Test
    public void listRowsChipsDatesSearchPagingAndTotals() {
        sale(1, 0, 0, 0, 1, 2, 0);       // INV-0001 রহিম, 120 due
        sale(2, 40, 0, 50, 2, 1, 0);     // INV-0002 করিম, part paid
        // These 19 walk-in sales sit 41 to 59 days back, each paid 60 in full, making 21 in all so
        // the first page of 20 leaves one row for paging.
        for (int n = 0; n < 19; n++) sale(0, 41 + n, 0, 60, 1, 1, 0);
        start();
        View s = tab("21টি");
        // Only the first page of 20 is loaded until the list is scrolled.
        assertEquals(20, n(rv));
        assertTrue(row(rv, "INV-0002").matches("INV-0002 \\| আংশিক \\| করিম .*মোট: ৳120 \\| পেইড: ৳50 \\| বাকি: ৳70 \\| cash.*"));
        rv.scrollBy(0, 100000);
        waitFor("page 2", () -> n(rv) == 21);
        // The lower-case query still finds INV-0003, the walk-in sale dated 41 days back.
        type(s, etSearch, "inv-0003");
        assertTrue(row(rv, "INV-0003").contains("✓ পরিশোধিত | Walk-in") && n(rv) == 1);
        type(s, etSearch, "রহিম");
        assertTrue(row(rv, "INV-0001").contains("| বাকি | রহিম") && n(rv) == 1);

        // Only INV-0001 is recent enough for chips 1 to 3, because the next sale is forty days
        // old.
        for (int c = 1; c < 4; c++) chip(s, c, "1টি");   // today, this week, this month
        // Chip 4 keeps the two sales with money still owed: 120 + 120 = 240 sold, 120 + 70 = 190
        // due.
        chip(s, 4, "2টি");
        assertEquals("৳240 ৳190", texts(s, tvTotalSales, tvTotalDue));
        chip(s, 0, "21টি");
        click(s, btnDateFilter);
        // The range from 42 days back to 41 days back takes in INV-0003 and INV-0004, hence the
        // count of 2; the row lookup throws if INV-0004 is absent.
        date(s, tvFromDate, 42);
        date(s, tvToDate, 41);
        click(s, btnApplyDate);
        chip(s, -1, "2টি");
        row(rv, "INV-0004");
    }

    @Test
    public void newSaleFromDashboardAndSalesTab() {
        start();
        click(screen(main), qaNewSale);
        View f = open(main, NewSaleActivity.class, "ধাপ");
        // Next with no product must be refused with a toast before the picker is used.
        click(f, btnNext);
        assertEquals("কমপক্ষে একটি পণ্য যোগ করুন", lastToast());
        // Typing into the form's search is retried until the product picker dialog is showing.
        waitFor("products", () -> { type(f, etSearch, "াল"); return picker() != null; });
        // The query ডা narrows the picker to ডাল alone.
        type(picker().getRootView(), etSearch, "ডা");
        assertEquals(1, n(picker()));
        pick("ডাল");
        click(f, btnNext);
        click(f, btnSubmit);
        waitFor("submit", last::isFinishing);
        // Selling one ডাল takes its stock from 50 to 49.
        assertEquals("✓ বিক্রয় সফল! INV-0001 49.0", lastToast() + " " + stock(2));

        click(tab("1টি"), btnNewSale);
        View g = open(main, NewSaleActivity.class, "ধাপ");
        waitFor("products", () -> { click(g, btnAddProduct); return picker() != null; });
        pick("চাল");
        click(g, btnAddProduct);
        pick("ডাল");
        type(g, etItemQty, "3");                         // চাল 3 × 60 − 10, ডাল 120
        type(g, etItemDiscount, "10");
        click(g, btnNext);
        click(g, tvSelectCustomer);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        date(g, tvSaleDate, 1);
        ((ViewGroup) g.findViewById(payMethodContainer)).getChildAt(1).performClick();
        // Items 170 + 120 = 290, less the sale discount of 40, give 250; paying 100 leaves 150
        // due.
        type(g, etDiscount, "40");
        type(g, etPaidAmount, "100");
        assertEquals("করিম ৳250.00 ৳150.00", texts(g, tvSelectCustomer, tvGrandCalc, tvDueCalc));
        click(g, btnSubmit);
        waitFor("submit", last::isFinishing);
        // Afterwards চাল stock is 100 − 3 = 97, ডাল is 49 − 1 = 48, and করিম owes the 150.
        assertEquals("✓ বিক্রয় সফল! INV-0002 " + today.minusDays(1) + " bkash 150.0 97.0 48.0 150.0", lastToast() + " "
                + held("sales", 2, "sale_date", "payment_method", "due_amount") + " " + stock(1) + " " + stock(2) + " " + due(2));
    }

    @Test
    @Config(shadows = PdfShadow.class)
    public void detailFromListDashboardAndLedgerWithPdf() {
        sale(1, 0, 30, 100, 1, 2, 0, 2, 1, 10);  // 120 + 110 − 30 = 200, due 100
        sale(0, 0, 0, 60, 1, 1, 0);
        start();
        tab("2টি");
        tap(rv, "INV-0001", btnView);
        View v = open(main, SaleDetailActivity.class, "INV-0001");
        // row() joins the whole container's texts, so the last item, ডাল at 120 less 10, ends the
        // string.
        assertTrue(row(v.findViewById(itemsContainer)).endsWith("1 কেজি × ৳120.00 (-৳10.00) | 1 কেজি | ৳110.00"));
        assertEquals("রহিম 2টি পণ্য ৳230.00 -৳30.00 ৳200.00 ৳100.00", texts(v, tvCustomer, tvItemCount,
                tvSubtotal, tvDiscount, tvGrandTotal, tvDue));

        // The PDF is expected under the external files directory and is served through the app's
        // content provider URI checked below.
        File pdf = new File(last.getExternalFilesDir(null), "invoices/invoice_INV_0001.pdf");
        click(v, btnPDF);
        // The PDF button starts a chooser wrapping a view intent; started() waits for it to
        // appear.
        Intent chooser = started(last), view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " application/pdf content://com.obrodor.bms.provider/invoices/" + pdf.getName(),
                chooser.getAction() + " " + view.getType() + " " + view.getData());
        // Deleting the file first shows that sharing writes the PDF again, and the check below
        // shows it shares the same URI.
        assertTrue(pdf.delete());
        click(v, btnShare);
        Intent send = started(last).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + view.getData(), send.getAction() + send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(pdf.exists());

        main.findViewById(bottomNav).findViewById(nav_dashboard).performClick();
        ViewGroup recent = screen(main).findViewById(recentSalesContainer);
        waitForText(recent, "INV-0002");
        // The first recent entry on the dashboard is the walk-in sale INV-0002.
        recent.getChildAt(0).performClick();
        open(main, SaleDetailActivity.class, "Walk-in Customer");

        RecyclerView crv = openMore(main, rowCustomers).findViewById(recyclerCustomers);
        waitFor("customers", () -> n(crv) == 2);
        // রহিম's ledger lists INV-0001, whose detail shows the 200 grand total.
        tap(crv, "রহিম", btnLedger);
        ((ViewGroup) open(main, CustomerLedgerActivity.class, "INV-0001").findViewById(salesContainer)).getChildAt(0).performClick();
        open(last, SaleDetailActivity.class, "৳200.00");
    }

    @Test
    public void editSaleThenTheListShowsTheNewDue() {
        sale(1, 2, 0, 20, 1, 2, 0);      // INV-0001 রহিম 120, due 100
        sale(2, 0, 0, 120, 2, 1, 0);     // INV-0002 করিম 120, paid
        start();
        View s = tab("2টি");
        tap(rv, "INV-0001", btnEdit);
        View v = open(main, EditSaleActivity.class, "INV-0001");
        // An empty paid amount must be refused with a toast and leave the screen open.
        type(v, etPaidAmount, "");
        click(v, btnUpdate);
        assertTrue(lastToast().equals("পরিশোধের পরিমাণ দিন") && !last.isFinishing());
        date(v, tvSaleDate, 1);
        ((ViewGroup) v.findViewById(payMethodContainer)).getChildAt(2).performClick();
        type(v, etPaidAmount, "70");
        type(v, etNotes, "পরে দেবে");
        click(v, btnUpdate);
        waitFor("update", last::isFinishing);
        // Paying 70 against 120 leaves 50 due on the sale, and রহিম's due drops from 100 to 50.
        assertEquals(today.minusDays(1) + " nagad পরে দেবে 50.0 50.0", held("sales", 1, "sale_date", "payment_method",
                "notes", "due_amount") + " " + due(1));

        resumeMain();
        // INV-0002 is fully paid, so the list's total due becomes the 50 left on INV-0001.
        waitFor("new dues", () -> text(s, tvTotalDue).equals("৳50"));
        assertTrue(row(rv, "INV-0001").matches(".*আংশিক.*পেইড: ৳70 \\| বাকি: ৳50 \\| nagad.*"));
    }

    @Test
    public void deleteToArchiveLockedWhenFreeRestoreAndPurgeWhenPremium() {
        sale(1, 0, 10, 50, 1, 3, 0);     // INV-0001 রহিম 180 − 10 = 170, due 120
        sale(2, 0, 0, 0, 2, 2, 0);       // INV-0002 করিম 240, due 240
        sale(0, 0, 0, 60, 1, 1, 0);
        start();
        View s = tab("3টি");
        // Deleting both named sales drops the count from 3 to 2, then to 1.
        for (int n = 1; n <= 2; n++) {
            tap(rv, "INV-000" + n, btnDelete);
            confirm();
            chip(s, -1, (3 - n) + "টি");
        }
        // Deleting only archives: চাল stays at 100 − 3 − 1 = 96 and করিম still owes 240.
        assertEquals("✓ বিক্রয় মুছে ফেলা হয়েছে 96.0 240.0", lastToast() + " " + stock(1) + " " + due(2));

        // On a free account the archive shows a lock dialog whose premium button leads to a
        // MainActivity showing the purchase text.
        click(s, btnArchive);
        Activity ar = next(main, ArchivedSalesActivity.class);
        waitFor("lock", () -> ShadowDialog.getLatestDialog().findViewById(btnPremium) != null);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), btnPremium);
        waitForText(screen(next(ar, MainActivity.class)), "এখনই কিনুন");

        backend.makePremium("");
        click(s, btnArchive);
        View a = open(main, ArchivedSalesActivity.class, "INV-2");
        RecyclerView arv = a.findViewById(recyclerView);
        // The archived row keeps the sale's total of 170 and its 120 due.
        assertTrue(row(arv, "INV-1").startsWith("INV-1 | ৳170.00 | রহিম | ৳120.00 বাকি | " + today));
        tap(arv, "INV-1", btnRestore);
        confirm();
        // Restoring takes INV-1 out of the archive, leaving one row.
        waitFor("restore", () -> n(arv) == 1);
        tap(arv, "INV-2", btnDelete);
        confirm();
        waitFor("delete", () -> a.findViewById(emptyState).getVisibility() == View.VISIBLE);
        // Purging INV-2 puts ডাল back from 48 to 50 and clears করিম's 240, while the restored sale
        // keeps রহিম's 120 due.
        assertEquals("50.0 0.0 120.0", stock(2) + " " + due(2) + " " + due(1));
        click(a, btnBack);
        resumeMain();
        // The list now holds the walk-in sale and the restored INV-0001.
        chip(s, -1, "2টি");
    }

    @Test
    public void bengaliDigitsAndADoubleTapDoNotSpoilSales() {
        sale(1, 40, 0, 20, 1, 2, 0);     // INV-0001 রহিম 120, due 100
        bengaliDigits();
        start();
        View s = tab("1টি");
        click(s, btnNewSale);
        View g = open(main, NewSaleActivity.class, "ধাপ");
        waitFor("products", () -> { click(g, btnAddProduct); return picker() != null; });
        pick("চাল");
        click(g, btnNext);
        // The submit button is tapped twice in a row.
        doubleTap(g, btnSubmit);
        waitFor("submit", last::isFinishing);
        settle();
        // held() returns just "sales 3:" when no row 3 exists, so this proves the double tap made
        // one sale; paid defaulted to the full 60 with nothing due.
        assertEquals(today + " 60.0 0.0 sales 3:", held("sales", 2, "sale_date", "paid_amount", "due_amount")
                + " " + held("sales", 3, "id"));

        resumeMain();
        chip(s, -1, "2টি");
        tap(rv, "INV-0001", btnEdit);
        View v = open(main, EditSaleActivity.class, "INV-0001");
        // Only the date changes, so the paid amount read back from the form must stay 20.
        date(v, tvSaleDate, 1);
        click(v, btnUpdate);
        waitFor("update", last::isFinishing);
        assertEquals(today.minusDays(1) + " 20.0", held("sales", 1, "sale_date", "paid_amount"));
        resumeMain();
        // INV-0001 is now dated yesterday, so only the new sale counts as today.
        chip(s, 1, "1টি");   // today
    }

    /** Robolectric has no PDF natives: pages draw on a bare canvas; the file holds a minimal PDF. */
    @Implements(PdfDocument.class)
    public static class PdfShadow {
        @Implementation protected void __constructor__() {}
        @Implementation protected void finishPage(PdfDocument.Page page) {}
        @Implementation protected void close() {}
        /**
         * Whatever pages were drawn, the written file is always these same bytes.
         */
        @Implementation protected void writeTo(OutputStream out) throws IOException {
            out.write("%PDF-1.4\n%%EOF\n".getBytes());
        }

        /**
         * Reflection builds the Page around a new Canvas and the given info, since the page cannot
         * be created with new.
         */
        @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    ClassParameter.from(Canvas.class, new Canvas()), ClassParameter.from(PdfDocument.PageInfo.class, info));
        }
    }

    private void start() {
        main = startMain();
    }

    /**
     * The tab waits for its count before recyclerSales is read into rv, which the row helpers then
     * use.
     */
    private View tab(String count) {
        main.findViewById(bottomNav).findViewById(nav_sales).performClick();
        idle();
        chip(screen(main), -1, count);
        rv = screen(main).findViewById(recyclerSales);
        return screen(main);
    }

    /**
     * Follows the next started activity into last and waits for a text part that shows it has
     * loaded.
     */
    private View open(Activity from, Class<? extends Activity> cls, String part) {
        last = next(from, cls);
        View v = last.getWindow().getDecorView();
        waitForText(v, part);
        return v;
    }

    /** Products 1 চাল (60) and 2 ডাল (120); customers 1 রহিম and 2 করিম. */
    @Before
    public void seed() {
        call("add_product.php", json("name", "চাল", "unit", "কেজি", "sale_price", 60, "stock_quantity", 100));
        call("add_product.php", json("name", "ডাল", "unit", "কেজি", "sale_price", 120, "stock_quantity", 50));
        call("add_customer.php", json("name", "রহিম"));
        call("add_customer.php", json("name", "করিম"));
    }

    /** A sale through the stand-in, dated days ago; lines are product, quantity, line discount. */
    private void sale(int customer, int daysAgo, double discount, double paid, double... lines) {
        JsonArray arr = new JsonArray();
        // lines is read in threes, so its length must be a multiple of three; for example 1, 2, 0,
        // 2, 1, 10 gives two items.
        for (int i = 0; i < lines.length; i += 3)
            arr.add(json("product_id", (int) lines[i], "quantity", lines[i + 1], "discount", lines[i + 2]));
        // customer 0 gives the walk-in sales seen in the lists.
        call("create_sale.php", json("customer_id", customer, "sale_date", today.minusDays(daysAgo), "paid_amount", paid,
                "discount", discount, "items", arr));
    }

    /**
     * Fetches the whole table, finds the row with this id and joins the requested keys with
     * spaces; if no row matches, the "table id:" marker comes back instead.
     */
    private String held(String table, int id, String... keys) {
        String out = table + " " + id + ":";
        for (JsonElement e : call(table + ".php", null).getAsJsonObject("data").getAsJsonArray(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("id").getAsInt() != id) continue;
            out = "";
            for (String k : keys) out += (out.isEmpty() ? "" : " ") + o.get(k).getAsString();
        }
        return out;
    }

    private String stock(int product) {
        return held("products", product, "stock_quantity");
    }

    private String due(int customer) {
        return held("customers", customer, "current_due");
    }

    /** Taps chip i (none if negative), then waits for the count. */
    private void chip(View s, int i, String count) {
        // The wait also needs the progress bar hidden, so the count is never read mid-load.
        if (i >= 0) ((ViewGroup) s.findViewById(filterChips)).getChildAt(i).performClick();
        waitFor(count, () -> text(s, tvTotalCount).equals(count) && s.findViewById(progressBar).getVisibility() == View.GONE);
    }

    private static String texts(View v, int... ids) {
        String out = "";
        for (int id : ids) out += (out.isEmpty() ? "" : " ") + text(v, id);
        return out;
    }

    private static int n(RecyclerView rv) {
        return rv.getAdapter().getItemCount();
    }

    /**
     * Joins every text under the view with " | ", the form that the row patterns match.
     */
    private static String row(View v) {
        return String.join(" | ", texts(v));
    }

    private static String row(RecyclerView rv, String part) {
        return row(rowOf(rv, part));
    }

    private static View rowOf(RecyclerView rv, String part) {
        // Measuring and laying out at 1000 × 1500 makes the list bind its rows; only the bound
        // children are searched.
        rv.measure(View.MeasureSpec.EXACTLY | 1000, View.MeasureSpec.EXACTLY | 1500);
        rv.layout(0, 0, 1000, 1500);
        for (int i = 0; i < rv.getChildCount(); i++) if (row(rv.getChildAt(i)).contains(part)) return rv.getChildAt(i);
        throw new AssertionError(part + " not in " + texts(rv));
    }

    private static void tap(RecyclerView rv, String part, int id) {
        rowOf(rv, part).findViewById(id).performClick();
    }

    private static RecyclerView picker() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null until a dialog is showing, so waitFor loops can poll it.
        return d != null && d.isShowing() ? d.findViewById(recyclerProducts) : null;
    }

    private void pick(String name) {
        // The dialog root is taken before the row tap, and Select is clicked on it.
        View dlg = picker().getRootView();
        rowOf(picker(), name).performClick();
        click(dlg, btnSelect);
    }


    private void date(View v, int id, int daysAgo) {
        click(v, id);
        LocalDate d = today.minusDays(daysAgo);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        confirm();
    }

    private Intent started(Activity a) {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] i = new Intent[1];
        waitFor("a screen", () -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }
}
