/*
 * Launches MainActivity under Robolectric against the BackendServer that AppTest starts. When
 * MainActivity finishes at once, it follows the started intent to BusinessSetupActivity, fills in
 * the name and phone, submits, and opens the MainActivity that setup starts. Each screen's visible
 * texts are printed, and nothing is asserted.
 */
package com.obrodor.bms;

import android.app.Activity;

import com.obrodor.bms.ui.setup.BusinessSetupActivity;

import org.junit.Test;

/**
 * Starts the app as the launcher does, under Robolectric, against the backend stand-in started on
 * this machine, fills in the first start's business setup, and prints the texts each screen shows.
 * It asserts nothing: the README's start command, not a test.
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        Activity screen = launch(MainActivity.class);
        // A MainActivity that is already finishing has handed over to the setup screen, which
        // next() checks and starts.
        if (screen.isFinishing()) {
            BusinessSetupActivity setup = next(screen, BusinessSetupActivity.class);
            print(setup);
            type(setup.getWindow().getDecorView(), R.id.etBizName, "আমার দোকান");
            type(setup.getWindow().getDecorView(), R.id.etPhone, "01700000000");
            click(setup.getWindow().getDecorView(), R.id.btnSubmit);
            waitFor("the setup to be saved", setup::isFinishing);
            screen = next(setup, MainActivity.class);
        }
        waitForText(screen.getWindow().getDecorView(), "টি লেনদেন আজ");
        settle();
        print(screen);
    }

    private static void print(Activity a) {
        System.out.println("=== " + a.getClass().getSimpleName() + " ===");
        for (String t : texts(a.getWindow().getDecorView())) System.out.println(t);
    }
}
