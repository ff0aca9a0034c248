/*
 * Builds a read-only complaint report from one POST to complaints.php. Status counts and total
 * loss come straight from data.stats, while the rows per type are summed on the device from
 * data.complaints. addRow creates each row in code. Both containers are cleared before they are
 * filled. The session currency is put in front of amounts that are formatted with grouping and no
 * decimals.
 */
package com.obrodor.bms.ui.complaints;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Complaint report from complaints.php: counts by status and the total loss from data.stats, and
 * per type the count and loss summed from data.complaints.
 */
public class ComplaintReportActivity extends AppCompatActivity {
    private SessionManager session;
    private ProgressBar progressBar;
    private LinearLayout statusContainer, reportContainer;
    private TextView tvTotalLoss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_report);
        getWindow().setStatusBarColor(0xFF1A237E);
        session = new SessionManager(this);

        progressBar     = findViewById(R.id.progressBar);
        statusContainer = findViewById(R.id.statusContainer);
        reportContainer = findViewById(R.id.reportContainer);
        tvTotalLoss     = findViewById(R.id.tvTotalLoss);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        loadReport();
    }

    private void loadReport() {
        progressBar.setVisibility(View.VISIBLE);
        String token = session.getToken();
        // The currency is read once and put before every amount on this screen.
        String cur = session.getCurrency();
        try {
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://app.example/api/complaints.php", new JSONObject(),
                response -> {
                    progressBar.setVisibility(View.GONE);
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data  = response.getJSONObject("data");
                            JSONArray  arr   = data.getJSONArray("complaints");
                            // A missing complaints array or stats object throws here, so nothing
                            // is drawn and only a stack trace is logged.
                            JSONObject stats = data.getJSONObject("stats");

                            statusContainer.removeAllViews();
                            addRow(statusContainer, "মোট অভিযোগ", String.valueOf(stats.optInt("total", 0)));
                            addRow(statusContainer, "খোলা", String.valueOf(stats.optInt("open", 0)));
                            addRow(statusContainer, "সমাধান হয়েছে", String.valueOf(stats.optInt("resolved", 0)));
                            // "%,.0f" rounds to a whole number with grouping in the default
                            // locale. For example, 12345.6 becomes 12,346 in an English locale.
                            tvTotalLoss.setText(cur + String.format("%,.0f", stats.optDouble("total_loss", 0)));

                            // Types keep the order in which they first appear in the list.
                            Map<String, Integer> counts = new LinkedHashMap<>();
                            Map<String, Double>  losses = new LinkedHashMap<>();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject c = arr.getJSONObject(i);
                                String type = c.optString("complaint_type", "");
                                // merge inserts 1 the first time a type appears and adds 1 after
                                // that. For types A, B, A with losses 100, 50 and 30, the result
                                // is A with 2 and 130, and B with 1 and 50.
                                counts.merge(type, 1, Integer::sum);
                                // A missing loss counts as 0. A missing type is grouped under an
                                // empty key and shows as a row with no label.
                                losses.merge(type, c.optDouble("loss_amount", 0), Double::sum);
                            }
                            reportContainer.removeAllViews();
                            for (String type : counts.keySet()) {
                                // counts and losses always get the same keys, so losses.get never
                                // returns null here.
                                addRow(reportContainer, type, counts.get(type) + "টি — " + cur + String.format("%,.0f", losses.get(type)));
                            }
                        } else {
                            Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> { progressBar.setVisibility(View.GONE); Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show(); }
            ) {
                @Override public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>(); h.put("Authorization", token); h.put("Content-Type", "application/json"); return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The label has zero width and weight 1, so it takes all the space the bold value does not
     * need, and the value sits at the right edge.
     */
    private void addRow(LinearLayout container, String label, String value) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, 10, 0, 10);

        TextView tvLabel = new TextView(this);
        tvLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        tvLabel.setText(label); tvLabel.setTextSize(14); tvLabel.setTextColor(0xFF555555);
        row.addView(tvLabel);

        TextView tvValue = new TextView(this);
        tvValue.setText(value); tvValue.setTextSize(14); tvValue.setTextColor(0xFF1A1A2E);
        tvValue.setTypeface(null, android.graphics.Typeface.BOLD);
        row.addView(tvValue);

        container.addView(row);
    }
}
