/*
 * Drives the expense and diary screens, reached through the More sheet, against records seeded
 * through the backend's endpoints. It reads the stored rows back afterwards to confirm what each
 * screen sent. Row lookups lay out the RecyclerView first and then find rows by their texts. save
 * and back hand a finished form's result to MainActivity the way a device would, so the list
 * behind the form reloads. The tests cover listing, stats and search, adding and editing with date
 * and payment pickers, deleting with the premium-locked archive, diary filters and done toggling,
 * the free note limit, and a device that writes Bengali digits.
 */
package com.obrodor.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.obrodor.bms.ui.diary.AddDiaryActivity;
import com.obrodor.bms.ui.expenses.AddExpenseActivity;
import com.obrodor.bms.ui.expenses.ArchivedExpensesActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

/** Expenses and diary jobs, against the stand-in. */
public class ExpensesDiaryTest extends AppTest {

    /**
     * EXP and DIA are the expense and diary lists; ARC is the archive screen's list.
     */
    private static final int EXP = R.id.recyclerExpenses, DIA = R.id.recyclerDiary, ARC = R.id.recyclerView;
    /**
     * ISO yyyy-MM-dd, the form that stored rows and screen texts are compared against.
     */
    private static final String TODAY = LocalDate.now().toString();
    @Test
    public void expensesListShowsCategoryMethodStatsAndSearches() {
        expense("Shop rent", "বাড়িভাড়া", 5000, TODAY, "bkash");
        // Has an empty category and a past date, so this row must show the no-category label and
        // stay out of today's total.
        expense("Power bill", "", 1234.5, "2024-01-06", "rocket");
        View s = openMore(startMain(), R.id.rowExpenses);
        waitRow(s, EXP, "Power bill");
        has(s, EXP, "Shop rent", "বাড়িভাড়া", "বিকাশ", "৳5,000.00", TODAY);
        has(s, EXP, "Power bill", "ক্যাটাগরি নেই", "রকেট", "৳1,234.50");
        // The total 5,000 + 1,234.5 = 6,234.5 appears rounded to ৳6,235 with no decimals, while
        // rows keep two. Today's total counts only the expense dated TODAY.
        assertEquals("৳6,235|৳5,000|2", text(s, R.id.tvTotalAmount) + "|" + text(s, R.id.tvTodayAmount) + "|" + text(s, R.id.tvCount));
        // The Bengali query can match only through the category, and "power" finding "Power bill"
        // shows that the search ignores case.
        type(s, R.id.etSearch, "বাড়ি");
        assertEquals("[Shop rent]", col(s, EXP, R.id.tvDescription));
        type(s, R.id.etSearch, "power");
        assertEquals("[Power bill]", col(s, EXP, R.id.tvDescription));
    }

    @Test
    public void addExpenseFromDashboardAndListThenEditFromItsRow() {
        MainActivity main = startMain();
        click(screen(main), R.id.qaNewExpense);
        AddExpenseActivity add = next(main, AddExpenseActivity.class);
        View f = win(add);
        type(f, R.id.etDescription, "Tea");
        type(f, R.id.etCategory, "আপ্যায়ন");
        click(f, R.id.btnSave);
        // With no amount the save stops with this toast and the form stays open, so the same
        // activity takes the amount next.
        assertEquals("পরিমাণ দিন", lastToast());
        type(f, R.id.etAmount, "120");
        save(main, add, "✓ খরচ যোগ হয়েছে!");

        View s = openMore(main, R.id.rowExpenses);
        click(s, R.id.btnAddExpense);
        f = win(add = next(main, AddExpenseActivity.class));
        type(f, R.id.etDescription, "Taxi");
        click(f, R.id.etCategory);
        // Item 2 of the category popup is the category the row and the stored record later show as
        // transport.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2);
        type(f, R.id.etAmount, "350.5");
        click(f, R.id.tvExpenseDate);
        // The month is zero-based as in DatePickerDialog, so 2 means March and the row shows
        // 2024-03-05.
        pickDate(2024, 2, 5);
        ((ViewGroup) f.findViewById(R.id.payMethodContainer)).getChildAt(2).performClick();
        save(main, add, "✓ খরচ যোগ হয়েছে!");
        waitRow(s, EXP, "Taxi");
        // Payment chip 2 shows this label, and the check below shows it is stored as nagad.
        has(s, EXP, "Taxi", "পরিবহন", "নগদ মোবাইল", "৳350.50", "2024-03-05");

        tap(s, EXP, "Tea", R.id.btnEdit);
        f = win(add = next(main, AddExpenseActivity.class));
        // The edit form has its own title and preloads the amount with two decimals.
        assertEquals("খরচ এডিট করুন|120.00", text(f, R.id.tvTitle) + "|" + text(f, R.id.etAmount));
        type(f, R.id.etAmount, "150");
        save(main, add, "✓ খরচ আপডেট হয়েছে!");
        waitRow(s, EXP, "৳150.00");

        JsonArray held = held("expenses.php", "expenses");
        String keys = "category amount expense_date payment_method";
        assertEquals("পরিবহন|350.5|2024-03-05|nagad", fields(held, "description", "Taxi", keys));
        // Tea keeps TODAY and the cash method it got by default, and the two held rows prove that
        // the edit replaced the record instead of adding one.
        assertEquals("আপ্যায়ন|150.0|" + TODAY + "|cash|2", fields(held, "description", "Tea", keys) + "|" + held.size());
    }

