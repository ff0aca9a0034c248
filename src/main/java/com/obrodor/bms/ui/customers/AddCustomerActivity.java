/*
 * Creates a customer or edits an existing one, picking the mode from the "customer_id" extra,
 * where a positive id means edit. In edit mode the form is prefilled from a JSON "customer_data"
 * extra and the previous-due field is hidden. save posts the name, phone and address, plus either
 * the customer id or a previous due, to the matching endpoint. On success it sets RESULT_OK and
 * finishes; a premium_required reply sends the user to MainActivity with the open_premium extra
 * instead.
 */
package com.obrodor.bms.ui.customers;

import android.content.Intent;
import android.os.Bundle;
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
import com.obrodor.bms.MainActivity;
import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddCustomerActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private TextView tvTitle;
    private EditText etName, etPhone, etAddress, etPreviousDue;
    private LinearLayout btnSave;
    private SessionManager session;
    /**
     * Zero means add mode; isEdit is derived from it once in onCreate, so both stay fixed for the
     * activity's life.
     */
    private int customerId = 0;
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_customer);
        getWindow().setStatusBarColor(0xFF1A237E);
        session = new SessionManager(this);

        // Edit mode check
        customerId = getIntent().getIntExtra("customer_id", 0);
        // A missing extra gives the default 0, and a negative id is also treated as add.
        isEdit = customerId > 0;

        progressBar     = findViewById(R.id.progressBar);
        tvTitle         = findViewById(R.id.tvTitle);
        btnSave         = findViewById(R.id.btnSave);
        etName          = findViewById(R.id.etName);
        etPhone         = findViewById(R.id.etPhone);
        etAddress       = findViewById(R.id.etAddress);
        etPreviousDue   = findViewById(R.id.etPreviousDue);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> save());

        if (isEdit) {
            tvTitle.setText("কাস্টমার এডিট করুন");
            // Hidden because previous due is only sent when adding.
            etPreviousDue.setVisibility(View.GONE);
            loadData();
        }
    }

    /**
     * Prefills only from the intent, not from the server; with no customer_data extra the fields
     * stay empty, and a JSON error is logged, leaving whatever was set before it.
     */
    private void loadData() {
        try {
            // তথ্য আগের activity থেকে আসবে
            String customerJson = getIntent().getStringExtra("customer_data");
            if (customerJson == null) return;
            JSONObject c = new JSONObject(customerJson);
            etName.setText(c.optString("name", ""));
            etPhone.setText(c.optString("phone", ""));
            etAddress.setText(c.optString("address", ""));
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void save() {
        String name = etName.getText().toString().trim();
        // Name is the only required field; phone and address may be sent as empty strings.
        if (name.isEmpty()) { Toast.makeText(this, "নাম দিন", Toast.LENGTH_SHORT).show(); return; }

        progressBar.setVisibility(View.VISIBLE);
        // Disabling the button blocks a second submit while the request is in flight; both
        // callbacks and the catch below re-enable it.
        btnSave.setAlpha(0.7f); btnSave.setEnabled(false);
        final String token = session.getToken();

        try {
            JSONObject body = new JSONObject();
            body.put("name",    name);
            body.put("phone",   etPhone.getText().toString().trim());
            body.put("address", etAddress.getText().toString().trim());

            String url;
            if (isEdit) {
                body.put("customer_id", customerId);
                url = "https://app.example/api/edit_customer.php";
            } else {
                double previousDue = 0;
                // Empty or non-numeric input leaves previousDue at 0, so "abc" sends 0 while
                // "150.5" sends 150.5.
                try { previousDue = Double.parseDouble(etPreviousDue.getText().toString()); }
                catch (Exception ignored) {}
                body.put("previous_due", previousDue);
                url = "https://app.example/api/add_customer.php";
            }

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, body,
                    response -> {
                        progressBar.setVisibility(View.GONE);
                        btnSave.setAlpha(1f); btnSave.setEnabled(true);
                        try {
                            if (response.getBoolean("success")) {
                                Toast.makeText(this,
                                        isEdit ? "✓ আপডেট হয়েছে!" : "✓ কাস্টমার যোগ হয়েছে!",
                                        Toast.LENGTH_SHORT).show();
                                // RESULT_OK tells the caller that the save went through before
                                // this screen closes.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // premium check
                                JSONObject data = response.optJSONObject("data");
                                if (data != null && data.optBoolean("premium_required")) {
                                    Toast.makeText(this,
                                            "ফ্রি ভার্সনে সর্বোচ্চ ১০জন কাস্টমার।",
                                            Toast.LENGTH_LONG).show();
                                    Intent i = new Intent(this,
                                            com.obrodor.bms.MainActivity.class);
                                    i.putExtra("open_premium", true);
                                    // CLEAR_TOP brings an existing MainActivity forward and closes
                                    // activities above it, carrying open_premium in the intent.
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                } else {
                                    // optString with no fallback gives an empty string when the
                                    // server sends no message, so the toast can be blank.
                                    Toast.makeText(this,
                                            response.optString("message"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> {
                        progressBar.setVisibility(View.GONE);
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
            progressBar.setVisibility(View.GONE);
            btnSave.setAlpha(1f); btnSave.setEnabled(true);
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
