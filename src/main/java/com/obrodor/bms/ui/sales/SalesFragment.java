/*
 * Lists sales for the signed-in session page by page from a JSON POST endpoint, with filter chips,
 * a date range and text search. loadSales starts a fresh load from page one, and scrolling near
 * the end calls loadMore for the next page. Both go through fetchSales, which appends results to
 * salesList and hands a copy to SalesAdapter. loadGeneration is captured per request, so a new
 * load discards replies from older ones. The chips and date pickers set fromDate, toDate and
 * currentFilter, which fetchSales reads when building the request body, while search only narrows
 * rows already loaded.
 */
package com.obrodor.bms.ui.sales;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesFragment extends Fragment {

    private RecyclerView recyclerSales;
    private SalesAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout emptyState, dateFilterRow;
    private TextView tvTotalSales, tvTotalDue, tvTotalCount;
    private TextView tvFromDate, tvToDate;
    /**
     * Public because SalesAdapter reads the token from it for deletes.
     */
    public SessionManager session;

    /**
     * Every row from all pages of the current load. loadSales clears it, and each page response
     * appends to it.
     */
    private List<JSONObject> salesList  = new ArrayList<>();
    /**
     * Both dates use yyyy-MM-dd. An empty value means no bound, and fetchSales then leaves it out
     * of the request.
     */
    private String fromDate      = "";
    private String toDate        = "";
    /**
     * Holds one of the keys in buildFilterChips. "due" adds due_only to every request.
     */
    private String currentFilter = "all";
    /**
     * The last page received. loadMore is allowed only while it is below totalPages, which comes
     * from the server.
     */
    private int    currentPage   = 1;
    private int    totalPages    = 1;
    /**
     * True while a next-page request is pending, so repeated scroll events don't send duplicates.
     */
    private boolean isLoading    = false;
    // Bumped on every reload so responses from an older load are ignored
    private int    loadGeneration = 0;

    private ProgressBar  progressMore;
    private EditText     etSearch;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sales, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        session = new SessionManager(requireContext());

        progressBar   = view.findViewById(R.id.progressBar);
        progressMore  = view.findViewById(R.id.progressMore);
        emptyState    = view.findViewById(R.id.emptyState);
        dateFilterRow = view.findViewById(R.id.dateFilterRow);
        tvTotalSales  = view.findViewById(R.id.tvTotalSales);
        tvTotalDue    = view.findViewById(R.id.tvTotalDue);
        tvTotalCount  = view.findViewById(R.id.tvTotalCount);
        tvFromDate    = view.findViewById(R.id.tvFromDate);
        tvToDate      = view.findViewById(R.id.tvToDate);
        etSearch      = view.findViewById(R.id.etSearch);
        recyclerSales = view.findViewById(R.id.recyclerSales);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerSales.setLayoutManager(layoutManager);
        adapter = new SalesAdapter(salesList, session.getCurrency(), this);
        recyclerSales.setAdapter(adapter);
        recyclerSales.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Upward scrolls never load more.
                if (dy <= 0) return;
                int visible = layoutManager.getChildCount();
                int total   = layoutManager.getItemCount();
                int first   = layoutManager.findFirstVisibleItemPosition();
                // For example, with 20 rows loaded, the first visible at 12 and 5 on screen, 17 >=
                // 17, so the next page is requested three rows before the end.
                if (!isLoading && currentPage < totalPages
                        && (visible + first) >= total - 3) {
                    loadMore();
                }
            }
        });

        buildFilterChips(view);

        view.findViewById(R.id.btnDateFilter).setOnClickListener(v ->
                dateFilterRow.setVisibility(dateFilterRow.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));

        // Request code 200 isn't checked in onActivityResult; onResume reloads when this activity
        // returns.
        view.findViewById(R.id.btnNewSale).setOnClickListener(v ->
                startActivityForResult(new Intent(getContext(), NewSaleActivity.class), 200));

        tvFromDate.setOnClickListener(v -> showDatePicker(true));
        tvToDate.setOnClickListener(v -> showDatePicker(false));

        // Applies the picked dates together with the current chip's due flag. Picking a date alone
        // never reloads.
        view.findViewById(R.id.btnApplyDate).setOnClickListener(v -> {
            loadSales(); dateFilterRow.setVisibility(View.GONE);
        });

        view.findViewById(R.id.btnArchive).setOnClickListener(v ->
                startActivityForResult(new Intent(requireContext(),
                                ArchivedSalesActivity.class), 900));

        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            // Runs on each keystroke over loaded rows only. A later page goes through updateList,
            // which shows all rows again whatever the box holds.
            public void onTextChanged(CharSequence s,int a,int b,int c){ adapter.filter(s.toString()); }
            public void afterTextChanged(Editable s){}
        });

        loadSales();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 900 returns from the archive. Edits started by the adapter return to the activity, and
        // onResume reloads after them.
        if (requestCode == 100 && resultCode == android.app.Activity.RESULT_OK) loadSales();
        if (requestCode == 900 && resultCode == android.app.Activity.RESULT_OK) loadSales();
    }

    /**
     * Rebuilds every chip on each tap so only currentFilter's chip is highlighted. removeAllViews
     * keeps old chips from piling up. Margin and padding are raw pixels, and the text size is in
     * sp.
     */
    private void buildFilterChips(View root) {
        LinearLayout chips = root.findViewById(R.id.filterChips);
        chips.removeAllViews();
        String[] labels = {"সব","আজ","এই সপ্তাহ","এই মাস","বাকি আছে"};
        String[] keys   = {"all","today","week","month","due"};
        for (int idx = 0; idx < labels.length; idx++) {
            final String key = keys[idx];
            TextView tv = new TextView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(6);
            tv.setLayoutParams(lp);
            tv.setText(labels[idx]);
            tv.setTextSize(14);
            tv.setPadding(38, 18, 38, 18);
            tv.setBackgroundResource(key.equals(currentFilter)
                    ? R.drawable.chip_blue : R.drawable.pm_badge_bg);
            tv.setTextColor(key.equals(currentFilter) ? 0xFF1A237E : 0xFF888888);
            tv.setOnClickListener(v -> {
                // The order matters here. currentFilter must be set before the rebuild for the
                // highlight, and before fetchSales reads it. applyDateFilter then replaces any
                // range picked by hand.
                currentFilter = key;
                buildFilterChips(requireView());
                applyDateFilter(key);
                loadSales();
            });
            chips.addView(tv);
        }
    }

    private void applyDateFilter(String key) {
        Calendar now = Calendar.getInstance();
        // Both dates are reset first, so "all" and "due" load with no date bound.
        fromDate = ""; toDate = "";
        switch (key) {
            case "today":
                // Calendar.MONTH is zero-based, hence the +1, so month index 2 prints as 03.
                fromDate = toDate = String.format(Locale.US, "%d-%02d-%02d",
                        now.get(Calendar.YEAR), now.get(Calendar.MONTH)+1, now.get(Calendar.DAY_OF_MONTH));
                break;
            case "week":
                // Moves back to the first day of the current week, using the default locale's
                // first weekday. toDate stays empty, so the range is open-ended.
                now.set(Calendar.DAY_OF_WEEK, now.getFirstDayOfWeek());
                fromDate = String.format(Locale.US, "%d-%02d-%02d",
                        now.get(Calendar.YEAR), now.get(Calendar.MONTH)+1, now.get(Calendar.DAY_OF_MONTH));
                break;
            case "month":
                // The day is fixed at 01, and toDate stays empty.
                fromDate = String.format(Locale.US, "%d-%02d-01",
                        now.get(Calendar.YEAR), now.get(Calendar.MONTH)+1);
                break;
        }
    }

    private void showDatePicker(boolean isFrom) {
        Calendar cal = Calendar.getInstance();
        new DatePickerDialog(requireContext(), (dp, y, m, d) -> {
            // The picker's month is zero-based. The request gets yyyy-MM-dd, while the label shows
            // dd/MM/yyyy.
            String date = String.format(Locale.US, "%d-%02d-%02d", y, m+1, d);
            String display = String.format("%02d/%02d/%d", d, m+1, y);
            if (isFrom) { fromDate = date; tvFromDate.setText(display); }
            else        { toDate   = date; tvToDate.setText(display); }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Public because the adapter calls it after a delete. It returns early when the fragment is
     * detached, since callbacks can arrive after the fragment has left.
     */
    public void loadSales() {
        if (!isAdded() || getContext() == null) return;
        loadGeneration++;
        // Cleared so that a pending loadMore from the old load can't block scrolling in the new
        // one.
        isLoading = false;
        currentPage = 1; totalPages = 1;
        // Empties the adapter right away, so old rows aren't shown while page one loads.
        salesList.clear(); adapter.updateList(salesList);
        progressBar.setVisibility(View.VISIBLE);
        emptyState.setVisibility(View.GONE);
        fetchSales(1, true);
    }

    private void loadMore() {
        if (!isAdded() || getContext() == null) return;
        isLoading = true;
        if (progressMore != null) progressMore.setVisibility(View.VISIBLE);
        fetchSales(currentPage + 1, false);
    }

    private void fetchSales(int page, boolean isFirstLoad) {
        String token = session.getToken();
        // The token and generation are captured at send time, and the callbacks compare the
        // generation against the current one.
        int generation = loadGeneration;
        try {
            JSONObject body = new JSONObject();
            body.put("page", page);
            if (!fromDate.isEmpty()) body.put("from", fromDate);
            if (!toDate.isEmpty())   body.put("to",   toDate);
            // due_only is sent alongside any dates, so "due" combined with an applied range
            // filters by both.
            if (currentFilter.equals("due")) body.put("due_only", true);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://shopledger.example/api/sales.php", body,
                    response -> {
                        // Stale or detached replies are dropped before the spinners are touched.
                        // The current load's own reply hides them.
                        if (!isAdded() || getContext()==null || generation != loadGeneration) return;
                        progressBar.setVisibility(View.GONE);
                        if (progressMore!=null) progressMore.setVisibility(View.GONE);
                        isLoading = false;
                        try {
                            // A false success hides the spinners but leaves the list unchanged. A
                            // reply without success throws and ends in the error toast below.
                            if (!response.getBoolean("success")) return;
                            JSONObject data  = response.getJSONObject("data");
                            JSONArray  arr   = data.getJSONArray("sales");
                            // Falls back to the requested page when the server omits it.
                            currentPage = data.optInt("page", page);
                            totalPages  = data.optInt("total_pages", 1);

                            for (int i=0;i<arr.length();i++) salesList.add(arr.getJSONObject(i));
                            // The whole accumulated list is copied into the adapter on every page.
                            adapter.updateList(salesList);

                            if (isFirstLoad) {
                                // Totals are computed only on the first load, so they sum page
                                // one's rows only. The count prefers the server's total and falls
                                // back to the number of loaded rows.
                                double totalSales=0, totalDue=0;
                                for (JSONObject s: salesList){
                                    totalSales+=s.optDouble("grand_total",0);
                                    totalDue+=s.optDouble("due_amount",0);
                                }
                                String cur = session.getCurrency();
                                tvTotalSales.setText(cur+String.format("%,.0f",totalSales));
                                tvTotalDue.setText(cur+String.format("%,.0f",totalDue));
                                tvTotalCount.setText(data.optInt("total",salesList.size())+"টি");
                                // The empty state is decided only on the first page's result.
                                if (salesList.isEmpty()) emptyState.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            Toast.makeText(getContext(),"Error: "+e.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                    },
                    error -> {
                        if (!isAdded()||getContext()==null || generation != loadGeneration) return;
                        progressBar.setVisibility(View.GONE);
                        if (progressMore!=null) progressMore.setVisibility(View.GONE);
                        // Reset so a later scroll can retry the same page, since currentPage is
                        // unchanged on failure.
                        isLoading=false;
                        Toast.makeText(getContext(),"ইন্টারনেট সমস্যা",Toast.LENGTH_SHORT).show();
                    }) {
                @Override
                public Map<String,String> getHeaders() throws AuthFailureError {
                    Map<String,String> h=new HashMap<>();
                    // The token is sent raw, as in SalesAdapter.deleteSale.
                    h.put("Authorization",token);
                    h.put("Content-Type","application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e){ e.printStackTrace(); }
    }


    /**
     * Called from a row's view button. It starts a plain activity with no result expected.
     */
    public void openDetail(int saleId) {
        Intent i = new Intent(getContext(), SaleDetailActivity.class);
        i.putExtra("sale_id", saleId);
        startActivity(i);
    }

    @Override
    public void onResume() { super.onResume(); loadSales(); }
}
