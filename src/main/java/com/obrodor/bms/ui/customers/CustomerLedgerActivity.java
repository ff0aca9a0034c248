/*
 * Shows one customer's ledger and takes payments against it. onCreate reads the customer id and
 * name from the Intent, binds the views and calls loadLedger. loadLedger POSTs the id with the
 * session token and fills the header, the summary totals, an optional previous-due row and one
 * code-built row per sale. Each unpaid sale row and the previous-due row open the shared
 * dialog_payment layout, which checks the typed amount against that due. On confirm,
 * collectPayment or collectPrevDuePayment POSTs the amount, and on success calls loadLedger again
 * so every total and row is rebuilt from the server. All three requests share one progress bar and
 * go through the app-wide Volley queue from AppController.
 */
package com.obrodor.bms.ui.customers;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obrodor.bms.R;
import com.obrodor.bms.ui.sales.SaleDetailActivity;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sales rows are not backed by an adapter; they are plain views built in addSaleRow and added to
 * salesContainer, so every reload has to clear that container before adding rows again.
 */
public class CustomerLedgerActivity extends AppCompatActivity {


    /**
     * Defaults to 0 when the Intent carries no "customer_id"; that 0 is then sent as is by both
     * loadLedger and collectPrevDuePayment.
     */
    private int customerId;
    /**
     * Supplies the auth token and the currency prefix; the token is read each time a request is
     * built, so a request uses whatever token the session holds at that moment.
     */
    private SessionManager session;

