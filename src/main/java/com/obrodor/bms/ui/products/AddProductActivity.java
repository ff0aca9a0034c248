/*
 * Creates a product, or edits one when a positive product_id extra is passed, and posts it to the
 * add or edit endpoint. onCreate wires the views, fills the unit spinner and category suggestions,
 * and attaches a watcher so calcProfit updates the margin box as either price changes. In edit
 * mode loadProductData fills the form from a product_data JSON extra. saveProduct validates the
 * name and sale price, builds the JSON body from the same parseDouble helper, and on success
 * returns RESULT_OK to the caller. A failure flagged premium_required sends the user to
 * MainActivity's premium screen instead.
 */
package com.obrodor.bms.ui.products;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AddProductActivity extends AppCompatActivity {

    private EditText         etName, etBuyPrice, etSalePrice, etStock, etMinStock;
    private AutoCompleteTextView etCategory;
    private Spinner          spUnit;
    private LinearLayout     btnSave, profitBox;
    private ProgressBar      progressBar;
    private TextView         tvTitle, tvProfitAmount, tvProfitPercent;
    private SessionManager   session;
    /**
     * 0 means a new product; any positive id switches on edit mode, which changes the title,
     * pre-fills the form, picks the edit endpoint and adds product_id to the body.
     */
    private int              productId = 0;
    private boolean          isEdit = false;

    /**
     * Parallel arrays: the spinner shows UNIT_LABELS, and the selected position indexes UNITS for
     * the value sent to and read from the server.
     */
    private static final String[] UNITS       = {"piece","kg","liter","meter","box","dozen"};
    private static final String[] UNIT_LABELS = {"পিস (Piece)","কেজি (KG)","লিটার (Liter)","মিটার (Meter)","বাক্স (Box)","ডজন (Dozen)"};
    /**
     * Only suggestions: the AutoCompleteTextView still accepts any typed category, and that text
     * is sent as is.
     */
    private static final String[] CATEGORIES  = {"খাদ্য ও পানীয়","পোশাক ও কাপড়","ইলেকট্রনিক্স","গৃহস্থালি","ওষুধ","কসমেটিক্স","স্টেশনারি","অন্যান্য"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);
        getWindow().setStatusBarColor(0xFF1A237E);
        session   = new SessionManager(this);
        productId = getIntent().getIntExtra("product_id", 0);
        isEdit    = productId > 0;

        // initViews must run first because the spinner, dropdown and watcher setup all use the
        // fields it assigns; loading data comes last so the views and adapters exist.
        initViews();
        buildUnitSpinner();
        buildCategoryDropdown();
        setupListeners();

        if (isEdit) { tvTitle.setText("পণ্য এডিট করুন"); loadProductData(); }
    }

    private void initViews() {
        progressBar    = findViewById(R.id.progressBar);
        tvTitle        = findViewById(R.id.tvTitle);
        tvProfitAmount = findViewById(R.id.tvProfitAmount);
        tvProfitPercent= findViewById(R.id.tvProfitPercent);
        profitBox      = findViewById(R.id.profitBox);
        btnSave        = findViewById(R.id.btnSave);
        etName         = findViewById(R.id.etName);
        etCategory     = findViewById(R.id.etCategory);
        etBuyPrice     = findViewById(R.id.etBuyPrice);
        etSalePrice    = findViewById(R.id.etSalePrice);
        etStock        = findViewById(R.id.etStock);
        etMinStock     = findViewById(R.id.etMinStock);
        spUnit         = findViewById(R.id.spUnit);

        // Back just finishes without setting a result, so the caller gets the default cancelled
        // result.
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> saveProduct());
    }

    private void buildUnitSpinner() {
        ArrayAdapter<String> adp = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, UNIT_LABELS);
        adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spUnit.setAdapter(adp);
    }

    private void buildCategoryDropdown() {
        ArrayAdapter<String> adp = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, CATEGORIES);
        etCategory.setAdapter(adp);
        // Show all when clicked
        etCategory.setThreshold(0);
        // The list opens on both focus and click: focus covers the first tap, and click covers
        // later taps when the field is already focused.
        etCategory.setOnClickListener(v -> etCategory.showDropDown());
        etCategory.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) etCategory.showDropDown(); });
    }

    private void setupListeners() {
        TextWatcher profitWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            // One watcher serves both price fields, so every keystroke in either field
            // recalculates the profit.
            public void onTextChanged(CharSequence s,int a,int b,int c){ calcProfit(); }
            public void afterTextChanged(Editable s){}
        };
        etBuyPrice.addTextChangedListener(profitWatcher);
        etSalePrice.addTextChangedListener(profitWatcher);
    }

    private void calcProfit() {
        try {
            double buy  = parseDouble(etBuyPrice);
            double sell = parseDouble(etSalePrice);
            // Worked case: buy 80 and sell 100 give profit 20.00 and 25.0%; with buy 0 the percent
            // is shown as 0; a blank or zero sale price hides the box.
            if (sell <= 0) { profitBox.setVisibility(View.GONE); return; }
            double profit = sell - buy;
            double pct    = buy > 0 ? (profit / buy) * 100 : 0;
            profitBox.setVisibility(View.VISIBLE);
            tvProfitAmount.setText(session.getCurrency() + String.format("%.2f", profit));
            tvProfitPercent.setText(String.format("(%.1f%% লাভ)", pct));
            // Written as a negated test so a NaN profit, which parseDouble can produce from the
            // text "NaN", also gets the loss styling; e.g. buy 100, sell 90 gives -10.00 and
            // -10.0% in red.
            boolean isLoss = !(profit >= 0);
            profitBox.setBackgroundResource(isLoss ? R.drawable.badge_due : R.drawable.chip_green);
            tvProfitAmount.setTextColor(isLoss ? 0xFFC62828 : 0xFF2E7D32);
            tvProfitPercent.setTextColor(isLoss ? 0xFFC62828 : 0xFF2E7D32);
        } catch (Exception e) { profitBox.setVisibility(View.GONE); }
    }

    private void loadProductData() {
        try {
            // Without the extra, edit mode keeps empty fields while still saving to the edit
            // endpoint with productId.
            String data = getIntent().getStringExtra("product_data");
            if (data == null) return;
            JSONObject product = new JSONObject(data);
            etName.setText(product.optString("name", ""));
            etCategory.setText(product.optString("category", ""));
            // Locale.US keeps a '.' decimal separator, which Double.parseDouble reads back on
            // save; stock values are shown as whole numbers.
            etBuyPrice.setText(String.format(Locale.US, "%.2f", product.optDouble("purchase_price", 0)));
            etSalePrice.setText(String.format(Locale.US, "%.2f", product.optDouble("sale_price", 0)));
            etStock.setText(String.format(Locale.US, "%.0f", product.optDouble("stock_quantity", 0)));
            etMinStock.setText(String.format(Locale.US, "%.0f", product.optDouble("min_stock_level", 5)));
            String unit = product.optString("unit", "piece");
            // An unknown unit string leaves the spinner at its first item, piece.
            for (int i = 0; i < UNITS.length; i++) if (UNITS[i].equals(unit)) { spUnit.setSelection(i); break; }
            // Called explicitly so the margin box matches the loaded prices once the form is
            // filled.
            calcProfit();
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void saveProduct() {
        String name = etName.getText().toString().trim();
        // Only the name and a positive sale price are required; a blank buy price, stock or
        // minimum stock is sent as 0.
        if (name.isEmpty()) { Toast.makeText(this, "পণ্যের নাম দিন", Toast.LENGTH_SHORT).show(); return; }
        double sale = parseDouble(etSalePrice);
        if (sale <= 0) { Toast.makeText(this, "বিক্রয়মূল্য দিন", Toast.LENGTH_SHORT).show(); return; }

        // Unlike the dim alone, disabling the button blocks repeat submissions until a callback or
        // the catch block enables it again.
        progressBar.setVisibility(View.VISIBLE); btnSave.setAlpha(0.7f); btnSave.setEnabled(false);
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("name",           name);
            body.put("category",       etCategory.getText().toString().trim());
            // The spinner position doubles as the UNITS index because both arrays share one order.
            body.put("unit",           UNITS[spUnit.getSelectedItemPosition()]);
            body.put("purchase_price", parseDouble(etBuyPrice));
            body.put("sale_price",     parseDouble(etSalePrice));
            body.put("stock_quantity", parseDouble(etStock));
            body.put("min_stock_level",parseDouble(etMinStock));

            String url;
            if (isEdit) {
                body.put("product_id", productId);
                url = "https://bizledger.example/api/edit_product.php";
            } else {
                url = "https://bizledger.example/api/add_product.php";
            }

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, body,
                response -> {
                    progressBar.setVisibility(View.GONE); btnSave.setAlpha(1f); btnSave.setEnabled(true);
                    try {
                        if (response.getBoolean("success")) {
                            Toast.makeText(this, isEdit?"✓ পণ্য আপডেট হয়েছে!":"✓ পণ্য যোগ হয়েছে!", Toast.LENGTH_SHORT).show();
                            // RESULT_OK tells the launching screen that the product list changed.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // Premium required
                            JSONObject data = response.optJSONObject("data");
                            // A premium_required flag in the response data sends the user to
                            // MainActivity with open_premium set; CLEAR_TOP clears the screens
                            // above an already running MainActivity, and this screen is finished
                            // too.
                            if (data != null && data.optBoolean("premium_required")) {
                                Toast.makeText(this, response.optString("message"), Toast.LENGTH_LONG).show();
                                // Open premium screen
                                android.content.Intent i = new android.content.Intent(this, MainActivity.class);
                                i.putExtra("open_premium", true);
                                i.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i); finish();
                            } else {
                                // Other failures show the server message and keep the form so it
                                // can be corrected and resubmitted.
                                Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> { progressBar.setVisibility(View.GONE); btnSave.setAlpha(1f); btnSave.setEnabled(true);
                    Toast.makeText(this,"ইন্টারনেট সমস্যা",Toast.LENGTH_SHORT).show(); }
            ) {
                @Override public Map<String,String> getHeaders() throws AuthFailureError {
                    // Same header pair as the payment screen: the raw session token as
                    // Authorization, plus a JSON content type.
                    Map<String,String> h = new HashMap<>(); h.put("Authorization",token); h.put("Content-Type","application/json"); return h; }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { progressBar.setVisibility(View.GONE); btnSave.setAlpha(1f); btnSave.setEnabled(true); Toast.makeText(this,"Error: "+e.getMessage(),Toast.LENGTH_SHORT).show(); }
    }

    private double parseDouble(EditText et) {
        // Trims first, so "12.5 " reads as 12.5; blank or non-numeric text such as "abc" becomes
        // 0, which callers cannot tell apart from a typed zero.
        try { return Double.parseDouble(et.getText().toString().trim()); } catch(Exception e){ return 0; }
    }
}
