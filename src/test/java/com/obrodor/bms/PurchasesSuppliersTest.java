/*
 * Drives the purchase and supplier screens opened from the More sheet against the test backend:
 * lists, search, due payments, the multi-step new purchase form, the free supplier limit, the
 * supplier ledger, and the archives. Tests seed suppliers, products and purchases through the
 * backend, then open the list with open() and compare both what the rows show and what stored()
 * reads back. Payments and deletes are checked against the running stock and dues: a purchase
 * raises its products' stock and its supplier's current due by the unpaid amount. archive() holds
 * the lock, premium and restore-and-purge flow shared by the purchase and supplier archives.
 */
package com.obrodor.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obrodor.bms.ui.purchases.AddPurchaseActivity;
import com.obrodor.bms.ui.purchases.ArchivedPurchasesActivity;
import com.obrodor.bms.ui.suppliers.AddSupplierActivity;
import com.obrodor.bms.ui.suppliers.ArchivedSuppliersActivity;
import com.obrodor.bms.ui.suppliers.SupplierLedgerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Issue: purchases and suppliers, from the More sheet's rows. */
public class PurchasesSuppliersTest extends AppTest {

    /** A More row's list, its two loads back. */
    private View open(int row) {
        // The shop must exist before MainActivity starts; settle() then waits for the list's
        // backend calls to finish.
        setUpShop("Shop");
        View list = openMore(main(new Intent(context, MainActivity.class)), row);
        settle();
        return list;
    }

    /**
     * Posts the key and value pairs to the endpoint and returns the new record's id, read from the
     * given key in the reply.
     */
    private int add(String endpoint, String idKey, Object... kv) {
        return call(endpoint, json(kv)).getAsJsonObject("data").get(idKey).getAsInt();
    }

    private int supplier(String name, String company, String phone, double due) {
        // The previous due is the supplier's opening balance; later purchases add their unpaid
        // part on top.
        return add("add_supplier.php", "supplier_id", "name", name, "company_name", company, "phone", phone, "previous_due", due);
    }

    /**
     * Every seeded product costs 60 and sells at 80, so the stock is the only thing that differs.
     */
    private int product(String name, double stock) {
        return add("add_product.php", "product_id", "name", name, "purchase_price", 60, "sale_price", 80, "stock_quantity", stock);
    }

    /**
     * Each purchase holds one line at price 60, so its total is qty × 60; a supplier id of 0
     * records a walk-in purchase.
     */
    private int purchase(int sid, String inv, String date, double paid, int pid, double qty) {
        JsonArray items = new JsonArray();
        items.add(json("product_id", pid, "quantity", qty, "price", 60));
        return add("create_purchase.php", "purchase_id", "supplier_id", sid, "invoice_number", inv,
                "purchase_date", date, "payment_method", "cash", "paid_amount", paid, "items", items);
    }

    /**
     * The table name picks both the endpoint and the array in its reply; the record is matched by
     * id, and null means the backend no longer returns it.
     */
    private JsonObject stored(String table, int id) {
        for (JsonElement e : call(table + ".php", null).getAsJsonObject("data").getAsJsonArray(table))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    /**
     * Compares a stored number with a tolerance of 0.001, so 599.5 and 599.50 both match.
     */
    private void eq(double expected, String table, int id, String k) {
        assertEquals(expected, stored(table, id).get(k).getAsDouble(), 0.001);
    }

    /**
     * Waits until the list shows exactly n rows and part appears somewhere in them; an empty part
     * checks the count only.
     */
    private RecyclerView rows(View root, int id, int n, String part) {
        RecyclerView rv = root.findViewById(id);
        waitFor(n + " rows with " + part, () -> {
            // A height spec of 0 is UNSPECIFIED, so the list measures to the full height of its
            // rows, and every row exists after layout.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
            rv.layout(0, 0, 1000, rv.getMeasuredHeight());
            return rv.getChildCount() == n && all(rv).contains(part);
        });
        return rv;
    }

    /**
     * Matches the first row containing part anywhere in its texts, so part need not be the row's
     * first text.
     */
    private static View rowOf(ViewGroup list, String part) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (all(list.getChildAt(i)).contains(part)) return list.getChildAt(i);
        throw new AssertionError("no row with " + part);
    }

