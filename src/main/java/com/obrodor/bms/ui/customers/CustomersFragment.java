/*
 * Customer list screen that loads customers and summary stats from the server, shows them through
 * CustomersAdapter, and filters them locally as the user types. Each successful load stores the
 * customer count, limit and premium flag. checkLimitAndOpen uses these to choose between opening
 * the add screen and showing a limit dialog, and updateLimitBar uses them to draw a usage bar.
 * deleteCustomer is called back from the adapter's confirmation dialog and reloads on success. The
 * list reloads when the view is created, on every resume, and on an OK result from the add or
 * archive screens.
 */
package com.obrodor.bms.ui.customers;

import android.app.Activity;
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
import android.view.Window;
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

public class CustomersFragment extends Fragment {

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LinearLayout emptyState;
    private EditText etSearch;
    private TextView tvTotal;
    private TextView tvTotalDue;
    private TextView tvWithDue;

    /**
     * Supplies the currency prefix for amounts and the token sent with every request.
     */
    public SessionManager session;
    private CustomersAdapter adapter;

    /**
     * These start as premium with a very high limit, so adding is allowed and the bar stays hidden
     * until a load succeeds and replaces them.
     */
    private int currentCount = 0;
    private int currentLimit = 999999;
    private boolean isPremium = true;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        return inflater.inflate(
                R.layout.fragment_customers,
                container,
                false
        );
    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState
    ) {

        super.onViewCreated(
                view,
                savedInstanceState
        );

        // The session must exist before the adapter is built, because the adapter takes its
        // currency from it.
        session =
                new SessionManager(
                        requireContext()
                );

        progressBar =
                view.findViewById(
                        R.id.progressBar
                );

        recyclerView =
                view.findViewById(
                        R.id.recyclerCustomers
                );

        emptyState =
                view.findViewById(
                        R.id.emptyState
                );

        tvTotal =
                view.findViewById(
                        R.id.tvTotalCustomers
                );

        tvTotalDue =
                view.findViewById(
                        R.id.tvTotalDue
                );

        tvWithDue =
                view.findViewById(
                        R.id.tvWithDue
                );

        etSearch =
                view.findViewById(
                        R.id.etSearch
                );

        adapter =
                new CustomersAdapter(
                        this,
                        session.getCurrency()
                );

        recyclerView.setLayoutManager(
                new LinearLayoutManager(
                        requireContext()
                )
        );

        recyclerView.setAdapter(
                adapter
        );

        // Both add buttons go through the same limit check.
        view.findViewById(
                R.id.btnAddCustomer
        ).setOnClickListener(
                v ->
                        checkLimitAndOpen()
        );

        view.findViewById(
                R.id.btnAddFirst
        ).setOnClickListener(
                v ->
                        checkLimitAndOpen()
        );

        view.findViewById(
                R.id.btnArchive
        ).setOnClickListener(v -> {

            Intent intent =
                    new Intent(
                            requireContext(),
                            ArchivedCustomersActivity.class
                    );

            // Request code 500 marks the archive screen in onActivityResult.
            startActivityForResult(
                    intent,
                    500
            );
        });

        etSearch.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void beforeTextChanged(
                            CharSequence s,
                            int start,
                            int count,
                            int after
                    ) {
                    }

                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            int start,
                            int before,
                            int count
                    ) {

                        // Each keystroke refilters the list already in memory; no request is sent.
                        adapter.filter(
                                s.toString()
                        );
                    }

                    @Override
                    public void afterTextChanged(
                            Editable s
                    ) {
                    }
                }
        );

        // onResume also calls loadCustomers, so on first display two load requests are sent, and
        // the later response overwrites the earlier one.
        loadCustomers();
    }

    @Override
    public void onResume() {

        super.onResume();

        loadCustomers();
    }

    private void checkLimitAndOpen() {

        // The dialog appears only for non-premium accounts at or over the limit. With a limit of
        // 20, a count of 20 shows the dialog and a count of 19 opens the add screen.
        if (
                !isPremium &&
                        currentCount >= currentLimit
        ) {

            showLimitDialog();

        } else {

            openAdd();
        }
    }

    private void showLimitDialog() {

        // The guard avoids the exception requireContext throws when the fragment is not attached.
        if (
                !isAdded() ||
                        getContext() == null
        ) return;

        Dialog dialog =
                new Dialog(
                        requireContext()
                );

        // Android needs window features requested before content is set, so this comes before
        // setContentView.
        dialog.requestWindowFeature(
                Window.FEATURE_NO_TITLE
        );

        if (
                dialog.getWindow() != null
        ) {

            // A transparent window background lets the layout's own background shape show, and the
            // dim amount keeps the screen behind visible at half dim.
            dialog.getWindow()
                    .setBackgroundDrawable(
                            new ColorDrawable(
                                    Color.TRANSPARENT
                            )
                    );

            dialog.getWindow()
                    .setDimAmount(
                            0.5f
                    );
        }

        View view =
                LayoutInflater.from(
                        requireContext()
                ).inflate(
                        R.layout.dialog_limit,
                        null
                );

        TextView tvLimitCount =
                view.findViewById(
                        R.id.tvLimitCount
                );

        LinearLayout btnPremium =
                view.findViewById(
                        R.id.btnPremium
                );

        // Shows usage as count over limit, for example "20/20" followed by the label.
        tvLimitCount.setText(
                currentCount +
                        "/" +
                        currentLimit +
                        " কাস্টমার ব্যবহৃত"
        );

        btnPremium.setOnClickListener(
                v -> {

                    // The dialog is closed first. requireActivity is cast to MainActivity, so this
                    // only works when the fragment is hosted there.
                    dialog.dismiss();

                    ((MainActivity)
                            requireActivity())
                            .openPremium();
                }
        );

        dialog.setContentView(
                view
        );

        // The size is set after the content view. The width is 85% of the screen, so a 1080 px
        // wide screen gives a 918 px dialog, and the height wraps the content.
        dialog.getWindow().setLayout(

                (int)(
                        requireContext()
                                .getResources()
                                .getDisplayMetrics()
                                .widthPixels *
                                0.85f
                ),

                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        dialog.show();
    }

    /**
     * Sends a POST with an empty JSON body, then refreshes stats, flags, list and empty state from
     * the response. It returns at once when the fragment is detached.
     */
    public void loadCustomers() {

        if (
                !isAdded() ||
                        getContext() == null
        ) return;

        progressBar.setVisibility(
                View.VISIBLE
        );

        // The token is read once here and captured by getHeaders below.
        String token =
                session.getToken();

        try {

            JsonObjectRequest req =

                    new JsonObjectRequest(

                            Request.Method.POST,

                            "https://ledger-api.example/api/customers.php",

                            new JSONObject(),

                            response -> {

                                // The response can arrive after the user leaves the screen;
                                // without this check the view and context calls below would fail
                                // on a detached fragment.
                                if (
                                        !isAdded() ||
                                                getContext() == null
                                ) return;

                                progressBar.setVisibility(
                                        View.GONE
                                );

                                try {

                                    // When success is false the spinner is already hidden, but the
                                    // list, stats and limit fields keep their previous values.
                                    if (
                                            !response.getBoolean(
                                                    "success"
                                            )
                                    ) return;

                                    JSONObject data =
                                            response.getJSONObject(
                                                    "data"
                                            );

                                    JSONArray customers =
                                            data.getJSONArray(
                                                    "customers"
                                            );

                                    JSONObject stats =
                                            data.getJSONObject(
                                                    "stats"
                                            );

                                    // The count used for the limit comes from stats.total, not
                                    // from the length of the customers array.
                                    currentCount =
                                            stats.optInt(
                                                    "total",
                                                    0
                                            );

                                    // Missing limit or is_premium keys default to unlimited and
                                    // premium, so the limit bar is hidden and the dialog never
                                    // shows.
                                    currentLimit =
                                            data.optInt(
                                                    "limit",
                                                    999999
                                            );

                                    isPremium =
                                            data.optBoolean(
                                                    "is_premium",
                                                    true
                                            );

                                    tvTotal.setText(
                                            String.valueOf(
                                                    currentCount
                                            )
                                    );

                                    // Rounded to a whole number with grouping, the same format the
                                    // rows use.
                                    tvTotalDue.setText(

                                            session.getCurrency() +
                                                    String.format(

                                                            "%,.0f",

                                                            stats.optDouble(
                                                                    "total_due",
                                                                    0
                                                            )
                                                    )
                                    );

                                    tvWithDue.setText(

                                            String.valueOf(

                                                    stats.optInt(
                                                            "with_due",
                                                            0
                                                    )
                                            )
                                    );

                                    // Loading the adapter resets it to the full list.
                                    adapter.setData(
                                            customers
                                    );

                                    // An empty array hides the list and shows the empty-state
                                    // panel, which has the add-first button.
                                    if (
                                            customers.length() == 0
                                    ) {

                                        recyclerView.setVisibility(
                                                View.GONE
                                        );

                                        emptyState.setVisibility(
                                                View.VISIBLE
                                        );

                                    } else {

                                        recyclerView.setVisibility(
                                                View.VISIBLE
                                        );

                                        emptyState.setVisibility(
                                                View.GONE
                                        );
                                    }

                                    // Runs after currentCount, currentLimit and isPremium are
                                    // updated, so the bar reflects this response.
                                    updateLimitBar();

                                } catch (
                                        Exception e
                                ) {

                                    // A missing data, customers or stats key throws here, and
                                    // fields already set by this response keep their new values.
                                    e.printStackTrace();
                                }
                            },

                            error -> {

                                if (
                                        !isAdded() ||
                                                getContext() == null
                                ) return;

                                progressBar.setVisibility(
                                        View.GONE
                                );

                                // Any Volley error, such as a timeout or a non-2xx status, ends up
                                // here with the same message.
                                Toast.makeText(

                                        requireContext(),

                                        "ইন্টারনেট সমস্যা",

                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                    ) {

                        @Override
                        public Map<String, String> getHeaders()
                                throws AuthFailureError {

                            Map<String, String> h =
                                    new HashMap<>();

                            // The token is sent as the whole Authorization value with no scheme
                            // prefix.
                            h.put(
                                    "Authorization",
                                    token
                            );

                            h.put(
                                    "Content-Type",
                                    "application/json"
                            );

                            return h;
                        }
                    };

            // Volley delivers both callbacks on the main thread, which the view updates inside
            // them rely on.
            AppController.getInstance()
                    .getRequestQueue()
                    .add(req);

        } catch (
                Exception e
        ) {

            e.printStackTrace();
        }
    }

    /**
     * Shows and colours the usage bar for non-premium accounts and hides it for premium ones or
     * when the layout has no bar.
     */
    private void updateLimitBar() {

        if (
                !isAdded() ||
                        getView() == null
        ) return;

        View bar =
                getView().findViewById(
                        R.id.limitBar
                );

        // Premium accounts get the bar hidden, not just left alone, so it disappears if an account
        // becomes premium between loads.
        if (
                bar == null ||
                        isPremium
        ) {

            if (
                    bar != null
            ) {

                bar.setVisibility(
                        View.GONE
                );
            }

            return;
        }

        bar.setVisibility(
                View.VISIBLE
        );

        TextView tvLimitText =
                getView().findViewById(
                        R.id.tvLimitText
                );

        View progFill =
                getView().findViewById(
                        R.id.limitProgFill
                );

        View progBg =
                getView().findViewById(
                        R.id.limitProgBg
                );

        // The ratio of count to limit; 16 of 20 gives 0.8. A zero or negative limit gives 0 and
        // avoids dividing by zero.
        float pct =

                currentLimit > 0

                        ? (float)currentCount /
                        currentLimit

                        : 0;

        int color;

        // At 1.0 or above the colour is red, from 0.8 it is orange, and below that green. So 16 of
        // 20 is orange and 20 of 20 is red.
        if (
                pct >= 1f
        ) {

            color =
                    0xFFA32D2D;

        } else if (
                pct >= 0.8f
        ) {

            color =
                    0xFFF57F17;

        } else {

            color =
                    0xFF2E7D32;
        }

        tvLimitText.setText(

                currentCount +
                        "/" +
                        currentLimit +
                        " কাস্টমার"
        );

        tvLimitText.setTextColor(
                color
        );

        // The background's width is 0 until layout has run, so the fill is sized in a posted task
        // that runs after layout.
        progBg.post(() -> {

            int totalW =
                    progBg.getWidth();

            // The ratio is capped at 1, so 25 of 20 (1.25) fills the full width and does not
            // overflow it.
            int fillW =

                    (int)(

                            totalW *

                                    Math.min(
                                            pct,
                                            1f
                                    )
                    );

            ViewGroup.LayoutParams lp =
                    progFill.getLayoutParams();

            lp.width =
                    fillW;

            progFill.setLayoutParams(
                    lp
            );

            // A new rounded drawable is made on each update, so the fill colour follows the
            // current threshold.
            GradientDrawable gd =
                    new GradientDrawable();

            gd.setColor(
                    color
            );

            gd.setCornerRadius(
                    dp(2)
            );

            progFill.setBackground(
                    gd
            );
        });
    }

    /**
     * Called from the adapter's confirm dialog. On success it shows a toast and reloads, so the
     * list, stats and limit bar all refresh.
     */
    public void deleteCustomer(
            int customerId
    ) {

        if (
                !isAdded() ||
                        getContext() == null
        ) return;

        String token =
                session.getToken();

        try {

            JSONObject body =
                    new JSONObject();

            // The server gets the id in a JSON body as customer_id.
            body.put(
                    "customer_id",
                    customerId
            );

            JsonObjectRequest req =

                    new JsonObjectRequest(

                            Request.Method.POST,

                            "https://ledger-api.example/api/delete_customer.php",

                            body,

                            response -> {

                                try {

                                    // The list is only reloaded on success; a refused delete
                                    // leaves the list as it is.
                                    if (
                                            response.getBoolean(
                                                    "success"
                                            )
                                    ) {

                                        Toast.makeText(

                                                requireContext(),

                                                "✓ কাস্টমার মুছে ফেলা হয়েছে",

                                                Toast.LENGTH_SHORT
                                        ).show();

                                        loadCustomers();

                                    } else {

                                        // The server's message is shown as is. optString returns
                                        // an empty string when the key is missing, giving an empty
                                        // toast.
                                        Toast.makeText(

                                                requireContext(),

                                                response.optString(
                                                        "message"
                                                ),

                                                Toast.LENGTH_SHORT
                                        ).show();
                                    }

                                } catch (
                                        Exception e
                                ) {

                                    e.printStackTrace();
                                }
                            },

                            error -> { if (isAdded()) Toast.makeText(

                                    requireContext(),

                                    "ইন্টারনেট সমস্যা",

                                    Toast.LENGTH_SHORT
                            ).show(); }
                    ) {

                        @Override
                        public Map<String, String> getHeaders()
                                throws AuthFailureError {

                            Map<String, String> h =
                                    new HashMap<>();

                            // The same headers as loadCustomers: the raw token and a JSON content
                            // type.
                            h.put(
                                    "Authorization",
                                    token
                            );

                            h.put(
                                    "Content-Type",
                                    "application/json"
                            );

                            return h;
                        }
                    };

            AppController.getInstance()
                    .getRequestQueue()
                    .add(req);

        } catch (
                Exception e
        ) {

            e.printStackTrace();
        }
    }

    /**
     * Opens the add screen without checking the limit; only checkLimitAndOpen should call it.
     */
    private void openAdd() {

        Intent i =

                new Intent(
                        requireContext(),
                        AddCustomerActivity.class
                );

        // Started from the fragment, so code 400 comes back to this fragment's onActivityResult,
        // unlike edits started from the adapter.
        startActivityForResult(
                i,
                400
        );
    }

    /**
     * 400 is the add request and 500 is the archive screen. Either one reloads only when the
     * result is RESULT_OK. The adapter starts edits from the activity, so their result does not
     * come here; onResume reloads after them.
     */
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    ) {

        super.onActivityResult(
                requestCode,
                resultCode,
                data
        );

        if (
                requestCode == 400 &&
                        resultCode == Activity.RESULT_OK
        ) {

            loadCustomers();
        }

        if (
                requestCode == 500 &&
                        resultCode == Activity.RESULT_OK
        ) {

            loadCustomers();
        }
    }

    /**
     * Converts dp to pixels and truncates; 2 dp at a density of 2.625 gives 5.25, which becomes 5
     * px.
     */
    private int dp(int d) {

        return (int)(

                d *

                        requireContext()
                                .getResources()
                                .getDisplayMetrics()
                                .density
        );
    }
}
