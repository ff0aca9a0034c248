/*
 * Builds the home dashboard of a business app. On view creation it binds views, fills in the
 * business name, avatar initial and a time-of-day greeting from SessionManager, wires up the
 * quick-action and navigation taps, and then fires the dashboard and update-check requests.
 * loadDashboard posts to the dashboard endpoint through AppController's shared Volley queue. On
 * success it writes today's and this month's totals into the bound TextViews, then hands
 * sub-arrays to buildChart, addSaleRow, buildLowStock and buildTopProducts, which clear and refill
 * their containers. Every callback that touches views first checks that the fragment is still
 * attached, because replies can arrive after it has been detached. Pull-to-refresh and an OK
 * result from a quick-add screen both rerun loadDashboard, which also starts loadNotificationCount
 * to toggle the unread dot.
 */
package com.obrodor.bms.ui.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.obrodor.bms.MainActivity;
import com.obrodor.bms.R;
import com.obrodor.bms.ui.customers.AddCustomerActivity;
import com.obrodor.bms.ui.expenses.AddExpenseActivity;
import com.obrodor.bms.ui.notifications.NotificationsActivity;
import com.obrodor.bms.ui.products.AddProductActivity;
import com.obrodor.bms.ui.sales.NewSaleActivity;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its views as fields so the asynchronous network callbacks can fill them later. Every
 * request sends the session token in the Authorization header and goes through the same shared
 * queue.
 */
public class DashboardFragment extends Fragment {

    /**
     * These references stay null until onViewCreated binds them, so loadDashboard and its
     * callbacks depend on onViewCreated having run first.
     */
    private TextView tvBizName, tvAvatar, tvTodaySales, tvTodayProfit,
            tvTodayPurchase, tvCustomerDue, tvSupplierDue, tvStockValue,
            tvSeeAllSales, tvSalesCount;
    /**
     * The two containers are cleared and refilled on each successful load, so their contents
     * always mirror the latest reply.
     */
    private LinearLayout recentSalesContainer, lowStockContainer, chartLabels;
    private CardView cardLowStock;
    private ProgressBar progressBar;
    private SessionManager session;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; attaching here as well would add it twice.
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created first because the name, avatar, greeting and every request token read below come
        // from it.
        session = new SessionManager(requireContext());

        // Bind views
        tvBizName           = view.findViewById(R.id.tvBizName);
        tvAvatar            = view.findViewById(R.id.tvAvatar);
        tvTodaySales        = view.findViewById(R.id.tvTodaySales);
        tvTodayProfit       = view.findViewById(R.id.tvTodayProfit);
        tvTodayPurchase     = view.findViewById(R.id.tvTodayPurchase);
        tvCustomerDue       = view.findViewById(R.id.tvCustomerDue);
        tvSupplierDue       = view.findViewById(R.id.tvSupplierDue);
        tvStockValue        = view.findViewById(R.id.tvStockValue);
        tvTodayExpenses     = view.findViewById(R.id.tvTodayExpenses);
        tvSeeAllSales = view.findViewById(R.id.tvSeeAllSales);
        tvSalesCount = view.findViewById(R.id.tvSalesCount);
        recentSalesContainer = view.findViewById(R.id.recentSalesContainer);
        lowStockContainer    = view.findViewById(R.id.lowStockContainer);
        cardLowStock         = view.findViewById(R.id.cardLowStock);
        progressBar          = view.findViewById(R.id.progressBar);
        barChart             = view.findViewById(R.id.barChart);

        // Bind monthly summary & top products views
        tvMonthSales        = view.findViewById(R.id.tvMonthSales);
        tvMonthSalesCount   = view.findViewById(R.id.tvMonthSalesCount);
        tvMonthPurchases    = view.findViewById(R.id.tvMonthPurchases);
        tvMonthProfit       = view.findViewById(R.id.tvMonthProfit);
        tvMonthExpenses     = view.findViewById(R.id.tvMonthExpenses);
        topProductsContainer = view.findViewById(R.id.topProductsContainer);
        cardTopProducts = view.findViewById(R.id.cardTopProducts);
        tvTopProductsMonth = view.findViewById(R.id.tvTopProductsMonth);

