/*
 * Shows the product list screen. It posts the selected status filter to a products endpoint and
 * uses the JSON reply to fill the summary counters, a low-stock banner, the list adapter and an
 * empty state. For non-premium accounts it also shows a usage bar against the product limit.
 * loadProducts is the hub: it runs on view creation, on every resume, on each chip tap, after a
 * successful delete, and when the add or archive screen returns RESULT_OK. Each reply also
 * refreshes currentCount, currentLimit and isPremium, which checkLimitAndOpen later reads to
 * choose between the add screen and the upgrade dialog. Search text is filtered locally by the
 * adapter without a new request.
 */
package com.obrodor.bms.ui.products;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class ProductsFragment extends Fragment {

    /**
     * Created in onViewCreated; it supplies the currency for the adapter and the token for every
     * request's Authorization header.
     */
    public SessionManager session;

    private ProgressBar    progressBar;
    private RecyclerView   recyclerView;
    private LinearLayout   emptyState;
    private LinearLayout   alertLowStock;
    private TextView       tvTotal, tvLowStock, tvActive, tvAlertTitle;
    private EditText       etSearch;
    private LinearLayout   filterChips;


    /**
     * Built once per view; setData replaces its rows after each load, and filter narrows those
     * rows by the search text.
     */
    private ProductsAdapter adapter;

    /**
     * Sent as the "filter" field of every load and compared against FILTER_KEYS to highlight a
     * chip, so it must hold one of those keys.
     */
    private String  currentFilter = "all";
    /**
     * currentCount, currentLimit and isPremium are overwritten by each successful reply. Until the
     * first reply arrives, the large limit and the premium default let the add buttons open the
     * add screen directly.
     */
    private int     currentCount  = 0;
    private int     currentLimit  = 999999;
    private boolean isPremium     = true; // ✅ default premium = limit বার্তা show হবে না

    /**
     * Parallel arrays read with one shared index in buildFilterChips, so they must keep the same
     * length and order.
     */
    private static final String[] FILTER_KEYS   = {"all","active","low","inactive"};
    private static final String[] FILTER_LABELS = {"সব","সক্রিয়","লো স্টক","নিষ্ক্রিয়"};

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_products, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must exist before the adapter is built and before loadProducts reads the token.
        session = new SessionManager(requireContext());

        progressBar   = view.findViewById(R.id.progressBar);
        recyclerView  = view.findViewById(R.id.recyclerProducts);
        emptyState    = view.findViewById(R.id.emptyState);
        alertLowStock = view.findViewById(R.id.alertLowStock);
        tvTotal       = view.findViewById(R.id.tvTotalProducts);
        tvLowStock    = view.findViewById(R.id.tvLowStock);
        tvActive      = view.findViewById(R.id.tvActiveProducts);
        tvAlertTitle  = view.findViewById(R.id.tvAlertTitle);

        etSearch      = view.findViewById(R.id.etSearch);
        filterChips   = view.findViewById(R.id.filterChips);

        adapter = new ProductsAdapter(this, session.getCurrency());

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        // Both add buttons go through the same limit check, so the empty-state button cannot
        // bypass it.
        view.findViewById(R.id.btnAddProduct).setOnClickListener(v -> checkLimitAndOpen());
        view.findViewById(R.id.btnAddFirst).setOnClickListener(v -> checkLimitAndOpen());

        // Request code 400 is matched in onActivityResult to reload after the archive screen
        // reports RESULT_OK.
        view.findViewById(R.id.btnArchive).setOnClickListener(v -> {
            startActivityForResult(new Intent(requireContext(), ArchivedProductsActivity.class), 400);
        });

        // Only onTextChanged acts, filtering on every keystroke over rows already loaded; the
        // server-side status filter is unchanged.
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.filter(s.toString());
            }
        });

        // Chips are built before the first load so the "all" chip is already highlighted;
        // onResume, which follows on first display, also calls loadProducts.
        buildFilterChips();
        loadProducts();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads whenever the screen returns to the foreground, so counts and limits reflect
        // changes made on other screens.
        loadProducts();
    }


    // ════════════════════════════════════════════════════════════
    //   LIMIT CHECK
    // ════════════════════════════════════════════════════════════
    private void checkLimitAndOpen() {
        // The dialog appears only for non-premium accounts at or over the limit. With a limit of
        // 10, a count of 10 shows the dialog and a count of 9 opens the add screen; premium
        // accounts always open it.
        if (!isPremium && currentCount >= currentLimit) {
            showLimitDialog();
        } else {
            openAddProduct();
        }
    }

    private void showLimitDialog() {
        // Returns quietly when the fragment is detached, since every later step needs a context.
        if (!isAdded() || getContext() == null) return;

        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        if (dialog.getWindow() != null) {
            // A transparent window background lets the dialog layout's own shape show, with the
            // content behind it dimmed by half.
            dialog.getWindow().setBackgroundDrawable(
                    new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setDimAmount(0.5f);
        }

        View v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_limit, null);

        TextView      tvLimitCount = v.findViewById(R.id.tvLimitCount);
        LinearLayout  btnPremium   = v.findViewById(R.id.btnPremium);

        TextView tvTitle = v.findViewById(R.id.tvDialogTitle);
        TextView tvMsg   = v.findViewById(R.id.tvDialogMsg);
        if (tvTitle != null) tvTitle.setText("ফ্রি লিমিট শেষ!");
        if (tvMsg   != null) tvMsg.setText("আরো পণ্য যোগ করতে প্রিমিয়াম সাবস্ক্রাইব নিন।");

        // Displays usage as count over limit, for example 10/10 followed by the label text.
        tvLimitCount.setText(currentCount + "/" + currentLimit + " পণ্য ব্যবহৃত");

        // Dismisses first and then asks the host to open the premium screen; the cast requires the
        // host activity to be MainActivity.
        btnPremium.setOnClickListener(btn -> {
            dialog.dismiss();
            ((com.obrodor.bms.MainActivity) requireActivity()).openPremium();
        });

        dialog.setContentView(v);
        // Sizes the window to 85% of the screen width after the content is set, for example 918px
        // on a 1080px-wide display.
        dialog.getWindow().setLayout(
                (int)(requireContext().getResources().getDisplayMetrics().widthPixels * 0.85f),
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    // ════════════════════════════════════════════════════════════
    //   FILTER CHIPS
    // ════════════════════════════════════════════════════════════
    private void buildFilterChips() {
        // Chips are rebuilt from scratch on every tap, so the old ones are cleared first to avoid
        // duplicates.
        filterChips.removeAllViews();

        for (int i = 0; i < FILTER_KEYS.length; i++) {
            final String key   = FILTER_KEYS[i];
            final String label = FILTER_LABELS[i];

            TextView chip = new TextView(requireContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margin, and the padding below, are raw pixel values, not density-scaled.
            lp.setMarginEnd(8);
            chip.setLayoutParams(lp);
            chip.setText(label);
            chip.setTextSize(14f);
            chip.setPadding(28, 12, 28, 12);
            chip.setTypeface(null, android.graphics.Typeface.NORMAL);

            // The selected chip gets the primary background and white text; the others get the
            // badge background and grey text.
            boolean sel = key.equals(currentFilter);
            chip.setBackgroundResource(sel ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
            chip.setTextColor(sel ? 0xFFFFFFFF : 0xFF888888);

            // A tap stores the new key, rebuilds the chips to move the highlight, and fetches the
            // list again from the server for that status.
            chip.setOnClickListener(v -> {
                currentFilter = key;
                buildFilterChips();
                loadProducts();
            });

            filterChips.addView(chip);
        }
    }

    // ════════════════════════════════════════════════════════════
    //   LOAD PRODUCTS
    // ════════════════════════════════════════════════════════════
    public void loadProducts() {
        // Skips the request when the fragment is detached, because session and views may not be
        // usable.
        if (!isAdded() || getContext() == null) return;

        // The spinner stays visible until either the success or the error callback hides it.
        progressBar.setVisibility(View.VISIBLE);
        String token = session.getToken();

        try {
            JSONObject body = new JSONObject();
            body.put("filter", currentFilter);

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://bms-backend.example/api/products.php",
                    body,
                    response -> {
                        // The reply can arrive after the user has left the screen, so attachment
                        // is checked again before any view is touched.
                        if (!isAdded() || getContext() == null) return;
                        progressBar.setVisibility(View.GONE);
                        try {
                            // When success is false, the previous list and counters stay as they
                            // were and only the spinner is hidden. A missing data, products or
                            // stats key throws and lands in the catch below.
                            if (response.getBoolean("success")) {
                                JSONObject data     = response.getJSONObject("data");
                                JSONArray  products = data.getJSONArray("products");
                                JSONObject stats    = data.getJSONObject("stats");

                                // The opt defaults mean a reply without total, limit or is_premium
                                // gives count 0, limit 999999 and premium true, so the limit
                                // dialog and bar stay off.
                                currentCount = stats.optInt("total", 0);
                                currentLimit = data.optInt("limit", 999999);
                                isPremium    = data.optBoolean("is_premium", true);

                                int low    = stats.optInt("low_stock",  0);
                                int active = stats.optInt("active",     0);

                                tvTotal.setText(String.valueOf(currentCount));
                                tvLowStock.setText(String.valueOf(low));
                                tvActive.setText(String.valueOf(active));

                                // The banner appears only when at least one product is low; its
                                // title carries that count.
                                if (low > 0) {
                                    alertLowStock.setVisibility(View.VISIBLE);
                                    tvAlertTitle.setText(low + "টি পণ্যে লো স্টক!");
                                } else {
                                    alertLowStock.setVisibility(View.GONE);
                                }

                                // New rows are set before the visibility switch, so the list is
                                // populated when it becomes visible.
                                adapter.setData(products);

                                if (products.length() == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    emptyState.setVisibility(View.VISIBLE);
                                } else {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    emptyState.setVisibility(View.GONE);
                                }

                                // Runs last, after count, limit and premium flag are refreshed
                                // from this reply.
                                updateLimitBar();
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> {
                        // Same detached guard as the success path; any network or server error
                        // shows a short toast and keeps the current data.
                        if (!isAdded() || getContext() == null) return;
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(requireContext(), "ইন্টারনেট সমস্যা",
                                Toast.LENGTH_SHORT).show();
                    }
            ) {
                // The token is captured when loadProducts runs, so each request carries the
                // session token of that moment.
                @Override public Map<String,String> getHeaders() throws AuthFailureError {
                    Map<String,String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type",  "application/json");
                    return h;
                }
            };

            // Requests go through the app-wide Volley queue, which delivers both callbacks on the
            // main thread.
            AppController.getInstance().getRequestQueue().add(req);

        } catch (Exception e) { e.printStackTrace(); }
    }

    // ════════════════════════════════════════════════════════════
    //   UPDATE LIMIT BAR
    // ════════════════════════════════════════════════════════════
    private void updateLimitBar() {
        // Reads views through getView, which is null once the view is destroyed, so the method
        // returns early then.
        if (!isAdded() || getView() == null) return;
        View limitBarView = getView().findViewById(R.id.limitBar);
        if (limitBarView == null) return;

        // Premium accounts never see the bar, and it is hidden again if an account turns premium.
        if (isPremium) {
            limitBarView.setVisibility(View.GONE);
            return;
        }

        limitBarView.setVisibility(View.VISIBLE);
        TextView tvLimitText = getView().findViewById(R.id.tvLimitText);
        View progFill = getView().findViewById(R.id.limitProgFill);
        View progBg   = getView().findViewById(R.id.limitProgBg);

        // A limit of zero gives ratio 0 to avoid dividing by zero. With a limit of 10: 8 products
        // give 0.8 and the middle color, 10 give 1.0 and the first color, and 5 give 0.5 and the
        // last color.
        float ratio = currentLimit > 0 ? (float) currentCount / currentLimit : 0;
        int color;
        if (ratio >= 1.0f) color = 0xFFA32D2D;
        else if (ratio >= 0.8f) color = 0xFFF57F17;
        else color = 0xFF2E7D32;

        tvLimitText.setText(currentCount + "/" + currentLimit + " পণ্য");
        tvLimitText.setTextColor(color);

        // Posted so the background's width is measured after layout. The fill width is clamped at
        // full: a 300px bar at 0.5 gives 150px, and a ratio of 1.2 gives 300px.
        progBg.post(() -> {
            int width    = progBg.getWidth();
            int fillW    = (int)(width * Math.min(ratio, 1f));
            ViewGroup.LayoutParams lp = progFill.getLayoutParams();
            lp.width = fillW;
            progFill.setLayoutParams(lp);
            // A fresh drawable carries this reply's color with a 2dp corner radius on each update.
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(color);
            bg.setCornerRadius(dp(2));
            progFill.setBackground(bg);
        });
    }

    // ════════════════════════════════════════════════════════════
    //   DELETE PRODUCT
    // ════════════════════════════════════════════════════════════
    public void deleteProduct(int productId) {
        // Skips the request when the fragment is detached.
        if (!isAdded() || getContext() == null) return;
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("product_id", productId);

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://bms-backend.example/api/delete_product.php",
                    body,
                    response -> {
                        // On success it shows a toast and reloads, so the list, counters and limit
                        // bar drop the removed product. Otherwise it shows the server's message
                        // text.
                        try {
                            if (response.getBoolean("success")) {
                                Toast.makeText(requireContext(),
                                        "✓ পণ্য মুছে ফেলা হয়েছে",
                                        Toast.LENGTH_SHORT).show();
                                loadProducts();
                            } else {
                                Toast.makeText(requireContext(),
                                        response.optString("message"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> { if (isAdded()) Toast.makeText(requireContext(),
                            "ইন্টারনেট সমস্যা",
                            Toast.LENGTH_SHORT).show(); }
            ) {
                @Override public Map<String,String> getHeaders() throws AuthFailureError {
                    Map<String,String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type",  "application/json");
                    return h;
                }
            };

            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ════════════════════════════════════════════════════════════
    //   NAVIGATE
    // ════════════════════════════════════════════════════════════
    private void openAddProduct() {
        // Request code 300 is matched in onActivityResult to reload after a product is saved.
        startActivityForResult(new Intent(requireContext(), AddProductActivity.class), 300);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only for the two known request codes and only on RESULT_OK; any other result
        // leaves the list as it is.
        if (requestCode == 300 && resultCode == android.app.Activity.RESULT_OK) loadProducts();
        if (requestCode == 400 && resultCode == android.app.Activity.RESULT_OK) loadProducts();
    }

    // ════════════════════════════════════════════════════════════
    //   HELPER
    // ════════════════════════════════════════════════════════════
    private int dp(int value) {
        // Converts density-independent units to pixels and truncates the result; at density 2.0,
        // dp(2) gives 4 pixels.
        return (int)(value * requireContext().getResources().getDisplayMetrics().density);
    }
}
