/*
 * Drives the complaints and premium screens through MainActivity's More sheet, seeding and reading
 * BackendServer directly with call(). Free accounts meet a lock, a refused add and a refused
 * trial. Accounts made premium through backend.makePremium list, filter, search, add, resolve,
 * delete and report complaints. Paying for a package stores only a pending payment on the server,
 * and the plan stays free. The helpers at the end lay out the complaint list so its rows exist,
 * find rows by their details text, and read the server's complaint and premium data.
 */
package com.obrodor.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obrodor.bms.ui.complaints.AddComplaintActivity;
import com.obrodor.bms.ui.complaints.ComplaintReportActivity;
import com.obrodor.bms.ui.premium.SubmitPaymentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Complaints (More → Complaints) and premium (More → Premium, the trial, buying a package). */
public class ComplaintsPremiumTest extends AppTest {


    @Test
    public void freeAccountSeesTheLockAndItsButtonsOpenPremium() {
        MainActivity main = startMain();
        View s = openMore(main, R.id.rowComplaints);
        // The lock shows only after the list's answer comes back, hence the wait; the list and the
        // empty state stay hidden behind it.
        waitFor("lock", () -> s.findViewById(R.id.layoutLock).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, s.findViewById(R.id.recyclerComplaints).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.emptyState).getVisibility());

        // The header's add button: the stand-in refuses, the app goes to premium
        click(s, R.id.btnAddComplaint);
        // The add screen opens even on a free account; the refusal comes from the server on save.
        AddComplaintActivity add = next(main, AddComplaintActivity.class);
        View f = add.getWindow().getDecorView();
        type(f, R.id.etDetails, "ডিম ভাঙা");
        click(f, R.id.btnSave);
        waitFor("add to close", add::isFinishing);
        assertTrue(lastToast(), lastToast().contains("প্রিমিয়াম"));
        // After the refusal, the add screen starts MainActivity, which opens on the premium screen
        // with the free plan.
        MainActivity again = next(add, MainActivity.class);
        waitForText(screen(again), "এখনই কিনুন");
        assertEquals("ফ্রি", text(screen(again), R.id.tvCurrentPlan));
        // Asking the server directly confirms its own flag for the free account.
        assertTrue(call("complaints.php", null).getAsJsonObject("data").get("premium_required").getAsBoolean());