        // Business name
        String biz = session.getBizName();
        // An empty stored business name falls back to a fixed label, so the header is never blank.
        tvBizName.setText(biz.isEmpty() ? "খাতাঘর" : biz);

        // Avatar initial
        String name = session.getUserName();
        // Shows the first character upper-cased. The empty check matters because charAt(0) on an
        // empty string would throw StringIndexOutOfBoundsException.
        tvAvatar.setText(name.isEmpty() ? "?" :
                String.valueOf(name.charAt(0)).toUpperCase());

        // Greeting
        TextView tvGreeting = view.findViewById(R.id.tvGreeting);
        // HOUR_OF_DAY runs 0 to 23 in the device time zone. The buckets are 5–11, 12–16 and 17–19,
        // and every other hour, 20–23 and 0–4, falls to the last greeting. For example, 19 picks
        // the third and 4 picks the last.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String greeting;
        if (hour >= 5 && hour < 12) {
            greeting = "শুভ সকাল";
        } else if (hour >= 12 && hour < 17) {
            greeting = "শুভ দুপুর";
        } else if (hour >= 17 && hour < 20) {
            greeting = "শুভ সন্ধ্যা";
        } else {
            greeting = "শুভ রাত্রি";
        }
        String userName = session.getUserName();
        // The comma and name are appended only when a name exists, so an empty name leaves no
        // trailing separator.
        tvGreeting.setText(greeting + (userName.isEmpty() ? "" : ", " + userName));

        // ── Pull to refresh ────────────────────────────────
        SwipeRefreshLayout swipeRefresh =
                view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeColors(0xFF1a237e, 0xFF1D9E75, 0xFFFAC775);
        // loadDashboard only enqueues a request and returns at once. The swipe spinner is
        // therefore cleared immediately, and the progressBar that loadDashboard shows covers the
        // wait for the reply.
        swipeRefresh.setOnRefreshListener(() -> {
            loadDashboard();
            swipeRefresh.setRefreshing(false);
        });

        // Quick action buttons
        view.findViewById(R.id.qaNewSale).setOnClickListener(v -> {
            // Started without a request code, so returning from a new sale does not pass through
            // onActivityResult; the totals refresh only on the next swipe or reload.
            Intent i = new Intent(requireContext(), NewSaleActivity.class);
            startActivity(i);
        });

        // Code 100 ties this screen's result to the reload in onActivityResult. The product and
        // expense buttons below reuse the same code, so any of the three triggers a reload on
        // RESULT_OK.
        view.findViewById(R.id.qaNewCustomer).setOnClickListener(v -> {
            Intent i = new Intent(requireContext(), AddCustomerActivity.class);
            startActivityForResult(i, 100);
        });

        view.findViewById(R.id.qaNewProduct).setOnClickListener(v -> {
            Intent i = new Intent(requireContext(), AddProductActivity.class);
            startActivityForResult(i, 100);
        });

        view.findViewById(R.id.qaNewExpense).setOnClickListener(v -> {
            Intent i = new Intent(requireContext(), AddExpenseActivity.class);
            startActivityForResult(i, 100);
        });

        // ── Avatar tap → Settings ─────────────────────────
        view.findViewById(R.id.tvAvatar).setOnClickListener(v -> {
            ((MainActivity) requireActivity()).openSettings();
        });

        // ── See All → Sales tab ────────────────────────────
        view.findViewById(R.id.tvSeeAllSales).setOnClickListener(v -> {
            // The cast requires the host to be MainActivity, and any other host throws
            // ClassCastException. The fragment is swapped first, then the bottom navigation item
            // is set, so the highlighted tab matches the screen shown.
            MainActivity mainAct = (MainActivity) requireActivity();
            mainAct.loadFragment(new com.obrodor.bms.ui.sales.SalesFragment());
            mainAct.bottomNav.setSelectedItemId(R.id.nav_sales);
        });

