/*
 * Shows the purchase screen: summary totals, a searchable list and buttons for adding a purchase
 * and opening the archive. loadPurchases posts to the server, fills the three stat views and hands
 * the purchase array to the adapter, which displays the rows and filters them as search text
 * changes. Loads happen when the view is created, on every resume, after a successful delete and
 * after a child screen returns RESULT_OK. The adapter calls deletePurchase and loadPurchases on
 * this fragment, and it reads the session field for the token.
 */
package com.obrodor.bms.ui.purchases;

import android.app.Activity;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchasesFragment extends Fragment {

    private RecyclerView       recyclerView;
    private ProgressBar        progressBar;
    private LinearLayout       emptyState;
    private TextView           tvTotal, tvDue, tvCount;
    private EditText           etSearch;
    private PurchasesAdapter   adapter;
    /**
     * Public so that the adapter can read the token. It is set in onViewCreated, so it is null
     * before the view exists.
     */
    public SessionManager     session;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_purchases, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        session      = new SessionManager(requireContext());
        progressBar  = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerPurchases);
        emptyState   = view.findViewById(R.id.emptyState);
        tvTotal      = view.findViewById(R.id.tvTotalAmount);
        tvDue        = view.findViewById(R.id.tvTotalDue);
        tvCount      = view.findViewById(R.id.tvTotalCount);
        etSearch     = view.findViewById(R.id.etSearch);

        // The adapter gets the currency once, here. The summary views read it again on every load.
        adapter = new PurchasesAdapter(this, session.getCurrency());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.btnAddPurchase).setOnClickListener(v -> openAdd());
        view.findViewById(R.id.btnAddFirst).setOnClickListener(v -> openAdd());
        // Request code 600 marks the archive screen and 500 the add screen. onActivityResult
        // matches on these numbers.
        view.findViewById(R.id.btnArchive).setOnClickListener(v ->
            startActivityForResult(new Intent(requireContext(),
                ArchivedPurchasesActivity.class), 600));

        // Each keystroke refilters the local data without a server call.
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){
                adapter.filter(s.toString()); }
            public void afterTextChanged(Editable s){}
        });

        // On first display, onResume also runs after this, so two load requests are sent.
        loadPurchases();
    }

    @Override
    public void onResume() { super.onResume(); loadPurchases(); }

    public void loadPurchases() {
        // Skips loading while the fragment is detached, since the views and the context are not
        // available then.
        if (!isAdded() || getContext() == null) return;
        progressBar.setVisibility(View.VISIBLE);
        String token = session.getToken();
        try {
            // The body is an empty JSON object. The response is expected to hold data.purchases,
            // an array, and data.stats with total, due and count.
            JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                "https://bms.example/api/purchases.php",
                new JSONObject(),
                response -> {
                    // The response arrives later and the fragment may have been detached by then,
                    // so it is checked again before any view is touched.
                    if (!isAdded() || getContext() == null) return;
                    progressBar.setVisibility(View.GONE);
                    try {
                        // When success is false, the progress bar is hidden, the old list stays
                        // and no message is shown.
                        if (response.getBoolean("success")) {
                            JSONObject data  = response.getJSONObject("data");
                            JSONArray  arr   = data.getJSONArray("purchases");
                            JSONObject stats = data.getJSONObject("stats");
                            String cur = session.getCurrency();
                            tvTotal.setText(cur + String.format("%,.0f", stats.optDouble("total",0)));
                            tvDue.setText(cur + String.format("%,.0f", stats.optDouble("due",0)));
                            tvCount.setText(String.valueOf(stats.optInt("count",0)));
                            // setData refills both adapter lists, so the rows shown are the full
                            // new array.
                            adapter.setData(arr);
                            // The empty state depends on the server array, not on the filtered
                            // results.
                            if (arr.length() == 0) {
                                recyclerView.setVisibility(View.GONE);
                                emptyState.setVisibility(View.VISIBLE);
                            } else {
                                recyclerView.setVisibility(View.VISIBLE);
                                emptyState.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> {
                    if (!isAdded() || getContext() == null) return;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
                }
            ) {
                @Override
                public Map<String,String> getHeaders() throws AuthFailureError {
                    Map<String,String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type","application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ── Delete purchase ───────────────────────────────────────────────────────
    public void deletePurchase(int purchaseId) {
        // Posts the purchase id with the session token. On success it shows a toast and reloads
        // the list and stats. Otherwise it shows the server's message.
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("purchase_id", purchaseId);

            JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                "https://bms.example/api/delete_purchase.php",
                body,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            Toast.makeText(requireContext(),
                                "✓ ক্রয় মুছে ফেলা হয়েছে", Toast.LENGTH_SHORT).show();
                            loadPurchases();
                        } else {
                            Toast.makeText(requireContext(),
                                response.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> { if (isAdded()) Toast.makeText(requireContext(),
                    "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show(); }
            ) {
                @Override
                public Map<String,String> getHeaders()
                        throws AuthFailureError {
                    Map<String,String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Opens the add screen with request code 500, so a RESULT_OK return reloads the list.
     */
    private void openAdd() {
        startActivityForResult(
            new Intent(requireContext(), AddPurchaseActivity.class), 500);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers a reload here. Any other result still refreshes through onResume
        // when the fragment comes back to the front.
        if (requestCode == 500 && resultCode == Activity.RESULT_OK) loadPurchases();
        if (requestCode == 600 && resultCode == Activity.RESULT_OK) loadPurchases();
    }
}
