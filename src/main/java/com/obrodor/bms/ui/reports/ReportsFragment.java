/*
 * Requests the dashboard data once when the view is created and keeps its this_month object and
 * monthly_sales array. The selected tab is drawn into a container of rows built in code. A tab
 * click only changes currentTab and redraws from the kept data, and a reply that arrives later
 * redraws whichever tab is current at that moment. Every amount carries the session's currency and
 * is rounded to whole units.
 */
package com.obrodor.bms.ui.reports;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This month's sales, purchases, expenses and profit, one tab each, from the dashboard request.
 * The response is kept, so switching tabs redraws from it without asking the server again.
 */
public class ReportsFragment extends Fragment {

    private TextView tabSales, tabPurchases, tabExpenses, tabProfit;
    private LinearLayout reportContainer;
    private ProgressBar progressBar;
    private SessionManager session;

    /**
     * Kept across replies so that a late reply fills the tab the user already chose; it starts on
     * sales.
     */
    private String currentTab = "sales";
    /**
     * Null until the first successful reply; showTab checks it and, before then, changes nothing
     * but the highlight.
     */
    private JSONObject month;
    /**
     * Stays null when the reply has no monthly_sales array, and the month list is then left out.
     */
    private JSONArray monthlySales;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reports, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        session = new SessionManager(requireContext());

        tabSales        = view.findViewById(R.id.tabSales);
        tabPurchases    = view.findViewById(R.id.tabPurchases);
        tabExpenses     = view.findViewById(R.id.tabExpenses);
        tabProfit       = view.findViewById(R.id.tabProfit);
        reportContainer = view.findViewById(R.id.reportContainer);
        progressBar     = view.findViewById(R.id.progressBar);

        tabSales.setOnClickListener(v -> showTab("sales"));
        tabPurchases.setOnClickListener(v -> showTab("purchases"));
        tabExpenses.setOnClickListener(v -> showTab("expenses"));
        tabProfit.setOnClickListener(v -> showTab("profit"));

        loadReport();
    }

    private void loadReport() {
        progressBar.setVisibility(View.VISIBLE);
        final String token = session.getToken();

        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST, "https://khataghar.example/api/dashboard.php",
                new JSONObject(),
                response -> {
                    // The reply can arrive after the fragment is detached, and in that case its
                    // views and context are not touched.
                    if (!isAdded() || getContext() == null) return;
                    progressBar.setVisibility(View.GONE);
                    try {
                        if (!response.getBoolean("success")) {
                            Toast.makeText(getContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONObject data = response.getJSONObject("data");
                        // A missing this_month throws into the catch, which leaves month as it
                        // was.
                        month = data.getJSONObject("this_month");
                        monthlySales = data.optJSONArray("monthly_sales");
                        // Redraws the tab chosen while the request was in flight, which may not be
                        // sales.
                        showTab(currentTab);
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> {
                    if (isAdded() && getContext() != null) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getContext(), "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
                    }
                }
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
    }

    /**
     * Highlights the chosen tab and fills the container from the last response. Before the first
     * response arrives only the highlight changes.
     */
    private void showTab(String tab) {
        currentTab = tab;
        highlight(tabSales, tab.equals("sales"));
        highlight(tabPurchases, tab.equals("purchases"));
        highlight(tabExpenses, tab.equals("expenses"));
        highlight(tabProfit, tab.equals("profit"));

        // Old rows are cleared even before any data exists, so the container stays empty until the
        // first reply.
        reportContainer.removeAllViews();
        if (month == null) return;
        String cur = session.getCurrency();
        // Any tab string other than the three named cases, including "sales", draws the sales
        // view.
        switch (tab) {
            case "purchases":
                // %,.0f rounds to whole units with grouping, so 15234.6 shows as 15,235 after the
                // symbol.
                addRow("এই মাসের ক্রয়", cur + String.format("%,.0f", month.optDouble("purchases", 0)), 0xFF1a1a2e);
                break;
            case "expenses":
                addRow("এই মাসের খরচ", cur + String.format("%,.0f", month.optDouble("expenses", 0)), 0xFF1a1a2e);
                break;
            case "profit":
                // Zero counts as profit and shows in green; only a negative total turns red.
                double profit = month.optDouble("profit", 0);
                addRow("এই মাসের লাভ", cur + String.format("%,.0f", profit),
                        profit >= 0 ? 0xFF1B5E20 : 0xFFC62828);
                break;
            default:
                addRow("এই মাসের বিক্রয়", cur + String.format("%,.0f", month.optDouble("sales", 0)), 0xFF1a1a2e);
                // The count is shown as a whole number with a suffix, and a missing count shows 0.
                addRow("লেনদেন", month.optInt("sales_count", 0) + "টি", 0xFF1a1a2e);
                if (monthlySales != null) {
                    String[] months = {"জানুয়ারি","ফেব্রুয়ারি","মার্চ","এপ্রিল","মে","জুন",
                            "জুলাই","আগস্ট","সেপ্টেম্বর","অক্টোবর","নভেম্বর","ডিসেম্বর"};
                    TextView tvHead = new TextView(requireContext());
                    tvHead.setText("মাসভিত্তিক বিক্রয়");
                    tvHead.setTextSize(13);
                    tvHead.setTypeface(null, android.graphics.Typeface.BOLD);
                    tvHead.setTextColor(0xFF888888);
                    // 16 dp of space separates the month list from the rows above it.
                    tvHead.setPadding(0, dp(16), 0, dp(4));
                    reportContainer.addView(tvHead);
                    // Entry i is labelled with the i-th month name starting at January, so the
                    // server's array is read January first. The i < 12 bound keeps the index
                    // inside the names array if more entries come back.
                    for (int i = 0; i < monthlySales.length() && i < 12; i++) {
                        // A non-numeric entry shows as 0.
                        addRow(months[i], cur + String.format("%,.0f", monthlySales.optDouble(i, 0)), 0xFF1a1a2e);
                    }
                }
                break;
        }
    }

    /**
     * The selected tab gets the primary background and white text; the others get the grey badge
     * look.
     */
    private void highlight(TextView tab, boolean sel) {
        tab.setBackgroundResource(sel ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
        tab.setTextColor(sel ? 0xFFFFFFFF : 0xFF888888);
    }

    /** One label on the left and its amount on the right. */
    private void addRow(String label, String value, int valueColor) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(8), 0, dp(8));

        TextView tvLabel = new TextView(requireContext());
        tvLabel.setText(label);
        tvLabel.setTextSize(14);
        tvLabel.setTextColor(0xFF555555);
        // Zero width with weight 1 lets the label take the leftover width, which pushes the amount
        // to the right edge.
        tvLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(tvLabel);

        TextView tvValue = new TextView(requireContext());
        tvValue.setText(value);
        tvValue.setTextSize(15);
        tvValue.setTypeface(null, android.graphics.Typeface.BOLD);
        tvValue.setTextColor(valueColor);
        row.addView(tvValue);

        reportContainer.addView(row);
    }

    /**
     * Converts dp to pixels by the screen density and truncates, so at density 2.75 dp(8) is 22
     * pixels.
     */
    private int dp(int dp) {
        return (int)(dp * requireContext().getResources().getDisplayMetrics().density);
    }
}
