/*
 * Tests the customer screens against BackendServer. Customers, products and sales are seeded with
 * direct calls, the screens are opened from MainActivity's dashboard or More sheet, and results
 * are checked both on screen and in the server's stored rows. Free accounts hit a ten-customer
 * limit and a locked archive, while makePremium unlocks the archive. The ledger test traces sale
 * dues and the previous due through part payments. The helpers lay lists out by hand while waiting
 * for rows, read stored fields by id, and answer confirm dialogs.
 */
package com.obrodor.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.obrodor.bms.ui.customers.AddCustomerActivity;
import com.obrodor.bms.ui.customers.ArchivedCustomersActivity;
import com.obrodor.bms.ui.customers.CustomerLedgerActivity;
import com.obrodor.bms.ui.premium.PremiumFragment;
import com.obrodor.bms.ui.sales.SaleDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Customer jobs: the list, add and edit, the archive, the ledger and payments. */
public class CustomersTest extends AppTest {

    /**
     * Adds a customer straight on the server and returns the id it reports. The tests that name
     * ids 1 and 2 expect ids to run in call order.
     */
    private int customer(String name, String phone, double due) {
        return call("add_customer.php", json("name", name, "phone", phone, "previous_due", due))
                .getAsJsonObject("data").get("customer_id").getAsInt();
    }

    private JsonArray stored(String endpoint, String list) {
        return call(endpoint, null).getAsJsonObject("data").getAsJsonArray(list);
    }

    private int customers() { return stored("customers.php", "customers").size(); }

    /** Fields of the stand-in's row; null without it. */
    private String stored(String endpoint, String list, int id, String... keys) {
        // Finds the stored row with this id and joins the asked fields with spaces, each as its
        // JSON string, so a stored 300 reads as 300.0. No matching row gives null, which the
        // archive test uses to show a customer is gone.
        for (JsonElement e : stored(endpoint, list)) {
            if (e.getAsJsonObject().get("id").getAsInt() != id) continue;
            StringBuilder b = new StringBuilder();
            for (String k : keys) b.append(" ").append(e.getAsJsonObject().get(k).getAsString());
            return b.toString().trim();
        }
        return null;
    }

    private String customer(int id, String... keys) { return stored("customers.php", "customers", id, keys); }

    private static String all(View v) { return String.join(" ", texts(v)); }

    /** Waits for n rows (and the text) in the screen's list, laid out on a tall screen. */
    private RecyclerView rows(View root, int n, String... part) {
        View list = root.findViewById(R.id.recyclerCustomers);
        // Customer list screens use recyclerCustomers; the archive screen falls back to
        // recyclerView.
        RecyclerView rv = (RecyclerView) (list != null ? list : root.findViewById(R.id.recyclerView));
        waitFor("rows", () -> {
            // The list is laid out inside the wait because rows are bound only on layout and each
            // answer can change them. With no parts, the joined text is empty and always matches,
            // so only the count decides.
            rv.layout(0, 0, 1000, 4000);
            return rv.getChildCount() == n && all(rv).contains(String.join("", part));
        });
        return rv;
    }

