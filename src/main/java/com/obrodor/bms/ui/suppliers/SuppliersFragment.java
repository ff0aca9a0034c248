/*
 * Runs the supplier list screen. It loads suppliers and summary statistics from a server endpoint,
 * passes them to SuppliersAdapter, keeps the search box filter applied, and tracks the supplier
 * count against a limit for non-premium accounts. loadSuppliers runs when the view is created, on
 * every resume, after a successful delete, and after an OK result from the add or archive screen.
 * Each successful response overwrites currentCount, currentLimit and isPremium, which
 * checkLimitAndOpen and updateLimitBar then read. Network callbacks check isAdded before touching
 * views, because a response may arrive after the fragment has left its activity.
 */
package com.obrodor.bms.ui.suppliers;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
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

public class SuppliersFragment extends Fragment {

    private ProgressBar    progressBar;
    private RecyclerView   recyclerView;
    private LinearLayout   emptyState;
    private EditText       etSearch;
    private TextView       tvTotal, tvTotalDue, tvWithDue;
    private SuppliersAdapter adapter;
    public SessionManager  session;
    /**
     * Until the first response arrives, count 0, this high limit and premium true mean the add
     * screen opens without any limit check.
     */
    private int currentCount = 0, currentLimit = 999999;
    private boolean isPremium = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_suppliers, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        session     = new SessionManager(requireContext());
        progressBar = v.findViewById(R.id.progressBar);
        recyclerView= v.findViewById(R.id.recyclerSuppliers);
        emptyState  = v.findViewById(R.id.emptyState);
        tvTotal     = v.findViewById(R.id.tvTotalSuppliers);
        tvTotalDue  = v.findViewById(R.id.tvTotalDue);
        tvWithDue   = v.findViewById(R.id.tvWithDue);
        etSearch    = v.findViewById(R.id.etSearch);