        // ── Notification Bell → NotificationsActivity ──────
        view.findViewById(R.id.btnNotification).setOnClickListener(v -> {
            startActivity(new Intent(requireContext(),
                    NotificationsActivity.class));
        });

        // Load data
        loadDashboard();
        // Runs once per view creation, unlike loadDashboard, which refresh and activity results
        // also trigger.
        checkUpdate();
    }


    /**
     * Bound in onViewCreated, but buildChart looks the chart up again through getView rather than
     * reading this field.
     */
    BarChart barChart;
    /**
     * Bound in onViewCreated together with the other views and filled from the this_month and
     * top_products parts of the reply.
     */
    private TextView tvMonthSales, tvMonthSalesCount;
    private TextView tvMonthPurchases, tvMonthProfit, tvMonthExpenses;
    private LinearLayout topProductsContainer;
    private CardView cardTopProducts;
    private TextView tvTopProductsMonth;
    private TextView tvTodayExpenses;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 is a quick add (customer, product or expense), which changes the totals.
        if (requestCode == 100 && resultCode == android.app.Activity.RESULT_OK) loadDashboard();
    }

    /**
     * Shows the progress bar and enqueues a POST with an empty JSON body. Volley delivers the
     * reply on the main thread, so the handlers write to views directly. The notification request
     * at the end is sent straight after and runs independently of this one.
     */
    private void loadDashboard() {
        progressBar.setVisibility(View.VISIBLE);
        // Read once here and captured by getHeaders, which Volley calls later when it sends the
        // request.
        final String token = session.getToken();

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST, "https://khataghar.example/api/dashboard.php",
                new JSONObject(),
                response -> {
                    // Fragment এখনও active আছে কিনা check করো
                    if (!isAdded() || getContext() == null) return;

                    // Hidden before any parsing, so the spinner clears even when success is false
                    // or a key is missing.
                    progressBar.setVisibility(View.GONE);
                    try {
                        // When success is false the handler returns and every view keeps the
                        // values from the previous load.
                        if (!response.getBoolean("success")) return;
                        // getJSONObject, getDouble and getInt throw JSONException on a missing
                        // key. The catch below shows a toast; fields written before the failing
                        // key keep their new values, and everything after it keeps the old ones.
                        JSONObject data  = response.getJSONObject("data");
                        JSONObject today = data.getJSONObject("today");
                        JSONObject sales = today.getJSONObject("sales");
                        JSONObject purch = today.getJSONObject("purchases");
                        String cur = session.getCurrency();

                        // %,.0f rounds to whole units and adds the default locale's grouping
                        // separator; for example, 12345.6 becomes "12,346".
                        tvTodaySales.setText(cur + " " +
                                String.format("%,.0f", sales.getDouble("total")));
                        tvSalesCount.setText(sales.getInt("count") + "টি লেনদেন আজ");

                        double profit = today.getDouble("profit");
                        tvTodayProfit.setText("↑ লাভ " + cur +
                                String.format("%,.0f", profit));
                        tvTodayPurchase.setText("↓ \u0995\u09cd\u09b0\u09af\u09bc " + cur +
                                String.format("%,.0f", purch.getDouble("total")));
                        tvCustomerDue.setText(cur + String.format("%,.0f",
                                data.getDouble("customer_due")));
                        tvSupplierDue.setText(cur + String.format("%,.0f",
                                data.getDouble("supplier_due")));
                        tvStockValue.setText(cur +
                                String.format("%,.0f", data.getDouble("stock_value")));
                        tvTodayExpenses.setText(cur + String.format("%,.0f", today.getDouble("expenses")));

                        // ── Monthly summary ────────────────────
                        JSONObject month = data.getJSONObject("this_month");

                        tvMonthSales.setText(cur + String.format("%,.0f", month.getDouble("sales")));
                        tvMonthSalesCount.setText(month.getInt("sales_count") + "টি লেনদেন");
                        tvMonthPurchases.setText(cur + String.format("%,.0f", month.getDouble("purchases")));
                        tvMonthExpenses.setText(cur + String.format("%,.0f", month.getDouble("expenses")));

                        // The sign picks the text colour. Zero counts with the positive case.
                        double monthProfit = month.getDouble("profit");
                        tvMonthProfit.setText(cur + String.format("%,.0f", monthProfit));
                        tvMonthProfit.setTextColor(monthProfit >= 0 ? 0xFF1B5E20 : 0xFFC62828);

                        // ── Bar Chart ──────────────────────────
                        JSONArray monthly = data.getJSONArray("monthly_sales");
                        // Copies the JSON numbers into a list for buildChart. getDouble throws on
                        // a non-numeric entry, which lands in the catch below.
                        List<Double> vals = new ArrayList<>();
                        for (int i = 0; i < monthly.length(); i++)
                            vals.add(monthly.getDouble(i));
                        buildChart(vals);

                        // ── Recent Sales ───────────────────────
                        JSONArray recentSales = data.getJSONArray("recent_sales");
                        // Cleared first so a reload replaces the rows instead of appending
                        // duplicates.
                        recentSalesContainer.removeAllViews();
                        for (int i = 0; i < recentSales.length(); i++) {
                            JSONObject s = recentSales.getJSONObject(i);
                            // addSaleRow catches its own exceptions, so one malformed sale skips
                            // only its own row.
                            addSaleRow(s, cur);
                        }

                        // ── Low Stock ──────────────────────────
                        JSONArray lowStock = data.getJSONArray("low_stock");
                        // An empty list hides the whole card rather than showing an empty
                        // container.
                        if (lowStock.length() > 0) {
                            cardLowStock.setVisibility(View.VISIBLE);
                            buildLowStock(lowStockContainer, lowStock, cur);
                        } else {
                            cardLowStock.setVisibility(View.GONE);
                        }

// Top Products
                        JSONArray topProducts = data.getJSONArray("top_products");
                        if (topProducts.length() > 0) {
                            cardTopProducts.setVisibility(View.VISIBLE);
                            String[] months = {"\u099c\u09be\u09a8\u09c1\u09af\u09bc\u09be\u09b0\u09bf",
                                    "\u09ab\u09c7\u09ac\u09cd\u09b0\u09c1\u09af\u09bc\u09be\u09b0\u09bf",
                                    "মার্চ","এপ্রিল","মে","জুন",
                                    "জুলাই","আগস্ট","সেপ্টেম্বর","অক্টোবর","নভেম্বর","ডিসেম্বর"};
                            // The month label comes from the device calendar, not from the reply.
                            // Calendar.MONTH is 0-based (0 is January), so it indexes the
                            // twelve-entry array directly.
                            int monthIndex = Calendar.getInstance().get(Calendar.MONTH);
                            tvTopProductsMonth.setText(months[monthIndex]);
                            buildTopProducts(topProductsContainer, topProducts, cur);
                        } else {
                            cardTopProducts.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        // Fragment still active কিনা check করো
                        if (isAdded() && getContext() != null) {
                            // The toast includes the exception message, for example the name of
                            // the missing key.
                            Toast.makeText(getContext(),
                                    "Data error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                error -> {
                    // Fragment still active কিনা check করো
                    if (isAdded() && getContext() != null) {
                        // The failure path also hides the spinner, but only while the fragment is
                        // attached, since the toast needs a context.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getContext(), "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A new map is built on each call. The token is sent as the raw stored string,
                // with JSON declared as the content type.
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", token);
                h.put("Content-Type", "application/json");
                return h;
            }
        };
        // The shared queue runs the network call off the main thread and posts the callbacks back
        // to it.
        AppController.getInstance().getRequestQueue().add(req);
        loadNotificationCount();
    }


    // ── App Update Check ─────────────────────────────────────────
    private void checkUpdate() {
        // আগে session token নাও, তারপর anonymous class এ ব্যবহার করো
        String token = session.getToken();

        // This try covers building and enqueueing the request; the response handler has its own
        // try and catch.
        try {
            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://khataghar.example/api/check_update.php",
                    new JSONObject(),
                    response -> {
                        // context null check
                        if (!isAdded() || getContext() == null) return;
                        try {
                            if (!response.getBoolean("success")) return;

                            // optString returns the default when latest_version is absent, so a
                            // reply without that key still goes through the comparison.
                            String latestVersion = response.getJSONObject("data")
                                    .optString("latest_version", "v1.0.0");
                            // A fixed URL, not one read from the reply; it is passed to the dialog
                            // unchanged.
                            String apkUrl = "https://khataghar.example/";

                            // Installed version
                            String currentVersion = "";
                            // If the package lookup throws, currentVersion stays the empty string.
                            try {
                                currentVersion = requireContext()
                                        .getPackageManager()
                                        .getPackageInfo(requireContext().getPackageName(), 0)
                                        .versionName;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // This is plain string inequality, not version ordering. With
                            // installed "1.2" and latest "1.3" the dialog appears, and it also
                            // appears whenever the lookup above left currentVersion empty.
                            if (!latestVersion.isEmpty() && !latestVersion.equals(currentVersion)) {
                                showUpdateDialog(latestVersion, apkUrl);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> { /* Silently fail */ }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds a custom dialog from dialog_update. It closes only through its two buttons, and the
     * update button opens apkUrl in whatever app handles it.
     */
    private void showUpdateDialog(String version, String apkUrl) {
        // context আছে কিনা আগে check করো
        if (!isAdded() || getContext() == null) return;

        android.app.Dialog dialog = new android.app.Dialog(requireContext());
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // With cancel disabled, back presses and outside taps do not close the dialog; only
        // btnUpdate and btnCancel dismiss it.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            // The transparent window background lets the layout's own background show, and the
            // content behind is dimmed to half.
            dialog.getWindow().setBackgroundDrawable(
                    new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setDimAmount(0.5f);
        }

        // Inflated with no parent because setContentView supplies it later; as a result, the
        // root's XML layout params are not applied at inflate time.
        View dv = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_update, null);

        TextView tvTitle   = dv.findViewById(R.id.tvUpdateTitle);
        TextView tvMsg     = dv.findViewById(R.id.tvUpdateMsg);
        TextView tvVersion = dv.findViewById(R.id.tvUpdateVersion);
        LinearLayout btnUpdate = dv.findViewById(R.id.btnUpdate);
        TextView btnCancel     = dv.findViewById(R.id.btnUpdateCancel);

        tvTitle.setText("নতুন আপডেট আসছে! 🎉");
        tvMsg.setText("নতুন features ও bug fix সহ আপডেট করুন।");
        tvVersion.setText("নতুন Version: " + version);

        btnUpdate.setOnClickListener(v -> {
            dialog.dismiss();
            if (!apkUrl.isEmpty()) {
                try {
                    // A value not starting with "http" is treated as a path on the site and
                    // prefixed with the site address; for example, "/app.apk" gets the host
                    // prepended.
                    String fullUrl = apkUrl.startsWith("http") ? apkUrl
                            : "https://khataghar.example" + apkUrl;
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            android.net.Uri.parse(fullUrl));
                    // ACTION_VIEW hands the URL to whichever installed app handles it. If none
                    // can, the ActivityNotFoundException is caught and printed.
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.setContentView(dv);
        // Set after setContentView so the size applies to the shown window. With a 1080 px wide
        // screen the dialog is 918 px wide (85%), and its height wraps the content.
        dialog.getWindow().setLayout(
                (int)(requireContext().getResources().getDisplayMetrics().widthPixels * 0.85f),
                android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Inflates one item_sale_row against the container for layout params without attaching it,
     * fills it from the sale object and appends it at the end.
     */
    private void addSaleRow(JSONObject s, String cur) {
        try {
            View row = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_sale_row, recentSalesContainer, false);

            // Use "Walk-in Customer" if name is empty
            String rawName = s.isNull("customer_name") ? "" : s.optString("customer_name", "");
            String name = (rawName.equals("null") || rawName.isEmpty()) ? "" : rawName;
            if (name.isEmpty()) name = "Walk-in Customer";
            String invoice = s.optString("invoice_number", "");
            // optDouble defaults to 0, so a missing grand_total shows as zero and a missing
            // due_amount counts as paid.
            double amt  = s.optDouble("grand_total", 0);
            double due  = s.optDouble("due_amount", 0);

            TextView tvAvatar  = row.findViewById(R.id.tvSaleAvatar);
            TextView tvName    = row.findViewById(R.id.tvSaleName);
            TextView tvInvoice = row.findViewById(R.id.tvSaleInvoice);
            TextView tvAmount  = row.findViewById(R.id.tvSaleAmount);
            TextView tvBadge   = row.findViewById(R.id.tvSaleBadge);

            // name is never empty at this point because of the fallback above, so charAt(0) cannot
            // throw.
            tvAvatar.setText(String.valueOf(name.charAt(0)).toUpperCase());
            tvName.setText(name);
            tvInvoice.setText(invoice);
            tvAmount.setText(cur + String.format("%,.0f", amt));

            // Any positive due, even 0.01, gets the due badge; zero or negative gets the paid
            // badge.
            if (due > 0) {
                tvBadge.setText("বাকি");
                tvBadge.setBackgroundResource(R.drawable.badge_due);
                tvBadge.setTextColor(0xFFC62828);
            } else {
                tvBadge.setText("পরিশোধ");
                tvBadge.setBackgroundResource(R.drawable.badge_paid);
                tvBadge.setTextColor(0xFF2E7D32);
            }

            // ── Click → Sale Detail ────────────────────────────
            int saleId = s.optInt("id", 0);
            row.setOnClickListener(v -> {
                Intent i = new Intent(
                        requireContext(),
                        com.obrodor.bms.ui.sales.SaleDetailActivity.class);
                i.putExtra("sale_id", saleId);
                startActivity(i);
            });

            recentSalesContainer.addView(row);

        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Always draws twelve bars indexed January to December. getView must be non-null, which holds
     * while the view created in onViewCreated is still attached.
     */
    private void buildChart(List<Double> monthly) {
        BarChart chart = getView().findViewById(R.id.barChart);
        if (chart == null) return;

        String[] months = {"জান","ফেব","মার","এপ্র","মে","জুন",
                "জুল","আগ","সেপ","অক্ট","নভ","ডিস"};
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH);

        // Entries
        List<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Short input is padded with zeros and extra values are ignored. For example, 8 values
            // fill indices 0–7, and months 8–11 show empty bars.
            float val = i < monthly.size() ? monthly.get(i).floatValue() : 0f;
            entries.add(new BarEntry(i, val));
        }

        // Colors — current month highlighted
        BarDataSet ds = new BarDataSet(entries, "");
        ds.setDrawValues(false);
        int[] colors = new int[12];
        for (int i = 0; i < 12; i++) {
            // The bar whose index equals the device's current month gets the highlight colour;
            // every other bar gets the base colour.
            colors[i] = (i == currentMonth)
                    ? 0xFF1a237e : 0xFFBBCBF5;
        }
        ds.setColors(colors);

        BarData bd = new BarData(ds);
        // A width of 0.6 of one x unit leaves a gap between neighbouring bars.
        bd.setBarWidth(0.6f);
        chart.setData(bd);

        // X axis
        XAxis xa = chart.getXAxis();
        // The formatter maps bar index to month label. A granularity of 1 keeps labels on whole
        // indices, so no fractional positions get a label.
        xa.setValueFormatter(new IndexAxisValueFormatter(months));
        xa.setPosition(XAxis.XAxisPosition.BOTTOM);
        xa.setGranularity(1f);
        xa.setDrawGridLines(true);
        xa.setGridColor(0xFFEEEEEE);
        xa.setTextColor(0xFF999999);
        xa.setTextSize(9f);
        xa.setAxisLineColor(0xFFEEEEEE);

        // Y axis
        YAxis ya = chart.getAxisLeft();
        ya.setTextColor(0xFF999999);
        ya.setTextSize(9f);
        ya.setGridColor(0xFFEEEEEE);
        ya.setAxisLineColor(0xFFEEEEEE);
        ya.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override public String getFormattedValue(float v) {
                // The cast truncates toward zero, so 1499.9 shows as 1499. The symbol is fixed
                // here and does not follow the session currency used in the text fields.
                return "৳" + (int)v;
            }
        });
        // Pinning the minimum at zero makes bars rise from a zero baseline even when every value
        // is large.
        ya.setAxisMinimum(0f);

        // Right axis hide
        chart.getAxisRight().setEnabled(false);

        // Legend, description hide
        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);
        // Touch stays on while drag, scale and pinch are off, so the chart cannot be panned or
        // zoomed.
        chart.setTouchEnabled(true);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setExtraBottomOffset(8f);
        // The animation replays on every load, and invalidate forces a redraw with the new data.
        chart.animateY(800);
        chart.invalidate();
    }

    /**
     * Builds each row in code: a rank circle, a name and category column, a bar scaled to
     * quantity, and a quantity and revenue column. The container is cleared first so reloads
     * replace the rows.
     */
    private void buildTopProducts(LinearLayout container, JSONArray products, String cur) {
        container.removeAllViews();
        try {
            // Find max qty for bar width
            double maxQty = 1;
            for (int i = 0; i < products.length(); i++) {
                double q = products.getJSONObject(i).optDouble("total_qty", 0);
                if (q > maxQty) maxQty = q;
            }

            // Rank colors
            String[] rankColors = {"#FFD700","#C0C0C0","#CD7F32","#E8EAF6","#E8EAF6"};
            String[] rankTextColors = {"#7a5800","#444444","#FFFFFF","#1a237e","#1a237e"};
            String[] barColors = {"#1a237e","#185FA5","#1D9E75","#639922","#FAC775"};

            // The rank, rank text and bar colours are chosen by row position i from the arrays
            // above, so the colour follows the order the server sent.
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);

                String name    = p.optString("name", "");
                String unit    = p.optString("unit", "");
                String cat     = p.optString("category", "");
                double qty     = p.optDouble("total_qty", 0);
                double revenue = p.optDouble("total_revenue", 0);

                // Row container
                LinearLayout row = new LinearLayout(requireContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(android.view.Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rowLp.setMargins(0, 0, 0, dp(10));
                row.setLayoutParams(rowLp);

                // Rank circle
                TextView tvRank = new TextView(requireContext());
                // Ranks are 1-based: the first row shows 1.
                tvRank.setText(String.valueOf(i + 1));
                tvRank.setTextSize(11);
                tvRank.setTypeface(null, android.graphics.Typeface.BOLD);
                tvRank.setTextColor(android.graphics.Color.parseColor(rankTextColors[i]));
                tvRank.setGravity(android.view.Gravity.CENTER);
                android.graphics.drawable.GradientDrawable circle =
                        new android.graphics.drawable.GradientDrawable();
                circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                circle.setColor(android.graphics.Color.parseColor(rankColors[i]));
                tvRank.setBackground(circle);
                LinearLayout.LayoutParams rankLp = new LinearLayout.LayoutParams(dp(22), dp(22));
                rankLp.setMarginEnd(dp(10));
                tvRank.setLayoutParams(rankLp);
                row.addView(tvRank);

                // Name + category
                LinearLayout nameCol = new LinearLayout(requireContext());
                nameCol.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f);
                nameCol.setLayoutParams(nameLp);

                TextView tvName = new TextView(requireContext());
                tvName.setText(name);
                tvName.setTextSize(12);
                tvName.setTypeface(null, android.graphics.Typeface.BOLD);
                tvName.setTextColor(0xFF1a1a2e);
                nameCol.addView(tvName);

                TextView tvCat = new TextView(requireContext());
                tvCat.setText(cat);
                tvCat.setTextSize(10);
                tvCat.setTextColor(0xFF888888);
                nameCol.addView(tvCat);
                row.addView(nameCol);

                // Progress bar
                FrameLayout barBg = new FrameLayout(requireContext());
                LinearLayout.LayoutParams barBgLp = new LinearLayout.LayoutParams(
                        0, dp(4), 1.5f);
                barBgLp.setMargins(dp(8), 0, dp(8), 0);
                barBg.setLayoutParams(barBgLp);
                android.graphics.drawable.GradientDrawable barBgDraw =
                        new android.graphics.drawable.GradientDrawable();
                barBgDraw.setColor(0xFFF0F0F0);
                barBgDraw.setCornerRadius(dp(2));
                barBg.setBackground(barBgDraw);

                View barFill = new View(requireContext());
                FrameLayout.LayoutParams fillLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(4));
                barFill.setLayoutParams(fillLp);
                android.graphics.drawable.GradientDrawable barFillDraw =
                        new android.graphics.drawable.GradientDrawable();
                barFillDraw.setColor(android.graphics.Color.parseColor(barColors[i]));
                barFillDraw.setCornerRadius(dp(2));
                barFill.setBackground(barFillDraw);

                // Width after layout
                final double finalMaxQty = maxQty;
                // post runs after the layout pass, when getWidth returns the real track width. For
                // example, a 300 px track with qty 40 and max 80 gives a 150 px fill. Until then
                // the fill keeps MATCH_PARENT.
                barBg.post(() -> {
                    int total = barBg.getWidth();
                    ViewGroup.LayoutParams lp = barFill.getLayoutParams();
                    lp.width = (int)(total * (qty / finalMaxQty));
                    barFill.setLayoutParams(lp);
                });
                barBg.addView(barFill);
                row.addView(barBg);

                // Qty + revenue
                LinearLayout rightCol = new LinearLayout(requireContext());
                rightCol.setOrientation(LinearLayout.VERTICAL);
                rightCol.setGravity(android.view.Gravity.END);
                LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rightCol.setLayoutParams(rightLp);

                TextView tvQty = new TextView(requireContext());
                // %.0f rounds half up, so 12.5 pcs shows as "13 pcs".
                tvQty.setText(String.format("%.0f %s", qty, unit));
                tvQty.setTextSize(12);
                tvQty.setTypeface(null, android.graphics.Typeface.BOLD);
                tvQty.setTextColor(0xFF1D9E75);
                rightCol.addView(tvQty);

                TextView tvRevenue = new TextView(requireContext());
                tvRevenue.setText(cur + String.format("%,.0f", revenue));
                tvRevenue.setTextSize(10);
                tvRevenue.setTextColor(0xFF888888);
                rightCol.addView(tvRevenue);
                row.addView(rightCol);

                container.addView(row);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating; at density 2.75,
     * dp(22) is 60.5, which becomes 60, and dp(4) is 11. requireContext throws if the fragment is
     * detached.
     */
    private int dp(int dp) {
        return (int)(dp * requireContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Inflates one item_low_stock row per item after clearing the container. A parse error stops
     * the loop, but rows already added stay.
     */
    private void buildLowStock(LinearLayout container, JSONArray items, String cur) {
        container.removeAllViews();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject p = items.getJSONObject(i);
                View row = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_low_stock, container, false);
                String name = p.optString("name", "");
                double qty = p.optDouble("stock_quantity", 0);
                String unit = p.optString("unit", "");
                ((TextView) row.findViewById(R.id.tvLowStockName)).setText(name);
                ((TextView) row.findViewById(R.id.tvLowStockQty)).setText(String.format("%.0f %s", qty, unit));
                container.addView(row);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }


    // ── Notification Count loader ───────────────────────────
    private void loadNotificationCount() {
        // Returns early when the fragment is detached.
        if (!isAdded() || getContext() == null) return;
        String token = session.getToken();
        try {
            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://khataghar.example/api/get_notifications.php",
                    new JSONObject(),
                    response -> {
                        // getView is checked because the dot is looked up inside the fragment's
                        // own view hierarchy.
                        if (!isAdded() || getView() == null) return;
                        try {
                            // The success flag is not read. A reply without data throws, and the
                            // dot keeps its current visibility.
                            JSONObject data = response.getJSONObject("data");
                            int unreadCount = data.optInt("unread_count", 0);
                            View notifDot = getView().findViewById(R.id.notifDot);
                            if (notifDot != null) {
                                // Only the dot's visibility reflects the count; the number itself
                                // is not shown.
                                notifDot.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> { /* silent */ }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }
}