    private static View rowOf(ViewGroup list, String part) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (all(list.getChildAt(i)).contains(part)) return list.getChildAt(i);
        throw new AssertionError("no row with " + part);
    }

    /**
     * The first four visible texts of a row, joined with spaces; a row with fewer throws.
     */
    private static String head(View row) { return String.join(" ", texts(row).subList(0, 4)); }

    /** Checks the confirm dialog's text and taps its positive button. */
    private void confirm(String part) {
        // Takes the latest dialog without waiting, so the tap before must already have shown it;
        // the text check makes sure the right dialog is confirmed.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(all(d.getWindow().getDecorView()).contains(part));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }


    private static boolean showsPremium(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PremiumFragment;
    }

    /**
     * Returns the screen so that a caller can wait on its isFinishing.
     */
    private AddCustomerActivity save(AddCustomerActivity add, String name, String address, String due) {
        View f = win(add);
        type(f, R.id.etName, name);
        type(f, R.id.etAddress, address);
        type(f, R.id.etPreviousDue, due);
        click(f, R.id.btnSave);
        return add;
    }

    @Test
    public void listRowsStatsSearchAndLimitBar() {
        customer("Rahim", "01711111111", 1500);
        customer("Karim", "01822222222", 0);
        customer("Jamal", "", 250);
        View list = openMore(startMain(), R.id.rowCustomers);
        // The rows read Jamal, Karim, Rahim. The stats are 3 customers, 1500 + 250 = 1750 due, 2
        // with a due, and 3 of the free 10.
        RecyclerView rv = rows(list, 3);
        assertEquals("Jamal ফোন নেই ৳250 ⚠ বাকি আছে", head(rv.getChildAt(0)));
        assertEquals("Karim 📞 01822222222 ৳0 ✓ পরিশোধিত", head(rv.getChildAt(1)));
        assertEquals("Rahim 📞 01711111111 ৳1,500 ⚠ বাকি আছে", head(rv.getChildAt(2)));
        assertTrue(all(list).contains("3 মোট কাস্টমার ৳1,750 মোট বাকি 2 বাকি আছে 3/10 কাস্টমার"));

        View bar = list.findViewById(R.id.limitProgBg);   // filled to 3/10 of its track
        // The fill is the track's width times 0.3, cut to an int, so a 1000 px track gives a 300
        // px fill.
        assertEquals((int) (bar.getWidth() * 0.3f), list.findViewById(R.id.limitProgFill).getWidth());
        // Search matches names regardless of case ("kar" finds Karim) and phone numbers ("0171"
        // finds Rahim); clearing it brings all three back.
        type(list, R.id.etSearch, "kar");
        rows(list, 1, "Karim");
        type(list, R.id.etSearch, "0171");
        rows(list, 1, "Rahim");
        type(list, R.id.etSearch, "");
        rows(list, 3);
    }

    @Test
    public void addFromDashboardAndListThenEditFromRow() {
        MainActivity main = startMain();
        click(screen(main), R.id.qaNewCustomer);
        AddCustomerActivity add = next(main, AddCustomerActivity.class);
        type(win(add), R.id.etPhone, "01711111111");
        // An empty name shows its message and sends nothing
        save(add, "", "", "1200");
        // settle gives any request time to arrive before the count shows that nothing was stored.
        assertEquals("নাম দিন", lastToast());
        settle();
        assertEquals(0, customers());
        // save returns the same screen, so the wait polls that activity for finishing.
        waitFor("save", save(add, "রহিম", "", "1200")::isFinishing);
        assertEquals("✓ কাস্টমার যোগ হয়েছে!", lastToast());
        back(add);

        View list = openMore(main, R.id.rowCustomers);
        rows(list, 1);
        click(list, R.id.btnAddCustomer);
        add = save(next(main, AddCustomerActivity.class), "করিম", "মিরপুর", "300");
        waitFor("save", add::isFinishing);
        back(add);
        // The customer saved from the list shows no phone and its 300 due. The totals become 1200
        // + 300 = 1500, and the server keeps 300 as both the previous and the current due.
        RecyclerView rv = rows(list, 2, "করিম ফোন নেই ৳300 ⚠ বাকি আছে");
        assertTrue(all(list).contains("2 মোট কাস্টমার ৳1,500"));
        assertEquals("মিরপুর 300.0 300.0", customer(2, "address", "previous_due", "current_due"));

        // Edit the first from its row: the form keeps the phone, offers no previous due
        rowOf(rv, "রহিম").findViewById(R.id.btnEdit).performClick();
        AddCustomerActivity edit = next(main, AddCustomerActivity.class);
        View e = win(edit);
        assertEquals("কাস্টমার এডিট করুন", text(e, R.id.tvTitle));
        assertEquals(View.GONE, e.findViewById(R.id.etPreviousDue).getVisibility());
        // Saving the edit with an empty due field leaves current_due at 1200 and keeps the phone
        // typed at creation.
        waitFor("save", save(edit, "রহিম উদ্দিন", "", "")::isFinishing);
        assertEquals("✓ আপডেট হয়েছে!", lastToast());
        back(edit);
        rows(list, 2, "রহিম উদ্দিন 📞 01711111111");
        assertEquals("রহিম উদ্দিন 01711111111 1200.0", customer(1, "name", "phone", "current_due"));
    }

    @Test
    public void eleventhFreeCustomerOpensPremium() {
        // Ten customers fill the free limit that the list shows as 10/10.
        for (int i = 1; i <= 10; i++) customer("C" + i, "", 0);
        // The dashboard's quick action has no limit check: the stand-in refuses
        MainActivity main = startMain();
        click(screen(main), R.id.qaNewCustomer);
        AddCustomerActivity add = save(next(main, AddCustomerActivity.class), "C11", "", "");
        waitFor("refusal", add::isFinishing);
        assertEquals("ফ্রি ভার্সনে সর্বোচ্চ ১০জন কাস্টমার।", lastToast());
        // The refusing add screen started MainActivity. Building it from that intent shows the
        // premium fragment, and the server still holds ten customers.
        main = main(shadowOf(add).getNextStartedActivity());
        assertTrue(showsPremium(main));
        assertEquals(10, customers());

        // The list's add button shows the limit dialog; its button opens the premium screen
        View list = openMore(main, R.id.rowCustomers);
        waitForText(list, "10/10 কাস্টমার");
        click(list, R.id.btnAddCustomer);
        View d = dialog();
        assertEquals("10/10 কাস্টমার ব্যবহৃত", text(d, R.id.tvLimitCount));
        // The list's add button shows a dialog instead of starting an activity, as the empty queue
        // of started activities shows.
        assertNull(shadowOf(main).getNextStartedActivity());
        click(d, R.id.btnPremium);
        assertTrue(showsPremium(main));
    }

    @Test
    public void archiveLockedWhenFreeRestoreAndDeleteWhenPremium() {
        customer("Rahim", "01711111111", 0);
        customer("Karim", "", 400);
        int jamal = customer("Jamal", "", 0);
        MainActivity main = startMain();
        View list = openMore(main, R.id.rowCustomers);
        // Deleting moves customers to the archive: Jamal and then Karim leave the list, and one
        // customer remains.
        rowOf(rows(list, 3), "Jamal").findViewById(R.id.btnDelete).performClick();
        confirm("\"Jamal\" মুছে ফেলবেন?");
        RecyclerView rv = rows(list, 2);
        assertEquals("✓ কাস্টমার মুছে ফেলা হয়েছে", lastToast());
        rowOf(rv, "Karim").findViewById(R.id.btnDelete).performClick();
        confirm("Karim");
        rows(list, 1);
        assertEquals(1, customers());

        // Free: the premium lock, whose button opens the premium screen
        click(list, R.id.btnArchive);
        ArchivedCustomersActivity arch = next(main, ArchivedCustomersActivity.class);
        // On a free account, the archive screen shows a lock dialog; its premium button starts
        // MainActivity on the premium fragment.
        waitFor("lock", () -> ShadowDialog.getLatestDialog() != null);
        waitForText(dialog(), "প্রিমিয়াম প্রয়োজন");
        click(dialog(), R.id.btnPremium);
        main = main(shadowOf(arch).getNextStartedActivity());
        assertTrue(showsPremium(main));

        // Premium by the test's own call: restore Karim, delete Jamal for ever
        backend.makePremium("");
        list = openMore(main, R.id.rowCustomers);
        rows(list, 1);
        click(list, R.id.btnArchive);
        arch = next(main, ArchivedCustomersActivity.class);
        View a = win(arch);
        // Archived rows show the due with two decimals. Restoring Karim leaves Jamal, whose delete
        // confirm speaks of deleting for ever.
        View row = rowOf(rows(a, 2), "Karim");
        assertEquals("Karim ফোন নেই ৳400.00 বাকি মুছে ফেলা: ", head(row));
        row.findViewById(R.id.btnRestore).performClick();
        confirm("পুনরুদ্ধার");
        rowOf(rows(a, 1), "Jamal").findViewById(R.id.btnDelete).performClick();
        assertEquals("কাস্টমার পুনরুদ্ধার হয়েছে", lastToast());
        confirm("চিরতরে");
        // After the permanent delete, the archive is empty on screen and on the server, and Jamal
        // is not among the live customers either.
        waitFor("empty archive", () -> a.findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        assertEquals(0, stored("get_archived_customers.php", "customers").size());
        assertNull(customer(jamal));

        click(a, R.id.btnBack);
        back(arch);
        // Returning resumes the list, which now holds Rahim and the restored Karim with his 400
        // due.
        rows(list, 2, "Karim ফোন নেই ৳400 ⚠ বাকি আছে");
    }

    @Test
    public void ledgerSalesAndPartPayments() {
        int rahim = customer("Rahim", "01711111111", 1000);
        int rice = call("add_product.php", json("name", "Rice", "stock_quantity", 100))
                .getAsJsonObject("data").get("product_id").getAsInt();
        for (int i = 0; i < 2; i++) {      // 800 with 500 due, 1200 with 700 due
            JsonArray items = new JsonArray();
            // Sale i sells 10 + 5i units at 80 and pays 300 + 200i. The first, on the 5th, becomes
            // INV-0001; the second, on the 6th, becomes INV-0002.
            items.add(json("product_id", rice, "quantity", 10 + 5 * i, "price", 80));
            call("create_sale.php", json("customer_id", rahim, "sale_date", "2025-01-0" + (5 + i),
                    "paid_amount", 300 + 200 * i, "items", items));
        }
        MainActivity main = startMain();
        View list = openMore(main, R.id.rowCustomers);
        rows(list, 1).getChildAt(0).findViewById(R.id.btnLedger).performClick();
        CustomerLedgerActivity led = next(main, CustomerLedgerActivity.class);
        View l = win(led);
        waitForText(l, "2টি লেনদেন");
        // Totals: sales 800 + 1200 = 2000, paid 300 + 500 = 800, and due 1000 previous + 500 + 700
        // = 2200. The newest sale is listed first.
        assertTrue(all(l).contains("📞 01711111111 ৳2,000 মোট বিক্রয় ৳800 মোট পরিশোধ ৳2,200 মোট বাকি পূর্বের বাকি ৳1,000.00"));
        ViewGroup sales = l.findViewById(R.id.salesContainer);
        assertEquals("INV-0002 2025-01-06 ৳1,200 বাকি: ৳700 💰 পরিশোধ করুন INV-0001 2025-01-05 ৳800 বাকি: ৳500 💰 পরিশোধ করুন", all(sales));

        // Tapping a sale opens its detail
        sales.getChildAt(0).performClick();
        waitForText(win(next(led, SaleDetailActivity.class)), "INV-0002");

        // Part of INV-0001's due; an amount above the due shows its message and sends nothing
        sales.getChildAt(2).getTouchables().get(1).performClick();   // the row, then its pay button
        View d = dialog();
        assertTrue(all(d).contains("INV-0001 মোট বাকি ৳500"));
        type(d, R.id.etPayAmount, "600");
        // 600 exceeds the 500 due, so a toast shows, the dialog stays open, and the server's due
        // is unchanged after settle.
        click(d, R.id.btnDialogPay);
        assertEquals("পরিমাণ বাকির চেয়ে বেশি হতে পারবে না", lastToast());
        dialog();   // still open
        settle();
        assertEquals("500.0", stored("sales.php", "sales", 1, "due_amount"));
        // Paying 200 of 500 leaves INV-0001 with 300 due and 500 paid.
        type(d, R.id.etPayAmount, "200");
        click(d, R.id.btnDialogPay);
        waitForText(l, "বাকি: ৳300");

        // Part of the previous due
        click(l, R.id.btnPayPrevDue);
        d = dialog();
        assertTrue(all(d).contains("পূর্বের মোট বাকি ৳1,000"));
        // Paying 400 of the 1000 previous due leaves 600. The total due becomes 600 + 300 + 700 =
        // 1600, which current_due also holds.
        type(d, R.id.etPayAmount, "400");
        click(d, R.id.btnDialogPay);
        waitForText(l, "৳600.00");
        assertEquals("৳1,600", text(l, R.id.tvTotalDue));
        assertEquals("300.0 500.0", stored("sales.php", "sales", 1, "due_amount", "paid_amount"));
        assertEquals("600.0 1600.0", customer(rahim, "previous_due", "current_due"));

        // The list shows the lower due
        click(l, R.id.btnBack);
        back(led);
        rows(list, 1, "৳1,600");
    }

    @Test
    public void doubleSaveAddsOneAndLeavingWhileADeleteFailsDoesNotCrash() throws Exception {
        MainActivity main = startMain();
        click(screen(main), R.id.qaNewCustomer);
        AddCustomerActivity add = next(main, AddCustomerActivity.class);
        type(win(add), R.id.etName, "রহিম");
        // The second tap lands only while the button stays enabled; either way, the server must
        // end with one customer.
        doubleTap(win(add), R.id.btnSave);
        waitFor("save", add::isFinishing);
        settle();
        assertEquals(1, customers());
        back(add);

        View list = openMore(main, R.id.rowCustomers);
        click(rows(list, 1).getChildAt(0), R.id.btnDelete);
        // The delete goes to a closed port and the list is left; the customer stays stored and
        // nothing crashes.
        confirmOfflineThenLeave();
        assertEquals(1, customers());
    }

    @Test
    public void payDialogsRefuseADotAndFullPaysAFractionalDue() {
        // Fractional dues, 250.5 previous and an unpaid 80.5 sale, mean a full payment must send
        // the exact decimals to reach 0.0.
        int rahim = customer("Rahim", "", 250.5);
        int rice = call("add_product.php", json("name", "Rice", "stock_quantity", 10))
                .getAsJsonObject("data").get("product_id").getAsInt();
        JsonArray items = new JsonArray();
        items.add(json("product_id", rice, "quantity", 1, "price", 80.5));
        call("create_sale.php", json("customer_id", rahim, "sale_date", "2025-01-05", "paid_amount", 0, "items", items));
        MainActivity main = startMain();
        rows(openMore(main, R.id.rowCustomers), 1).getChildAt(0).findViewById(R.id.btnLedger).performClick();
        View l = win(next(main, CustomerLedgerActivity.class));
        waitForText(l, "1টি লেনদেন");
        ((ViewGroup) l.findViewById(R.id.salesContainer)).getChildAt(0).getTouchables().get(1).performClick();
        dotThenFull();
        // The waits poll the server until the sale's due, and then the previous and current dues,
        // reach zero.
        waitFor("sale paid", () -> stored("sales.php", "sales", 1, "due_amount").equals("0.0"));
        click(l, R.id.btnPayPrevDue);
        dotThenFull();
        waitFor("previous due paid", () -> customer(rahim, "previous_due", "current_due").equals("0.0 0.0"));
    }
}
