/*
 * Shows the user's subscription state and the plans on offer, fetched from a backend endpoint, and
 * lets the user start a free trial or go to a payment screen for a plan. loadPremium runs when the
 * view is created and again on every resume. Its response fills the plan, expiry and days-left
 * labels, toggles the trial and pending-payment cards, and hands the plan list to buildPackages,
 * which builds one card per plan in code. The fetched payment_info object is kept in a field so
 * openPayment can pass it on with the chosen plan, and a successful trial activation triggers a
 * fresh load.
 */
package com.obrodor.bms.ui.premium;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PremiumFragment extends Fragment {

    private SessionManager session;
    private ProgressBar progressBar;
    private CardView cardPending, cardTrial;
    private TextView tvCurrentPlan, tvPlanExpiry, tvDaysLeft, tvPendingInfo, tvPendingTrx;
    private LinearLayout btnActivateTrial, packagesContainer;
    /**
     * Set only by a successful loadPremium response and read by openPayment; it stays null until
     * then, and a response without payment_info resets it to null.
     */
    private JSONObject paymentInfo;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_premium, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        session = new SessionManager(requireContext());

        progressBar        = view.findViewById(R.id.progressBar);
        cardPending        = view.findViewById(R.id.cardPending);
        cardTrial          = view.findViewById(R.id.cardTrial);
        tvCurrentPlan      = view.findViewById(R.id.tvCurrentPlan);
        tvPlanExpiry       = view.findViewById(R.id.tvPlanExpiry);
        tvDaysLeft         = view.findViewById(R.id.tvDaysLeft);
        tvPendingInfo      = view.findViewById(R.id.tvPendingInfo);
        tvPendingTrx       = view.findViewById(R.id.tvPendingTrx);
        btnActivateTrial   = view.findViewById(R.id.btnActivateTrial);
        packagesContainer  = view.findViewById(R.id.packagesContainer);

        // Tapping the trial button opens a confirmation dialog rather than activating the trial at
        // once.
        btnActivateTrial.setOnClickListener(v -> activateTrial());

        loadPremium();
    }

    /**
     * Reloads each time the fragment returns to the foreground, such as after the payment screen
     * started by openPayment closes, so plan and pending-payment data are refreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadPremium();
    }

    /**
     * Posts an empty JSON body with the session token as the Authorization header; the token is
     * read once here and captured by getHeaders. The progress bar is hidden on both success and
     * error, but only while the fragment is still attached.
     */
    private void loadPremium() {
        // The view fields are bound in onViewCreated, so the progress bar and labels are only
        // touched while the fragment is attached.
        if (!isAdded() || getContext() == null) return;
        progressBar.setVisibility(View.VISIBLE);
        String token = session.getToken();
        try {
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://app-backend.example/api/get_premium.php", new JSONObject(), response -> {
                if (!isAdded() || getContext() == null) return;
                progressBar.setVisibility(View.GONE);
                try {
                    // A false success flag ends handling with the screen unchanged apart from the
                    // hidden progress bar; a missing flag throws and lands in the catch below with
                    // the same result.
                    if (!response.getBoolean("success")) return;
                    JSONObject data = response.getJSONObject("data");
                    boolean isPremium = data.optBoolean("is_premium", false);
                    boolean trialUsed = data.optBoolean("trial_used", false);
                    paymentInfo = data.optJSONObject("payment_info");

                    if (isPremium) {
                        JSONObject sub = data.optJSONObject("current_sub");
                        String planName = sub != null ? sub.optString("package_name", "প্রিমিয়াম") : "প্রিমিয়াম";
                        String expiry   = sub != null ? sub.optString("end_date", "") : "";
                        // A trial subscription is recognised by payment_method alone and overrides
                        // the plan name; with no current_sub the fallback name is used and the
                        // expiry is empty.
                        if (sub != null && sub.optString("payment_method", "").equals("trial")) {
                            tvCurrentPlan.setText("🎁 ফ্রি ট্রায়াল");
                        } else {
                            tvCurrentPlan.setText("⭐ " + planName);
                        }
                        tvPlanExpiry.setText("মেয়াদ: " + expiry);
                        // Days left are truncated by integer division against local midnight of
                        // end_date: at noon, an end_date two days ahead is 36 hours away and gives
                        // 1, and a past date gives a negative count that Math.max clamps to 0. An
                        // empty or malformed expiry makes parse throw, and the catch shows a dash
                        // instead.
                        try {
                            java.text.SimpleDateFormat sdf =
                                    new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            long days = (sdf.parse(expiry).getTime() - System.currentTimeMillis()) / 86400000L;
                            tvDaysLeft.setText(String.valueOf(Math.max(0, days)));
                        } catch (Exception e) { tvDaysLeft.setText("—"); }
                    } else {
                        tvCurrentPlan.setText("ফ্রি");
                        tvPlanExpiry.setText("");
                        tvDaysLeft.setText("—");
                    }

                    // The trial offer appears only for non-premium users whose trial is unused;
                    // any premium state hides it even when trial_used is false.
                    cardTrial.setVisibility((!isPremium && !trialUsed) ? View.VISIBLE : View.GONE);

                    JSONObject pending = data.optJSONObject("pending_payment");
                    // The pending card depends only on whether a pending_payment object is
                    // present. Its amount comes from optDouble, so 500 shows as 500.0 and a
                    // missing amount as 0.0.
                    if (pending != null) {
                        cardPending.setVisibility(View.VISIBLE);
                        tvPendingInfo.setText(pending.optString("package_name", "")
                                + " — ৳" + pending.optDouble("amount", 0));
                        tvPendingTrx.setText("TrxID: " + pending.optString("transaction_id", ""));
                    } else {
                        cardPending.setVisibility(View.GONE);
                    }

                    JSONArray packages = data.optJSONArray("packages");
                    // A missing packages array still reaches buildPackages, which empties the
                    // container and adds nothing.
                    buildPackages(packages, isPremium);

                } catch (Exception e) { e.printStackTrace(); }
            }, error -> {
                // On failure the previous labels and cards stay as they were, and only a toast is
                // shown.
                if (!isAdded() || getContext() == null) return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), "লোড ব্যর্থ", Toast.LENGTH_SHORT).show();
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            // The request goes on the app-wide Volley queue, whose callbacks are delivered on the
            // main thread, so views are updated directly in them.
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Clears the container first so repeated loads from onResume don't stack duplicate cards. It
     * then builds each plan's card as a gradient header (name, price) over a white body (badge,
     * duration, features, buy button). A malformed entry is skipped by the per-item catch while
     * the rest still render, and isPremium only switches the button label between buy and renew.
     */
    private void buildPackages(@Nullable JSONArray packages, boolean isPremium) {
        packagesContainer.removeAllViews();
        if (packages == null) return;

        for (int i = 0; i < packages.length(); i++) {
            try {
                JSONObject pkg = packages.getJSONObject(i);
                String  name     = pkg.optString("name", "");
                double  price    = pkg.optDouble("price", 0);
                // A missing duration_days defaults to 30. Plans of 365 days or more count as
                // popular and get the orange gradient and badge, while shorter ones get the blue
                // gradient.
                int     days     = pkg.optInt("duration_days", 30);
                String  features = pkg.optString("features", "");
                boolean popular  = days >= 365;

                CardView card = new CardView(requireContext());
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cp.setMargins(0, 0, 0, 10); card.setLayoutParams(cp);
                card.setRadius(42f); card.setCardElevation(0f);

                LinearLayout inner = new LinearLayout(requireContext());
                inner.setOrientation(LinearLayout.VERTICAL);

                LinearLayout hdr = new LinearLayout(requireContext());
                hdr.setOrientation(LinearLayout.HORIZONTAL);
                hdr.setGravity(Gravity.CENTER_VERTICAL);
                hdr.setPadding(42, 0, 42, 0);
                LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 120);
                hdr.setLayoutParams(hp);
                GradientDrawable hBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        popular ? new int[]{0xFFF57F17, 0xFFE65100}
                                : new int[]{0xFF1565C0, 0xFF0D47A1});
                hdr.setBackground(hBg);

                TextView tvName = new TextView(requireContext());
                tvName.setText("⭐ " + name); tvName.setTextSize(12f);
                tvName.setTypeface(null, Typeface.BOLD);
                tvName.setTextColor(0xFFFFFFFF);
                // Zero width with weight 1 lets the name take all the space left after the price,
                // pushing the price to the right edge.
                tvName.setLayoutParams(new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                hdr.addView(tvName);

                TextView tvPrice = new TextView(requireContext());
                // The price is rounded to a whole number with no decimals, so a price of 299.0
                // shows as 299.
                tvPrice.setText("৳" + String.format("%.0f", price));
                tvPrice.setTextSize(16f); tvPrice.setTypeface(null, Typeface.BOLD);
                tvPrice.setTextColor(0xFFFFFFFF);
                hdr.addView(tvPrice);
                inner.addView(hdr);

                LinearLayout body = new LinearLayout(requireContext());
                body.setOrientation(LinearLayout.VERTICAL);
                body.setPadding(42, 28, 42, 28);
                body.setBackgroundColor(0xFFFFFFFF);

                if (popular) {
                    TextView badge = new TextView(requireContext());
                    badge.setText("🔥 সবচেয়ে জনপ্রিয়"); badge.setTextSize(9f);
                    badge.setTypeface(null, Typeface.BOLD); badge.setTextColor(0xFFE65100);
                    badge.setBackgroundResource(R.drawable.icon_amber_bg);
                    badge.setPadding(18, 5, 18, 5);
                    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    bp.setMargins(0, 0, 0, 10); badge.setLayoutParams(bp);
                    body.addView(badge);
                }

                TextView tvDur = new TextView(requireContext());
                tvDur.setText("⏱ " + days + " দিনের সাবস্ক্রিপশন");
                tvDur.setTextSize(10f); tvDur.setTextColor(0xFF888888);
                LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dp.setMargins(0, 0, 0, 10); tvDur.setLayoutParams(dp);
                body.addView(tvDur);

                // An empty features string is skipped because splitting it would still yield one
                // blank line. Otherwise "Backup, Reports" becomes two ticked lines, "Backup" and
                // "Reports", after trimming.
                if (!features.isEmpty()) {
                    for (String f : features.split(",")) {
                        TextView tvF = new TextView(requireContext());
                        tvF.setText("✓ " + f.trim()); tvF.setTextSize(11f);
                        tvF.setTextColor(0xFF2E7D32);
                        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        fp.setMargins(0, 0, 0, 5); tvF.setLayoutParams(fp);
                        body.addView(tvF);
                    }
                }

                LinearLayout btnBuy = new LinearLayout(requireContext());
                LinearLayout.LayoutParams bp2 = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 108);
                bp2.setMargins(0, 14, 0, 0); btnBuy.setLayoutParams(bp2);
                // The buy button reuses the header's gradient choice, so popular plans are orange
                // throughout.
                GradientDrawable bBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        popular ? new int[]{0xFFF57F17, 0xFFE65100}
                                : new int[]{0xFF1565C0, 0xFF0D47A1});
                bBg.setCornerRadius(20f); btnBuy.setBackground(bBg);
                btnBuy.setGravity(Gravity.CENTER);

                TextView btnTxt = new TextView(requireContext());
                btnTxt.setText(isPremium ? "রিনিউ করুন" : "এখনই কিনুন");
                btnTxt.setTextSize(13f); btnTxt.setTypeface(null, Typeface.BOLD);
                btnTxt.setTextColor(0xFFFFFFFF);
                btnBuy.addView(btnTxt);

                // The listener captures this iteration's plan object, so a tap opens payment for
                // that card's own plan.
                final JSONObject finalPkg = pkg;
                btnBuy.setOnClickListener(v -> openPayment(finalPkg));
                body.addView(btnBuy);
                inner.addView(body);
                card.addView(inner);
                packagesContainer.addView(card);

            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Asks for confirmation first. Only the positive button sends the request, with the same empty
     * body and headers as loadPremium.
     */
    private void activateTrial() {
        new AlertDialog.Builder(requireContext())
                .setTitle("ফ্রি ট্রায়াল")
                .setMessage("৭ দিনের ফ্রি ট্রায়াল শুরু করবেন?")
                .setPositiveButton("হ্যাঁ", (d, w) -> {
                    progressBar.setVisibility(View.VISIBLE);
                    String token = session.getToken();
                    try {
                        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                                "https://app-backend.example/api/activate_trial.php", new JSONObject(), response -> {
                            // As in loadPremium, nothing is touched once the fragment is detached.
                            if (!isAdded() || getContext() == null) return;
                            progressBar.setVisibility(View.GONE);
                            try {
                                Toast.makeText(requireContext(),
                                        response.optString("message"), Toast.LENGTH_LONG).show();
                                // The server message is toasted whatever the outcome. On success
                                // the screen reloads, so the trial card hides and the plan labels
                                // update.
                                if (response.getBoolean("success")) loadPremium();
                            } catch (Exception e) { e.printStackTrace(); }
                        }, error -> {
                            if (!isAdded() || getContext() == null) return;
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(requireContext(), "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
                        }) {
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
                })
                .setNegativeButton("না", null).show();
    }

    /**
     * Passes the plan as a JSON string extra; payment_info is added only when the last load
     * returned one.
     */
    private void openPayment(JSONObject pkg) {
        Intent intent = new Intent(requireContext(), SubmitPaymentActivity.class);
        intent.putExtra("package_data", pkg.toString());
        if (paymentInfo != null) intent.putExtra("payment_info", paymentInfo.toString());
        startActivity(intent);
    }
}
