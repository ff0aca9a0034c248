/*
 * Adds a new supplier or edits an existing one, choosing by whether a positive supplier_id extra
 * arrives. In edit mode the fields are prefilled from a JSON string extra, the previous-due input
 * is hidden, and save posts supplier_id to the edit endpoint; in add mode it posts previous_due to
 * the add endpoint instead. save disables the button for the whole request and re-enables it on
 * every reply or failure. A successful reply returns RESULT_OK and closes the screen, while a
 * reply whose data flags premium_required opens MainActivity with open_premium set.
 */
package com.obrodor.bms.ui.suppliers;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class AddSupplierActivity extends AppCompatActivity {

    private EditText etName, etCompany, etPhone, etAddress, etPreviousDue;
    private LinearLayout btnSave;
    private android.widget.TextView tvTitle;
    private ProgressBar progressBar;
    private SessionManager session;
    /**
     * 0 when the extra is absent; together with isEdit, any value of 0 or below means add mode.
     */
    private int supplierId = 0;
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_supplier);
        getWindow().setStatusBarColor(0xFF1A237E);
        session = new SessionManager(this);

        supplierId = getIntent().getIntExtra("supplier_id", 0);
        isEdit = supplierId > 0;

        progressBar   = findViewById(R.id.progressBar);
        tvTitle       = findViewById(R.id.tvTitle);
        btnSave       = findViewById(R.id.btnSave);
        etName        = findViewById(R.id.etName);
        etCompany     = findViewById(R.id.etCompany);
        etPhone       = findViewById(R.id.etPhone);
        etAddress     = findViewById(R.id.etAddress);
        etPreviousDue = findViewById(R.id.etPreviousDue);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> save());

        if (isEdit) {
            tvTitle.setText("সাপ্লায়ার এডিট করুন");
            // Previous due is sent only when adding, so the input and its label are hidden when
            // editing.
            etPreviousDue.setVisibility(android.view.View.GONE);
            findViewById(R.id.tvPrevDueLabel).setVisibility(android.view.View.GONE);
            loadData();
        }
    }

    private void loadData() {
        try {
            String data = getIntent().getStringExtra("supplier_data");
            // Without supplier_data the fields stay blank, but the screen remains in edit mode and
            // save still targets the edit endpoint.
            if (data == null) return;
            JSONObject s = new JSONObject(data);
            // optString with an empty default blanks a missing key instead of throwing.
            etName.setText(s.optString("name", ""));
            etCompany.setText(s.optString("company_name", ""));
            etPhone.setText(s.optString("phone", ""));
            etAddress.setText(s.optString("address", ""));
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void save() {
        String name = etName.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "নাম দিন", Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar.setVisibility(android.view.View.VISIBLE);
        // Disabling blocks a second tap from sending a duplicate request while one is pending.
        btnSave.setAlpha(0.7f); btnSave.setEnabled(false);
        final String token = session.getToken();

        try {
            JSONObject body = new JSONObject();
            body.put("name", name);
            body.put("company_name", etCompany.getText().toString().trim());
            body.put("phone", etPhone.getText().toString().trim());
            body.put("address", etAddress.getText().toString().trim());

            String url;
            if (isEdit) {
                body.put("supplier_id", supplierId);
                url = "https://shopbooks.example/api/edit_supplier.php";
            } else {
                // Empty or non-numeric input leaves this at 0: "1500.5" sends 1500.5, while "" or
                // "abc" sends 0.
                double prevDue = 0;
                try { prevDue = Double.parseDouble(etPreviousDue.getText().toString()); }
                catch (Exception ignored) {}
                body.put("previous_due", prevDue);
                url = "https://shopbooks.example/api/add_supplier.php";
            }

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, body,
                    response -> {
                        progressBar.setVisibility(android.view.View.GONE);
                        btnSave.setAlpha(1f); btnSave.setEnabled(true);
                        try {
                            if (response.getBoolean("success")) {
                                Toast.makeText(this, isEdit ? "✓ আপডেট হয়েছে!" : "✓ সাপ্লায়ার যোগ হয়েছে!", Toast.LENGTH_SHORT).show();
                                // Reports success to an activity that started this one for a
                                // result.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // The premium flag is read from the optional data object; if data
                                // is absent or the flag is false, only the message is shown.
                                JSONObject data = response.optJSONObject("data");
                                if (data != null && data.optBoolean("premium_required")) {
                                    Toast.makeText(this, response.optString("message"), Toast.LENGTH_LONG).show();
                                    android.content.Intent intent = new android.content.Intent(this, com.obrodor.bms.MainActivity.class);
                                    intent.putExtra("open_premium", true);
                                    // CLEAR_TOP clears the activities above an existing
                                    // MainActivity in the task and delivers this intent to it.
                                    intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> {
                        progressBar.setVisibility(android.view.View.GONE);
                        btnSave.setAlpha(1f); btnSave.setEnabled(true);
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
            progressBar.setVisibility(android.view.View.GONE);
            btnSave.setAlpha(1f); btnSave.setEnabled(true);
            // Covers failures while building the body or request, and shows the exception text.
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
