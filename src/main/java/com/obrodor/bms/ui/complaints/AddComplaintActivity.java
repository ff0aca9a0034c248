/*
 * Collects one complaint and posts it as JSON to add_complaint.php with the session token. The
 * type comes from chips that buildTypes redraws on every tap from the selectedType field. save
 * validates the input, locks the save button and sends the request. Every outcome (success, server
 * refusal, network error or a failure while building the body) unlocks the button again. A refusal
 * flagged premium_required hands the user to MainActivity's premium screen.
 */
package com.obrodor.bms.ui.complaints;

import android.content.Intent;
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
import com.obrodor.bms.MainActivity;
import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Adds a complaint: a type chip, the details and the loss amount. Reports RESULT_OK to the caller
 * on success.
 */
public class AddComplaintActivity extends AppCompatActivity {
    private SessionManager session;
    private ProgressBar progressBar;
    private LinearLayout btnSave, typeContainer;
    private EditText etDetails, etLossAmount;

    /**
     * The label of the selected chip is sent as complaint_type.
     */
    private static final String[] TYPES = {"পণ্য নষ্ট", "ভুল ডেলিভারি", "দাম নিয়ে", "সার্ভিস", "অন্যান্য"};
    /**
     * Defaults to the first label, so a type is always sent even if no chip is tapped.
     */
    private String selectedType = TYPES[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_complaint);
        getWindow().setStatusBarColor(0xFF1A237E);
        session = new SessionManager(this);

        progressBar   = findViewById(R.id.progressBar);
        btnSave       = findViewById(R.id.btnSave);
        typeContainer = findViewById(R.id.typeContainer);
        etDetails     = findViewById(R.id.etDetails);
        etLossAmount  = findViewById(R.id.etLossAmount);

        // At this point selectedType still holds its default, so the first chip is drawn
        // highlighted.
        buildTypes();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> save());
    }

    /**
     * All chips are rebuilt so that exactly the chip matching selectedType is highlighted.
     */
    private void buildTypes() {
        typeContainer.removeAllViews();
        for (String type : TYPES) {
            TextView chip = new TextView(this);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margin and padding values are raw pixels, not density-independent units.
            p.setMarginEnd(6); chip.setLayoutParams(p);
            chip.setText(type); chip.setTextSize(14);
            chip.setPadding(22, 9, 22, 9);
            chip.setTypeface(null, android.graphics.Typeface.BOLD);
            boolean sel = type.equals(selectedType);
            chip.setBackgroundResource(sel ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
            chip.setTextColor(sel ? 0xFFFFFFFF : 0xFF888888);
            // A tap stores that chip's label and redraws all five chips. Tapping the chip that is
            // already selected redraws them unchanged.
            chip.setOnClickListener(v -> { selectedType = type; buildTypes(); });
            typeContainer.addView(chip);
        }
    }

    private void save() {
        // The text is trimmed, so details made only of spaces count as empty and block the save.
        String details = etDetails.getText().toString().trim();
        if (details.isEmpty()) { Toast.makeText(this, "বিবরণ দিন", Toast.LENGTH_SHORT).show(); return; }
        double loss = 0;
        // Empty or unparseable input is sent as 0.
        try { loss = Double.parseDouble(etLossAmount.getText().toString()); } catch (Exception ignored) {}

        // Dimming and disabling the button keeps a second tap from sending a second request while
        // one is in flight.
        progressBar.setVisibility(View.VISIBLE); btnSave.setAlpha(0.7f); btnSave.setEnabled(false);
        final String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("complaint_type", selectedType);
            body.put("details", details);
            body.put("loss_amount", loss);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://app.example/api/add_complaint.php", body,
                    response -> {
                        // The button is restored before the reply is checked, so the user can
                        // retry after a refusal.
                        progressBar.setVisibility(View.GONE); btnSave.setAlpha(1f); btnSave.setEnabled(true);
                        try {
                            if (response.getBoolean("success")) {
                                Toast.makeText(this, "✓ অভিযোগ যোগ হয়েছে!", Toast.LENGTH_SHORT).show();
                                // The result is set before finish, so the caller receives
                                // RESULT_OK.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                JSONObject data = response.optJSONObject("data");
                                // Complaints are a premium feature: the user is sent to
                                // MainActivity with open_premium set, and this screen is closed.
                                if (data != null && data.optBoolean("premium_required")) {
                                    Toast.makeText(this, response.optString("message"), Toast.LENGTH_LONG).show();
                                    Intent i = new Intent(this, MainActivity.class);
                                    i.putExtra("open_premium", true);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                } else {
                                    // Any other refusal only shows the server's message, and the
                                    // form stays filled for another try.
                                    Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> { progressBar.setVisibility(View.GONE); btnSave.setAlpha(1f); btnSave.setEnabled(true);
                        Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show(); }
            ) {
                @Override public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>(); h.put("Authorization", token); h.put("Content-Type", "application/json"); return h;
                }
            };
            // If building the body throws before this line, the final catch restores the button
            // and shows the exception's message.
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { progressBar.setVisibility(View.GONE); btnSave.setAlpha(1f); btnSave.setEnabled(true); Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }
}