    @Test
    public void deletedExpensesArchiveLockedWhenFreeRestoreAndPurgeWhenPremium() {
        expense("Rent", "rent", 5000, "2024-02-01", "cash");
        expense("Van", "পরিবহন", 250, "2024-02-02", "cash");
        expense("Bill", "electricity", 800, "2024-02-03", "bank");
        MainActivity main = startMain();
        View s = openMore(main, R.id.rowExpenses);
        waitRow(s, EXP, "Rent");
        for (String d : new String[]{"Rent", "Van"}) {
            tap(s, EXP, d, R.id.btnDelete);
            // The confirm message quotes the description. The row must leave the list before the
            // loop taps the next one.
            confirm("\"" + d + "\" মুছে");
            waitFor(d + " gone", () -> !col(s, EXP, R.id.tvDescription).contains(d));
        }
        // Three seeded expenses minus two deleted leaves a count of 1.
        assertEquals("✓ খরচ মুছে ফেলা হয়েছে|1", lastToast() + "|" + text(s, R.id.tvCount));

        click(s, R.id.btnArchive);
        ArchivedExpensesActivity arch = next(main, ArchivedExpensesActivity.class);
        // While the account is not premium, opening the archive shows a premium-required dialog
        // instead of the list.
        waitFor("the premium lock", () -> texts(dialog()).contains("প্রিমিয়াম প্রয়োজন"));

        // From here the backend treats the account as premium, so the archive opens again and
        // lists both deleted rows.
        backend.makePremium("");
        click(s, R.id.btnArchive);
        View a = win(arch = next(main, ArchivedExpensesActivity.class));
        waitRow(a, ARC, "পরিবহন");
        // Archive rows show the category label, here the rent one, along with the amount, the
        // expense date and today's date.
        has(a, ARC, "ভাড়া", "৳5,000.00", "2024-02-01", TODAY);
        tap(a, ARC, "ভাড়া", R.id.btnRestore);
        confirm("পুনরুদ্ধার");
        // After the restore, only the other deleted row remains in the archive.
        waitFor("restored", () -> col(a, ARC, R.id.tvCategory).equals("[পরিবহন]"));
        tap(a, ARC, "পরিবহন", R.id.btnDelete);
        // The permanent delete empties the archive, which the empty state shows.
        confirm("চিরতরে");
        waitFor("the empty archive", () -> a.findViewById(R.id.emptyState).getVisibility() == View.VISIBLE);
        assertEquals("খরচ চিরতরে মুছে ফেলা হয়েছে", lastToast());
        arch.finish();
        // The archive is finished and its result is passed back, which makes the expense list
        // reload so the restored Rent returns.
        back(main, arch);
        waitRow(s, EXP, "Rent");
        // Bill, dated 2024-02-03, lists before Rent, dated 2024-02-01. The stored expenses and the
        // empty archive agree with the screen.
        assertEquals("[Bill, Rent]|2|2", col(s, EXP, R.id.tvDescription) + "|" + text(s, R.id.tvCount) + "|" + held("expenses.php", "expenses").size());
        assertEquals(0, held("get_archived_expenses.php", "expenses").size());
    }

