/*
 * Collects a business profile (name, phone, address, email and one of three business types) and
 * posts it as JSON to a setup endpoint, with the session token in the Authorization header.
 * onCreate wires the views, then selectType paints the type buttons and records the choice in
 * selectedType, which submitSetup later reads into the request body. On a successful reply the
 * business name is saved to the session and the app restarts at MainActivity with a cleared task;
 * otherwise the server's message is shown and the form stays open. Once a request starts, the
 * progress bar and the dimmed submit button are reset on every outcome.
 */
package com.obrodor.bms.ui.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obrodor.bms.MainActivity;
import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BusinessSetupActivity extends AppCompatActivity {

    private EditText etBizName, etPhone, etAddress, etEmail;
    private LinearLayout btnSubmit, btnRetail, btnWholesale, btnService;
    private ProgressBar progressBar;
    private SessionManager session;
    /**
     * Defaults to "retail", matching the initial highlight, and is sent as business_type exactly
     * as stored.
     */
    private String selectedType = "retail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_setup);

        getWindow().setStatusBarColor(0xFF1A237E);

        session = new SessionManager(this);

        initViews();
        // Must run after initViews, since selectType dereferences the three button fields.
        selectType("retail");
    }

    private void initViews() {
        progressBar = findViewById(R.id.progressBar);
        etBizName = findViewById(R.id.etBizName);
        etPhone = findViewById(R.id.etPhone);
        etAddress = findViewById(R.id.etAddress);
        etEmail = findViewById(R.id.etEmail);
        btnSubmit = findViewById(R.id.btnSubmit);
        btnRetail = findViewById(R.id.btnRetail);
        btnWholesale = findViewById(R.id.btnWholesale);
        btnService = findViewById(R.id.btnService);

        btnRetail.setOnClickListener(v -> selectType("retail"));
        btnWholesale.setOnClickListener(v -> selectType("wholesale"));
        btnService.setOnClickListener(v -> selectType("service"));
        btnSubmit.setOnClickListener(v -> submitSetup());
    }

    /**
     * All three buttons are reset before one is highlighted, so exactly one looks selected. Any
     * value other than "wholesale" or "service" highlights retail, but selectedType still keeps
     * the raw value passed in.
     */
    private void selectType(String type) {
        selectedType = type;
        // Reset all
        resetTypeBtn(btnRetail, "খুচরা");
        resetTypeBtn(btnWholesale, "পাইকারি");
        resetTypeBtn(btnService, "সার্ভিস");

        // Highlight selected
        LinearLayout selected;
        String label;
        switch (type) {
            case "wholesale":
                selected = btnWholesale;
                label = "পাইকারি";
                break;
            case "service":
                selected = btnService;
                label = "সার্ভিস";
                break;
            default:
                selected = btnRetail;
                label = "খুচরা";
                break;
        }
        highlightTypeBtn(selected, label);
    }

    /**
     * Assumes each type button's first child is a TextView; any other child type throws
     * ClassCastException. The radius is 12 dp in pixels, e.g. density 2.0 gives 24 px.
     */
    private void resetTypeBtn(LinearLayout btn, String label) {
        // A fresh drawable each call, so the buttons never share one mutable background.
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xFFF4F6FA);
        bg.setCornerRadius(12 * getResources().getDisplayMetrics().density);
        btn.setBackground(bg);
        ((android.widget.TextView) btn.getChildAt(0)).setTextColor(0xFF555555);
        ((android.widget.TextView) btn.getChildAt(0)).setText(label);
    }

    /**
     * Same shape and radius as resetTypeBtn, with the selected fill and white text.
     */
    private void highlightTypeBtn(LinearLayout btn, String label) {
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xFF1A237E);
        bg.setCornerRadius(12 * getResources().getDisplayMetrics().density);
        btn.setBackground(bg);
        ((android.widget.TextView) btn.getChildAt(0)).setTextColor(0xFFFFFFFF);
        ((android.widget.TextView) btn.getChildAt(0)).setText(label);
    }

    private void submitSetup() {
        String bizName = etBizName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String address = etAddress.getText().toString().trim();
        String email = etEmail.getText().toString().trim();

        // Only name and phone are required; an empty address or email is sent as an empty string.
        if (bizName.isEmpty()) {
            etBizName.setError("ব্যবসার নাম দিন");
            return;
        }
        if (phone.isEmpty()) {
            etPhone.setError("ফোন নম্বর দিন");
            return;
        }

        // The submit button is only dimmed, not disabled, so it can still be tapped while a
        // request is pending.
        progressBar.setVisibility(View.VISIBLE);
        btnSubmit.setAlpha(0.7f);

        // Read once here and captured by the anonymous request's getHeaders, which needs an
        // effectively final value.
        final String token = session.getToken();

        try {
            JSONObject body = new JSONObject();
            body.put("business_name", bizName);
            body.put("phone", phone);
            body.put("address", address);
            body.put("email", email);
            body.put("business_type", selectedType);

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://shopbooks.example/api/setup_business.php",
                    body,
                    response -> {
                        progressBar.setVisibility(View.GONE);
                        btnSubmit.setAlpha(1f);
                        try {
                            // getBoolean throws if "success" is missing; the catch below then only
                            // logs, leaving the form open with no message.
                            if (response.getBoolean("success")) {
                                // Save business name to session
                                String bizNameSaved = response.getJSONObject("data")
                                        .optString("business_name", bizName);
                                // Uses the server's business_name when present and falls back to
                                // the typed name; a missing "data" object throws before this
                                // point.
                                session.saveBizName(bizNameSaved);

                                Toast.makeText(this, "বিজনেস সেটআপ সম্পন্ন! 🎉",
                                        Toast.LENGTH_SHORT).show();

                                // Go to Main
                                Intent intent = new Intent(this, MainActivity.class);
                                // NEW_TASK with CLEAR_TASK removes this screen and everything
                                // beneath it, so Back cannot return to setup.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                // optString yields an empty string when the reply has no
                                // "message".
                                Toast.makeText(this, response.optString("message"),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        progressBar.setVisibility(View.GONE);
                        btnSubmit.setAlpha(1f);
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

            // Volley sends asynchronously and delivers the callbacks above on the main thread,
            // which is why they can touch views directly.
            AppController.getInstance().getRequestQueue().add(req);

        } catch (Exception e) {
            // Reached only if building the body or request fails, so the loading state is undone
            // here.
            progressBar.setVisibility(View.GONE);
            btnSubmit.setAlpha(1f);
            e.printStackTrace();
        }
    }
}