        adapter = new SuppliersAdapter(this, session.getCurrency());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        // Both add buttons pass through the same limit check.
        v.findViewById(R.id.btnAddSupplier).setOnClickListener(x -> checkLimitAndOpen());
        v.findViewById(R.id.btnAddFirst).setOnClickListener(x -> checkLimitAndOpen());
        // The result comes back as request code 700, which triggers a reload in onActivityResult.
        v.findViewById(R.id.btnArchive).setOnClickListener(x ->
            startActivityForResult(new Intent(requireContext(), ArchivedSuppliersActivity.class), 700));

        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c){}
            public void afterTextChanged(Editable s){}
            // Filters locally against the adapter's full list on every keystroke. No request is
            // sent.
            public void onTextChanged(CharSequence s, int a, int b, int c){
                adapter.filter(s.toString());
            }
        });

        loadSuppliers();
    }

    @Override
    public void onResume() { super.onResume(); loadSuppliers(); }

    private void checkLimitAndOpen() {
        // The dialog appears only when the server says the account is not premium and the count
        // has reached the limit. For example, 10 suppliers with a limit of 10 shows the dialog,
        // and 9 opens the add screen.
        if (!isPremium && currentCount >= currentLimit) {
            showLimitDialog();
        } else {
            openAdd();
        }
    }

    private void showLimitDialog() {
        // The dialog needs a live context, so it does nothing once the fragment is detached.
        if (!isAdded() || getContext() == null) return;
        Dialog d = new Dialog(requireContext());
        d.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            d.getWindow().setDimAmount(0.5f);
        }
        View dv = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_limit, null);

        TextView tvDialogTitle  = dv.findViewById(R.id.tvDialogTitle);
        TextView tvDialogMsg    = dv.findViewById(R.id.tvDialogMsg);
        TextView tvLimitCount   = dv.findViewById(R.id.tvLimitCount);
        LinearLayout btnPremium = dv.findViewById(R.id.btnPremium);

        tvDialogTitle.setText("ফ্রি লিমিট শেষ!");
        tvDialogMsg.setText("আরো সাপ্লায়ার যোগ করতে প্রিমিয়াম সাবস্ক্রিপশন নিন।");
        tvLimitCount.setText(currentCount + "/" + currentLimit + " সাপ্লায়ার ব্যবহৃত");

        btnPremium.setOnClickListener(x -> { d.dismiss(); ((MainActivity)requireActivity()).openPremium(); });
        d.setContentView(dv);
        // The dialog takes 85% of the screen width; a 1080 px wide screen gives 918 px. setLayout
        // comes after setContentView so the size applies to the final window.
        d.getWindow().setLayout((int)(requireContext().getResources().getDisplayMetrics().widthPixels * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
        d.show();
    }

    public void loadSuppliers() {
        if (!isAdded() || getContext() == null) return;
        progressBar.setVisibility(View.VISIBLE);
        String token = session.getToken();
        try {
            // Sends a POST with an empty JSON body. Which suppliers come back depends on the token
            // sent in the Authorization header.
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://shop-ledger.example/api/suppliers.php", new JSONObject(),
                    response -> {
                        if (!isAdded() || getContext() == null) return;
                        progressBar.setVisibility(View.GONE);
                        try {
                            // When success is false, only the progress bar is hidden and the list
                            // and statistics stay as they were.
                            if (response.getBoolean("success")) {
                                JSONObject data      = response.getJSONObject("data");
                                JSONArray  suppliers = data.getJSONArray("suppliers");
                                JSONObject stats     = data.getJSONObject("stats");
                                String cur = session.getCurrency();

                                currentCount = stats.optInt("total", 0);
                                // A response without limit or is_premium falls back to unlimited
                                // and premium, so no limit is enforced.
                                currentLimit = data.optInt("limit", 999999);
                                isPremium    = data.optBoolean("is_premium", true);

                                tvTotal.setText(String.valueOf(currentCount));
                                tvTotalDue.setText(cur + String.format("%,.0f", stats.optDouble("total_due", 0)));
                                tvWithDue.setText(String.valueOf(stats.optInt("with_due", 0)));
                                adapter.setData(suppliers);
                                // setData resets the adapter to the full list, then filter
                                // reapplies whatever text is already in the search box, so the
                                // list matches the box after a reload.
                                adapter.filter(etSearch.getText().toString());
                                // The empty state depends on the server's full list, not the
                                // filtered rows, so a search with no matches shows an empty list
                                // rather than the empty state.
                                if (suppliers.length() == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    emptyState.setVisibility(View.VISIBLE);
                                } else {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    emptyState.setVisibility(View.GONE);
                                }
                                updateLimitBar();
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> {
                        if (!isAdded() || getContext() == null) return;
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(getContext(), "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
                    }
            ) {
                // The headers are rebuilt for each request from the token read when loadSuppliers
                // was called.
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

    private void updateLimitBar() {
        if (!isAdded() || getView() == null) return;
        View lb = getView().findViewById(R.id.limitBar);
        // Premium accounts, or a layout without the bar, leave nothing to draw, so the bar is
        // hidden and the method returns early.
        if (lb == null || isPremium) { if (lb != null) lb.setVisibility(View.GONE); return; }
        lb.setVisibility(View.VISIBLE);
        TextView  tvLimit = getView().findViewById(R.id.tvLimitText);
        View    fill    = getView().findViewById(R.id.limitProgFill);
        View    track   = getView().findViewById(R.id.limitProgBg);
        // A limit of 0 or less gives 0 instead of dividing by zero. Colour bands: 5/10 = 0.5 is
        // green, 8/10 = 0.8 is orange, and 10/10 or more is red.
        float   pct     = currentLimit > 0 ? (float) currentCount / currentLimit : 0;
        int     col     = pct >= 1f ? 0xFFA32D2D : pct >= 0.8f ? 0xFFF57F17 : 0xFF2E7D32;
        tvLimit.setText(currentCount + "/" + currentLimit + " সাপ্লায়ার");
        tvLimit.setTextColor(col);
        // Bar width is only known after layout
        track.post(() -> {
            // The ratio is capped at 1 so an over-limit count fills exactly the track. For
            // example, 12/10 on a 300 px track gives 300 px, not 360.
            int w = track.getWidth(), fw = (int)(w * Math.min(pct, 1f));
            ViewGroup.LayoutParams lp = fill.getLayoutParams();
            lp.width = fw; fill.setLayoutParams(lp);
            GradientDrawable gd = new GradientDrawable();
            // A new drawable is made on each update so the fill uses the current colour with 2 dp
            // rounded corners.
            gd.setColor(col); gd.setCornerRadius(dp(2)); fill.setBackground(gd);
        });
    }

    /**
     * Called from the adapter's delete confirmation. The request body carries only supplier_id.
     */
    public void deleteSupplier(int supplierId) {
        if (!isAdded() || getContext() == null) return;
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject(); body.put("supplier_id", supplierId);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://shop-ledger.example/api/delete_supplier.php", body,
                    response -> {
                        try {
                            // On success, a toast is shown and the list is reloaded. Otherwise the
                            // server's message text is shown as the toast.
                            if (response.getBoolean("success")) {
                                Toast.makeText(requireContext(), "✓ সাপ্লায়ার মুছে ফেলা হয়েছে", Toast.LENGTH_SHORT).show();
                                loadSuppliers();
                            } else Toast.makeText(requireContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> { if (isAdded()) Toast.makeText(requireContext(), "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show(); }
            ) {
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

    private void openAdd() {
        // Request code 600 matches the reload check in onActivityResult.
        startActivityForResult(new Intent(requireContext(), AddSupplierActivity.class), 600);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the add screen (600) and the archive screen (700) trigger a reload, but only when
        // they return OK. Edits started by the adapter return to the activity; onResume reloads.
        if (requestCode == 600 && resultCode == android.app.Activity.RESULT_OK) loadSuppliers();
        if (requestCode == 700 && resultCode == android.app.Activity.RESULT_OK) loadSuppliers();
    }

    private int dp(int dp) {
        // Converts dp to pixels using screen density and truncates. For example, 2 dp at density
        // 3.0 gives 6 px, and at 1.5 gives 3 px.
        return (int)(dp * requireContext().getResources().getDisplayMetrics().density);
    }
}