    private TextView tvCustomerName, tvName, tvPhone;
    private TextView tvTotalSales, tvTotalPaid, tvTotalDue, tvSaleCount;
    /**
     * btnPayPrevDue is a TextView used as a button; its click listener is replaced on every
     * successful load so it always carries the latest previous due.
     */
    private TextView tvPrevDue, btnPayPrevDue;
    /**
     * rowPrevDue is shown only when previous_due is above zero, and emptyLedger only when the
     * sales array is empty.
     */
    private LinearLayout salesContainer, emptyLedger, rowPrevDue;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_ledger);
        getWindow().setStatusBarColor(0xFF1A237E);

        session = new SessionManager(this);
        // A missing extra gives 0 rather than failing, so the screen still loads and asks the
        // server for customer 0.
        customerId = getIntent().getIntExtra("customer_id", 0);

        tvCustomerName = findViewById(R.id.tvCustomerName);
        tvName         = findViewById(R.id.tvName);
        tvPhone        = findViewById(R.id.tvPhone);
        tvTotalSales   = findViewById(R.id.tvTotalSales);
        tvTotalPaid    = findViewById(R.id.tvTotalPaid);
        tvTotalDue     = findViewById(R.id.tvTotalDue);
        tvSaleCount    = findViewById(R.id.tvSaleCount);
        tvPrevDue      = findViewById(R.id.tvPrevDue);
        btnPayPrevDue  = findViewById(R.id.btnPayPrevDue);
        salesContainer = findViewById(R.id.salesContainer);
        emptyLedger    = findViewById(R.id.emptyLedger);
        rowPrevDue     = findViewById(R.id.rowPrevDue);
        progressBar    = findViewById(R.id.progressBar);

        // Shows the name passed by the caller right away, so the title is not blank while the
        // request runs; the server's name replaces it once the response arrives.
        tvCustomerName.setText(getIntent().getStringExtra("customer_name"));
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // This is the first of several calls to loadLedger; each successful payment calls it again
        // to refresh the whole screen.
        loadLedger();
    }

    /**
     * Sends {"customer_id": id} and expects success plus data.customer, data.sales and
     * data.summary. When success is false it returns quietly, leaving the old content. A missing
     * required key makes getJSONObject or getJSONArray throw; the catch only logs, so views set
     * before that point keep their new values.
     */
    private void loadLedger() {
        progressBar.setVisibility(View.VISIBLE);
        // Captured in a final local so the anonymous request's getHeaders can read it later.
        final String token = session.getToken();

        try {
            JSONObject body = new JSONObject();
            body.put("customer_id", customerId);

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST, "https://backend.example/api/customer_ledger.php", body,
                    response -> {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // The spinner is already hidden at this point, so a false result
                            // leaves the screen unchanged with no message.
                            if (!response.getBoolean("success")) return;
                            JSONObject data     = response.getJSONObject("data");
                            JSONObject customer = data.getJSONObject("customer");
                            JSONArray  sales    = data.getJSONArray("sales");
                            JSONObject summary  = data.getJSONObject("summary");
                            // The currency string is put straight in front of each formatted
                            // number, with no space between them.
                            String     cur      = session.getCurrency();

                            // Android's org.json optString returns a JSON null as the text "null",
                            // and the checks at 104 and 105 filter that out.
                            String name  = customer.optString("name", "");
                            String phone = customer.optString("phone", "");
                            String addr  = customer.optString("address", "");

                            tvCustomerName.setText(name);
                            tvName.setText(name);
                            // Builds one info line: with only a phone it is "📞 phone"; with both
                            // it is "📞 phone • 📍 address"; the " • " separator is added only when
                            // text is already present; with neither, the fallback text is shown.
                            String info = "";
                            if (!phone.isEmpty() && !phone.equals("null")) info += "📞 " + phone;
                            if (!addr.isEmpty()  && !addr.equals("null"))  info += (!info.isEmpty() ? " • " : "") + "📍 " + addr;
                            tvPhone.setText(info.isEmpty() ? "তথ্য নেই" : info);

                            // "%,.0f" rounds to a whole number with grouping in the default
                            // locale, so a total_sales of 12345.6 shows as cur + "12,346" in an
                            // English locale; a missing key shows 0.
                            tvTotalSales.setText(cur + String.format("%,.0f", summary.optDouble("total_sales", 0)));
                            tvTotalPaid.setText(cur  + String.format("%,.0f", summary.optDouble("total_paid",  0)));
                            tvTotalDue.setText(cur   + String.format("%,.0f", summary.optDouble("current_due", 0)));
                            // The count comes from the length of the sales array, not from any
                            // summary field.
                            tvSaleCount.setText(sales.length() + "টি লেনদেন");

                            // পূর্বের বাকি summary থেকে আনা হচ্ছে
                            double prevDue = summary.optDouble("previous_due", 0);
                            // previous_due is shown with two decimals, unlike the whole-number
                            // totals, so 1500.5 shows as "1,500.50". Zero or a negative value
                            // hides the row.
                            if (prevDue > 0) {
                                rowPrevDue.setVisibility(View.VISIBLE);
                                tvPrevDue.setText(cur + String.format("%,.2f", prevDue));
                                // The lambda captures prevDue, cur and name from this response, so
                                // the dialog caps payment at the due from the most recent load.
                                btnPayPrevDue.setOnClickListener(v ->
                                        showPrevDuePaymentDialog(prevDue, cur, name));
                            } else {
                                // The old click listener stays attached, but the button cannot be
                                // reached while its row is hidden.
                                rowPrevDue.setVisibility(View.GONE);
                            }

                            // Sales rows
                            salesContainer.removeAllViews();
                            // The container is cleared just before this check, so a reload after a
                            // payment replaces the rows instead of adding them twice.
                            if (sales.length() == 0) {
                                emptyLedger.setVisibility(View.VISIBLE);
                            } else {
                                emptyLedger.setVisibility(View.GONE);
                                for (int i = 0; i < sales.length(); i++) {
                                    JSONObject sale = sales.getJSONObject(i);
                                    // A divider follows every row except the last: with 3 sales, i
                                    // = 0 and i = 1 pass true and i = 2 passes false, giving 2
                                    // dividers.
                                    addSaleRow(sale, cur, i < sales.length() - 1);
                                }
                            }

                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> {
                        // On a network or HTTP error only a toast is shown; the content from the
                        // previous load stays on screen.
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
            // Volley delivers both callbacks on the main thread, so they can touch the views
            // directly.
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Builds one sale row in code. Each field is read with opt*, so a missing field gives 0 or ""
     * instead of throwing; a missing id gives sale id 0 for both the detail screen and the payment
     * request. The row is a vertical stack: a top line with invoice and date on the left and
     * amounts on the right, then an optional pay button.
     */
    private void addSaleRow(JSONObject sale, String cur, boolean showDivider) {
        try {
            int     saleId   = sale.optInt("id", 0);
            String  invNo    = sale.optString("invoice_number", "");
            String  date     = sale.optString("sale_date", "");
            double  total    = sale.optDouble("grand_total", 0);
            double  due      = sale.optDouble("due_amount", 0);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            // setPadding takes raw pixels, not dp, so this spacing changes with screen density;
            // the divider's 42 px insets match it.
            row.setPadding(42, 24, 42, 24);

            // Top part
            LinearLayout topRow = new LinearLayout(this);
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            topRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

            // Left
            LinearLayout left = new LinearLayout(this);
            left.setOrientation(LinearLayout.VERTICAL);
            // A width of 0 with weight 1 gives the left column all the leftover width, which
            // pushes the right column against the end edge.
            left.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            TextView tvInv = new TextView(this);
            tvInv.setText(invNo);
            // setTextSize with a single float is in sp, so these sizes follow the user's font
            // scale.
            tvInv.setTextSize(11);
            tvInv.setTextColor(0xFF1A237E);
            tvInv.setTypeface(null, android.graphics.Typeface.BOLD);

            TextView tvDate = new TextView(this);
            tvDate.setText(date);
            tvDate.setTextSize(9);
            tvDate.setTextColor(0xFFAAAAAA);

            left.addView(tvInv);
            left.addView(tvDate);

            // Right
            LinearLayout right = new LinearLayout(this);
            right.setOrientation(LinearLayout.VERTICAL);
            right.setGravity(android.view.Gravity.END);

            TextView tvTotal = new TextView(this);
            tvTotal.setText(cur + String.format("%,.0f", total));
            tvTotal.setTextSize(12);
            tvTotal.setTextColor(0xFF1A1A2E);
            tvTotal.setTypeface(null, android.graphics.Typeface.BOLD);

            TextView tvDueText = new TextView(this);
            // A due above zero is shown in red with its amount; zero or less counts as settled and
            // shows the green paid mark.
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

            // বাকি থাকলে পরিশোধ বাটন
            if (due > 0) {
                // Only sales with due above zero get this button, so settled sales offer no
                // payment action. The full-width row with END gravity aligns the chip to the
                // right.
                LinearLayout btnRow = new LinearLayout(this);
                LinearLayout.LayoutParams btnRowLp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Pixels again, separating the button from the amounts above it.
                btnRowLp.topMargin = 10;
                btnRow.setLayoutParams(btnRowLp);
                btnRow.setGravity(android.view.Gravity.END);

                TextView btnCollect = new TextView(this);
                btnCollect.setText("💰 পরিশোধ করুন");
                btnCollect.setTextSize(10);
                btnCollect.setTextColor(0xFF2E7D32);
                btnCollect.setTypeface(null, android.graphics.Typeface.BOLD);
                btnCollect.setBackgroundResource(R.drawable.chip_green);
                btnCollect.setPadding(28, 14, 28, 14);

                // The sale's due becomes the dialog's maxDue, so a payment can never be larger
                // than what this row showed.
                btnCollect.setOnClickListener(v ->
                        showPaymentDialog(saleId, due, cur, invNo));

                btnRow.addView(btnCollect);
                row.addView(btnRow);
            }

            // Navigate to detail on row click
            // A tap anywhere on the row opens the sale detail, and the pay button handles its own
            // taps inside the row.
            row.setOnClickListener(v -> {
                Intent i = new Intent(CustomerLedgerActivity.this, SaleDetailActivity.class);
                i.putExtra("sale_id", saleId);
                startActivity(i);
            });

            // The row is added before its divider, so the container holds row, divider, row and so
            // on, ending with a row.
            salesContainer.addView(row);

            // Divider
            if (showDivider) {
                // A 1 px line inset 42 px on each side, to line up with the row padding.
                View div = new View(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                lp.setMarginStart(42); lp.setMarginEnd(42);
                div.setLayoutParams(lp);
                div.setBackgroundColor(0xFFF5F5F5);
                salesContainer.addView(div);
            }

        } catch (Exception e) { e.printStackTrace(); }
    }

    // ============================================================
    // বাকি থাকা বিল পরিশোধ dialog
    // ============================================================
    private void showPaymentDialog(int saleId, double maxDue, String cur, String invNo) {
        // Creates a new Dialog on every tap. It uses the same dialog_payment layout as
        // showPrevDuePaymentDialog, but with a green theme, the invoice number as subtitle, and
        // the chip background left as the layout defines it.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_payment);

        // The window replaces the default frame with a white rounded background (40 px radius) and
        // takes 88% of the screen width: on a 1080 px wide screen, 1080 * 0.88 = 950.4, cast down
        // to 950 px.
        if (dialog.getWindow() != null) {
            GradientDrawable bg =
                    new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(40f);
            dialog.getWindow().setBackgroundDrawable(bg);
            dialog.getWindow().setLayout(
                    (int)(getResources().getDisplayMetrics().widthPixels * 0.88),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // These ids live in the dialog's content view, so they must be looked up on the dialog,
        // not on the activity.
        LinearLayout header         = dialog.findViewById(R.id.dialogHeader);
        TextView     tvTitle        = dialog.findViewById(R.id.tvDialogTitle);
        TextView     tvSubtitle     = dialog.findViewById(R.id.tvDialogSubtitle);
        ImageView    ivIcon         = dialog.findViewById(R.id.ivDialogIcon);
        TextView     tvDueLabel     = dialog.findViewById(R.id.tvDueLabel);
        TextView     tvDueAmount    = dialog.findViewById(R.id.tvDueAmount);
        TextView     tvDueChip      = dialog.findViewById(R.id.tvDueChip);
        EditText     etAmount       = dialog.findViewById(R.id.etPayAmount);
        TextView     btnQuick1      = dialog.findViewById(R.id.btnQuick1);
        TextView     btnQuick2      = dialog.findViewById(R.id.btnQuick2);
        TextView     btnQuickFull   = dialog.findViewById(R.id.btnQuickFull);
        TextView     btnCancel      = dialog.findViewById(R.id.btnDialogCancel);
        TextView     btnPay         = dialog.findViewById(R.id.btnDialogPay);

        // বাকি পরিশোধ = সবুজ theme
        header.setBackgroundColor(0xFF2E7D32);
        ivIcon.setImageResource(R.drawable.ic_money);
        tvTitle.setText("বাকি পরিশোধ করুন");
        tvSubtitle.setText(invNo);
        tvDueLabel.setText("মোট বাকি");
        tvDueAmount.setText(cur + String.format("%,.0f", maxDue));
        tvDueChip.setText("⚠ বাকি আছে");
        tvDueChip.setTextColor(0xFFC62828);
        btnPay.setBackgroundResource(R.drawable.btn_green_bg);
        btnPay.setTextColor(Color.WHITE);

        // Quick amounts are fixed and are not compared with the due until Pay is pressed: with a
        // due of 300, tapping 500 and then Pay gives the too-large toast.
        btnQuick1.setOnClickListener(v -> etAmount.setText("500"));
        btnQuick2.setOnClickListener(v -> etAmount.setText("1000"));
        // "Full" fills the field with the whole due, in two decimals with plain digits and without
        // grouping, so it parses back as a number.
        btnQuickFull.setOnClickListener(v -> etAmount.setText(String.format(Locale.US, "%.2f", maxDue)));
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Checks run in order: empty input, then parsing, where text that cannot be parsed counts
        // as 0, then a value of 0 or less, then a value above maxDue. "1,000" fails parseDouble
        // and is rejected as 0. An amount exactly equal to maxDue is accepted.
        btnPay.setOnClickListener(v -> {
            String amtStr = etAmount.getText().toString().trim();
            if (amtStr.isEmpty()) { Toast.makeText(this, "পরিমাণ দিন", Toast.LENGTH_SHORT).show(); return; }
            double amount;
            try { amount = Double.parseDouble(amtStr); } catch (NumberFormatException e) { amount = 0; }
            if (amount <= 0)       { Toast.makeText(this, "সঠিক পরিমাণ দিন", Toast.LENGTH_SHORT).show(); return; }
            if (amount > maxDue)   { Toast.makeText(this, "\u09aa\u09b0\u09bf\u09ae\u09be\u09a3 \u09ac\u09be\u0995\u09bf\u09b0 \u099a\u09c7\u09af\u09bc\u09c7 \u09ac\u09c7\u09b6\u09bf \u09b9\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7 \u09a8\u09be", Toast.LENGTH_SHORT).show(); return; }
            // The dialog closes before the request is sent; the result shows up only as a toast
            // and the reload that follows.
            dialog.dismiss();
            collectPayment(saleId, amount);
        });

        dialog.show();
    }

    // ============================================================
    // পূর্বের বাকি পরিশোধ dialog
    // ============================================================
    private void showPrevDuePaymentDialog(double maxDue, String cur, String customerName) {
        // Same layout, window sizing and validation as showPaymentDialog, but this one pays the
        // customer's older due: red theme, clipboard icon, customer name as subtitle, badge_due
        // chip background, and no sale id. A change to the validation has to be made in both
        // dialogs.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_payment);

        if (dialog.getWindow() != null) {
            GradientDrawable bg =
                    new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(40f);
            dialog.getWindow().setBackgroundDrawable(bg);
            dialog.getWindow().setLayout(
                    (int)(getResources().getDisplayMetrics().widthPixels * 0.88),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout header       = dialog.findViewById(R.id.dialogHeader);
        TextView     tvTitle      = dialog.findViewById(R.id.tvDialogTitle);
        TextView     tvSubtitle   = dialog.findViewById(R.id.tvDialogSubtitle);
        ImageView    ivIcon       = dialog.findViewById(R.id.ivDialogIcon);
        TextView     tvDueLabel   = dialog.findViewById(R.id.tvDueLabel);
        TextView     tvDueAmount  = dialog.findViewById(R.id.tvDueAmount);
        TextView     tvDueChip    = dialog.findViewById(R.id.tvDueChip);
        EditText     etAmount     = dialog.findViewById(R.id.etPayAmount);
        TextView     btnQuick1    = dialog.findViewById(R.id.btnQuick1);
        TextView     btnQuick2    = dialog.findViewById(R.id.btnQuick2);
        TextView     btnQuickFull = dialog.findViewById(R.id.btnQuickFull);
        TextView     btnCancel    = dialog.findViewById(R.id.btnDialogCancel);
        TextView     btnPay       = dialog.findViewById(R.id.btnDialogPay);

        // পূর্বের বাকি = লাল theme
        header.setBackgroundColor(0xFFC62828);
        ivIcon.setImageResource(R.drawable.ic_clipboard);
        tvTitle.setText("পূর্বের বাকি পরিশোধ");
        tvSubtitle.setText(customerName);
        tvDueLabel.setText("পূর্বের মোট বাকি");
        tvDueAmount.setText(cur + String.format("%,.0f", maxDue));
        tvDueChip.setText("পুরনো বাকি");
        tvDueChip.setBackgroundResource(R.drawable.badge_due);
        tvDueChip.setTextColor(0xFFC62828);
        btnPay.setBackgroundResource(R.drawable.btn_red_bg);
        btnPay.setTextColor(Color.WHITE);

        btnQuick1.setOnClickListener(v -> etAmount.setText("500"));
        btnQuick2.setOnClickListener(v -> etAmount.setText("1000"));
        // Same as the sale dialog: plain US digits with two decimals and no grouping, so the
        // amount parses back cleanly.
        btnQuickFull.setOnClickListener(v -> etAmount.setText(String.format(Locale.US, "%.2f", maxDue)));
        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // The checks match the sale dialog's, with the previous due from the last load as the cap.
        btnPay.setOnClickListener(v -> {
            String amtStr = etAmount.getText().toString().trim();
            if (amtStr.isEmpty()) { Toast.makeText(this, "পরিমাণ দিন", Toast.LENGTH_SHORT).show(); return; }
            double amount;
            try { amount = Double.parseDouble(amtStr); } catch (NumberFormatException e) { amount = 0; }
            if (amount <= 0)      { Toast.makeText(this, "সঠিক পরিমাণ দিন", Toast.LENGTH_SHORT).show(); return; }
            if (amount > maxDue)  { Toast.makeText(this, "\u09aa\u09b0\u09bf\u09ae\u09be\u09a3 \u09ac\u09be\u0995\u09bf\u09b0 \u099a\u09c7\u09af\u09bc\u09c7 \u09ac\u09c7\u09b6\u09bf \u09b9\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7 \u09a8\u09be", Toast.LENGTH_SHORT).show(); return; }
            dialog.dismiss();
            // The amount is charged against the customerId field, not against any sale.
            collectPrevDuePayment(amount);
        });

        dialog.show();
    }

    // ============================================================
    // বিল due পরিশোধ API
    // ============================================================
    private void collectPayment(int saleId, double amount) {
        progressBar.setVisibility(View.VISIBLE);
        final String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("sale_id", saleId);
            // amount is sent as a JSON number, e.g. 250.0 for a typed "250".
            body.put("amount",  amount);

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST, "https://backend.example/api/collect_payment.php", body,
                    response -> {
                        progressBar.setVisibility(View.GONE);
                        try {
                            if (response.getBoolean("success")) {
                                Toast.makeText(this, "\u2713 \u09aa\u09b0\u09bf\u09b6\u09cb\u09a7 \u09b8\u09ab\u09b2 \u09b9\u09af\u09bc\u09c7\u099b\u09c7!", Toast.LENGTH_SHORT).show();
                                // Nothing is updated locally; the totals, the previous-due row and
                                // the sale rows all come from this fresh load.
                                loadLedger();
                            } else {
                                // optString gives "" when the server sends no message, so the
                                // toast would be empty.
                                Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> {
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
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) {
            // Without this the spinner shown at the top of the method would stay visible, since no
            // callback will ever run.
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // ============================================================
    // পূর্বের বাকি পরিশোধ API
    // ============================================================
    private void collectPrevDuePayment(double amount) {
        progressBar.setVisibility(View.VISIBLE);
        final String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("customer_id", customerId);
            body.put("amount",      amount);

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST, "https://backend.example/api/collect_prev_due.php", body,
                    response -> {
                        progressBar.setVisibility(View.GONE);
                        try {
                            if (response.getBoolean("success")) {
                                Toast.makeText(this, "\u2713 \u09aa\u09c2\u09b0\u09cd\u09ac\u09c7\u09b0 \u09ac\u09be\u0995\u09bf \u09aa\u09b0\u09bf\u09b6\u09cb\u09a7 \u09b9\u09af\u09bc\u09c7\u099b\u09c7!", Toast.LENGTH_SHORT).show();
                                // The reload brings back the new previous_due; once it reaches 0
                                // the row hides.
                                loadLedger();
                            } else {
                                Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> {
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
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) {
            // Hides the spinner and shows the exception text, as collectPayment does.
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
