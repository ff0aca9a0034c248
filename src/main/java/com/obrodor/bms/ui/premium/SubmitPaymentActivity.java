/*
 * Collects a manual mobile-payment submission for a premium package and posts it to the server.
 * onCreate parses the package and per-method payment details from intent extras and fills the
 * header, then buildPayMethods draws one chip per usable method. Tapping a chip records
 * selectedMethod, redraws the chips and calls showPayInfo to show that method's number and
 * transfer type. submit checks the inputs, sends them with the session token, and closes the
 * screen only when the server reports success.
 */
package com.obrodor.bms.ui.premium;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Map;

import org.json.JSONObject;

public class SubmitPaymentActivity extends AppCompatActivity {

    private ProgressBar      progressBar;
    private LinearLayout     payMethodContainer, payInfoBox, btnSubmit;
    private TextView         tvPackageName, tvPayNumber, tvPayType, tvAmount;
    private EditText         etTransactionId, etSenderNumber;
    private SessionManager   session;

    /**
     * Both come from JSON strings in intent extras; paymentInfo is keyed by method id, and each
     * entry holds a "number" and a "type".
     */
    private JSONObject packageData, paymentInfo;
    /**
     * Empty until a chip is tapped, and submit refuses to send while it is empty; once set it
     * always holds one of the METHODS ids.
     */
    private String selectedMethod = "";

    /**
     * Parallel arrays: METHOD_LABELS[i] is the chip text for METHODS[i], and the METHODS id is
     * what gets sent as payment_method.
     */
    private static final String[] METHODS = {"bkash","nagad","rocket"};
    private static final String[] METHOD_LABELS = {"বিকাশ","নগদ","রকেট"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_payment);
        getWindow().setStatusBarColor(0xFF1565C0);
        session = new SessionManager(this);

        try {
            // A missing or malformed package_data extra is caught and leaves packageData null, so
            // the header stays unfilled; payment_info is optional, and without it all three
            // methods are offered.
            packageData = new JSONObject(getIntent().getStringExtra("package_data"));
            String piStr = getIntent().getStringExtra("payment_info");
            if (piStr != null) paymentInfo = new JSONObject(piStr);
        } catch (Exception e) { e.printStackTrace(); }

        progressBar       = findViewById(R.id.progressBar);
        payMethodContainer= findViewById(R.id.payMethodContainer);
        payInfoBox        = findViewById(R.id.payInfoBox);
        btnSubmit         = findViewById(R.id.btnSubmit);
        tvPackageName     = findViewById(R.id.tvPackageName);
        tvPayNumber       = findViewById(R.id.tvPayNumber);
        tvPayType         = findViewById(R.id.tvPayType);
        tvAmount          = findViewById(R.id.tvAmount);
        etTransactionId   = findViewById(R.id.etTransactionId);
        etSenderNumber    = findViewById(R.id.etSenderNumber);

        if (packageData != null) {
            // Missing keys fall back to an empty name and 30 days; a price of 1200.0 formatted
            // with %.0f shows as ৳1200.
            tvPackageName.setText("⭐ " + packageData.optString("name","") + " — " + packageData.optInt("duration_days",30)+" দিন");
            tvAmount.setText("৳" + String.format("%.0f", packageData.optDouble("price",0)));
        }

