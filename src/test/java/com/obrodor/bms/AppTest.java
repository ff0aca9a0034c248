/*
 * Gives each job test a fresh BackendServer and puts its origin in the bms.backend system
 * property. It also offers helpers that start activities, follow the intents they start, type, tap
 * and read visible texts. Robolectric runs the main looper only when asked, so each helper that
 * acts on a view idles it afterwards. Volley answers arrive from other threads, so waitFor and
 * settle poll the looper in short sleeps until those answers land. mainController keeps the last
 * MainActivity, so screens it opens can hand back to it through back or resumeMain.
 */
package com.obrodor.bms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.google.gson.JsonObject;
import com.obrodor.bms.ui.dashboard.DashboardFragment;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Base of the job tests: starts the backend stand-in on a free port, points the app at it through
 * the "bms.backend" setting, and drives screens as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer backend;
    protected Context context;
    /** The MainActivity started last by startMain or main(Intent), kept to pause and resume it. */
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startBackend() {
        // Port 0 leaves the choice of port to BackendServer, and origin() then gives the address
        // the app must use. It is set before any activity is built.
        backend = BackendServer.start(0);
        System.setProperty("bms.backend", backend.origin());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        // Volley's queue is stopped before the server so that requests still in flight no longer
        // go out. The locale goes back to US because bengaliDigits changes the process-wide
        // default, which would otherwise carry into the next test.
        AppController.getInstance().getRequestQueue().stop();
        backend.stop();
        System.clearProperty("bms.backend");
        Locale.setDefault(Locale.US);
    }

    /** Sets up the shop through the stand-in and the session, as the setup screen does. */
    protected void setUpShop(String name) {
        JsonObject body = new JsonObject();
        body.addProperty("business_name", name);
        body.addProperty("phone", "01700000000");
        call("setup_business.php", body);
        // The name is also saved in the session, so MainActivity sees a shop that is set up
        // without passing through the setup screen.
        new SessionManager(context).saveBizName(name);
    }

    /** A shop that is set up, opened at its dashboard as the launcher does. */
    protected MainActivity startMain() {
        setUpShop("টেস্ট স্টোর");
        return main(new Intent(context, MainActivity.class));
    }

    /** MainActivity as the intent starts it, kept so that it pauses and resumes around the screens it opens. */
    protected MainActivity main(Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is kept so
        // that resumeMain pauses and resumes this same instance.
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return mainController.get();
    }

    /** A screen that MainActivity opened has closed: MainActivity resumes, as on a device. */
    protected void back(Activity child) {
        assertTrue(child.isFinishing());
        resumeMain();
    }

    protected void resumeMain() {
        // Pausing and then resuming runs the resume step again, which the tests rely on to reload
        // the list the current screen shows.
        mainController.pause().resume();
        idle();
    }

    /** The view of the screen MainActivity shows now. */
    protected static View screen(MainActivity main) {
        // Reads whichever fragment sits in fragmentContainer now; callers fetch it again after
        // MainActivity swaps fragments.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
    }

    /** Opens the More sheet from the bottom bar and taps one of its rows. */
    protected View openMore(MainActivity main, int rowId) {
        main.findViewById(R.id.bottomNav).findViewById(R.id.nav_more).performClick();
        idle();
        // The sheet is found by its fragment tag; a null here means the bottom bar tap did not add
        // it.
        androidx.fragment.app.Fragment sheet = main.getSupportFragmentManager().findFragmentByTag("more");
        sheet.getView().findViewById(rowId).performClick();
        settle(); // a list loads twice as it opens (created, then resumed): let both answers come
        return screen(main);
    }

    /** One call to the stand-in with the session's (empty) token. */
    protected JsonObject call(String endpoint, JsonObject body) {
        // A null body is sent as an empty JSON object.
        return backend.call("", endpoint, body == null ? new JsonObject() : body);
    }

    protected JsonObject json(Object... keyValues) {
        JsonObject o = new JsonObject();
        // Arguments alternate key and value, so json("complaint_id", 2) gives {"complaint_id":2}.
        // Numbers, booleans and JSON trees keep their JSON type; anything else, null included,
        // goes in as its String.valueOf text. An odd count makes keyValues[i + 1] run past the
        // end.
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Number) o.addProperty((String) keyValues[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) keyValues[i], (Boolean) v);
            else if (v instanceof JsonObject || v instanceof com.google.gson.JsonArray) o.add((String) keyValues[i], (com.google.gson.JsonElement) v);
            else o.addProperty((String) keyValues[i], String.valueOf(v));
        }
        return o;
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(context, cls), cls);
    }

    protected <T extends Activity> T launch(Intent intent, Class<T> cls) {
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** Starts the activity the given one asked to start last, as Android would. */
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the intent the activity started last from its shadow. The class check makes a test
        // fail at the wrong screen rather than later at a cast.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", i != null);
        assertTrue("started " + i.getComponent(), i.getComponent().getClassName().equals(cls.getName()));
        return launch(i, cls);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while requests run on Volley's threads. */
    protected void waitFor(String what, BooleanSupplier condition) {
        // Polls for up to ten seconds. Each round idles the main looper first so posted callbacks
        // run, then checks the condition, then sleeps 10 ms to give Volley's threads time to
        // deliver.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Pull to refresh: the widget's own refresh listener, which its pull-down gesture calls at the
     * end of the spinner's animation (Robolectric draws no frames, so that animation never ends).
     */
    protected void pull(View root) throws Exception {
        // Reads SwipeRefreshLayout's private listener field by reflection and calls it directly,
        // so the field name must match the library's.
        java.lang.reflect.Field f = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(root.findViewById(R.id.swipeRefresh))).onRefresh();
        idle();
    }

    /** Lets requests still in flight come back. */
    protected void settle() {
        // Unlike waitFor, it has no condition: it always spends about half a second idling in 10
        // ms steps.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until a text containing the given part shows in the view tree. */
    protected void waitForText(View root, String part) {
        // The failure message lists the texts found when the wait began, which shows what the
        // screen held instead.
        waitFor("\"" + part + "\" in " + texts(root), () -> texts(root).stream().anyMatch(t -> t.contains(part)));
    }

    /** Every visible text of the tree, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE drops its whole subtree, so children of a GONE or INVISIBLE
        // group are skipped too. The walk goes depth first, parent before children, which is the
        // order the tests compare against.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    protected static View win(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Waits for a dialog that shows (the last one may be an earlier, dismissed one) and gives its view. */
    protected View dialog() {
        // ShadowDialog keeps the last dialog created even after it is dismissed, so the wait also
        // requires that it still shows.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the positive button of the dialog that shows. */
    protected void confirm() {
        // button1 is the platform's id for a dialog's positive button.
        dialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(View root, int id, String s) {
        ((TextView) root.findViewById(id)).setText(s);
    }

    protected void click(View root, int id) {
        View v = root.findViewById(id);
        assertTrue("no view " + id, v != null);
        v.performClick();
        idle();
    }

    /** Two quick taps: the second reaches the button only while it still takes taps, as on a device. */
    protected void doubleTap(View root, int id) {
        View v = root.findViewById(id);
        v.performClick();
        // If the first tap disabled the button, the second is dropped, so only a screen that
        // disables its button during a save gets one tap through.
        if (v.isEnabled()) v.performClick();
        idle();
    }

    /** The device writes numbers in Bengali digits, as in the app's own language. */
    protected static void bengaliDigits() {
        // This changes how numbers are formatted for the rest of the test; stopBackend resets it.
        Locale.setDefault(new Locale("bn", "BD"));
    }

    /**
     * Runs the tap with the backend unreachable, leaves for the dashboard before the error comes
     * back, and lets it come.
     */
    protected void offlineThenLeave(Runnable tap) throws IOException {
        String origin = System.getProperty("bms.backend");
        // A server socket on port 0 gets a free port and closes when the try block ends. The
        // address set therefore points at a port nobody listens on, and requests fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("bms.backend", "http://127.0.0.1:" + closed.getLocalPort());
        }
        tap.run();
        // Loading the dashboard right after the tap leaves the screen whose request is failing, so
        // the error arrives at a screen no longer shown. settle lets it arrive before the real
        // origin is restored.
        mainController.get().loadFragment(new DashboardFragment());
        settle();
        System.setProperty("bms.backend", origin);
    }

    /**
     * Confirms the dialog that shows with the backend unreachable: the listener the dialog posts
     * runs and sends its request, then the screen is left before the error comes back.
     */
    protected void confirmOfflineThenLeave() throws IOException {
        // The button is found before the backend is switched off. The click posts the dialog's
        // listener, and runOneTask runs just that task, so its request goes to the closed port
        // before the dashboard loads.
        View yes = dialog().findViewById(android.R.id.button1);
        offlineThenLeave(() -> {
            yes.performClick();
            shadowOf(Looper.getMainLooper()).runOneTask();
        });
    }

    /** In the pay dialog that shows: "." is refused and the dialog stays; "Full" then pays the whole due. */
    protected void dotThenFull() {
        View d = dialog();
        type(d, R.id.etPayAmount, ".");
        click(d, R.id.btnDialogPay);
        // A lone dot must be refused with the toast while the dialog stays shown. The quick full
        // button then fills in the whole due, which the second pay tap sends.
        assertTrue(lastToast().equals("সঠিক পরিমাণ দিন") && ShadowDialog.getLatestDialog().isShowing());
        click(d, R.id.btnQuickFull);
        click(d, R.id.btnDialogPay);
    }

    protected static String lastToast() {
        // With no toast yet, this gives an empty string, so comparisons never meet null.
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? "" : t.toString();
    }
}
