/*
 * Shows a form for adding a new expense or editing an existing one, and posts it as JSON to a
 * server. onCreate reads "expense_id" from the launching intent: any positive id switches to edit
 * mode, and loadData then fills the form from the "expense_data" JSON extra. The category
 * dropdown, date picker and payment-method chips write into fields that save() reads when it
 * builds the request body. On a success reply the activity returns RESULT_OK and closes; otherwise
 * it stays open with the button re-enabled.
 */
package com.obrodor.bms.ui.expenses;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AddExpenseActivity extends AppCompatActivity {
    private SessionManager session;
    private ProgressBar progressBar;
    private TextView tvTitle, tvExpenseDate;
    private LinearLayout btnSave, payMethodContainer;
    private EditText etDescription, etAmount;
    private AutoCompleteTextView etCategory;

    /**
     * Zero means add mode; a missing "expense_id" extra also reads as 0.
     */
    private int expenseId = 0;
    private boolean isEdit = false;
    /**
     * Always held as yyyy-MM-dd, the same format the date picker writes and the server receives.
     */
    private String selectedDate = "";
    /**
     * Must be one of PAY_METHODS to match a chip; it is sent to the server as is.
     */
    private String selectedPayMethod = "cash";

    /**
     * PAY_METHODS and PAY_LABELS are parallel arrays: index i of one pairs with index i of the
     * other, so both must keep the same length and order.
     */
    private static final String[] PAY_METHODS = {"cash","bkash","nagad","rocket","bank"};
    private static final String[] PAY_LABELS  = {"নগদ","বিকাশ","নগদ মোবাইল","রকেট","ব্যাংক"};
    private static final String[] CATEGORIES  = {
        "বিল ও ইউটিলিটি","বাড়িভাড়া","পরিবহন","বেতন","বিজ্ঞাপন","মেরামত","খাবার","অন্যান্য"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_expense);
        getWindow().setStatusBarColor(0xFFE65100);

        session    = new SessionManager(this);
        expenseId  = getIntent().getIntExtra("expense_id", 0);
        isEdit     = expenseId > 0;

        progressBar     = findViewById(R.id.progressBar);
        tvTitle         = findViewById(R.id.tvTitle);
        tvExpenseDate   = findViewById(R.id.tvExpenseDate);
        btnSave         = findViewById(R.id.btnSave);
        payMethodContainer = findViewById(R.id.payMethodContainer);
        etDescription   = findViewById(R.id.etDescription);
        etAmount        = findViewById(R.id.etAmount);
        etCategory      = findViewById(R.id.etCategory);

        // Category dropdown
        ArrayAdapter<String> catAdapter = new ArrayAdapter<>(this,
            android.R.layout.simple_dropdown_item_1line, CATEGORIES);
        etCategory.setAdapter(catAdapter);
        // A threshold of 0, together with the click and focus listeners, opens the full list
        // before anything is typed; free text is still accepted.
        etCategory.setThreshold(0);
        etCategory.setOnClickListener(v -> etCategory.showDropDown());
        etCategory.setOnFocusChangeListener((v, hasFocus) -> { if(hasFocus) etCategory.showDropDown(); });

        // Date default = today
        selectedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        tvExpenseDate.setText(selectedDate);
        tvExpenseDate.setOnClickListener(v -> showDatePicker());

        buildPayMethods();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> save());

        if (isEdit) { tvTitle.setText("খরচ এডিট করুন"); loadData(); }
    }

    /**
     * Rebuilds every chip from scratch, so highlighting follows selectedPayMethod. removeAllViews
     * stops each rebuild from appending a second row. Margin and padding values are raw pixels.
     */
    private void buildPayMethods() {
        payMethodContainer.removeAllViews();
        for (int i = 0; i < PAY_METHODS.length; i++) {
            final String method = PAY_METHODS[i];
            TextView chip = new TextView(this);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.setMarginEnd(6); chip.setLayoutParams(p);
            chip.setText(PAY_LABELS[i]); chip.setTextSize(14);
            chip.setPadding(22, 9, 22, 9);
            chip.setTypeface(null, android.graphics.Typeface.BOLD);
            boolean sel = method.equals(selectedPayMethod);
            chip.setBackgroundResource(sel ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
            chip.setTextColor(sel ? 0xFFFFFFFF : 0xFF888888);
            // Clicking a chip stores its key and redraws the row, which moves the highlight to it.
            chip.setOnClickListener(v -> { selectedPayMethod = method; buildPayMethods(); });
            payMethodContainer.addView(chip);
        }
    }

    private void showDatePicker() {
        Calendar cal = Calendar.getInstance();
        // DatePickerDialog months are zero-based, so m=2, d=5 gives "-03-05". The picker opens on
        // today rather than on selectedDate.
        new DatePickerDialog(this, (dp, y, m, d) -> {
            selectedDate = String.format(Locale.US, "%d-%02d-%02d", y, m+1, d);
            tvExpenseDate.setText(selectedDate);
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The whole form is filled from the JSON passed in the intent, with no network call. A null
     * extra leaves the defaults in place. A parse error is only logged, so the form may be partly
     * filled.
     */
    private void loadData() {
        try {
            String data = getIntent().getStringExtra("expense_data");
            if (data == null) return;
            JSONObject expense = new JSONObject(data);
            etDescription.setText(expense.optString("description",""));
            etCategory.setText(expense.optString("category",""));
            // Formatted with Locale.US so the decimal point survives Double.parseDouble in save();
            // 1500 shows as "1500.00".
            etAmount.setText(String.format(Locale.US, "%.2f", expense.optDouble("amount",0)));
            // Falls back to today's date, which onCreate has already set.
            selectedDate = expense.optString("expense_date", selectedDate);
            tvExpenseDate.setText(selectedDate);
            selectedPayMethod = expense.optString("payment_method","cash");
            buildPayMethods();
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    private void save() {
        String desc = etDescription.getText().toString().trim();
        if (desc.isEmpty()) { Toast.makeText(this,"খরচের নাম দিন",Toast.LENGTH_SHORT).show(); return; }
        double amount = 0;
        // Text that cannot be parsed, such as "" or "1,500", leaves amount at 0, and the next
        // check rejects it along with negative values.
        try { amount = Double.parseDouble(etAmount.getText().toString()); } catch(Exception e){}
        if (amount <= 0) { Toast.makeText(this,"পরিমাণ দিন",Toast.LENGTH_SHORT).show(); return; }

        // The spinner and dimmed, disabled button are restored on every outcome: success reply, network
        // error, or a failure while building the request.
        progressBar.setVisibility(View.VISIBLE); btnSave.setAlpha(0.7f); btnSave.setEnabled(false);
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("description", desc);
            // Category is optional and may be sent as an empty string.
            body.put("category", etCategory.getText().toString().trim());
            body.put("amount", amount);
            body.put("expense_date", selectedDate);
            body.put("payment_method", selectedPayMethod);
            String url;
            // Edit mode adds the id and switches to the edit endpoint; the body is otherwise the
            // same.
            if (isEdit) { body.put("expense_id", expenseId); url = "https://bms-api.example/api/edit_expense.php"; }
            else url = "https://bms-api.example/api/add_expense.php";

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, body,
                response -> {
                    progressBar.setVisibility(View.GONE); btnSave.setAlpha(1f); btnSave.setEnabled(true);
                    try {
                        // getBoolean throws if "success" is missing, and that error is only
                        // logged. The progress state has already been reset by then.
                        if (response.getBoolean("success")) {
                            Toast.makeText(this, isEdit ? "✓ খরচ আপডেট হয়েছে!" : "✓ খরচ যোগ হয়েছে!", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK); finish();
                        } else { Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show(); }
                    } catch (Exception e2) { e2.printStackTrace(); }
                },
                error -> { progressBar.setVisibility(View.GONE); btnSave.setAlpha(1f); btnSave.setEnabled(true); Toast.makeText(this,"ইন্টারনেট সমস্যা",Toast.LENGTH_SHORT).show(); }
            ) {
                // The session token goes out as the bare Authorization value, with no scheme
                // prefix.
                @Override public Map<String,String> getHeaders() throws AuthFailureError {
                    Map<String,String> h = new HashMap<>(); h.put("Authorization",token); h.put("Content-Type","application/json"); return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { progressBar.setVisibility(View.GONE); btnSave.setAlpha(1f); btnSave.setEnabled(true); Toast.makeText(this,"Error: "+e.getMessage(),Toast.LENGTH_SHORT).show(); }
    }
}
