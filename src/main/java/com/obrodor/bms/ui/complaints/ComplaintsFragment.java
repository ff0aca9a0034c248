/*
 * Shows the user's complaints with summary counts, a status filter and a text search, and swaps in
 * a premium lock panel when the server reports that premium is required. onViewCreated wires the
 * views and the adapter and then calls loadComplaints. loadComplaints posts to the complaints
 * endpoint and, on success, fills the stat cards, hands the array to ComplaintsAdapter and
 * reapplies the current search text and status. resolveComplaint and deleteComplaint take a
 * complaint id and go through apiPost, which reloads the list when the server reports success.
 * updateEmptyState reads adapter.getItemCount, so it runs after every filter call to choose
 * between the list, the empty panel and nothing.
 */
package com.obrodor.bms.ui.complaints;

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
import com.obrodor.bms.MainActivity;
import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplaintsFragment extends Fragment {

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LinearLayout emptyState, layoutLock, btnGoPremium;
    private TextView tvTotal, tvOpen, tvResolved, tvTotalLoss;
    private TextView chipAll, chipOpen, chipResolved;
    private EditText etSearch;
    private ComplaintsAdapter adapter;
    public SessionManager session;
    /**
     * Status key shared by the chips, the search watcher and loadComplaints; it is "all", "open"
     * or "resolved", starting at "all" so a fresh view shows everything.
     */
    private String currentFilter = "all";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_complaints, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        session = new SessionManager(requireContext());

        progressBar    = view.findViewById(R.id.progressBar);
        recyclerView   = view.findViewById(R.id.recyclerComplaints);
        emptyState     = view.findViewById(R.id.emptyState);
        tvTotal        = view.findViewById(R.id.tvTotalComplaints);
        tvOpen         = view.findViewById(R.id.tvOpenComplaints);
        tvResolved     = view.findViewById(R.id.tvResolvedComplaints);
        tvTotalLoss    = view.findViewById(R.id.tvTotalLoss);
        chipAll        = view.findViewById(R.id.chipAll);
        chipOpen       = view.findViewById(R.id.chipOpen);
        chipResolved   = view.findViewById(R.id.chipResolved);
        etSearch       = view.findViewById(R.id.etSearch);
        layoutLock     = view.findViewById(R.id.layoutLock);
        btnGoPremium   = view.findViewById(R.id.btnGoPremium);

        // ← premium লক গো প্রিমিয়াম বাটন
        btnGoPremium.setOnClickListener(v ->
                ((MainActivity) requireActivity()).openPremium());

        // The adapter gets this fragment and the session currency once, at view creation; the loss
        // total reads the currency from the session again on each load.
        adapter = new ComplaintsAdapter(this, session.getCurrency());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.btnAddComplaint).setOnClickListener(v -> openAdd());
        view.findViewById(R.id.btnAddFirst).setOnClickListener(v -> openAdd());
        view.findViewById(R.id.btnReport).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), ComplaintReportActivity.class)));

        chipAll.setOnClickListener(v -> setFilter("all"));
        chipOpen.setOnClickListener(v -> setFilter("open"));
        chipResolved.setOnClickListener(v -> setFilter("resolved"));

        // Each keystroke refilters with the current chip's status, so search and status combine
        // rather than replace each other.
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void afterTextChanged(Editable s) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {
                adapter.filter(s.toString(), currentFilter);
                updateEmptyState();
            }
        });

        loadComplaints();
    }

    @Override public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list when the user returns from the add or
        // report screens.
        loadComplaints();
    }

    private void openAdd() {
        // Request code 910 is what onActivityResult matches to trigger a reload.
        startActivityForResult(
                new Intent(requireContext(), AddComplaintActivity.class), 910);
    }

    /**
     * Gives only the chip matching f the primary background and the first text colour, then
     * refilters with the live search text; an unknown f leaves all three chips unselected.
     */
    private void setFilter(String f) {
        currentFilter = f;
        chipAll.setBackgroundResource(f.equals("all") ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
        chipAll.setTextColor(f.equals("all") ? 0xFFFFFFFF : 0xFF888888);
        chipOpen.setBackgroundResource(f.equals("open") ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
        chipOpen.setTextColor(f.equals("open") ? 0xFFFFFFFF : 0xFF888888);
        chipResolved.setBackgroundResource(f.equals("resolved") ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
        chipResolved.setTextColor(f.equals("resolved") ? 0xFFFFFFFF : 0xFF888888);
        adapter.filter(etSearch.getText().toString(), f);
        updateEmptyState();
    }

    public void updateEmptyState() {
        // The lock wins: while the premium panel is visible, both the list and the empty panel
        // stay hidden whatever the adapter holds.
        if (layoutLock.getVisibility() == View.VISIBLE) {
            recyclerView.setVisibility(View.GONE);
            emptyState.setVisibility(View.GONE);
            return;
        }
        // Otherwise exactly one of list and empty panel shows; a search with no matches gives a
        // count of 0, so the empty panel appears.
        boolean isEmpty = adapter.getItemCount() == 0;
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        emptyState.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    public void loadComplaints() {
        // Skips the load when the fragment has no host, since the views and session need one;
        // apiPost's success path can call this after the user has left.
        if (!isAdded() || getContext() == null) return;

        // Resets to a loading state with every content panel hidden until the response decides
        // which to show.
        progressBar.setVisibility(View.VISIBLE);
        layoutLock.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        emptyState.setVisibility(View.GONE);

        final String token = session.getToken();
        try {
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://app.example/api/complaints.php",
                    new JSONObject(),
                    response -> {
                        // The response can arrive after the fragment is detached; without this
                        // check the view fields would be touched with no host.
                        if (!isAdded() || getContext() == null) return;
                        progressBar.setVisibility(View.GONE);
                        try {
                            // getBoolean throws when "success" is missing; the catch below logs
                            // it, leaving the spinner hidden and no panel shown.
                            if (response.getBoolean("success")) {
                                JSONObject data = response.getJSONObject("data");
                                JSONArray  arr  = data.getJSONArray("complaints");
                                JSONObject stats = data.getJSONObject("stats");

                                // Missing stat fields fall back to 0 through optInt and optDouble.
                                tvTotal.setText(String.valueOf(stats.optInt("total", 0)));
                                tvOpen.setText(String.valueOf(stats.optInt("open", 0)));
                                tvResolved.setText(String.valueOf(stats.optInt("resolved", 0)));
                                // The pattern groups thousands and rounds to no decimals, so
                                // 12345.6 becomes "12,346" in an English locale, prefixed by the
                                // currency text with no space.
                                tvTotalLoss.setText(session.getCurrency() +
                                        String.format("%,.0f", stats.optDouble("total_loss", 0)));

                                // setData replaces the whole list, then the saved status and
                                // search text are reapplied so a reload keeps what the user is
                                // looking at.
                                adapter.setData(arr);

                                layoutLock.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);

                                adapter.filter(etSearch.getText().toString(), currentFilter);
                                updateEmptyState();

                            } else {
                                // premium lock চেক
                                JSONObject data = response.optJSONObject("data");
                                // A failure without the premium flag changes nothing beyond hiding
                                // the spinner, so every panel stays hidden and no message appears.
                                if (data != null && data.optBoolean("premium_required")) {
                                    progressBar.setVisibility(View.GONE);
                                    layoutLock.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                    emptyState.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    }, error -> {
                if (!isAdded() || getContext() == null) return;
                progressBar.setVisibility(View.GONE);

                // 403 response body চেক করো premium lock এর জন্য
                if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                    try {
                        // new String(byte[]) decodes with the platform default charset.
                        String body = new String(error.networkResponse.data);
                        JSONObject json = new JSONObject(body);
                        JSONObject data = json.optJSONObject("data");
                        if (data != null && data.optBoolean("premium_required")) {
                            progressBar.setVisibility(View.GONE);
                            layoutLock.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            emptyState.setVisibility(View.GONE);
                            return;
                        }
                    } catch (Exception e) {}
                }
                Toast.makeText(getContext(), "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
            }) {
                // The session token is sent as the bare Authorization value, captured when the
                // request is built.
                @Override public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            // Requests go on the app-wide Volley queue and can complete after the view is gone,
            // which is why both callbacks recheck isAdded.
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ── Resolve ───────────────────────────────────────────────────────────
    public void resolveComplaint(int id) {
        // Sends {"complaint_id": id}; a "message" from the server replaces this toast text.
        apiPost("resolve_complaint.php", "complaint_id", id,
                "অভিযোগ সমাধান হয়েছে ✓");
    }

    // ── Delete ────────────────────────────────────────────────────────────
    public void deleteComplaint(int id) {
        apiPost("delete_complaint.php", "complaint_id", id,
                "✓ অভিযোগ মুছে ফেলা হয়েছে");
    }

    /**
     * Posts a one-field JSON body mapping key to id, with the same auth headers as loadComplaints.
     * The server's "message" is toasted whatever success says, falling back to successMsg, and
     * only success true reloads the list; a missing "success" throws after the toast, so no reload
     * happens.
     */
    private void apiPost(String endpoint, String key, int id, String successMsg) {
        final String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put(key, id);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://app.example/api/" + endpoint, body,
                    response -> {
                        try {
                            String msg = response.optString("message", successMsg);
                            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                            if (response.getBoolean("success")) loadComplaints();
                        } catch (Exception e) { e.printStackTrace(); }
                    }, error -> { if (isAdded()) Toast.makeText(requireContext(),
                    "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show(); }) {
                @Override public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for request 910 whatever the result code, so a cancelled add also reloads;
        // onResume then loads again on return.
        if (requestCode == 910) loadComplaints();
    }
}
