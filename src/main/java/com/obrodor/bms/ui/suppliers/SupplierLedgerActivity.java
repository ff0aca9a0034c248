/*
 * Shows one supplier's ledger. The screen is keyed by the supplier id passed in the launching
 * intent. It fetches the supplier's details, summary totals and purchase list from the server,
 * fills the header and stat views, and builds a row in code for each purchase. Purchases with a
 * due amount get a pay button that opens a payment dialog, and a positive previous due gets its
 * own dialog for the supplier-level balance. Both dialogs check the entered amount against the due
 * they were opened with, then post it. On success they call loadLedger again, so every figure and
 * row is rebuilt from the server's answer. All three requests send the session token and show or
 * hide the shared progress bar.
 */
package com.obrodor.bms.ui.suppliers;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

/**
 * View references are looked up once in onCreate and written later by network callbacks and
 * dialogs, so they must be bound before loadLedger first runs.
 */
public class SupplierLedgerActivity extends AppCompatActivity {

    /**
     * Supplies the token read before each request and the currency prefix put in front of every
     * displayed amount.
     */
    private SessionManager session;
    private ProgressBar progressBar;
    private TextView tvSupplierName, tvName, tvCompany, tvPhone;
    private TextView tvTotalPurchase, tvTotalPaid, tvTotalDue;
    private TextView tvPurchaseCount, tvPrevDue;
    private TextView btnPayPrevDue;
    /**
     * rowPrevDue is shown only when the previous due is positive; purchasesContainer is emptied
     * and refilled on each successful load; emptyLedger is shown only when the purchase list is
     * empty.
     */
    private LinearLayout rowPrevDue, purchasesContainer, emptyLedger;

    /**
     * Comes from the intent extra and is 0 when that extra is absent; it is sent both when loading
     * the ledger and when paying the previous due.
     */
    private int supplierId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would find nothing.
        setContentView(R.layout.activity_supplier_ledger);
        getWindow().setStatusBarColor(0xFF1A237E);

        session = new SessionManager(this);
        // With no extra this stays 0, and the ledger request is still sent with that id.
        supplierId = getIntent().getIntExtra("supplier_id", 0);

        tvSupplierName = findViewById(R.id.tvSupplierName);
        tvName = findViewById(R.id.tvName);
        tvCompany = findViewById(R.id.tvCompany);
        tvPhone = findViewById(R.id.tvPhone);
        tvTotalPurchase = findViewById(R.id.tvTotalPurchase);
        tvTotalPaid = findViewById(R.id.tvTotalPaid);
        tvTotalDue = findViewById(R.id.tvTotalDue);
        tvPurchaseCount = findViewById(R.id.tvPurchaseCount);
        tvPrevDue = findViewById(R.id.tvPrevDue);
        btnPayPrevDue = findViewById(R.id.btnPayPrevDue);
        rowPrevDue = findViewById(R.id.rowPrevDue);
        purchasesContainer = findViewById(R.id.purchasesContainer);
        emptyLedger = findViewById(R.id.emptyLedger);
        progressBar = findViewById(R.id.progressBar);

