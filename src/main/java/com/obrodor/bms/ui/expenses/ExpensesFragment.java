/*
 * Shows the user's expenses loaded from the server, with total, today and count figures. A search
 * box filters the loaded rows locally through ExpensesAdapter. loadExpenses posts an authorized
 * request and passes the returned array to the adapter. It runs when the view is created, on every
 * resume, and after the add/edit (700) or archive (800) screens return RESULT_OK. A delete starts
 * from the adapter's confirm dialog, which calls deleteExpense, and a successful delete reloads
 * the list.
 */
package com.obrodor.bms.ui.expenses;

import android.content.Intent;
import android.os.Bundle;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpensesFragment extends Fragment {

    public  SessionManager session;
    private ProgressBar    progressBar;
    private RecyclerView   recyclerView;
    private LinearLayout   emptyState;
    private TextView       tvTotal, tvToday, tvCount;
    private EditText       etSearch;
    private ExpensesAdapter adapter;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expenses, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Both network methods read the token from this session, so they depend on onViewCreated
        // having run.
        session = new SessionManager(requireContext());

        progressBar  = v.findViewById(R.id.progressBar);
        recyclerView = v.findViewById(R.id.recyclerExpenses);
        emptyState   = v.findViewById(R.id.emptyState);
        tvTotal      = v.findViewById(R.id.tvTotalAmount);
        tvToday      = v.findViewById(R.id.tvTodayAmount);
        tvCount      = v.findViewById(R.id.tvCount);
        etSearch     = v.findViewById(R.id.etSearch);

        // The currency is read once here for row amounts, while the summary figures read it again
        // on each load.
        adapter = new ExpensesAdapter(this, session.getCurrency());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        v.findViewById(R.id.btnAddExpense).setOnClickListener(view -> openAdd());
        v.findViewById(R.id.btnAddFirst).setOnClickListener(view -> openAdd());
        v.findViewById(R.id.btnArchive).setOnClickListener(view ->
            startActivityForResult(new Intent(requireContext(), ArchivedExpensesActivity.class), 800)
        );

        // Filters on every keystroke over rows already loaded; no request is sent.
        etSearch.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(android.text.Editable s) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                adapter.filter(s.toString());
            }
        });

        // On first display the list loads here and again from onResume, which follows
        // onViewCreated.
        loadExpenses();
    }

    @Override
    public void onResume() { super.onResume(); loadExpenses(); }

    public void loadExpenses() {
        // Returns early when the fragment is detached, because the views and context used below
        // are then unavailable.
        if (!isAdded() || getContext() == null) return;
        progressBar.setVisibility(View.VISIBLE);
        final String token = session.getToken();

        try {
            // Posts an empty JSON object; the request carries the token only in the header built
            // below.
            JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST, "https://bms-server.example/api/expenses.php", new JSONObject(),
                response -> {
                    // The response can arrive after the fragment has left its activity, so the
                    // check runs again before any view is touched.
                    if (!isAdded() || getContext() == null) return;
                    progressBar.setVisibility(View.GONE);
                    try {
                        // A false success flag returns with the spinner already hidden, leaving
                        // the previous list and figures in place.
                        if (!response.getBoolean("success")) return;
                        JSONObject data = response.getJSONObject("data");
                        JSONArray arr   = data.getJSONArray("expenses");
                        JSONObject stats = data.getJSONObject("stats");

                        String cur = session.getCurrency();
                        // Summary amounts round to whole numbers with grouping, so 1234.56 shows
                        // as the currency followed by "1,235".
                        tvTotal.setText(cur + String.format("%,.0f", stats.optDouble("total_amount", 0)));
                        tvToday.setText(cur + String.format("%,.0f", stats.optDouble("today_amount", 0)));
                        tvCount.setText(String.valueOf(stats.optInt("count", 0)));

                        adapter.setData(arr);
                        // An empty array hides the list and shows the empty-state view, whose
                        // button also opens the add screen.
                        recyclerView.setVisibility(arr.length() == 0 ? View.GONE : View.VISIBLE);
                        emptyState.setVisibility(arr.length() == 0 ? View.VISIBLE : View.GONE);

                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> {
                    if (!isAdded() || getContext() == null) return;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
                }
            ) {
                @Override public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    // The token is sent as the raw header value, with no scheme prefix.
                    h.put("Authorization", token); h.put("Content-Type","application/json"); return h;
                }
            };
            // Added to the shared Volley queue; the callbacks run later on the main thread.
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void deleteExpense(int expenseId) {
        final String token = session.getToken();
        try {
            // The id goes in the JSON body as expense_id, with the same token header that
            // loadExpenses uses.
            JSONObject body = new JSONObject(); body.put("expense_id", expenseId);
            JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST, "https://bms-server.example/api/delete_expense.php", body,
                response -> {
                    try {
                        // On success the list and stats are fetched again instead of the row being
                        // removed locally. On failure the server's message is shown and nothing
                        // changes.
                        if (response.getBoolean("success")) {
                            Toast.makeText(requireContext(), "✓ খরচ মুছে ফেলা হয়েছে", Toast.LENGTH_SHORT).show();
                            loadExpenses();
                        } else Toast.makeText(requireContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> { if (isAdded()) Toast.makeText(requireContext(), "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show(); }
            ) {
                @Override public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token); h.put("Content-Type","application/json"); return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Opens the add screen without the expense_id and expense_data extras that the adapter's edit
     * button passes.
     */
    private void openAdd() {
        startActivityForResult(new Intent(requireContext(), AddExpenseActivity.class), 700);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reloads here; a cancelled visit leaves the list unchanged apart from the
        // load in onResume.
        if (requestCode == 700 && resultCode == android.app.Activity.RESULT_OK) {
            loadExpenses();
        }
        if (requestCode == 800 && resultCode == android.app.Activity.RESULT_OK) {
            loadExpenses();
        }
    }
}
