/*
 * Edit screen for the payment side of one sale. It fetches the sale by the id passed in the
 * intent, fills the form, and posts the edited date, payment method, paid amount and notes back to
 * the server. grandTotal, selectedPayMethod and selectedDate are shared state: loadSale writes all
 * three, the chips and the date picker change the last two, calculateDue reads grandTotal on every
 * keystroke in the paid field, and updateSale sends the current values. The due figures mean
 * nothing until loadSale finishes, because grandTotal stays 0 until then. A successful update
 * returns RESULT_OK and closes the screen.
 */
package com.obrodor.bms.ui.sales;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class EditSaleActivity extends AppCompatActivity {

    private SessionManager session;
    /**
     * Falls back to 0 when the launching intent carries no sale_id extra, and that 0 is then sent
     * to both endpoints as is.
     */
    private int saleId;
    /**
     * The total that the due is measured against. It stays 0 until loadSale fills it, so any paid
     * amount shows a due of 0 before the load.
     */
    private double grandTotal = 0;
    /**
     * The key sent as payment_method. It starts as the first PAY_METHODS entry and is replaced by
     * the server value on load.
     */
    private String selectedPayMethod = "cash";
    /**
     * Empty until a load or a picker choice sets it, and updateSale refuses to send while it is
     * empty.
     */
    private String selectedDate = "";

    private TextView tvInvoiceNo, tvGrandTotal, tvPaidStrip, tvDueStrip, tvSaleDate, tvDueCalc;
    private EditText etPaidAmount, etNotes;
    private LinearLayout payMethodContainer, btnUpdate, btnCancel, btnBack;
    private ProgressBar progressBar;

    /**
     * Parallel to PAY_LABELS by index: entry i here is the value sent, and entry i there is the
     * chip text, so both arrays must keep the same length and order.
     */
    private static final String[] PAY_METHODS = {"cash","bkash","nagad","rocket","bank"};
    private static final String[] PAY_LABELS  = {"নগদ","বিকাশ","নগদ মোবাইল","রকেট","ব্যাংক"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sale);
        getWindow().setStatusBarColor(0xFF1A237E);

        session = new SessionManager(this);
        saleId  = getIntent().getIntExtra("sale_id", 0);

        progressBar         = findViewById(R.id.progressBar);
        tvInvoiceNo         = findViewById(R.id.tvInvoiceNo);
        tvGrandTotal        = findViewById(R.id.tvGrandTotal);
        tvPaidStrip         = findViewById(R.id.tvPaidStrip);
        tvDueStrip          = findViewById(R.id.tvDueStrip);
        tvSaleDate          = findViewById(R.id.tvSaleDate);
        tvDueCalc           = findViewById(R.id.tvDueCalc);
        etPaidAmount        = findViewById(R.id.etPaidAmount);
        etNotes             = findViewById(R.id.etNotes);
        payMethodContainer  = findViewById(R.id.payMethodContainer);
        btnUpdate           = findViewById(R.id.btnUpdate);
        btnCancel           = findViewById(R.id.btnCancel);
        btnBack             = findViewById(R.id.btnBack);

        btnBack.setOnClickListener(v -> finish());
        btnCancel.setOnClickListener(v -> finish());
        btnUpdate.setOnClickListener(v -> updateSale());
        tvSaleDate.setOnClickListener(v -> showDatePicker());

        // Recomputes the due on every edit, including the setText call that loadSale makes from
        // code.
        etPaidAmount.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a){}
            public void onTextChanged(CharSequence s, int st, int b, int c){ calculateDue(); }
            public void afterTextChanged(Editable s){}
        });

        // Draws the chips once with the default method so the row is not empty while the request
        // runs; loadSale redraws them with the stored method.
        buildPayMethods();
        loadSale();
    }

    /**
     * Rebuilds the whole chip row on each call, so the selection is shown by redrawing rather than
     * by toggling one chip. The chip whose key equals selectedPayMethod gets the primary
     * background and white text, and the rest get the badge style. A method value not in
     * PAY_METHODS highlights no chip but is still kept and sent.
     */
    private void buildPayMethods() {
        payMethodContainer.removeAllViews();
        for (int i = 0; i < PAY_METHODS.length; i++) {
            final String method = PAY_METHODS[i];
            TextView chip = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(6); lp.bottomMargin = 6;
            chip.setLayoutParams(lp);
            chip.setText(PAY_LABELS[i]);
            chip.setTextSize(14f);
            chip.setPadding(28, 18, 28, 18);
            boolean sel = method.equals(selectedPayMethod);
            chip.setBackgroundResource(sel ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
            chip.setTextColor(sel ? 0xFFFFFFFF : 0xFF888888);
            // Captures the loop's method so each chip sets its own key, then redraws to move the
            // highlight.
            chip.setOnClickListener(v -> {
                selectedPayMethod = method;
                buildPayMethods();
            });
            payMethodContainer.addView(chip);
        }
    }

    private void showDatePicker() {
        // The picker opens at the device's current date, not at the sale's stored date.
        Calendar cal = Calendar.getInstance();
        new DatePickerDialog(this, (view, year, month, day) -> {
            // DatePickerDialog counts months from 0, hence month + 1. %02d pads month 3 and day 7
            // to 03 and 07, and Locale.US keeps the digits ASCII for the server.
            selectedDate = String.format(Locale.US, "%d-%02d-%02d", year, month + 1, day);
            tvSaleDate.setText(selectedDate);
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Due is total minus paid, floored at 0: with grandTotal 1500, typing 1000 gives 500, and
     * typing 2000 gives 0 rather than -500. An empty field counts as 0 paid. Text that does not
     * parse as a number, such as a lone ".", throws inside the try and leaves the labels showing
     * their previous values.
     */
    private void calculateDue() {
        try {
            String s = etPaidAmount.getText().toString().trim();
            double paid = s.isEmpty() ? 0 : Double.parseDouble(s);
            double due  = Math.max(0, grandTotal - paid);
            String cur  = session.getCurrency();
            tvDueCalc.setText(cur + String.format("%,.2f", due));
            // Uses one colour while something is still owed and another when nothing is.
            tvDueCalc.setTextColor(due > 0 ? 0xFFC62828 : 0xFF2E7D32);
            tvDueStrip.setText(cur + String.format("%,.2f", due));
            tvDueStrip.setTextColor(due > 0 ? 0xFFFF8A80 : 0xFF69F0AE);
            tvPaidStrip.setText(cur + String.format("%,.2f", paid));
        } catch (Exception ignored) {}
    }

    private void loadSale() {
        progressBar.setVisibility(View.VISIBLE);
        final String token = session.getToken();
        try {
            JSONObject params = new JSONObject();
            params.put("sale_id", saleId);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                "https://shop.example/api/sale_detail.php", params,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    try {
                        // A false success flag stops here with no message and leaves the form
                        // unfilled.
                        if (!response.getBoolean("success")) return;
                        JSONObject sale = response.getJSONObject("data").getJSONObject("sale");
                        String cur = session.getCurrency();
                        // Set before etPaidAmount.setText below, because that call fires the text
                        // watcher, which computes the due from grandTotal.
                        grandTotal = sale.optDouble("grand_total", 0);
                        double paid = sale.optDouble("paid_amount", 0);
                        double due  = sale.optDouble("due_amount", 0);
                        tvInvoiceNo.setText(sale.optString("invoice_number",""));
                        tvGrandTotal.setText(cur + String.format("%,.2f", grandTotal));
                        tvPaidStrip.setText(cur + String.format("%,.2f", paid));
                        tvDueStrip.setText(cur + String.format("%,.2f", due));
                        tvDueStrip.setTextColor(due > 0 ? 0xFFFF8A80 : 0xFF69F0AE);
                        // The stored date is taken as is, so an untouched form resubmits the same
                        // date.
                        selectedDate = sale.optString("sale_date","");
                        tvSaleDate.setText(selectedDate);
                        etPaidAmount.setText(String.format(Locale.US, "%.2f", paid));
                        etNotes.setText(sale.optString("notes",""));
                        // Redrawn right after this so the chip for the stored method is
                        // highlighted.
                        selectedPayMethod = sale.optString("payment_method","cash");
                        buildPayMethods();
                        // Recomputes the due labels from grandTotal and the paid field. As a
                        // result, tvDueStrip ends up showing that computed due rather than the
                        // due_amount written a few lines above.
                        calculateDue();
                    } catch (Exception e) {
                        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
                }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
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
     * Sends only the date, method, paid amount and notes. The paid amount is whatever was typed
     * and is not clamped to grandTotal.
     */
    private void updateSale() {
        String paidStr = etPaidAmount.getText().toString().trim();
        if (paidStr.isEmpty()) { Toast.makeText(this, "পরিশোধের পরিমাণ দিন", Toast.LENGTH_SHORT).show(); return; }
        if (selectedDate.isEmpty()) { Toast.makeText(this, "তারিখ বাছাই করুন", Toast.LENGTH_SHORT).show(); return; }

        progressBar.setVisibility(View.VISIBLE);
        // Dims the button while the request is in flight; every response, error and exception path
        // sets it back to 1.
        btnUpdate.setAlpha(0.7f);
        final String token = session.getToken();
        try {
            JSONObject params = new JSONObject();
            params.put("sale_id",        saleId);
            params.put("sale_date",      selectedDate);
            params.put("payment_method", selectedPayMethod);
            // A non-numeric entry throws here and is caught below, which resets the progress bar
            // and the button alpha.
            params.put("paid_amount",    Double.parseDouble(paidStr));
            params.put("notes",          etNotes.getText().toString().trim());

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                "https://shop.example/api/edit_sale.php", params,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    btnUpdate.setAlpha(1f);
                    try {
                        if (response.getBoolean("success")) {
                            Toast.makeText(this, "✓ আপডেট হয়েছে!", Toast.LENGTH_SHORT).show();
                            // Lets the launching activity know the sale changed before this screen
                            // closes.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // When the update is refused, the server's message is shown and the
                            // form stays open for another try.
                            Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    btnUpdate.setAlpha(1f);
                    Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
                }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String,String> h = new HashMap<>();
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) {
            progressBar.setVisibility(View.GONE);
            btnUpdate.setAlpha(1f);
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
