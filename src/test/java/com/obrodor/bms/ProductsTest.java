/*
 * Drives the products screens end to end against the test backend: the tab's list, stats, filter
 * chips and search, the add and edit form with its live profit box, the free-plan product limit,
 * and delete, archive, restore and permanent delete. Each test seeds products straight through the
 * backend with product() before any screen opens, then works the UI and checks what the backend
 * stored through stored() and fields(). Screens that return a result must be passed through
 * result() so MainActivity and its fragment reload, and rows() must be used after each change
 * because it lays the list out until the expected row count appears.
 */
package com.obrodor.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obrodor.bms.ui.premium.PremiumFragment;
import com.obrodor.bms.ui.products.AddProductActivity;
import com.obrodor.bms.ui.products.ArchivedProductsActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Issue: products — the list, add and edit, delete and the archive. */
public class ProductsTest extends AppTest {

    /**
     * Seeds one product through the backend and returns the id it assigns; every seeded product
     * gets a minimum stock of 5, so a stock of 3 is low and 20 or more is not.
     */
    private int product(String name, String cat, String unit, double buy, double sale, double stock, boolean active) {
        return call("add_product.php", json("name", name, "category", cat, "unit", unit, "purchase_price", buy,
                "sale_price", sale, "stock_quantity", stock, "min_stock_level", 5, "is_active", active))
                .getAsJsonObject("data").get("product_id").getAsInt();
    }

    /**
     * Asks the backend for every product, active or not, so tests can check what was saved apart
     * from what the list shows.
     */
    private List<JsonElement> stored() {
        return call("products.php", json("filter", "all")).getAsJsonObject("data").getAsJsonArray("products").asList();
    }

    /**
     * Scans the full product list for a matching id and returns null when none matches, which lets
     * a test assert that a permanently deleted product is gone.
     */
    private JsonObject stored(int id) {
        for (JsonElement e : stored()) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    /**
     * Joins the stored values of the given keys with single spaces, reading numbers as strings, so
     * 10 comes back as "10.0"; each key fetches the product list again.
     */
    private String fields(int id, String... keys) {
        String out = "";
        for (String k : keys) out += " " + stored(id).get(k).getAsString();
        return out.trim();
    }

    /**
     * Switches MainActivity's bottom navigation to the products tab and returns the root of the
     * screen it then shows.
     */
    private View productsTab(MainActivity main) {
        main.findViewById(R.id.bottomNav).findViewById(R.id.nav_products).performClick();
        idle();
        return screen(main);
    }

    /**
     * Some screens name their list recyclerProducts and others recyclerView, so the first found is
     * used; with a null first, only the row count is checked.
     */
    private RecyclerView rows(View root, int n, String first) {
        RecyclerView list = root.findViewById(R.id.recyclerProducts);
        RecyclerView rv = list != null ? list : root.findViewById(R.id.recyclerView);
        waitFor(n + " rows, first " + first, () -> {
            // A RecyclerView creates its row views only during layout, so each poll measures and
            // lays it out at a fixed 1000 by 6000 size, tall enough for every row in these tests,
            // before counting children.
            rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1000, 6000);
            return rv.getChildCount() == n && (first == null || texts(rv.getChildAt(0)).contains(first));
        });
        return rv;
    }

    /**
     * Joins every text in row i with spaces, giving strings such as name, category, profit,
     * prices, stock and button labels in screen order.
     */
    private static String row(ViewGroup list, int i) { return String.join(" ", texts(list.getChildAt(i))); }

