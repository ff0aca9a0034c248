/*
 * Routes between screens that are fragments inside one container. The bottom bar's listener swaps
 * the dashboard, sales and products fragments, the More item opens a bottom sheet instead, and the
 * public open* methods let other screens load the remaining fragments through loadFragment.
 * onCreate checks the stored business name before any layout is set, and only a fresh start with
 * no saved state loads a first fragment. onNewIntent handles the premium extra when this instance
 * is handed a new intent.
 */
package com.obrodor.bms;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obrodor.bms.ui.complaints.ComplaintsFragment;
import com.obrodor.bms.ui.customers.CustomersFragment;
import com.obrodor.bms.ui.dashboard.DashboardFragment;
import com.obrodor.bms.ui.diary.DiaryFragment;
import com.obrodor.bms.ui.expenses.ExpensesFragment;
import com.obrodor.bms.ui.more.MoreBottomSheet;
import com.obrodor.bms.ui.premium.PremiumFragment;
import com.obrodor.bms.ui.products.ProductsFragment;
import com.obrodor.bms.ui.purchases.PurchasesFragment;
import com.obrodor.bms.ui.reports.ReportsFragment;
import com.obrodor.bms.ui.sales.SalesFragment;
import com.obrodor.bms.ui.settings.SettingsFragment;
import com.obrodor.bms.ui.setup.BusinessSetupActivity;
import com.obrodor.bms.ui.suppliers.SuppliersFragment;
import com.obrodor.bms.utils.SessionManager;

/**
 * Hosts every screen that is a fragment, under the bottom bar. With no business stored yet it
 * opens the business setup first; started with "open_premium" it shows the premium screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Assigned only after the business check passes, so it stays null when onCreate sends the user
     * to setup.
     */
    public BottomNavigationView bottomNav;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The redirect returns before setContentView, so no view is looked up in an activity that
        // is already finishing.
        if (new SessionManager(this).getBizName().isEmpty()) {
            startActivity(new Intent(this, BusinessSetupActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        bottomNav = findViewById(R.id.bottomNav);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // The shown fragment is checked so that tapping the tab already on screen does not
            // replace it with a fresh instance.
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            if (id == R.id.nav_more) {
                new MoreBottomSheet().show(getSupportFragmentManager(), "more");
                // Returning false keeps the previous item highlighted, since More opens a sheet
                // and not a screen.
                return false;
            }
            if (id == R.id.nav_dashboard) {
                if (!(current instanceof DashboardFragment)) loadFragment(new DashboardFragment());
            } else if (id == R.id.nav_sales) {
                // The dashboard's "see all" has already loaded the sales list.
                if (!(current instanceof SalesFragment)) loadFragment(new SalesFragment());
            } else if (id == R.id.nav_products) {
                if (!(current instanceof ProductsFragment)) loadFragment(new ProductsFragment());
            }
            // Returning true marks the tapped item as selected even when no fragment was replaced.
            return true;
        });

        // After a recreation the fragment manager restores the previous fragment itself, and
        // loading one here would replace it.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("open_premium", false)) openPremium();
            else loadFragment(new DashboardFragment());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onCreate does not run again when this instance receives a new intent, so the premium
        // extra is checked here as well.
        if (intent.getBooleanExtra("open_premium", false)) openPremium();
    }

    /**
     * commitNow applies the replace at once, so a later findFragmentById in the bottom bar
     * listener already sees the new fragment. Nothing is added to the back stack, so Back leaves
     * the activity instead of returning to the previous screen.
     */
    public void loadFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .commitNow();
    }

    /**
     * Each open* call builds a new instance even if that screen is already shown, and none of them
     * changes the bottom bar's selection.
     */
    public void openCustomers() { loadFragment(new CustomersFragment()); }

    public void openPurchases() { loadFragment(new PurchasesFragment()); }

    public void openSuppliers() { loadFragment(new SuppliersFragment()); }

    public void openExpenses() { loadFragment(new ExpensesFragment()); }

    public void openSettings() { loadFragment(new SettingsFragment()); }

    public void openPremium() { loadFragment(new PremiumFragment()); }

    public void openReports() { loadFragment(new ReportsFragment()); }

    public void openDiary() { loadFragment(new DiaryFragment()); }

    public void openComplaints() { loadFragment(new ComplaintsFragment()); }
}