    @Test
    public void diaryListChipsSearchMarkDoneAndBackAndDelete() {
        note("Call", "ask rice price", "2024-05-01", "2030-01-10");
        // This note is marked done through the endpoint before the screen opens, which gives the 3
        // total, 2 pending and 1 done stats.
        call("diary_done.php", json("note_id", note("Bank", "", "2024-05-02", "")));
        note("Clean", "", "2024-05-03", "");
        View s = openMore(startMain(), R.id.rowDiary);
        waitRow(s, DIA, "Call");
        assertEquals("3|2|1", text(s, R.id.tvTotalNotes) + "|" + text(s, R.id.tvPendingNotes) + "|" + text(s, R.id.tvDoneNotes));
        // A pending note shows the ✓ button and its reminder line; a done note shows ↻ instead.
        has(s, DIA, "Call", "✓", "ask rice price", "2024-05-01", "রিমাইন্ডার: 2030-01-10");
        has(s, DIA, "Bank", "↻", "2024-05-02");

        click(s, R.id.chipPending);
        // The pending filter lists Clean (2024-05-03) before Call (2024-05-01), newest note date
        // first.
        assertEquals("[Clean, Call]", col(s, DIA, R.id.tvNoteTitle));
        click(s, R.id.chipDone);
        assertEquals("[Bank]", col(s, DIA, R.id.tvNoteTitle));
        click(s, R.id.chipAll);
        // "rice" matches only Call's details text, not any title.
        type(s, R.id.etSearch, "rice");
        assertEquals("[Call]", col(s, DIA, R.id.tvNoteTitle));
        type(s, R.id.etSearch, "");

        // Each pair holds the expected done count, then the button glyph and the stored is_done.
        // The first tap marks Call done (2 done, ↻, 1) and the second undoes it (1 done, ✓, 0).
        for (String[] to : new String[][]{{"2", "↻|1"}, {"1", "✓|0"}}) {
            tap(s, DIA, "Call", R.id.btnDone);
            waitFor("done count " + to[0], () -> text(s, R.id.tvDoneNotes).equals(to[0]));
            assertEquals(to[1], text(row(s, DIA, "Call"), R.id.btnDone) + "|" + fields(held("diary_notes.php", "notes"), "title", "Call", "is_done"));
        }
        // The last toast comes from the second tap, which moved the note back to pending.
        assertEquals("↻ নোট আবার বাকি তালিকায়", lastToast());

        tap(s, DIA, "Clean", R.id.btnDelete);
        confirm("\"Clean\" মুছে");
        waitFor("total 2", () -> text(s, R.id.tvTotalNotes).equals("2"));
        // The toast, the remaining titles and the two stored notes all confirm a single delete.
        assertEquals("✓ নোট মুছে ফেলা হয়েছে|[Bank, Call]|2", lastToast() + "|" + col(s, DIA, R.id.tvNoteTitle) + "|" + held("diary_notes.php", "notes").size());
    }