        // s is still the complaints screen of the first MainActivity, whose lock button is tapped
        // here.
        click(s, R.id.btnGoPremium);
        waitForText(screen(main), "এখনই কিনুন");
        assertEquals("ফ্রি", text(screen(main), R.id.tvCurrentPlan));
        backend.makePremium("");   // only to read that the refused add stored nothing
        assertEquals(0, complaints().size());
    }

    @Test
    public void premiumAccountListsFiltersSearchesAndAddsComplaints() {
        backend.makePremium("");
        call("add_complaint.php", json("complaint_type", "পণ্য নষ্ট", "details", "ডিম ভাঙা", "loss_amount", 300));
        call("add_complaint.php", json("complaint_type", "সার্ভিস", "details", "দেরিতে ডেলিভারি", "loss_amount", 1200));
        // Complaints get ids 1 and 2 in the order they are added, so this resolves the second one.
        call("resolve_complaint.php", json("complaint_id", 2));
        MainActivity main = startMain();
        View s = openMore(main, R.id.rowComplaints);
        RecyclerView rv = s.findViewById(R.id.recyclerComplaints);
        waitFor("rows", () -> shown(rv).contains("দেরিতে ডেলিভারি"));
        // The counts follow from the two seeded complaints: one open, one resolved, and a loss of
        // 300 + 1200 = 1500, shown with a thousands separator.
        assertEquals("2", text(s, R.id.tvTotalComplaints));
        assertEquals("1", text(s, R.id.tvOpenComplaints));
        assertEquals("1", text(s, R.id.tvResolvedComplaints));
        assertEquals("৳1,500", text(s, R.id.tvTotalLoss));
        // The rows are expected to show today's date as LocalDate.now() prints it.
        assertTrue(shown(rv).containsAll(List.of("পণ্য নষ্ট", "⏳ খোলা", "ক্ষতি: ৳300", "✓ সমাধান হয়েছে", "ক্ষতি: ৳1,200",
                java.time.LocalDate.now().toString())));

        // The chips filter the loaded rows: open keeps the first complaint, resolved keeps the
        // second, and all restores both before the search narrows by details text.
        click(s, R.id.chipOpen);
        assertEquals(List.of("ডিম ভাঙা"), details(rv));
        click(s, R.id.chipResolved);
        assertEquals(List.of("দেরিতে ডেলিভারি"), details(rv));
        click(s, R.id.chipAll);
        type(s, R.id.etSearch, "ডিম");
        assertEquals(List.of("ডিম ভাঙা"), details(rv));
        // Clearing the search brings both rows back before the add screen opens.
        type(s, R.id.etSearch, "");

        click(s, R.id.btnAddComplaint);
        AddComplaintActivity add = next(main, AddComplaintActivity.class);
        View f = add.getWindow().getDecorView();
        type(f, R.id.etLossAmount, "450");
        click(f, R.id.btnSave);
        // A loss amount without details is refused with a toast and the screen stays open; the
        // count of three below shows nothing was stored.
        assertEquals("বিবরণ দিন", lastToast());
        assertFalse(add.isFinishing());
        ViewGroup types = f.findViewById(R.id.typeContainer);
        types.getChildAt(1).performClick();   // ভুল ডেলিভারি
        type(f, R.id.etDetails, "অন্য দোকানের মাল");
        click(f, R.id.btnSave);
        waitFor("add to close", add::isFinishing);
        // The server lists newest first, so index 0 is the complaint just added, with its chosen
        // type, the 450 loss and an open status.
        JsonObject newest = complaints().get(0).getAsJsonObject();
        assertEquals(3, complaints().size());
        assertEquals("ভুল ডেলিভারি", newest.get("complaint_type").getAsString());
        assertEquals(450, newest.get("loss_amount").getAsDouble(), 0.001);
        assertEquals("open", newest.get("status").getAsString());

        // Resuming MainActivity reloads the list: three complaints, two open, and a loss of 1500 +
        // 450 = 1950.
        resumeMain();
        waitFor("new row", () -> shown(rv).contains("অন্য দোকানের মাল"));
        assertEquals("3", text(s, R.id.tvTotalComplaints));
        assertEquals("2", text(s, R.id.tvOpenComplaints));
        assertEquals("৳1,950", text(s, R.id.tvTotalLoss));
    }

    @Test
    public void premiumAccountResolvesDeletesAndReportsComplaints() {
        backend.makePremium("");
        call("add_complaint.php", json("complaint_type", "পণ্য নষ্ট", "details", "ডিম ভাঙা", "loss_amount", 300));
        call("add_complaint.php", json("complaint_type", "সার্ভিস", "details", "দেরিতে ডেলিভারি", "loss_amount", 1200));
        call("add_complaint.php", json("complaint_type", "পণ্য নষ্ট", "details", "তেল লিক", "loss_amount", 200));
        call("add_complaint.php", json("complaint_type", "দাম নিয়ে", "details", "বেশি দাম", "loss_amount", 50));
        MainActivity main = startMain();
        View s = openMore(main, R.id.rowComplaints);
        RecyclerView rv = s.findViewById(R.id.recyclerComplaints);
        waitFor("rows", () -> shown(rv).contains("ডিম ভাঙা"));

        // Resolving asks for confirmation; afterwards, the row's resolve button is gone.
        row(rv, "ডিম ভাঙা").findViewById(R.id.btnResolve).performClick();
        confirm();
        waitFor("resolved", () -> text(s, R.id.tvResolvedComplaints).equals("1"));
        assertEquals("অভিযোগ সমাধান হয়েছে ✓", lastToast());
        assertEquals(View.GONE, row(rv, "ডিম ভাঙা").findViewById(R.id.btnResolve).getVisibility());

        // Deleting the second complaint removes it from the server, leaving ids 1, 3 and 4.
        row(rv, "দেরিতে ডেলিভারি").findViewById(R.id.btnDelete).performClick();
        confirm();
        waitFor("deleted", () -> text(s, R.id.tvTotalComplaints).equals("3"));
        assertFalse(shown(rv).contains("দেরিতে ডেলিভারি"));
        assertEquals(3, complaints().size());
        for (Object o : complaints()) {   // id 2 gone, only id 1 resolved
            JsonObject c = (JsonObject) o;
            assertEquals(c.get("id").getAsInt() == 1 ? "resolved" : "open", c.get("status").getAsString());
            assertFalse(c.get("id").getAsInt() == 2);
        }

        click(s, R.id.btnReport);
        ComplaintReportActivity rep = next(main, ComplaintReportActivity.class);
        View r = rep.getWindow().getDecorView();
        waitForText(r, "মোট অভিযোগ");
        // The report counts the three that remain and totals their loss as 300 + 200 + 50 = 550.
        // The per-type rows give the two complaints sharing a type as 2 with 300 + 200 = 500; the
        // deleted complaint's type no longer appears.
        assertEquals(List.of("মোট অভিযোগ", "3", "খোলা", "2", "সমাধান হয়েছে", "1"), texts(r.findViewById(R.id.statusContainer)));
        assertEquals("৳550", text(r, R.id.tvTotalLoss));
        assertEquals(List.of("দাম নিয়ে", "1টি — ৳50", "পণ্য নষ্ট", "2টি — ৳500"), texts(r.findViewById(R.id.reportContainer)));
    }

    @Test
    public void premiumScreenShowsFreePlanPackagesAndTheTrialIsRefused() {
        MainActivity main = startMain();
        View p = openMore(main, R.id.rowPremium);
        waitForText(p, "এখনই কিনুন");
        assertEquals("ফ্রি", text(p, R.id.tvCurrentPlan));
        assertEquals(View.VISIBLE, p.findViewById(R.id.cardTrial).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.cardPending).getVisibility());
        ViewGroup cards = p.findViewById(R.id.packagesContainer);
        // There are three package cards; only the third carries the popular badge, and it carries
        // it exactly once.
        assertEquals(3, cards.getChildCount());
        assertTrue(texts(cards).containsAll(List.of("⭐ মাসিক", "৳199", "⭐ ত্রৈমাসিক", "৳499", "⭐ বার্ষিক",
                "৳1499", "⏱ 365 দিনের সাবস্ক্রিপশন", "✓ অভিযোগ ব্যবস্থাপনা")));
        assertEquals(1, Collections.frequency(texts(cards.getChildAt(2)), "🔥 সবচেয়ে জনপ্রিয়"));
        assertFalse(texts(cards.getChildAt(0)).contains("🔥 সবচেয়ে জনপ্রিয়"));

        click(p, R.id.btnActivateTrial);
        confirm();
        waitFor("refusal", () -> lastToast().contains("ট্রায়াল"));
        // A second call to the trial endpoint gives the same refusal message, which must equal the
        // toast the screen showed.
        assertEquals(call("activate_trial.php", null).get("message").getAsString(), lastToast());
        // settle lets any reload finish before the check that the plan label and the server still
        // say free.
        settle();
        assertEquals("ফ্রি", text(p, R.id.tvCurrentPlan));
        assertFalse(premium().get("is_premium").getAsBoolean());
    }

    @Test
    public void buyingPackagesStoresPendingPaymentsPlanStaysFree() {
        MainActivity main = startMain();
        View p = openMore(main, R.id.rowPremium);
        waitForText(p, "এখনই কিনুন");

        // Card 1 is the package at 499 for 90 days.
        SubmitPaymentActivity pay = openCard(main, p, 1);
        View f = pay.getWindow().getDecorView();
        assertEquals("⭐ ত্রৈমাসিক — 90 দিন", text(f, R.id.tvPackageName));
        assertEquals("৳499", text(f, R.id.tvAmount));
        ViewGroup methods = f.findViewById(R.id.payMethodContainer);
        assertEquals(List.of("বিকাশ", "নগদ"), texts(methods));   // no rocket number
        methods.getChildAt(1).performClick();
        // Choosing the second method shows its number, and tapping the number copies it to the
        // clipboard.
        assertEquals(View.VISIBLE, f.findViewById(R.id.payInfoBox).getVisibility());
        assertEquals("01800000002", text(f, R.id.tvPayNumber));
        click(f, R.id.tvPayNumber);
        ClipboardManager cm = (ClipboardManager) pay.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("01800000002", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // The checks run in order: a missing transaction id is reported first, then a missing
        // sender number, and neither stores a pending payment.
        type(f, R.id.etSenderNumber, "01911111111");
        click(f, R.id.btnSubmit);
        assertEquals("ট্রানজেকশন ID দিন", lastToast());
        type(f, R.id.etTransactionId, "TRX100");
        type(f, R.id.etSenderNumber, "");
        click(f, R.id.btnSubmit);
        assertEquals("আপনার নম্বর দিন", lastToast());
        assertFalse(pay.isFinishing());
        assertFalse(premium().has("pending_payment"));
        type(f, R.id.etSenderNumber, "01911111111");
        click(f, R.id.btnSubmit);
        waitFor("pay to close", pay::isFinishing);
        // Only a complete form stores a pending payment, holding the package, amount, method key
        // and sender.
        JsonObject pending = premium().getAsJsonObject("pending_payment");
        assertEquals("ত্রৈমাসিক", pending.get("package_name").getAsString());
        assertEquals(499, pending.get("amount").getAsDouble(), 0.001);
        assertEquals("nagad", pending.get("payment_method").getAsString());
        assertEquals("01911111111", pending.get("sender_number").getAsString());
        // resumeMain reloads the premium screen, so it shows the pending transaction id and the
        // amount as a decimal.
        resumeMain();
        waitForText(p, "TrxID: TRX100");
        assertEquals("ত্রৈমাসিক — ৳499.0", text(p, R.id.tvPendingInfo));
        assertEquals("ফ্রি", text(p, R.id.tvCurrentPlan));

        // A second package by bKash: the newest payment is the pending one
        pay = openCard(main, p, 2);
        f = pay.getWindow().getDecorView();
        ((ViewGroup) f.findViewById(R.id.payMethodContainer)).getChildAt(0).performClick();
        // The first method shows its own number, different from the one copied before.
        assertEquals("01700000001", text(f, R.id.tvPayNumber));
        type(f, R.id.etTransactionId, "TRX200");
        type(f, R.id.etSenderNumber, "01922222222");
        click(f, R.id.btnSubmit);
        waitFor("pay to close", pay::isFinishing);
        assertEquals("bkash", premium().getAsJsonObject("pending_payment").get("payment_method").getAsString());
        resumeMain();
        waitForText(p, "TrxID: TRX200");
        assertEquals("বার্ষিক — ৳1499.0", text(p, R.id.tvPendingInfo));
        assertEquals("ফ্রি", text(p, R.id.tvCurrentPlan));
        // After two submitted payments, the server still reports is_premium false.
        assertFalse(premium().get("is_premium").getAsBoolean());
    }

    @Test
    public void leavingWhileTheTrialOrAResolveFailsDoesNotCrash() throws Exception {
        MainActivity main = startMain();
        View p = openMore(main, R.id.rowPremium);
        waitForText(p, "এখনই কিনুন");
        click(p, R.id.btnActivateTrial);
        // The trial's confirm goes to a closed port and the screen is left; the account stays
        // free, and the test passes if nothing crashes.
        confirmOfflineThenLeave();
        assertFalse(premium().get("is_premium").getAsBoolean());

        backend.makePremium("");
        call("add_complaint.php", json("complaint_type", "পণ্য নষ্ট", "details", "ডিম ভাঙা", "loss_amount", 300));
        RecyclerView rv = openMore(main, R.id.rowComplaints).findViewById(R.id.recyclerComplaints);
        waitFor("rows", () -> shown(rv).contains("ডিম ভাঙা"));
        click(row(rv, "ডিম ভাঙা"), R.id.btnResolve);
        // The same holds for resolving a complaint: the request fails and the stored complaint
        // stays open.
        confirmOfflineThenLeave();
        assertEquals("open", complaints().get(0).getAsJsonObject().get("status").getAsString());
    }

    // ── helpers ──


    private SubmitPaymentActivity openCard(MainActivity main, View p, int i) {
        // Walks the card's view tree: the card's first child, then that child's second child,
        // whose last child is tapped. This path must follow the card layout the premium screen
        // builds.
        ViewGroup body = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) p.findViewById(R.id.packagesContainer))
                .getChildAt(i)).getChildAt(0)).getChildAt(1);
        body.getChildAt(body.getChildCount() - 1).performClick();
        return next(main, SubmitPaymentActivity.class);
    }

    private List<String> shown(RecyclerView rv) {
        // Robolectric draws no frames, so the list is measured and laid out by hand on a 1000 by
        // 4000 area, tall enough for every row to be bound before its texts are read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        return texts(rv);
    }

    private List<String> details(RecyclerView rv) {
        shown(rv);
        List<String> out = new ArrayList<>();
        // Children are taken in layout order, so an index into this list is also the row's child
        // index, which row() relies on.
        for (int i = 0; i < rv.getChildCount(); i++) out.add(text(rv.getChildAt(i), R.id.tvComplaintDetails));
        return out;
    }

    private View row(RecyclerView rv, String d) {
        // indexOf finds the first row with exactly these details; a missing one fails with the
        // details as the message.
        int i = details(rv).indexOf(d);
        assertTrue(d, i >= 0);
        return rv.getChildAt(i);
    }


    private JsonArray complaints() {
        // Reads the server's complaint list, newest first as the add test expects.
        return call("complaints.php", null).getAsJsonObject("data").getAsJsonArray("complaints");
    }

    private JsonObject premium() {
        // Reads the premium data: is_premium, and pending_payment once a complete payment has been
        // submitted.
        return call("get_premium.php", null).getAsJsonObject("data");
    }
}