    /** The texts of the tree, or of the given views, joined by spaces. */
    private static String all(View root, int... ids) {
        // With no ids, the whole tree's texts are joined; otherwise only the listed views, in the
        // order given.
        if (ids.length == 0) return String.join(" ", texts(root));
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append(b.length() > 0 ? " " : "").append(text(root, id));
        return b.toString();
    }


    /**
     * Reports whether the latest dialog exists and is still on screen, used to retry opening the
     * product picker.
     */
    private static boolean showing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }


    /** The archive: its lock opens premium; made premium, restore one row, delete one for ever. */
    private String archive(int moreRow, Class<? extends Activity> cls, String restore, String delete) {
        // Starts from the current MainActivity's list screen, which must already show the archive
        // button.
        click(screen(mainController.get()), R.id.btnArchive);
        Activity arch = next(mainController.get(), cls);
        assertEquals("প্রিমিয়াম প্রয়োজন", text(dialog(), R.id.tvDialogTitle));
        click(dialog(), R.id.btnPremium);
        assertTrue(arch.isFinishing());
        // The lock's premium button ends the archive and starts MainActivity; the packages
        // container marks the premium screen.
        MainActivity m = main(shadowOf(arch).getNextStartedActivity());
        assertTrue(screen(m).findViewById(R.id.packagesContainer) != null);

        // The account becomes premium, so reopening the archive lists its rows.
        backend.makePremium("");
        click(openMore(m, moreRow), R.id.btnArchive);
        arch = next(m, cls);
        View a = arch.getWindow().getDecorView();
        // The archive must hold exactly two rows; their joined text is kept for the caller to
        // check before anything changes.
        RecyclerView ar = rows(a, R.id.recyclerView, 2, "");
        String shown = all(ar);
        rowOf(ar, restore).findViewById(R.id.btnRestore).performClick();
        confirm();
        // After restoring one row, the one left must be the one to purge, and its delete button
        // erases it for good.
        rows(a, R.id.recyclerView, 1, delete).getChildAt(0).findViewById(R.id.btnDelete).performClick();
        confirm();
        waitFor("empty archive", () -> a.findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        click(a, R.id.btnBack);
        // Leaving returns to the list, which the caller then checks for the restored row.
        back(arch);
        return shown;
    }

    @Test
    public void purchasesListSearchAndPayingADueFromARow() {
        // p1 costs 10 × 60 = 600 with 100 paid, so 500 is due; the walk-in purchase costs 2 × 60 =
        // 120 and is fully paid.
        int rice = product("Rice", 100), sid = supplier("Rahim", "", "", 0);
        int p1 = purchase(sid, "INV-A1", "2025-01-05", 100, rice, 10);
        purchase(0, "", "2025-01-06", 120, rice, 2);
        View list = open(R.id.rowPurchases);
        RecyclerView rv = rows(list, R.id.recyclerPurchases, 2, "");
        // The newer purchase comes first; with no invoice number it shows a generated PUR number,
        // and with no supplier the walk-in label.
        assertEquals("PUR-0002 ৳120 Walk-in Supplier 2025-01-06 ✓ পরিশোধিত CASH মুছুন", all(rv.getChildAt(0)));
        assertEquals("INV-A1 ৳600 Rahim 2025-01-05 ⚠ বাকি: ৳500 CASH বাকি পরিশোধ মুছুন", all(rv.getChildAt(1)));
        // Totals: 600 + 120 = 720 bought, 500 due, 2 purchases.
        assertEquals("৳720 ৳500 2", all(list, R.id.tvTotalAmount, R.id.tvTotalDue, R.id.tvTotalCount));
        // Search matches the invoice number and the supplier name regardless of case.
        for (String q : new String[]{"inv-a", "rah"}) {
            type(list, R.id.etSearch, q);
            rows(list, R.id.recyclerPurchases, 1, "INV-A1");
        }
        type(list, R.id.etSearch, "");

        // Only a row with a due shows the collect button; its dialog names the invoice and its due
        // of ৳500.
        rowOf(rows(list, R.id.recyclerPurchases, 2, ""), "INV-A1").findViewById(R.id.btnCollect).performClick();
        assertEquals("INV-A1 ৳500", all(dialog(), R.id.tvDialogSubtitle, R.id.tvDueAmount));
        // An amount above the due shows its message and sends nothing
        type(dialog(), R.id.etPayAmount, "600");
        // 600 is more than the due of 500, so the dialog shows a message and the stored due stays
        // 500.
        click(dialog(), R.id.btnDialogPay);
        assertEquals("পরিমাণ বাকির চেয়ে বেশি হতে পারবে না", lastToast());
        settle();
        eq(500, "purchases", p1, "due_amount");
        // Paying 200 of 500 leaves 300 on the purchase, in the total due, and in the supplier's
        // current due.
        type(dialog(), R.id.etPayAmount, "200");
        click(dialog(), R.id.btnDialogPay);
        rows(list, R.id.recyclerPurchases, 2, "⚠ বাকি: ৳300");
        assertEquals("✓ পরিশোধ সফল হয়েছে! ৳300", lastToast() + " " + text(list, R.id.tvTotalDue));
        eq(300, "suppliers", sid, "current_due");
    }

    @Test
    public void newPurchaseRaisesStockAndSupplierDue() {
        // Rahim starts with a previous due of 200, which this purchase adds to.
        int rice = product("Rice", 100), oil = product("Oil", 20), sid = supplier("Rahim", "RT", "", 200);
        View list = open(R.id.rowPurchases);
        click(list, R.id.btnAddPurchase);
        AddPurchaseActivity add = next(mainController.get(), AddPurchaseActivity.class);
        View f = add.getWindow().getDecorView();
        // Next with no product shows its message and stays on step 1
        click(f, R.id.btnNext);
        // Step 1 needs at least one product before Next moves on.
        assertEquals("কমপক্ষে একটি পণ্য যোগ করুন", lastToast());
        assertEquals(View.GONE, f.findViewById(R.id.layoutStep2).getVisibility());

        // The picker is retried until its dialog shows, because its products load from the backend
        // first.
        for (String name : new String[]{"Rice", "Oil"}) {
            // The picker opens once the products are in
            waitFor("picker", () -> { click(f, R.id.btnAddProduct); return showing(); });
            rowOf(rows(dialog(), R.id.recyclerProducts, 2, ""), name).performClick();
            click(dialog(), R.id.btnSelect);
        }
        // The first product line is child 0 and the second is child 2 of the items container.
        ViewGroup items = f.findViewById(R.id.itemsContainer);
        type(items.getChildAt(0), R.id.etItemQty, "20");
        type(items.getChildAt(2), R.id.etItemQty, "3");
        type(items.getChildAt(2), R.id.etItemPrice, "140");
        // Oil at 3 × 140 gives ৳420.00; with rice at 20 × 60 = 1,200 the subtotal is 1,620.
        assertEquals("৳420.00", text(items.getChildAt(2), R.id.tvItemSub));
        assertEquals("৳1,620", text(f, R.id.tvSubtotalStrip));

        click(f, R.id.btnNext);
        // Supplier list entry 1 is Rahim.
        click(f, R.id.tvSelectSupplier);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        type(f, R.id.etInvoiceNo, "RT-778");
        click(f, R.id.tvPurchaseDate);
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so month 1 sets 10 February 2025.
        dp.updateDate(2025, 1, 10);
        dp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        rowOf(f.findViewById(R.id.payMethodContainer), "বিকাশ").performClick();
        type(f, R.id.etPaidAmount, "1000");
        // 1,620 total minus 1,000 paid leaves ৳620.00 due.
        assertEquals("Rahim 2025-02-10 ৳620.00", all(f, R.id.tvSelectSupplier, R.id.tvPurchaseDate, R.id.tvDueCalc));
        click(f, R.id.btnSubmit);
        waitFor("save", add::isFinishing);
        assertEquals("✓ ক্রয় সফল হয়েছে!", lastToast());

        // Stock rises by the quantities bought, 100 + 20 and 20 + 3, and the supplier's due goes
        // from 200 to 200 + 620 = 820.
        eq(120, "products", rice, "stock_quantity");
        eq(23, "products", oil, "stock_quantity");
        eq(820, "suppliers", sid, "current_due");
        back(add);
        // The row shows what the stand-in holds
        rows(list, R.id.recyclerPurchases, 1, "RT-778 ৳1,620 Rahim 2025-02-10 ⚠ বাকি: ৳620 BKASH");
    }

    @Test
    public void purchaseArchiveLockRestoreAndDeleteForever() {
        // A-1 costs 600 with 200 paid, so 400 is due; A-2 costs 300 and is fully paid; A-3 is a
        // walk-in purchase of 60.
        int rice = product("Rice", 100), sid = supplier("Rahim", "", "", 0);
        purchase(sid, "A-1", "2025-01-05", 200, rice, 10);
        purchase(sid, "A-2", "2025-01-06", 300, rice, 5);
        // A-3 is deleted through the backend, so it is archived before the list opens and only A-1
        // and A-2 are shown.
        call("delete_purchase.php", json("purchase_id", purchase(0, "A-3", "2025-01-07", 60, rice, 1)));
        View list = open(R.id.rowPurchases);
        rowOf(rows(list, R.id.recyclerPurchases, 2, ""), "A-1").findViewById(R.id.btnDelete).performClick();
        confirm();
        rows(list, R.id.recyclerPurchases, 1, "A-2");
        assertEquals("✓ ক্রয় মুছে ফেলা হয়েছে", lastToast());
        // Stock is 100 + 10 + 5 + 1 = 116 and the due is still 400: archiving a purchase changes
        // neither.
        eq(116, "products", rice, "stock_quantity");
        eq(400, "suppliers", sid, "current_due");
        // Restore PUR-3, the walk-in purchase, and purge PUR-1, the archived A-1.
        String shown = archive(R.id.rowPurchases, ArchivedPurchasesActivity.class, "PUR-3", "PUR-1");
        assertTrue(shown, shown.contains("PUR-1 ৳600.00 Rahim ৳400.00 বাকি 2025-01-05"));
        // Purging A-1 removes its 10 units, so stock drops to 106, and its 400 due, so the
        // supplier owes 0; restoring PUR-3 changed neither.
        eq(106, "products", rice, "stock_quantity");
        eq(0, "suppliers", sid, "current_due");
        // The list now holds A-2 and the restored A-3.
        rows(screen(mainController.get()), R.id.recyclerPurchases, 2, "A-3");
    }

    @Test
    public void suppliersListAddEditAndTheFreeLimit() {
        // Jamal carries a due of 250; eight more suppliers make 9 of the free plan's 10.
        supplier("Jamal", "JE", "01822222222", 250);
        for (int i = 2; i <= 9; i++) supplier("S" + i, "", "", 0);
        View list = open(R.id.rowSuppliers);
        MainActivity main = mainController.get();
        RecyclerView rv = rows(list, R.id.recyclerSuppliers, 9, "");
        assertTrue(all(rowOf(rv, "Jamal")).startsWith("Jamal JE 📞 01822222222 ৳250 ⚠ বাকি আছে"));
        // Totals: 9 suppliers, ৳250 due, 1 supplier with a due, and 9/10 on the limit bar.
        assertEquals("9 ৳250 1 9/10 সাপ্লায়ার", all(list, R.id.tvTotalSuppliers, R.id.tvTotalDue, R.id.tvWithDue, R.id.tvLimitText));
        // Search matches the company name regardless of case, and a phone prefix.
        for (String q : new String[]{"je", "0182"}) {
            type(list, R.id.etSearch, q);
            rows(list, R.id.recyclerSuppliers, 1, "Jamal");
        }
        type(list, R.id.etSearch, "");

        click(list, R.id.btnAddSupplier);
        AddSupplierActivity add = next(main, AddSupplierActivity.class);
        View f = add.getWindow().getDecorView();
        // An empty name shows its message and sends nothing
        type(f, R.id.etCompany, "RT");
        // With only a company, save shows the name message and the form stays open.
        click(f, R.id.btnSave);
        assertEquals("নাম দিন", lastToast());
        type(f, R.id.etName, "Rahim");
        type(f, R.id.etPreviousDue, "1200");
        click(f, R.id.btnSave);
        waitFor("save", add::isFinishing);
        assertEquals("✓ সাপ্লায়ার যোগ হয়েছে!", lastToast());
        back(add);
        // The new supplier has no phone, and its previous due of 1,200 shows as its due.
        rv = rows(list, R.id.recyclerSuppliers, 10, "Rahim RT ফোন নেই ৳1,200");

        rowOf(rv, "Rahim").findViewById(R.id.btnEdit).performClick();
        AddSupplierActivity edit = next(main, AddSupplierActivity.class);
        View e = edit.getWindow().getDecorView();
        assertEquals("সাপ্লায়ার এডিট করুন Rahim RT", all(e, R.id.tvTitle, R.id.etName, R.id.etCompany));
        type(e, R.id.etPhone, "01799999999");
        type(e, R.id.etAddress, "Mirpur");
        click(e, R.id.btnSave);
        waitFor("save", edit::isFinishing);
        assertEquals("✓ আপডেট হয়েছে!", lastToast());
        back(edit);
        rows(list, R.id.recyclerSuppliers, 10, "📞 01799999999");
        // Rahim is the tenth supplier created, so id 10; editing its phone and address keeps its
        // due of 1,200.
        assertEquals("Mirpur", stored("suppliers", 10).get("address").getAsString());
        eq(1200, "suppliers", 10, "current_due");

        // At the free limit: the limit dialog, then the premium screen
        waitForText(list, "10/10 সাপ্লায়ার");
        // At 10/10 the limit dialog appears instead of the add form.
        click(list, R.id.btnAddSupplier);
        assertEquals("10/10 সাপ্লায়ার ব্যবহৃত", text(dialog(), R.id.tvLimitCount));
        assertNull(shadowOf(main).getNextStartedActivity());
        click(dialog(), R.id.btnPremium);
        assertTrue(screen(main).findViewById(R.id.packagesContainer) != null);
    }

    @Test
    public void supplierArchiveLockRestoreAndDeleteForever() {
        supplier("Rahim", "", "", 0);
        int karim = supplier("Karim", "", "", 400), jamal = supplier("Jamal", "", "", 0);
        // Jamal is deleted through the backend, so it is archived before the list opens.
        call("delete_supplier.php", json("supplier_id", jamal));
        View list = open(R.id.rowSuppliers);
        // Deleting Karim moves it to the archive and leaves one supplier, so the limit bar drops
        // to 1/10.
        rowOf(rows(list, R.id.recyclerSuppliers, 2, ""), "Karim").findViewById(R.id.btnDelete).performClick();
        confirm();
        rows(list, R.id.recyclerSuppliers, 1, "Rahim");
        assertEquals("✓ সাপ্লায়ার মুছে ফেলা হয়েছে", lastToast());
        waitForText(list, "1/10 সাপ্লায়ার");
        // Restore Karim and purge Jamal, which is then gone from the backend entirely.
        String shown = archive(R.id.rowSuppliers, ArchivedSuppliersActivity.class, "Karim", "Jamal");
        assertTrue(shown, shown.contains("Karim কোম্পানি নেই ফোন নেই ৳400.00 বাকি"));
        assertNull(stored("suppliers", jamal));
        rows(screen(mainController.get()), R.id.recyclerSuppliers, 2, "Karim");
        // The restored Karim keeps its due of 400.
        eq(400, "suppliers", karim, "current_due");
    }

    @Test
    public void supplierLedgerPaymentsLowerTheDues() {
        // Previous due 1,000; p1 costs 600 with 100 paid, so 500 due; RT-2 costs 1,200 with 500
        // paid, so 700 due.
        int sid = supplier("Rahim", "RT", "01711111111", 1000), rice = product("Rice", 100);
        int p1 = purchase(sid, "", "2025-01-05", 100, rice, 10);
        purchase(sid, "RT-2", "2025-01-06", 500, rice, 20);
        View list = open(R.id.rowSuppliers);
        // Rahim is the only supplier, so row 0 is his.
        rows(list, R.id.recyclerSuppliers, 1, "").getChildAt(0).findViewById(R.id.btnLedger).performClick();
        SupplierLedgerActivity led = next(mainController.get(), SupplierLedgerActivity.class);
        View l = led.getWindow().getDecorView();
        waitForText(l, "2টি ক্রয়");
        // Totals: 600 + 1,200 = 1,800 bought, 100 + 500 = 600 paid, and 1,000 + 500 + 700 = 2,200
        // due.
        assertEquals("Rahim RT 📞 01711111111 ৳1,800 ৳600 ৳2,200 ৳1,000.00", all(l, R.id.tvName, R.id.tvCompany,
                R.id.tvPhone, R.id.tvTotalPurchase, R.id.tvTotalPaid, R.id.tvTotalDue, R.id.tvPrevDue));
        ViewGroup rows = l.findViewById(R.id.purchasesContainer);
        assertEquals("RT-2 2025-01-06 ৳1,200 বাকি: ৳700 💰 পরিশোধ করুন", all(rows.getChildAt(0)));
        // The newest purchase is child 0 and p1 is child 2 of the container; p1 has no invoice
        // number, so it shows PUR-0001.
        assertEquals("PUR-0001 2025-01-05 ৳600 বাকি: ৳500 💰 পরিশোধ করুন", all(rows.getChildAt(2)));

        // The pay button is the first touchable view in the row.
        rows.getChildAt(2).getTouchables().get(0).performClick();  // the row's pay button
        type(dialog(), R.id.etPayAmount, "600");
        click(dialog(), R.id.btnDialogPay);
        // 600 is more than p1's due of 500, so the ledger dialog shows a message and the due stays
        // 500.
        assertEquals("সঠিক পরিমাণ দিন", lastToast());
        settle();
        eq(500, "purchases", p1, "due_amount");
        type(dialog(), R.id.etPayAmount, "200");
        click(dialog(), R.id.btnDialogPay);
        waitForText(l, "বাকি: ৳300");
        // Paying 200 leaves 300 on p1 and lowers the total due from 2,200 to 2,000.
        assertEquals("৳2,000", text(l, R.id.tvTotalDue));

        click(l, R.id.btnPayPrevDue);
        assertEquals("পূর্বের বাকি পরিশোধ", text(dialog(), R.id.tvDialogTitle));
        // The full button fills the whole previous due of 1,000; paying it hides the previous due
        // row, leaving 300 + 700 = 1,000 due on the purchases.
        click(dialog(), R.id.btnQuickFull);
        click(dialog(), R.id.btnDialogPay);
        waitFor("previous due paid", () -> l.findViewById(R.id.rowPrevDue).getVisibility() == View.GONE);
        assertEquals("৳1,000", text(l, R.id.tvTotalDue));
        eq(0, "suppliers", sid, "previous_due");
        eq(1000, "suppliers", sid, "current_due");
    }

    @Test
    public void purchaseMistakesDoNotCrashOrDuplicate() throws Exception {
        int rice = product("Rice", 100), sid = supplier("Rahim", "", "", 0);
        // A-1 costs 600 with 0.5 paid, so 599.50 is due; A-2 costs 60 with nothing paid.
        int p1 = purchase(sid, "A-1", "2025-01-05", 0.5, rice, 10);
        int p2 = purchase(sid, "A-2", "2025-01-06", 0, rice, 1);
        View list = open(R.id.rowPurchases);
        // "." is refused with its message; Full fills the whole due of 599.50, which pays
        rowOf(rows(list, R.id.recyclerPurchases, 2, ""), "A-1").findViewById(R.id.btnCollect).performClick();
        // A lone "." is refused with a message; the full button then pays all 599.50, so the row
        // shows as paid.
        dotThenFull();
        rows(list, R.id.recyclerPurchases, 2, "✓ পরিশোধিত");
        eq(0, "purchases", p1, "due_amount");

        // A payment, then a delete, sent offline from a screen the user leaves before the error
        rowOf(rows(list, R.id.recyclerPurchases, 2, ""), "A-2").findViewById(R.id.btnCollect).performClick();
        type(dialog(), R.id.etPayAmount, "10");
        View pay = dialog();
        // The payment is sent while offline and its screen is left before the error arrives; the
        // list is reopened afterwards.
        offlineThenLeave(() -> pay.findViewById(R.id.btnDialogPay).performClick());
        list = openMore(mainController.get(), R.id.rowPurchases);
        rowOf(rows(list, R.id.recyclerPurchases, 2, ""), "A-2").findViewById(R.id.btnDelete).performClick();
        confirmOfflineThenLeave();
        // Neither the offline payment nor the offline delete reached the backend, so A-2 still
        // owes 60.
        eq(60, "purchases", p2, "due_amount");

        // In Bengali digits, a double tap on submit saves one purchase, paid in full, dated today
        bengaliDigits();
        // With Bengali digits showing, a new purchase is made with one rice line and no date or
        // paid amount typed.
        click(openMore(mainController.get(), R.id.rowPurchases), R.id.btnAddPurchase);
        AddPurchaseActivity add = next(mainController.get(), AddPurchaseActivity.class);
        View f = win(add);
        waitFor("picker", () -> { click(f, R.id.btnAddProduct); return showing(); });
        rowOf(rows(dialog(), R.id.recyclerProducts, 1, ""), "Rice").performClick();
        click(dialog(), R.id.btnSelect);
        click(f, R.id.btnNext);
        doubleTap(f, R.id.btnSubmit);
        waitFor("save", add::isFinishing);
        settle();
        // The saved purchase is the next id after A-2; it has today's date and paid 60, the full 1
        // × 60.
        JsonObject p3 = stored("purchases", p2 + 1);
        assertEquals(java.time.LocalDate.now() + " 60.0",
                p3.get("purchase_date").getAsString() + " " + p3.get("paid_amount").getAsDouble());
        // No second purchase exists, so the double tap on submit saved once.
        assertNull(stored("purchases", p2 + 2));
    }

    @Test
    public void supplierMistakesDoNotCrashOrDuplicate() throws Exception {
        // Rahim starts with a previous due of 100.50; p1 costs 60 with 0.5 paid, so 59.50 is due,
        // which shows as ৳60.
        int sid = supplier("Rahim", "", "", 100.5), rice = product("Rice", 100);
        supplier("Karim", "", "", 0);
        int p1 = purchase(sid, "", "2025-01-05", 0.5, rice, 1);
        View list = open(R.id.rowSuppliers);
        // A double tap on save adds one supplier
        click(list, R.id.btnAddSupplier);
        AddSupplierActivity add = next(mainController.get(), AddSupplierActivity.class);
        type(win(add), R.id.etName, "Jamal");
        type(win(add), R.id.etPreviousDue, "300");
        doubleTap(win(add), R.id.btnSave);
        waitFor("save", add::isFinishing);
        back(add);
        settle();
        // Suppliers 1 to 3 are Rahim, Karim and Jamal, so no id 4 proves the double tap saved
        // once.
        assertNull(stored("suppliers", 4));
        // A delete sent offline from a list the user leaves before the error
        rowOf(rows(list, R.id.recyclerSuppliers, 3, ""), "Karim").findViewById(R.id.btnDelete).performClick();
        // Karim's delete is confirmed while offline and the list is left before the error; the
        // list reopens with all three suppliers.
        confirmOfflineThenLeave();

        // In the ledger's two dialogs "." is refused and Full pays a due of x.50
        rowOf(rows(openMore(mainController.get(), R.id.rowSuppliers), R.id.recyclerSuppliers, 3, ""), "Rahim")
                .findViewById(R.id.btnLedger).performClick();
        // The ledger opens once its rows are in, which the due of ৳60 marks.
        View l = win(next(mainController.get(), SupplierLedgerActivity.class));
        waitForText(l, "বাকি: ৳60");
        ((ViewGroup) l.findViewById(R.id.purchasesContainer)).getChildAt(0).getTouchables().get(0).performClick();
        // In the purchase's pay dialog "." is refused, and full pays the whole 59.50.
        dotThenFull();
        waitForText(l, "✓ পরিশোধিত");
        click(l, R.id.btnPayPrevDue);
        // In the previous due dialog "." is refused too, and full pays the whole 100.50, so both
        // stored dues end at 0.
        dotThenFull();
        waitFor("previous due paid", () -> l.findViewById(R.id.rowPrevDue).getVisibility() == View.GONE);
        eq(0, "purchases", p1, "due_amount");
        eq(0, "suppliers", sid, "previous_due");
    }
}