    @Test
    public void addNotesWithReminderEditAndClearItThenFreeLimit() {
        MainActivity main = startMain();
        View s = openMore(main, R.id.rowDiary);
        click(s, R.id.btnAddNote);
        AddDiaryActivity add = next(main, AddDiaryActivity.class);
        View f = win(add);
        click(f, R.id.btnSave);
        // A missing title blocks the save with a toast, as the missing amount did for expenses.
        assertEquals("নোটের শিরোনাম দিন", lastToast());
        type(f, R.id.etNoteTitle, "Order");
        type(f, R.id.etDetails, "20 bags");
        click(f, R.id.tvReminderDate);
        // Month 1 is February, so the reminder becomes 2030-02-15.
        pickDate(2030, 1, 15);
        save(main, add, "✓ নোট যোগ হয়েছে!");

        click(s, R.id.btnAddNote);
        type(win(add = next(main, AddDiaryActivity.class)), R.id.etNoteTitle, "Dues");
        save(main, add, "✓ নোট যোগ হয়েছে!");
        waitRow(s, DIA, "Dues");
        // A note added through the form is dated TODAY.
        has(s, DIA, "Order", "রিমাইন্ডার: 2030-02-15", TODAY);

        tap(s, DIA, "Order", R.id.btnEdit);
        f = win(add = next(main, AddDiaryActivity.class));
        assertEquals("নোট এডিট করুন|20 bags|2030-02-15", text(f, R.id.tvTitle) + "|" + text(f, R.id.etDetails) + "|" + text(f, R.id.tvReminderDate));
        // Clearing the reminder puts the placeholder back, and the saved note is stored with an
        // empty reminder_date.
        click(f, R.id.btnClearReminder);
        assertEquals("রিমাইন্ডার নেই (ঐচ্ছিক)", text(f, R.id.tvReminderDate));
        type(f, R.id.etNoteTitle, "Order now");
        save(main, add, "✓ নোট আপডেট হয়েছে!");
        // The renamed title is found by substring; row() would need the exact text.
        waitRow(s, DIA, "now");
        assertFalse(texts(list(s, DIA)).stream().anyMatch(t -> t.startsWith("রিমাইন্ডার")));

        JsonArray held = held("diary_notes.php", "notes");
        // The empty reminder_date sits between the details and the note date in the joined string.
        assertEquals("20 bags||" + TODAY + "|2", fields(held, "title", "Order now", "details reminder_date note_date") + "|" + held.size());
        assertEquals("", fields(held, "title", "Dues", "reminder_date"));

        // With Order now and Dues already held, N3 to N20 bring the count to 20, the free limit
        // this test expects.
        for (int i = 3; i <= 20; i++) note("N" + i, "", TODAY, "");
        click(s, R.id.btnAddNote);
        type(win(add = next(main, AddDiaryActivity.class)), R.id.etNoteTitle, "N21");
        click(win(add), R.id.btnSave);
        // The 21st save shows the limit dialog instead of saving, the form stays open, and nothing
        // more is stored.
        waitFor("the limit dialog", () -> texts(dialog()).contains("লিমিট শেষ"));
        assertTrue(text(dialog(), android.R.id.message).endsWith("আনলিমিটেড নোটের জন্য প্রিমিয়াম নিন।"));
        assertFalse(add.isFinishing());
        assertEquals(20, held("diary_notes.php", "notes").size());
    }

    @Test
    public void bengaliDigitDeviceSendsPlainDatesAndAmountsAndLeavingWhileADeleteFailsDoesNotCrash() throws Exception {
        // From here the device formats numbers with Bengali digits, yet the held values below must
        // still be the plain TODAY and 120.0.
        bengaliDigits();
        MainActivity main = startMain();
        View s = openMore(main, R.id.rowExpenses);
        click(s, R.id.btnAddExpense);
        AddExpenseActivity add = next(main, AddExpenseActivity.class);
        type(win(add), R.id.etDescription, "Tea");
        type(win(add), R.id.etAmount, "120");
        save(main, add, "✓ খরচ যোগ হয়েছে!");
        waitRow(s, EXP, "Tea");
        tap(s, EXP, "Tea", R.id.btnEdit);
        // Saving the edit form untouched must send back the same date and amount it loaded.
        save(main, next(main, AddExpenseActivity.class), "✓ খরচ আপডেট হয়েছে!");   // unchanged
        assertEquals(TODAY + "|120.0", fields(held("expenses.php", "expenses"), "description", "Tea", "expense_date amount"));

        waitRow(s, EXP, "Tea");
        tap(s, EXP, "Tea", R.id.btnDelete);
        // The delete is confirmed while the call fails and the screen is then left. The expense is
        // still held, so nothing was removed.
        confirmOfflineThenLeave();
        assertEquals(1, held("expenses.php", "expenses").size());

        click(openMore(main, R.id.rowDiary), R.id.btnAddNote);
        AddDiaryActivity note = next(main, AddDiaryActivity.class);
        type(win(note), R.id.etNoteTitle, "Dues");
        click(win(note), R.id.tvReminderDate);
        pickDate(2030, 1, 15);
        save(main, note, "✓ নোট যোগ হয়েছে!");
        // The picked date is stored as 2030-02-15 in plain digits despite the device format.
        assertEquals(TODAY + "|2030-02-15", fields(held("diary_notes.php", "notes"), "title", "Dues", "note_date reminder_date"));
    }