        buildPayMethods();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSubmit.setOnClickListener(v -> submit());
    }

    private void buildPayMethods() {
        // Chips are rebuilt from scratch on every selection so the highlight moves; clearing first
        // keeps old chips from piling up.
        payMethodContainer.removeAllViews();
        for (int i = 0; i < METHODS.length; i++) {
            String method = METHODS[i];
            // Only show methods with number set
            if (paymentInfo != null) {
                JSONObject info = paymentInfo.optJSONObject(method);
                // When paymentInfo exists, a method with no entry or an empty number is skipped,
                // e.g. a nagad entry whose number is "" gets no chip.
                if (info == null || info.optString("number","").isEmpty()) continue;
            }
            TextView chip = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(6);
            chip.setLayoutParams(lp);
            chip.setText(METHOD_LABELS[i]);
            chip.setTextSize(11);
            chip.setTypeface(null, Typeface.BOLD);
            chip.setPadding(24,10,24,10);
            boolean sel = method.equals(selectedMethod);
            chip.setBackgroundResource(sel ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
            chip.setTextColor(sel ? 0xFFFFFFFF : 0xFF888888);
            // The lambda captures this iteration's method id; the tap redraws the chips before
            // filling the info box.
            chip.setOnClickListener(v -> { selectedMethod = method; buildPayMethods(); showPayInfo(method); });
            payMethodContainer.addView(chip);
        }
    }

    private void showPayInfo(String method) {
        // With no paymentInfo or no entry for the method, the info box is left exactly as it was.
        if (paymentInfo == null) return;
        JSONObject info = paymentInfo.optJSONObject(method);
        if (info == null) return;
        String number = info.optString("number","");
        String type   = info.optString("type","send_money");
        // Only cash_out and merchant_pay get their own label; any other or missing type reads as
        // Send Money.
        String typeBn = type.equals("cash_out")?"Cash Out":type.equals("merchant_pay")?"Merchant Pay":"Send Money";

        tvPayNumber.setText(number);
        tvPayType.setText(typeBn + " করুন — নম্বর কপি করতে ট্যাপ করুন");
        payInfoBox.setVisibility(View.VISIBLE);

        // The listener is replaced on each call, so a tap copies the number of the most recently
        // selected method.
        tvPayNumber.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("number", number);
            cm.setPrimaryClip(clip);
            Toast.makeText(this, "✓ নম্বর কপি হয়েছে!", Toast.LENGTH_SHORT).show();
        });
    }

    private void submit() {
        // Checks run in order (method, transaction id, sender number); the first failure shows a
        // toast and returns without any request.
        if (selectedMethod.isEmpty()) { Toast.makeText(this,"পেমেন্ট মেথড সিলেক্ট করুন",Toast.LENGTH_SHORT).show(); return; }
        String trxId  = etTransactionId.getText().toString().trim();
        String sender = etSenderNumber.getText().toString().trim();
        if (trxId.isEmpty())  { Toast.makeText(this,"ট্রানজেকশন ID দিন",Toast.LENGTH_SHORT).show(); return; }
        if (sender.isEmpty()) { Toast.makeText(this,"আপনার নম্বর দিন",Toast.LENGTH_SHORT).show(); return; }

        // The button is dimmed until the success, error or exception path restores its alpha.
        progressBar.setVisibility(View.VISIBLE); btnSubmit.setAlpha(0.7f);
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            // Package id and amount come from packageData, not from user input, and default to 0
            // when the keys are absent.
            body.put("package_id",     packageData.optInt("id",0));
            body.put("amount",         packageData.optDouble("price",0));
            body.put("payment_method", selectedMethod);
            body.put("transaction_id", trxId);
            body.put("sender_number",  sender);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, "https://bizledger.example/api/submit_payment.php", body,
                response -> {
                    progressBar.setVisibility(View.GONE); btnSubmit.setAlpha(1f);
                    try {
                        Toast.makeText(this, response.optString("message"), Toast.LENGTH_LONG).show();
                        // The server message is shown either way; the screen closes only on
                        // success true, and a missing success key throws, is caught, and keeps the
                        // screen open.
                        if (response.getBoolean("success")) finish();
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> { progressBar.setVisibility(View.GONE); btnSubmit.setAlpha(1f);
                    Toast.makeText(this,"ইন্টারনেট সমস্যা",Toast.LENGTH_SHORT).show(); }
            ) {
                @Override public Map<String,String> getHeaders() throws AuthFailureError {
                    // The session token is sent as the raw Authorization header value.
                    Map<String,String> h = new HashMap<>(); h.put("Authorization",token); h.put("Content-Type","application/json"); return h; }
            };
            // Queued on the shared app-wide Volley queue; Volley delivers the callbacks on the
            // main thread, so they can touch views directly.
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { progressBar.setVisibility(View.GONE); btnSubmit.setAlpha(1f); Toast.makeText(this,"Error: "+e.getMessage(),Toast.LENGTH_SHORT).show(); }
    }
}