    /**
     * Matches on the row's first text only, which is the product name, so a name that also appears
     * later in another row does not match that row.
     */
    private static View rowOf(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).get(0).equals(name)) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    /**
     * Chip i is the i-th child of the filterChips group; tests use 0 for all and 1 to 3 for the
     * narrower filters.
     */
    private void chip(View list, int i) {
        ((ViewGroup) list.findViewById(R.id.filterChips)).getChildAt(i).performClick();
        idle();
    }

    /** Android hands the closed child's result to MainActivity and its fragment. */
    private void result(MainActivity main, Activity child) {
        // The child screen must already be finishing, or its result code would not yet be final.
        assertTrue(child.isFinishing());
        // The result is delivered with the child's own intent and no data, which is enough for
        // MainActivity to forward it and reload the list.
        shadowOf(main).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), null);
        idle();
    }

    /**
     * Checks that the latest dialog asks the expected question, then presses its positive button
     * and lets the resulting backend call finish.
     */
    private void confirm(String message) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }


    /**
     * The premium screen counts as open when PremiumFragment is the fragment in MainActivity's
     * main container.
     */
    private static boolean showsPremium(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PremiumFragment;
    }

    @Test
    public void listRowsChipsSearchStatsAlertAndLimitBar() {
        // Three products cover the row states: চাল has a profit of 80 − 60 = 20, সাবান sells at a
        // loss of 5 with stock 3 below its minimum of 5, and কলম is inactive.
        product("চাল", "খাদ্য ও পানীয়", "kg", 60, 80, 100, true);
        product("সাবান", "", "piece", 30, 25, 3, true);
        product("কলম", "স্টেশনারি", "box", 5, 10, 50, false);
        View list = productsTab(startMain());
        // Rows come newest first, so the last seeded, কলম, is on top.
        RecyclerView rv = rows(list, 3, "কলম");
        assertTrue(row(rv, 0).startsWith("কলম স্টেশনারি লাভ ৳5.00"));
        // The low-stock row shows the warning, the no-category text for its empty category, the
        // loss of 30 − 25 = 5, both prices, the stock with its unit, and the edit and delete
        // labels.
        assertEquals("সাবান ⚠ লো স্টক ক্যাটাগরি নেই ক্ষতি ৳5.00 ক্রয়: ৳30.00 বিক্রয়: ৳25.00 স্টক: 3 piece এডিট মুছুন",
                row(rv, 1));
        assertTrue(row(rv, 2).startsWith("চাল খাদ্য ও পানীয় লাভ ৳20.00"));
        // Total 3, active 2 because কলম is inactive, and low stock 1 for সাবান.
        assertEquals(List.of("3", "2", "1"), List.of(text(list, R.id.tvTotalProducts),
                text(list, R.id.tvActiveProducts), text(list, R.id.tvLowStock)));
        // Visible: the low stock alert and the limit bar
        assertTrue(texts(list).containsAll(List.of("1টি পণ্যে লো স্টক!", "3/50 পণ্য")));

        // The chips ask the stand-in; the stats stay those of every product
        chip(list, 1);
        // Chip 1 keeps the two active products, chip 2 only the low-stock সাবান, and chip 3 only
        // the inactive কলম; each is reloaded from the backend, while the totals still count all
        // three products.
        rows(list, 2, "সাবান");
        chip(list, 2);
        rows(list, 1, "সাবান");
        chip(list, 3);
        rows(list, 1, "কলম");
        assertEquals("3", text(list, R.id.tvTotalProducts));
        chip(list, 0);
        rows(list, 3, "কলম");

        // Search by name narrows the loaded rows
        type(list, R.id.etSearch, "চা");
        // Search filters the rows already loaded by name, so "চা" leaves only চাল, and an empty
        // search brings back all three.
        rows(list, 1, "চাল");
        type(list, R.id.etSearch, "");
        rows(list, 3, "কলম");
    }

    @Test
    public void addFromDashboardAndTabWithProfitBoxThenEditFromRow() {
        MainActivity main = startMain();
        click(screen(main), R.id.qaNewProduct);
        AddProductActivity add = next(main, AddProductActivity.class);
        View f = win(add);
        // The profit box stays hidden until both prices are present.
        assertEquals(View.GONE, f.findViewById(R.id.profitBox).getVisibility());
        // No sale price: its message, nothing sent
        type(f, R.id.etName, "চাল");
        // With a buy price but no sale price, save shows a message, the form stays open and
        // nothing reaches the backend.
        type(f, R.id.etBuyPrice, "60");
        click(f, R.id.btnSave);
        assertEquals("বিক্রয়মূল্য দিন", lastToast());
        settle();
        assertFalse(add.isFinishing());
        assertEquals(0, stored().size());

        type(f, R.id.etSalePrice, "80");
        assertEquals(View.VISIBLE, f.findViewById(R.id.profitBox).getVisibility());
        // 80 − 60 gives ৳20.00, and 20 / 60 gives 33.3% of the buy price.
        assertEquals("৳20.00 (33.3% লাভ)", text(f, R.id.tvProfitAmount) + " " + text(f, R.id.tvProfitPercent));
        AutoCompleteTextView cat = f.findViewById(R.id.etCategory);
        // Tapping the category field opens its suggestion list; completing with entry 0 fills the
        // category that fields(1) later reads back.
        cat.performClick();
        idle();
        assertTrue(cat.isPopupShowing());
        cat.setListSelection(0);
        idle();
        cat.performCompletion();
        ((Spinner) f.findViewById(R.id.spUnit)).setSelection(1);
        // Unit spinner entry 1 is stored as kg, and the minimum stock of 10 is stored as 10.0.
        type(f, R.id.etStock, "100");
        type(f, R.id.etMinStock, "10");
        click(f, R.id.btnSave);
        waitFor("save", add::isFinishing);
        assertEquals("✓ পণ্য যোগ হয়েছে!", lastToast());
        result(main, add);

        View list = productsTab(main);
        rows(list, 1, "চাল");
        click(list, R.id.btnAddProduct);
        add = next(main, AddProductActivity.class);
        f = win(add);
        type(f, R.id.etName, "সাবান");
        type(f, R.id.etCategory, "প্রসাধনী");
        type(f, R.id.etBuyPrice, "30");
        type(f, R.id.etSalePrice, "25");
        // A sale price below the buy price shows a negative profit: 25 − 30 gives ৳-5.00.
        assertEquals("৳-5.00", text(f, R.id.tvProfitAmount));
        type(f, R.id.etStock, "3");
        type(f, R.id.etMinStock, "5");
        // Two rows and id 2 for সাবান prove that the double tap created only one product.
        doubleTap(f, R.id.btnSave);   // a quick second tap adds no second product
        waitFor("save", add::isFinishing);
        result(main, add);
        RecyclerView rv = rows(list, 2, "সাবান");
        // সাবান has stock 3, which is below its minimum of 5, so the low stock count becomes 1.
        assertEquals("1", text(list, R.id.tvLowStock));
        assertEquals("খাদ্য ও পানীয় kg 10.0", fields(1, "category", "unit", "min_stock_level"));
        assertEquals("প্রসাধনী piece", fields(2, "category", "unit"));

        // Edit সাবান from its row: the form is filled in
        rowOf(rv, "সাবান").findViewById(R.id.btnEdit).performClick();
        AddProductActivity edit = next(main, AddProductActivity.class);
        View e = win(edit);
        assertEquals("পণ্য এডিট করুন", text(e, R.id.tvTitle));
        assertEquals(List.of("সাবান", "প্রসাধনী", "30.00", "25.00", "3", "5"), List.of(text(e, R.id.etName),
                text(e, R.id.etCategory), text(e, R.id.etBuyPrice), text(e, R.id.etSalePrice),
                text(e, R.id.etStock), text(e, R.id.etMinStock)));
        // The edit form shows prices with two decimals; a new sale price of 36 gives 36 − 30 = 6,
        // which is 20.0% of the buy price.
        type(e, R.id.etSalePrice, "36");
        assertEquals("(20.0% লাভ)", text(e, R.id.tvProfitPercent));
        type(e, R.id.etStock, "40");
        ((Spinner) e.findViewById(R.id.spUnit)).setSelection(5);
        click(e, R.id.btnSave);
        waitFor("save", edit::isFinishing);
        assertEquals("✓ পণ্য আপডেট হয়েছে!", lastToast());
        result(main, edit);
        // Waiting for the new sale price in the rows confirms the list reloaded after the edit
        // returned its result.
        rv = rows(list, 2, "বিক্রয়: ৳36.00");
        assertTrue(row(rv, 0).startsWith("সাবান প্রসাধনী লাভ ৳6.00"));
        // Stock 40 is above the minimum of 5, so the low stock count drops to 0 and the alert
        // hides.
        assertEquals("0", text(list, R.id.tvLowStock));
        assertEquals(View.GONE, list.findViewById(R.id.alertLowStock).getVisibility());
        assertEquals("36.0 40.0 dozen", fields(2, "sale_price", "stock_quantity", "unit"));
    }

    @Test
    public void pastTheFreeLimitThePremiumScreenOpens() {
        // Fifty products fill the free plan's limit before the app starts.
        for (int i = 1; i <= 50; i++) product("পণ্য " + i, "", "piece", 10, 12, 20, true);
        // The dashboard's quick action checks no limit: the stand-in refuses
        MainActivity main = startMain();
        click(screen(main), R.id.qaNewProduct);
        AddProductActivity add = next(main, AddProductActivity.class);
        View f = win(add);
        type(f, R.id.etName, "একান্ন");
        type(f, R.id.etSalePrice, "15");
        click(f, R.id.btnSave);
        // The backend refuses the fifty-first product; the form still finishes and starts
        // MainActivity on the premium screen.
        waitFor("refusal", add::isFinishing);
        assertEquals("ফ্রি ভার্সনে সর্বোচ্চ 50টি পণ্য। আরো যোগ করতে প্রিমিয়াম নিন।", lastToast());
        main = launch(shadowOf(add).getNextStartedActivity(), MainActivity.class);
        assertTrue(showsPremium(main));
        // The refused product was not stored.
        assertEquals(50, stored().size());

        // The tab's add button: the limit dialog, its button opens the premium screen
        View list = productsTab(main);
        waitForText(list, "50/50 পণ্য");
        // At 50/50 the limit text switches colour, and the progress fill is as wide as its track.
        assertEquals(0xFFA32D2D, ((TextView) list.findViewById(R.id.tvLimitText)).getCurrentTextColor());
        int track = list.findViewById(R.id.limitProgBg).getWidth();
        assertTrue(track > 0 && track == list.findViewById(R.id.limitProgFill).getWidth());
        click(list, R.id.btnAddProduct);
        View d = dialog();
        assertEquals("50/50 পণ্য ব্যবহৃত", text(d, R.id.tvLimitCount));
        // From the tab, the limit dialog appears instead of the add form, so no activity is
        // started.
        assertNull(shadowOf(main).getNextStartedActivity());
        click(d, R.id.btnPremium);
        assertTrue(showsPremium(main));
    }

    @Test
    public void deleteFromRowArchiveLockedWhenFreeRestoreAndPurgeWhenPremium() {
        product("চাল", "খাদ্য ও পানীয়", "kg", 60, 80, 100, true);
        int soap = product("সাবান", "", "piece", 30, 40, 20, true);
        int pen = product("কলম", "স্টেশনারি", "box", 5, 10, 50, true);
        MainActivity main = startMain();
        View list = productsTab(main);
        RecyclerView rv = rows(list, 3, "কলম");
        // Each delete asks with the product's name in quotes and, once confirmed, moves the
        // product to the archive rather than erasing it.
        rowOf(rv, "কলম").findViewById(R.id.btnDelete).performClick();
        confirm("\"কলম\" মুছে ফেলবেন?");
        rv = rows(list, 2, "সাবান");
        assertEquals("✓ পণ্য মুছে ফেলা হয়েছে", lastToast());
        rowOf(rv, "সাবান").findViewById(R.id.btnDelete).performClick();
        confirm("\"সাবান\" মুছে ফেলবেন?");
        rows(list, 1, "চাল");
        // Only চাল is still among the stored products.
        assertEquals(1, stored().size());

        // A free account: the premium lock, its button opens the premium screen
        click(list, R.id.btnArchive);
        ArchivedProductsActivity arch = next(main, ArchivedProductsActivity.class);
        View lock = dialog();
        assertEquals("প্রিমিয়াম প্রয়োজন", text(lock, R.id.tvDialogTitle));
        click(lock, R.id.btnPremium);
        // On a free account the archive screen opens with a premium lock; its button closes the
        // archive and starts MainActivity on the premium screen.
        assertTrue(arch.isFinishing());
        main = launch(shadowOf(arch).getNextStartedActivity(), MainActivity.class);
        assertTrue(showsPremium(main));

        // Premium by the test's own call: restore সাবান, delete কলম for ever
        backend.makePremium("");
        list = productsTab(main);
        rows(list, 1, "চাল");
        click(list, R.id.btnArchive);
        arch = next(main, ArchivedProductsActivity.class);
        View a = win(arch);
        // Both deleted products are in the archive; null skips the check on the first row.
        RecyclerView ar = rows(a, 2, null);
        assertTrue(String.join(" ", texts(rowOf(ar, "সাবান"))).startsWith("সাবান ৳40.00 ক্যাটাগরি নেই 20 piece"));
        rowOf(ar, "সাবান").findViewById(R.id.btnRestore).performClick();
        // Restoring সাবান takes it out of the archive and leaves one row, কলম.
        confirm("এই পণ্য পুনরুদ্ধার করবেন?");
        ar = rows(a, 1, "কলম");
        assertEquals("পণ্য পুনরুদ্ধার হয়েছে", lastToast());
        rowOf(ar, "কলম").findViewById(R.id.btnDelete).performClick();
        confirm("সতর্কতা! এই পণ্য চিরতরে মুছে যাবে!");
        // Permanently deleting the last archived row leaves the archive empty; the backend then
        // has no archived products and no কলম at all, while সাবান keeps its stock of 20.
        waitFor("empty archive", () -> a.findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        assertEquals(0, call("get_archived_products.php", null).getAsJsonObject("data").getAsJsonArray("products").size());
        assertNull(stored(pen));
        assertEquals("20.0", fields(soap, "stock_quantity"));

        // Leaving the archive returns a result, so the products tab reloads with the restored
        // সাবান and a total of 2.
        click(a, R.id.btnBack);
        result(main, arch);
        rows(list, 2, "সাবান");
        assertEquals("2", text(list, R.id.tvTotalProducts));
    }

    @Test
    public void bengaliDigitEditKeepsTheNumbersAndLeavingWhileADeleteFailsDoesNotCrash() throws Exception {
        // A buy price of 30.5 checks that a fraction survives a save made while the app shows
        // Bengali digits.
        int soap = product("সাবান", "", "piece", 30.5, 40, 20, true);
        bengaliDigits();
        MainActivity main = startMain();
        View list = productsTab(main);
        rowOf(rows(list, 1, "সাবান"), "সাবান").findViewById(R.id.btnEdit).performClick();
        AddProductActivity edit = next(main, AddProductActivity.class);
        // Saving the untouched edit form must store the same numbers it was filled with, including
        // the seeded minimum of 5.
        click(win(edit), R.id.btnSave);   // unchanged
        waitFor("save", edit::isFinishing);
        assertEquals("30.5 40.0 20.0 5.0", fields(soap, "purchase_price", "sale_price", "stock_quantity", "min_stock_level"));
        result(main, edit);

        // The delete is confirmed while offline and the screen is left before the error arrives;
        // the test passes if nothing crashes and the product remains stored.
        click(rowOf(rows(list, 1, "সাবান"), "সাবান"), R.id.btnDelete);
        confirmOfflineThenLeave();
        assertEquals(1, stored().size());
    }
}