    /**
     * Seeds an expense through the endpoint without the form; the response is not checked.
     */
    private void expense(String desc, String cat, double amount, String date, String method) {
        call("add_expense.php", json("description", desc, "category", cat, "amount", amount, "expense_date", date, "payment_method", method));
    }

    /**
     * Returns the new note's id, which is used to mark a note done.
     */
    private int note(String title, String details, String date, String reminder) {
        return call("add_diary_note.php", json("title", title, "details", details, "note_date", date, "reminder_date", reminder))
                .getAsJsonObject("data").get("note_id").getAsInt();
    }

    /**
     * Calls the listing endpoint with no body and returns data[key], the records as the backend
     * holds them.
     */
    private JsonArray held(String endpoint, String key) {
        return call(endpoint, null).getAsJsonObject("data").getAsJsonArray(key);
    }

    /** The named fields of the held row whose key has that value. */
    private static String fields(JsonArray rows, String key, String value, String keys) {
        // Uses only the first row whose key equals value, and reads each named field with
        // getAsString, so numbers appear as stored, such as 350.5.
        for (JsonElement e : rows)
            if (e.getAsJsonObject().get(key).getAsString().equals(value))
                return Stream.of(keys.split(" ")).map(k -> e.getAsJsonObject().get(k).getAsString()).collect(Collectors.joining("|"));
        // When no row matches, the failure message includes the whole array.
        throw new AssertionError(value + " not in " + rows);
    }

    /** Saves; MainActivity gets the result and resumes, as on a device. */
    private void save(MainActivity main, Activity form, String toast) {
        doubleTap(win(form), R.id.btnSave);   // a quick second tap saves nothing twice
        // Waiting for isFinishing covers a save that closes the form only after the backend
        // answers.
        waitFor("the save", form::isFinishing);
        assertEquals(toast, lastToast());
        back(main, form);
    }

    private void back(MainActivity main, Activity child) {
        // Main is paused, given the child's intent, result code and result data, and then resumed,
        // the order a device uses when a started activity returns. idle then lets the reload it
        // triggers run.
        mainController.pause();
        shadowOf(main).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        mainController.resume();
        idle();
    }

    /** The list laid out, so its rows exist. */
    private static RecyclerView list(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        // A 6000 px exact size gives room for every row these tests create; without this layout
        // pass the RecyclerView has no child views to read.
        int spec = View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY);
        rv.measure(spec, spec);
        rv.layout(0, 0, 6000, 6000);
        return rv;
    }

    private void waitRow(View root, int id, String part) {
        // Matches a substring of any text in the list, unlike row, which needs one text equal to
        // part.
        waitFor("row " + part, () -> texts(list(root, id)).stream().anyMatch(t -> t.contains(part)));
    }

    private static View row(View root, int id, String part) {
        RecyclerView rv = list(root, id);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (texts(rv.getChildAt(i)).contains(part)) return rv.getChildAt(i);
        throw new AssertionError("no row " + part + " in " + texts(rv));
    }

    private void tap(View root, int id, String row, int button) {
        row(root, id, row).findViewById(button).performClick();
        idle();
    }

    private static String col(View root, int id, int textId) {
        RecyclerView rv = list(root, id);
        List<String> out = new ArrayList<>();
        // While the list is hidden, for example behind an empty state, the result is [] rather
        // than its old rows.
        for (int i = 0; rv.getVisibility() == View.VISIBLE && i < rv.getChildCount(); i++) out.add(text(rv.getChildAt(i), textId));
        return out.toString();
    }

    private static void has(View root, int id, String row, String... parts) {
        List<String> t = texts(row(root, id, row));
        // Rows may hold more texts; only the given ones must all be present.
        assertTrue(t + " lacks " + List.of(parts), t.containsAll(List.of(parts)));
    }

    private void confirm(String part) {
        // The message must contain part, so the positive button of some other dialog is never
        // pressed by mistake.
        assertTrue(text(dialog(), android.R.id.message).contains(part));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void pickDate(int year, int month, int day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is zero-based, as DatePickerDialog.updateDate takes it.
        d.updateDate(year, month, day);
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