        // The intent's name fills the title right away; a successful load overwrites it with the
        // server's name.
        String name = getIntent().getStringExtra("supplier_name");
        tvSupplierName.setText(name);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // Called last so that every view field is assigned before any response can write to it.
        loadLedger();
    }

    /**
     * Posts supplier_id, then on a true success flag rewrites the header, stats, previous-due row
     * and purchase rows. It runs again after each successful payment, so every step here replaces
     * earlier content instead of adding to it. When the flag is false, only the progress bar is
     * hidden and the old content stays.
     */
    private void loadLedger() {
        progressBar.setVisibility(View.VISIBLE);
        // The token is read once here and captured by getHeaders for this request only.
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("supplier_id", supplierId);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://api.example/api/supplier_ledger.php", body,
                    response -> {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // getBoolean and the getJSONObject/getJSONArray calls throw if a key
                            // is missing; the catch below then leaves the views as they were, and
                            // the progress bar is already hidden.
                            if (response.getBoolean("success")) {
                                JSONObject data = response.getJSONObject("data");
                                JSONObject supplier = data.getJSONObject("supplier");
                                JSONArray purchases = data.getJSONArray("purchases");
                                JSONObject summary = data.getJSONObject("summary");
                                // The currency string is joined to each amount with no space; with
                                // a prefix "X" and a total of 12345.6, "%,.0f" rounds and groups
                                // it as "X12,346" in a locale that uses commas.
                                String cur = session.getCurrency();

                                // Supplier info
                                String name = supplier.optString("name", "");
                                String company = supplier.optString("company_name", "");
                                String phone = supplier.optString("phone", "");

                                tvSupplierName.setText(name);
                                tvName.setText(name);
                                // The company is shown only when it is non-empty and not the
                                // literal text "null"; otherwise the view is hidden entirely, not
                                // just blanked.
                                tvCompany.setText(!company.isEmpty() && !company.equals("null") ? company : "");
                                tvCompany.setVisibility(!company.isEmpty() && !company.equals("null") ? View.VISIBLE
                                        : View.GONE);
                                // The phone gets an icon prefix when present; when it is empty or
                                // "null", a fixed placeholder text is shown instead.
                                String subtitleText = !phone.isEmpty() && !phone.equals("null") ? "📞 " + phone : "";
                                tvPhone.setText(subtitleText.isEmpty() ? "ফোন নেই" : subtitleText);

                                // Stats
                                double previousDue = summary.optDouble("previous_due", 0);
                                double currentDue = summary.optDouble("current_due", 0);

                                // The stat totals use zero decimals, so 999.5 shows as "1,000"
                                // while the previous-due row uses two decimals.
                                tvTotalPurchase.setText(cur + String.format("%,.0f",
                                        summary.optDouble("total_amount", 0)));
                                tvTotalPaid.setText(
                                        cur + String.format("%,.0f", summary.optDouble("total_paid", 0)));
                                tvTotalDue.setText(cur + String.format("%,.0f", currentDue));
                                // The count comes from the array length, not from any summary
                                // field.
                                tvPurchaseCount.setText(purchases.length() + "টি ক্রয়");

                                // PREVIOUS DUE Logic — Card এ দেখাবে
                                if (previousDue > 0) {
                                    rowPrevDue.setVisibility(View.VISIBLE);
                                    tvPrevDue.setText(cur + String.format("%,.2f", previousDue));
                                    btnPayPrevDue.setOnClickListener(
                                            v -> showPrevDueDialog(previousDue, cur, name));
                                } else {
                                    rowPrevDue.setVisibility(View.GONE);
                                }

                                // Purchases Logic
                                purchasesContainer.removeAllViews();
                                if (purchases.length() == 0) {
                                    emptyLedger.setVisibility(View.VISIBLE);
                                } else {
                                    emptyLedger.setVisibility(View.GONE);
                                    for (int i = 0; i < purchases.length(); i++) {
                                        JSONObject p = purchases.getJSONObject(i);
                                        // The last purchase gets no divider; with 3 purchases,
                                        // dividers follow the rows at index 0 and 1 only.
                                        addPurchaseRow(p, cur, i < purchases.length() - 1);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        // On a network or HTTP error, the views keep whatever the previous load
                        // showed.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            // Volley runs the request off the main thread and delivers both callbacks on the main
            // thread, which is why they can touch views directly.
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one purchase row entirely in code and appends it, plus an optional divider, to
     * purchasesContainer, so rows appear in the order loadLedger passes them.
     */
    private void addPurchaseRow(JSONObject purchase, String cur,
            boolean showDivider) {
        try {
            // Missing fields fall back to 0 or an empty string; the id is also what the pay button
            // later sends as purchase_id.
            int pid = purchase.optInt("id", 0);
            String invNo = purchase.optString("invoice_number", "");
            String date = purchase.optString("purchase_date", "");
            double total = purchase.optDouble("total_amount", 0);
            double due = purchase.optDouble("due_amount", 0);

            // Row layout
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // setPadding takes raw pixels, so the row's padding does not scale with screen
            // density.
            row.setPadding(42, 24, 42, 24);

            // Top — inv no, date, amounts
            LinearLayout topRow = new LinearLayout(this);
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            topRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

            // Left — inv no + date
            LinearLayout left = new LinearLayout(this);
            left.setOrientation(LinearLayout.VERTICAL);
            // A width of 0 with weight 1 makes the left column fill the leftover space, pushing
            // the right column to the end of the row.
            LinearLayout.LayoutParams leftP = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            left.setLayoutParams(leftP);

            TextView tvInv = new TextView(this);
            // Without an invoice number, the id is zero-padded to at least four digits: id 7 gives
            // "PUR-0007", and id 12345 gives "PUR-12345".
            tvInv.setText(invNo.isEmpty() ? "PUR-" + String.format("%04d", pid) : invNo);
            tvInv.setTextSize(11);
            tvInv.setTextColor(0xFF1A237E);
            tvInv.setTypeface(null, android.graphics.Typeface.BOLD);

            TextView tvDate = new TextView(this);
            tvDate.setText(date);
            tvDate.setTextSize(9);
            tvDate.setTextColor(0xFFAAAAAA);

            left.addView(tvInv);
            left.addView(tvDate);

            // Right — total + due
            LinearLayout right = new LinearLayout(this);
            right.setOrientation(LinearLayout.VERTICAL);
            right.setGravity(android.view.Gravity.END);

            TextView tvTotal = new TextView(this);
            tvTotal.setText(cur + String.format("%,.0f", total));
            tvTotal.setTextSize(12);
            tvTotal.setTextColor(0xFF1A1A2E);
            tvTotal.setTypeface(null, android.graphics.Typeface.BOLD);

            TextView tvDueText = new TextView(this);
            // Only a positive due shows the red amount line; a due of 0 or below gets the green
            // paid label.
            if (due > 0) {
                tvDueText.setText("বাকি: " + cur + String.format("%,.0f", due));
                tvDueText.setTextColor(0xFFC62828);
            } else {
                tvDueText.setText("✓ পরিশোধিত");
                tvDueText.setTextColor(0xFF2E7D32);
            }
            tvDueText.setTextSize(9);
            tvDueText.setTypeface(null, android.graphics.Typeface.BOLD);

            right.addView(tvTotal);
            right.addView(tvDueText);

            topRow.addView(left);
            topRow.addView(right);
            row.addView(topRow);

            // COLLECT button — শুধু বাকি থাকলে
            if (due > 0) {
                LinearLayout btnRow = new LinearLayout(this);
                LinearLayout.LayoutParams btnRowP = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                btnRowP.topMargin = 10;
                btnRow.setLayoutParams(btnRowP);
                btnRow.setGravity(android.view.Gravity.END);

                TextView btnCollect = new TextView(this);
                btnCollect.setText("💰 পরিশোধ করুন");
                btnCollect.setTextSize(10);
                btnCollect.setTextColor(0xFF2E7D32);
                btnCollect.setTypeface(null, android.graphics.Typeface.BOLD);
                btnCollect.setBackgroundResource(R.drawable.chip_green);
                btnCollect.setPadding(28, 14, 28, 14);

                // The label is computed the same way as the invoice text above and held in a final
                // local so the click lambda can capture it.
                final String invLabel = invNo.isEmpty() ? "PUR-" + String.format("%04d", pid) : invNo;
                // The row's own due becomes the dialog's maximum, so a purchase can never be paid
                // above what this load reported for it.
                btnCollect.setOnClickListener(v -> showPaymentDialog(pid, due, cur, invLabel));

                btnRow.addView(btnCollect);
                row.addView(btnRow);
            }

            purchasesContainer.addView(row);

            // Divider
            if (showDivider) {
                View div = new View(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                lp.setMarginStart(42);
                lp.setMarginEnd(42);
                div.setLayoutParams(lp);
                div.setBackgroundColor(0xFFF5F5F5);
                purchasesContainer.addView(div);
            }
        } catch (Exception e) {
            // An exception skips whatever views were not yet added; the row may already be in the
            // container without its divider.
            e.printStackTrace();
        }
    }

    // ── Payment collect dialog ──
    private void showPaymentDialog(int purchaseId, double maxDue,
            String cur, String invNo) {
        // Opens a payment dialog for one purchase by inflating the shared dialog_payment layout
        // and restyling it; a valid amount leads to collectPayment.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_payment);
        // getWindow is checked before styling, and the rounded white background replaces the
        // window's default.
        if (dialog.getWindow() != null) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(40);
            dialog.getWindow().setBackgroundDrawable(bg);
            // Width is 88% of the screen, truncated to int: a 1080-pixel screen gives 950.
            dialog.getWindow().setLayout(
                    (int) (getResources().getDisplayMetrics().widthPixels * 0.88),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        // These IDs are looked up in the dialog's own view tree, so they must exist in
        // dialog_payment.
        LinearLayout header = dialog.findViewById(R.id.dialogHeader);
        TextView tvTitle = dialog.findViewById(R.id.tvDialogTitle);
        TextView tvSubtitle = dialog.findViewById(R.id.tvDialogSubtitle);
        android.widget.ImageView ivIcon = dialog.findViewById(R.id.ivDialogIcon);
        TextView tvDueLabel = dialog.findViewById(R.id.tvDueLabel);
        TextView tvDueAmount = dialog.findViewById(R.id.tvDueAmount);
        TextView tvDueChip = dialog.findViewById(R.id.tvDueChip);
        EditText etAmount = dialog.findViewById(R.id.etPayAmount);
        TextView btnQuick1 = dialog.findViewById(R.id.btnQuick1);
        TextView btnQuick2 = dialog.findViewById(R.id.btnQuick2);
        TextView btnQuickFull = dialog.findViewById(R.id.btnQuickFull);
        TextView btnCancel = dialog.findViewById(R.id.btnDialogCancel);
        TextView btnPay = dialog.findViewById(R.id.btnDialogPay);

        header.setBackgroundColor(0xFF1A237E);
        ivIcon.setImageResource(R.drawable.ic_money);
        tvTitle.setText("ক্রয় বাকি পরিশোধ");
        tvSubtitle.setText(invNo);
        tvDueLabel.setText("মোট বাকি");
        tvDueAmount.setText(cur + String.format("%,.0f", maxDue));
        tvDueChip.setText("⚠ বাকি আছে");
        tvDueChip.setTextColor(0xFFC62828);
        btnPay.setBackgroundResource(R.drawable.btn_primary_bg);
        btnPay.setTextColor(Color.WHITE);

        // The quick buttons only fill the field; the pay check still applies, so 1000 against a
        // due of 800 is rejected.
        btnQuick1.setOnClickListener(v -> etAmount.setText("500"));
        btnQuick2.setOnClickListener(v -> etAmount.setText("1000"));
        // Fills in the whole due with two decimals, e.g. 1234.5 fills "1234.50".
        btnQuickFull.setOnClickListener(v -> etAmount.setText(String.format(Locale.US, "%.2f", maxDue)));
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnPay.setOnClickListener(v -> {
            String amtStr = etAmount.getText().toString().trim();
            if (amtStr.isEmpty()) {
                Toast.makeText(this, "পরিমাণ দিন", Toast.LENGTH_SHORT).show();
                return;
            }
            double amount;
            // Unparsable text is turned into 0 so it fails the range check below with the same
            // message.
            try { amount = Double.parseDouble(amtStr); } catch (NumberFormatException e) { amount = 0; }
            // The amount must be in (0, maxDue]: with maxDue 1234.5, "1234.50" passes and
            // "1234.51" is rejected. The full button's Locale.US format keeps a dot decimal that
            // parseDouble accepts.
            if (amount <= 0 || amount > maxDue) {
                Toast.makeText(this, "সঠিক পরিমাণ দিন", Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog closes before the request is sent, so after a failure the user has to
            // reopen it from the row.
            dialog.dismiss();
            collectPayment(purchaseId, amount);
        });
        dialog.show();
    }

    // ── Purchase payment collect ──
    private void collectPayment(int purchaseId, double amount) {
        // Posts purchase_id and amount. On a true success flag it shows a confirmation and reloads
        // the ledger; on a false flag it shows the server's message.
        progressBar.setVisibility(View.VISIBLE);
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("purchase_id", purchaseId);
            body.put("amount", amount);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://api.example/api/collect_purchase_payment.php", body,
                    response -> {
                        progressBar.setVisibility(View.GONE);
                        try {
                            if (response.getBoolean("success")) {
                                Toast.makeText(this, "✓ পরিশোধ সফল!",
                                        Toast.LENGTH_SHORT).show();
                                // A full reload, not a local update, makes the row, its button and
                                // all totals reflect the server's new figures.
                                loadLedger();
                            } else {
                                Toast.makeText(this,
                                        response.optString("message"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(this, "ইন্টারনেট সমস্যা",
                                Toast.LENGTH_SHORT).show();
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ── Dialog for PREVIOUS DUE ──
    private void showPrevDueDialog(double maxDue, String cur, String supplierName) {
        // Builds the previous-due dialog from the same dialog_payment layout as the purchase
        // dialog, with different colors, labels and chip background; a valid amount leads to
        // collectPrevDue.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_payment);

        if (dialog.getWindow() != null) {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(40);
            dialog.getWindow().setBackgroundDrawable(bg);
            dialog.getWindow().setLayout(
                    (int) (getResources().getDisplayMetrics().widthPixels * 0.88),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout header = dialog.findViewById(R.id.dialogHeader);
        TextView tvTitle = dialog.findViewById(R.id.tvDialogTitle);
        TextView tvSubtitle = dialog.findViewById(R.id.tvDialogSubtitle);
        android.widget.ImageView ivIcon = dialog.findViewById(R.id.ivDialogIcon);
        TextView tvDueLabel = dialog.findViewById(R.id.tvDueLabel);
        TextView tvDueAmount = dialog.findViewById(R.id.tvDueAmount);
        TextView tvDueChip = dialog.findViewById(R.id.tvDueChip);
        EditText etAmount = dialog.findViewById(R.id.etPayAmount);
        TextView btnQuick1 = dialog.findViewById(R.id.btnQuick1);
        TextView btnQuick2 = dialog.findViewById(R.id.btnQuick2);
        TextView btnQuickFull = dialog.findViewById(R.id.btnQuickFull);
        TextView btnCancel = dialog.findViewById(R.id.btnDialogCancel);
        TextView btnPay = dialog.findViewById(R.id.btnDialogPay);

        // Each dialog inflates a fresh layout, so the styling set here never carries over into the
        // purchase dialog.
        header.setBackgroundColor(0xFFC62828);
        ivIcon.setImageResource(R.drawable.ic_money);
        tvTitle.setText("পূর্বের বাকি পরিশোধ");
        // The subtitle shows the supplier name captured when the listener was set in loadLedger.
        tvSubtitle.setText(supplierName);
        tvDueLabel.setText("পূর্বের মোট বাকি");
        tvDueAmount.setText(cur + String.format("%,.0f", maxDue));
        tvDueChip.setText("পুরনো বাকি");
        tvDueChip.setBackgroundResource(R.drawable.badge_due);
        tvDueChip.setTextColor(0xFFC62828);
        btnPay.setBackgroundResource(R.drawable.btn_red_bg);
        btnPay.setTextColor(Color.WHITE);

        btnQuick1.setOnClickListener(v -> etAmount.setText("500"));
        btnQuick2.setOnClickListener(v -> etAmount.setText("1000"));
        // Locale.US keeps a dot decimal so the filled text parses with parseDouble below.
        btnQuickFull.setOnClickListener(v -> etAmount.setText(String.format(Locale.US, "%.2f", maxDue)));
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnPay.setOnClickListener(v -> {
            String amtStr = etAmount.getText().toString().trim();
            if (amtStr.isEmpty()) {
                Toast.makeText(this, "পরিমাণ দিন", Toast.LENGTH_SHORT).show();
                return;
            }
            double amount;
            try { amount = Double.parseDouble(amtStr); } catch (NumberFormatException e) { amount = 0; }
            // The same (0, maxDue] rule as the purchase dialog, with maxDue being the previous due
            // from the latest load.
            if (amount <= 0 || amount > maxDue) {
                Toast.makeText(this, "সঠিক পরিমাণ দিন", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            // No purchase id is involved; this payment is sent against the supplier as a whole.
            collectPrevDue(amount);
        });
        dialog.show();
    }

    /**
     * Posts the supplierId field with the amount, then handles the reply the same way as
     * collectPayment.
     */
    private void collectPrevDue(double amount) {
        progressBar.setVisibility(View.VISIBLE);
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("supplier_id", supplierId);
            body.put("amount", amount);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://api.example/api/collect_supplier_prev_due.php", body,
                    response -> {
                        progressBar.setVisibility(View.GONE);
                        try {
                            if (response.getBoolean("success")) {
                                Toast.makeText(this, "✓ পূর্বের বাকি পরিশোধ হয়েছে!",
                                        Toast.LENGTH_SHORT).show();
                                // After the reload, if the server reports no remaining previous
                                // due, loadLedger hides the previous-due row.
                                loadLedger();
                            } else {
                                Toast.makeText(this,
                                        response.optString("message"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        // On a request error the progress bar is hidden and a short message is
                        // shown; the ledger is not reloaded.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(this, "ইন্টারনেট সমস্যা",
                                Toast.LENGTH_SHORT).show();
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
