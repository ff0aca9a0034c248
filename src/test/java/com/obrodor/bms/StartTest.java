/*
 * Covers the app's start on a new install. MainActivity sends a shop that is not yet set up to
 * BusinessSetupActivity, which saves the business name in the session and returns to the
 * dashboard. A shop set up beforehand opens straight on a dashboard of zero figures. Both tests
 * wait for the sales-count text before reading any dashboard value.
 */
package com.obrodor.bms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.obrodor.bms.ui.setup.BusinessSetupActivity;
import com.obrodor.bms.utils.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Build issue jobs: the first start through business setup, and the dashboard of a new shop. */
public class StartTest extends AppTest {

    @Test
    public void firstStartGoesThroughBusinessSetupToTheDashboard() {
        // With no shop set up, MainActivity finishes at once and hands over to business setup.
        MainActivity first = launch(MainActivity.class);
        assertTrue(first.isFinishing());
        BusinessSetupActivity setup = next(first, BusinessSetupActivity.class);
        View root = setup.getWindow().getDecorView();

        // An empty name shows its message and sends nothing
        type(root, R.id.etPhone, "01711111111");
        click(root, R.id.btnSubmit);
        assertEquals("ব্যবসার নাম দিন", ((EditText) root.findViewById(R.id.etBizName)).getError().toString());
        assertEquals(View.GONE, root.findViewById(R.id.progressBar).getVisibility());
        assertNull(shadowOf(setup).getNextStartedActivity());

        // With a name and the wholesale type chosen, setup saves the name in the session and then
        // opens MainActivity.
        type(root, R.id.etBizName, "রহিম স্টোর");
        click(root, R.id.btnWholesale);
        click(root, R.id.btnSubmit);
        waitFor("setup to finish", setup::isFinishing);
        assertEquals("রহিম স্টোর", new SessionManager(context).getBizName());

        MainActivity main = next(setup, MainActivity.class);
        View dash = main.getWindow().getDecorView();
        // This text appears only once the dashboard figures have loaded.
        waitForText(dash, "টি লেনদেন আজ");
        assertEquals("রহিম স্টোর", text(dash, R.id.tvBizName));
    }

    @Test
    public void newShopDashboardShowsZeroFiguresGreetingAndNoUpdateDialog() {
        // The shop is set up before launch, so MainActivity stays on the dashboard instead of
        // redirecting.
        setUpShop("করিম ট্রেডার্স");
        MainActivity main = launch(MainActivity.class);
        View dash = main.getWindow().getDecorView();
        waitForText(dash, "টি লেনদেন আজ");

        assertEquals("করিম ট্রেডার্স", text(dash, R.id.tvBizName));
        assertEquals("?", text(dash, R.id.tvAvatar));
        assertTrue(text(dash, R.id.tvGreeting).startsWith("শুভ"));
        assertEquals("৳ 0", text(dash, R.id.tvTodaySales));
        assertEquals("0টি লেনদেন আজ", text(dash, R.id.tvSalesCount));
        assertEquals("↑ লাভ ৳0", text(dash, R.id.tvTodayProfit));
        assertEquals("৳0", text(dash, R.id.tvCustomerDue));
        assertEquals("৳0", text(dash, R.id.tvStockValue));
        assertEquals("0টি লেনদেন", text(dash, R.id.tvMonthSalesCount));
        // With nothing sold or stocked, the low-stock card and the notification dot stay hidden.
        assertEquals(View.GONE, dash.findViewById(R.id.cardLowStock).getVisibility());
        assertEquals(View.GONE, dash.findViewById(R.id.notifDot).getVisibility());
        // check_update answered with the installed version: no dialog
        settle();
        assertNull(ShadowDialog.getLatestDialog());
        // MainActivity must stay open once the startup calls have settled.
        assertFalse(main.isFinishing());
    }
}
