/*
 * Two-step screen for recording a stock purchase. Step one builds a cart of products picked from a
 * bottom-anchored dialog. Step two collects supplier, date, invoice number, notes, payment method
 * and paid amount, and submit posts all of it as one JSON request. On creation it fetches the
 * product and supplier lists once with a Volley POST carrying the session token, and both pickers
 * read only those cached arrays. The cartItems list is the shared state: pickers add or increment
 * entries, row edits rewrite qty, price and subtotal in place, refreshCart rebuilds rows from it,
 * and recalculate turns it into the totals shown on screen.
 */
package com.obrodor.bms.ui.purchases;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddPurchaseActivity extends AppCompatActivity {

    // Data
    private JSONArray allProducts  = new JSONArray();
    private JSONArray allSuppliers = new JSONArray();
    /**
     * Ordered cart whose positions match the rows refreshCart inflates, so the index captured by
     * each row's listeners points back at its own entry until the next rebuild.
     */
    private List<PurchaseItem> cartItems = new ArrayList<>();

    /**
     * 0 means the walk-in choice and is sent as supplier_id unchanged; any other value is a real
     * supplier's id taken from the loaded list.
     */
    private int      selectedSupplierId = 0;
    /**
     * Holds one of the PAY_METHODS codes; buildPayMethods highlights the chip whose code equals
     * it, and submitPurchase sends it as payment_method.
     */
    private String   selectedPayMethod  = "cash";
    /**
     * Held as yyyy-MM-dd; onCreate fills in today's date and the date picker overwrites it in the
     * same shape.
     */
    private String   selectedDate       = "";
    /**
     * Both are rewritten only by recalculate; grandTotal currently equals subtotal and feeds the
     * full-payment shortcut and the step-two prefill.
     */
    private double   subtotal = 0, grandTotal = 0;

    /**
     * Parallel to PAY_LABELS: code i is sent to the server while label i is what the chip shows,
     * so both arrays must keep the same length and order.
     */
    private static final String[] PAY_METHODS = {"cash","bkash","nagad","rocket","bank"};
    private static final String[] PAY_LABELS  = {"নগদ","বিকাশ","নগদ মোবাইল","রকেট","ব্যাংক"};

    // Views
    private ProgressBar  progressBar;
    private TextView     tvStep, tvStepTitle;
    private TextView     tvSubtotalStrip, tvPaidStrip, tvDueStrip;
    private LinearLayout layoutStep1, layoutStep2;
    private LinearLayout itemsContainer, emptyItems;
    private TextView     tvProductCount, btnAddProduct;
    private LinearLayout btnNext, btnPrevious, btnSubmit;
    private LinearLayout searchBox;
    private EditText     etSearch;
    private LinearLayout payMethodContainer;
    private TextView     tvSelectSupplier, tvPurchaseDate;
    private TextView     tvTotalCalc, tvDueCalc, tvDueStatus;
    private LinearLayout dueBox;
    private EditText     etInvoiceNo, etNotes, etPaidAmount;
    private TextView     btnFullPayment, btnZeroPayment;
    private TextView     willDue;

    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_purchase);
        getWindow().setStatusBarColor(0xFF1A237E);
        session = new SessionManager(this);
        // initViews must run before setupListeners and buildPayMethods, since both dereference the
        // view fields it assigns.
        initViews();
        setupListeners();
        Calendar cal = Calendar.getInstance();
        // Locale.US keeps the digits ASCII so the server receives a parseable date whatever the
        // device locale.
        selectedDate = new SimpleDateFormat("yyyy-MM-dd",
                Locale.US).format(cal.getTime());
        tvPurchaseDate.setText(selectedDate);
        buildPayMethods();
        // The request is asynchronous; until it answers, both pickers work against the initially
        // empty arrays.
        loadPurchaseData();
    }

    /**
     * Binds every view field and wires the click handlers through which the pickers, step
     * switches, payment shortcuts and submit are reached.
     */
    private void initViews() {
        progressBar       = findViewById(R.id.progressBar);
        tvStep            = findViewById(R.id.tvStep);
        tvStepTitle       = findViewById(R.id.tvStepTitle);
        tvSubtotalStrip   = findViewById(R.id.tvSubtotalStrip);
        tvPaidStrip       = findViewById(R.id.tvPaidStrip);
        tvDueStrip        = findViewById(R.id.tvDueStrip);
        layoutStep1       = findViewById(R.id.layoutStep1);
        layoutStep2       = findViewById(R.id.layoutStep2);
        itemsContainer    = findViewById(R.id.itemsContainer);
        emptyItems        = findViewById(R.id.emptyItems);
        tvProductCount    = findViewById(R.id.tvProductCount);
        btnAddProduct     = findViewById(R.id.btnAddProduct);
        btnNext           = findViewById(R.id.btnNext);
        btnPrevious       = findViewById(R.id.btnPrevious);
        btnSubmit         = findViewById(R.id.btnSubmit);
        searchBox         = findViewById(R.id.searchBox);
        etSearch          = findViewById(R.id.etSearch);
        payMethodContainer= findViewById(R.id.payMethodContainer);
        tvSelectSupplier  = findViewById(R.id.tvSelectSupplier);
        tvPurchaseDate    = findViewById(R.id.tvPurchaseDate);
        tvTotalCalc       = findViewById(R.id.tvTotalCalc);
        tvDueCalc         = findViewById(R.id.tvDueCalc);
        tvDueStatus       = findViewById(R.id.tvDueStatus);
        dueBox            = findViewById(R.id.dueBox);
        etInvoiceNo       = findViewById(R.id.etInvoiceNo);
        etNotes           = findViewById(R.id.etNotes);
        etPaidAmount      = findViewById(R.id.etPaidAmount);
        btnFullPayment    = findViewById(R.id.btnFullPayment);
        btnZeroPayment    = findViewById(R.id.btnZeroPayment);
        willDue           = findViewById(R.id.willDue);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnNext.setOnClickListener(v -> goToStep2());
        btnPrevious.setOnClickListener(v -> goToStep1());
        // The button opens the picker with an empty query, which matches the whole product list.
        btnAddProduct.setOnClickListener(v -> showProductPicker());
        tvSelectSupplier.setOnClickListener(v -> showSupplierPicker());
        tvPurchaseDate.setOnClickListener(v -> showDatePicker());
        btnFullPayment.setOnClickListener(v -> setFullPayment());
        btnZeroPayment.setOnClickListener(v -> setZeroPayment());
        btnSubmit.setOnClickListener(v -> submitPurchase());
    }

    private void setupListeners() {
        // Each non-empty edit of the top search box opens a fresh picker pre-filtered by that
        // text; the empty check keeps the reset done after a selection from reopening it.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty()) showProductPicker(s.toString());
            }
        });
        // Only the paid field gets this watcher; quantity and price fields attach their own
        // watchers in refreshCart.
        TextWatcher calcWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                recalculate();
            }
        };
        etPaidAmount.addTextChangedListener(calcWatcher);
    }

    /**
     * Fetches products and suppliers once per screen creation; the POST body is an empty JSON
     * object and the caller is identified by the Authorization header.
     */
    private void loadPurchaseData() {
        String token = session.getToken();
        try {
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://shop.example/api/purchase_data.php", new JSONObject(),
                    response -> {
                        try {
                            // A success flag of false leaves both arrays as they were, with no
                            // message shown.
                            if (!response.getBoolean("success")) return;
                            JSONObject data = response.getJSONObject("data");
                            allProducts  = data.getJSONArray("products");
                            allSuppliers = data.getJSONArray("suppliers");
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> Toast.makeText(this,
                            "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show()) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    // The token is read once before the request is built and captured by this
                    // header override.
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ── Product Picker — Custom Dialog ───────────────────
    private void showProductPicker() {
        showProductPicker("");
    }

    /**
     * Filters allProducts by a case-insensitive substring of the name, then shows the matches in a
     * dialog pinned to the bottom. For example, the query "RI" keeps any name containing "ri" in
     * any case. An empty result shows a toast and opens nothing.
     */
    private void showProductPicker(String query) {
        try {
            List<JSONObject> filtered = new ArrayList<>();
            for (int i = 0; i < allProducts.length(); i++) {
                JSONObject p = allProducts.getJSONObject(i);
                String name = p.optString("name","");
                if (query.isEmpty() || name.toLowerCase().contains(query.toLowerCase()))
                    filtered.add(p);
            }
            if (filtered.isEmpty()) {
                Toast.makeText(this, "পণ্য পাওয়া যায়নি",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Custom dialog
            Dialog dialog = new Dialog(this);
            // The title bar is removed before setContentView so the inflated layout supplies its
            // own header.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View dv = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_product_picker, null);
            dialog.setContentView(dv);
            // The transparent background lets the layout's own shape show, while MATCH_PARENT
            // width and bottom gravity stretch the dialog across the lower edge.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setDimAmount(0.5f);
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }

            // Header color
            LinearLayout header = dv.findViewById(R.id.dialogHeader);
            header.setBackgroundColor(0xFF0F6E56);

            // Select button color
            LinearLayout btnSelect = dv.findViewById(R.id.btnSelect);
            GradientDrawable btnBg =
                    new GradientDrawable();
            btnBg.setColor(0xFF0F6E56);
            // Corner radius is 12 dp converted to pixels through the display density, e.g. 36 px
            // at density 3.
            btnBg.setCornerRadius(12 * getResources().getDisplayMetrics().density);
            btnSelect.setBackground(btnBg);

            // Search
            EditText etSearchDlg = dv.findViewById(R.id.etSearch);
            RecyclerView rv   = dv.findViewById(R.id.recyclerProducts);
            LinearLayout btnClose = dv.findViewById(R.id.btnClose);
            LinearLayout btnCancel = dv.findViewById(R.id.btnCancel);
            TextView tvSelectBtn  = dv.findViewById(R.id.tvSelectBtn);

            // One-element array so the adapter's row clicks and this dialog's lambdas can share
            // and change the selected position; -1 means nothing chosen.
            final int[] sel = {-1};
            // A copy, so filtering inside the dialog narrows within the first filter's result and
            // can widen back to it without touching that list.
            final List<JSONObject> displayList = new ArrayList<>(filtered);

            rv.setLayoutManager(new LinearLayoutManager(this));
            PurchaseProductAdapter adapter = new PurchaseProductAdapter(
                    displayList, sel, tvSelectBtn);
            rv.setAdapter(adapter);

            // Search filter
            if (!query.isEmpty()) etSearchDlg.setText(query);
            // The query is placed in the dialog's field before this watcher is attached, so it
            // does not trigger a re-filter; later edits filter the original matches again from
            // scratch.
            etSearchDlg.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    displayList.clear();
                    String q = s.toString().toLowerCase();
                    for (JSONObject p : filtered) {
                        if (q.isEmpty() || p.optString("name","")
                                .toLowerCase().contains(q))
                            displayList.add(p);
                    }
                    // Positions shift after filtering, so a kept index could point at a different
                    // product; the selection is cleared and the button text reset.
                    sel[0] = -1;
                    adapter.notifyDataSetChanged();
                    tvSelectBtn.setText("সিলেক্ট করুন");
                }
            });

            btnClose.setOnClickListener(v -> dialog.dismiss());
            btnCancel.setOnClickListener(v -> dialog.dismiss());

            btnSelect.setOnClickListener(v -> {
                // Pressing Select with no row chosen only shows a toast and keeps the dialog open.
                if (sel[0] < 0) {
                    Toast.makeText(this, "একটি পণ্য সিলেক্ট করুন",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // sel indexes displayList, the list the adapter currently shows, not filtered
                    // or allProducts.
                    addToCart(displayList.get(sel[0]));
                    // Clearing the outer search box fires its watcher with empty text, which does
                    // not reopen a picker.
                    etSearch.setText("");
                    dialog.dismiss();
                } catch (Exception e) { e.printStackTrace(); }
            });

            dialog.show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * A product already in the cart gets its quantity raised by one instead of a second row,
     * matching by id only. For example, qty 2 at price 50 becomes qty 3 with subtotal 150.
     */
    private void addToCart(JSONObject p) {
        try {
            int id = p.optInt("id", 0);
            for (PurchaseItem item : cartItems) {
                if (item.productId == id) {
                    item.qty += 1;
                    item.subtotal = item.qty * item.price;
                    refreshCart(); return;
                }
            }
            // New entries take the product's purchase price as the editable unit price and start
            // at quantity 1 through the PurchaseItem constructor.
            cartItems.add(new PurchaseItem(id,
                    p.optString("name",""),
                    p.optString("unit",""),
                    p.optDouble("purchase_price", 0),
                    p.optDouble("stock_quantity", 0)));
            refreshCart();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Throws away and re-inflates every row from cartItems, so each row's watchers are new and
     * capture the row's current index; it ends with recalculate so totals match the rebuilt list.
     */
    private void refreshCart() {
        itemsContainer.removeAllViews();
        emptyItems.setVisibility(cartItems.isEmpty() ? View.VISIBLE : View.GONE);
        tvProductCount.setText("পণ্যের তালিকা (" + cartItems.size() + "টি)");
        String cur = session.getCurrency();

        for (int i = 0; i < cartItems.size(); i++) {
            final int idx = i;
            PurchaseItem item = cartItems.get(i);
            View row = LayoutInflater.from(this)
                    .inflate(R.layout.item_purchase_item, itemsContainer, false);

            ((TextView) row.findViewById(R.id.tvItemName))
                    .setText(item.name);
            ((TextView) row.findViewById(R.id.tvItemStock))
                    .setText("স্টক: " + (int)item.stock + " " + item.unit);
            ((TextView) row.findViewById(R.id.tvItemSub))
                    .setText(cur + String.format("%.2f", item.subtotal));

            // Qty
            EditText etQty = row.findViewById(R.id.etItemQty);
            // The text is set before the watcher is attached, so filling the field does not write
            // back into the item; the quantity is shown without decimals.
            etQty.setText(String.format(Locale.US, "%.0f", item.qty));
            etQty.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Empty text counts as 0; text that does not parse, such as a lone dot,
                        // throws and is ignored, leaving the item's previous values.
                        double q = s.toString().isEmpty() ? 0 : Double.parseDouble(s.toString());
                        cartItems.get(idx).qty = q;
                        cartItems.get(idx).subtotal = q * cartItems.get(idx).price;
                        // Totals are recomputed and only this row's subtotal label is updated; the
                        // row is not rebuilt, so the field keeps focus while typing.
                        recalculate();
                        ((TextView) row.findViewById(R.id.tvItemSub))
                                .setText(cur + String.format("%.2f", cartItems.get(idx).subtotal));
                    } catch (Exception e) {}
                }
            });

            // Price
            EditText etPrice = row.findViewById(R.id.etItemPrice);
            // Shown with two decimals and, like quantity, set before the watcher so the initial
            // fill is not treated as an edit.
            etPrice.setText(String.format(Locale.US, "%.2f", item.price));
            etPrice.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        double p = s.toString().isEmpty() ? 0 : Double.parseDouble(s.toString());
                        cartItems.get(idx).price = p;
                        // Same rule as quantity: subtotal is always qty times price, e.g. 4 ×
                        // 12.50 gives 50.00.
                        cartItems.get(idx).subtotal = cartItems.get(idx).qty * p;
                        recalculate();
                        ((TextView) row.findViewById(R.id.tvItemSub))
                                .setText(cur + String.format("%.2f", cartItems.get(idx).subtotal));
                    } catch (Exception e) {}
                }
            });

            // Remove
            row.findViewById(R.id.btnRemove).setOnClickListener(v -> {
                // Removal is followed by a full rebuild because every later row's captured index
                // shifts down by one.
                cartItems.remove(idx); refreshCart();
            });

            // Dividers go only between rows, e.g. three items give row, divider, row, divider,
            // row. The height of 1 and the margins of 12 are raw pixels.
            if (i < cartItems.size() - 1) {
                View div = new View(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                lp.setMarginStart(12); lp.setMarginEnd(12);
                div.setLayoutParams(lp);
                div.setBackgroundColor(0xFFF5F5F5);
                itemsContainer.addView(row);
                itemsContainer.addView(div);
            } else {
                itemsContainer.addView(row);
            }
        }
        recalculate();
    }

    /**
     * Entry 0 is the walk-in choice, so list position which maps to supplier which - 1; tapping
     * the third entry selects allSuppliers[1]. Suppliers with a company name are listed as name
     * (company), but only the name is shown once chosen.
     */
    private void showSupplierPicker() {
        try {
            List<String> names = new ArrayList<>();
            names.add("— Walk-in Supplier —");
            for (int i = 0; i < allSuppliers.length(); i++) {
                JSONObject s = allSuppliers.getJSONObject(i);
                String company = s.optString("company_name","");
                names.add(s.optString("name","") +
                        (company.isEmpty() ? "" : " (" + company + ")"));
            }
            new AlertDialog.Builder(this)
                    .setTitle("সাপ্লায়ার বাছাই করুন")
                    .setItems(names.toArray(new String[0]), (d, which) -> {
                        try {
                            if (which == 0) {
                                selectedSupplierId = 0;
                                tvSelectSupplier.setText("— Walk-in Supplier —");
                                // Grey text marks the walk-in default; a chosen supplier switches
                                // the text to dark.
                                tvSelectSupplier.setTextColor(0xFFAAAAAA);
                            } else {
                                JSONObject s = allSuppliers.getJSONObject(which - 1);
                                selectedSupplierId = s.optInt("id", 0);
                                tvSelectSupplier.setText(s.optString("name",""));
                                tvSelectSupplier.setTextColor(0xFF1A1A2E);
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    }).show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The dialog opens on today's date rather than on the currently selected one.
     */
    private void showDatePicker() {
        Calendar cal = Calendar.getInstance();
        new DatePickerDialog(this, (dp, y, m, d) -> {
            // DatePickerDialog months are zero-based, hence m+1; zero padding keeps the yyyy-MM-dd
            // shape, so month 0 and day 5 give the segments -01-05.
            selectedDate = String.format(Locale.US, "%d-%02d-%02d", y, m+1, d);
            tvPurchaseDate.setText(selectedDate);
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Rebuilds every chip on each call; a tap stores the method and calls this method again, which
     * is how the highlight moves to the tapped chip.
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
            chip.setTextSize(14);
            // Padding and margins here are raw pixels.
            chip.setPadding(24, 12, 24, 12);
            chip.setTypeface(null, android.graphics.Typeface.BOLD);
            // Only the chip whose code equals selectedPayMethod gets the primary background and
            // white text.
            boolean sel = method.equals(selectedPayMethod);
            chip.setBackgroundResource(sel ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
            chip.setTextColor(sel ? 0xFFFFFFFF : 0xFF888888);
            chip.setOnClickListener(v -> {
                selectedPayMethod = method;
                buildPayMethods();
            });
            payMethodContainer.addView(chip);
        }
    }

    /**
     * Sums item subtotals, uses that sum as grandTotal and clamps due at zero. For example, items
     * 2 × 150 and 1 × 200 give 500: a paid field of 350 leaves 150 due in red, 600 leaves 0 in
     * green, and an empty or unparseable field counts as 0 and leaves 500 due.
     */
    private void recalculate() {
        subtotal = 0;
        for (PurchaseItem item : cartItems) subtotal += item.subtotal;
        grandTotal = subtotal;
        double paid = 0;
        try {
            paid = Double.parseDouble(etPaidAmount.getText().toString());
        } catch (Exception e) {}
        double due = Math.max(0, grandTotal - paid);
        String cur = session.getCurrency();
        // The strip shows whole amounts with grouping separators, while the step-two box shows two
        // decimals.
        tvSubtotalStrip.setText(cur + String.format("%,.0f", subtotal));
        tvPaidStrip.setText(cur + String.format("%,.0f", paid));
        tvDueStrip.setText(cur + String.format("%,.0f", due));
        tvTotalCalc.setText(cur + String.format("%,.2f", grandTotal));
        tvDueCalc.setText(cur + String.format("%,.2f", due));
        // due cannot go below zero, so this branch covers both exact and over payment.
        if (due <= 0) {
            dueBox.setBackgroundResource(R.drawable.icon_green_bg);
            tvDueCalc.setTextColor(0xFF2E7D32);
            tvDueStatus.setText("পরিশোধিত");
            tvDueStatus.setBackgroundResource(R.drawable.btn_green_bg);
            willDue.setTextColor(0xFF2E7D32);
        } else {
            dueBox.setBackgroundResource(R.drawable.icon_red_bg);
            tvDueCalc.setTextColor(0xFFC62828);
            tvDueStatus.setText("বাকি আছে");
            tvDueStatus.setBackgroundResource(R.drawable.btn_red_bg);
            willDue.setTextColor(0xFFC62828);
        }
    }

    /**
     * Setting the text already fires the paid-field watcher, which recalculates; the explicit call
     * runs it once more with the same result.
     */
    private void setFullPayment() {
        // Locale.US keeps the decimal point a dot, which Double.parseDouble in recalculate and
        // submitPurchase accepts.
        etPaidAmount.setText(String.format(Locale.US, "%.2f", grandTotal));
        recalculate();
    }
    private void setZeroPayment() {
        etPaidAmount.setText("0");
        recalculate();
    }

    // ── Steps ─────────────────────────────────────────────
    private void goToStep2() {
        // Step two is refused while the cart is empty.
        if (cartItems.isEmpty()) {
            Toast.makeText(this, "কমপক্ষে একটি পণ্য যোগ করুন",
                    Toast.LENGTH_SHORT).show(); return;
        }
        layoutStep1.setVisibility(View.GONE);
        layoutStep2.setVisibility(View.VISIBLE);
        searchBox.setVisibility(View.GONE);
        tvStep.setText("ধাপ ২/২");
        tvStepTitle.setText("তথ্য ও পেমেন্ট");
        // Each entry into step two overwrites the paid amount with the current total, so an amount
        // typed earlier is replaced after going back to step one and returning.
        etPaidAmount.setText(String.format(Locale.US, "%.2f", grandTotal));
        recalculate();
    }

    /**
     * Only switches visibility and titles; cart, totals and step-two fields keep their values.
     */
    private void goToStep1() {
        layoutStep2.setVisibility(View.GONE);
        layoutStep1.setVisibility(View.VISIBLE);
        searchBox.setVisibility(View.VISIBLE);
        tvStep.setText("ধাপ ১/২");
        tvStepTitle.setText("পণ্য যোগ করুন");
    }

    // ── Submit ────────────────────────────────────────────
    private void submitPurchase() {
        // The cart is checked again here, independently of the check in goToStep2.
        if (cartItems.isEmpty()) {
            Toast.makeText(this, "পণ্য নেই", Toast.LENGTH_SHORT).show(); return;
        }
        // The spinner and the dimmed, disabled button are reset on the success, error and local
        // build-failure paths alike.
        progressBar.setVisibility(View.VISIBLE);
        btnSubmit.setAlpha(0.7f); btnSubmit.setEnabled(false);
        String token = session.getToken();

        double paid = 0;
        // An empty or unparseable paid field is sent as 0.
        try { paid = Double.parseDouble(etPaidAmount.getText().toString()); }
        catch (Exception e) {}

        try {
            // Each item carries only id, quantity and unit price; item subtotals and the total are
            // not part of the body.
            JSONArray items = new JSONArray();
            for (PurchaseItem item : cartItems) {
                JSONObject o = new JSONObject();
                o.put("product_id", item.productId);
                o.put("quantity",   item.qty);
                o.put("price",      item.price);
                items.put(o);
            }
            JSONObject body = new JSONObject();
            // 0 here stands for the walk-in choice.
            body.put("supplier_id",    selectedSupplierId);
            body.put("purchase_date",  selectedDate);
            body.put("invoice_number", etInvoiceNo.getText().toString().trim());
            body.put("payment_method", selectedPayMethod);
            body.put("notes",          etNotes.getText().toString().trim());
            // The paid amount is sent as typed and may exceed the total; only the displayed due is
            // clamped.
            body.put("paid_amount",    paid);
            body.put("items",          items);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                    "https://shop.example/api/create_purchase.php", body,
                    response -> {
                        progressBar.setVisibility(View.GONE);
                        btnSubmit.setAlpha(1f); btnSubmit.setEnabled(true);
                        try {
                            // On success the caller receives RESULT_OK and the screen closes;
                            // otherwise the server's message field is shown and the form stays
                            // filled for another try.
                            if (response.getBoolean("success")) {
                                Toast.makeText(this,
                                        "✓ ক্রয় সফল হয়েছে!",
                                        Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK); finish();
                            } else {
                                Toast.makeText(this,
                                        response.optString("message"),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> {
                        progressBar.setVisibility(View.GONE);
                        btnSubmit.setAlpha(1f); btnSubmit.setEnabled(true);
                        Toast.makeText(this,
                                "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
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
            btnSubmit.setAlpha(1f); btnSubmit.setEnabled(true);
            Toast.makeText(this, "Error: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // ── PurchaseProductAdapter ────────────────────────────
    private class PurchaseProductAdapter
            extends RecyclerView.Adapter<PurchaseProductAdapter.VH> {

        /**
         * Backed by the dialog's displayList, which the dialog's filter watcher clears and refills
         * in place before calling notifyDataSetChanged.
         */
        private final List<JSONObject> list;
        /**
         * Shared with the dialog: holds the selected position in list, or -1 when nothing is
         * chosen.
         */
        private final int[] sel;
        private final TextView tvSelectBtn;

        PurchaseProductAdapter(List<JSONObject> list, int[] sel,
                               TextView tvSelectBtn) {
            this.list = list; this.sel = sel;
            this.tvSelectBtn = tvSelectBtn;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_product_picker, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            try {
                JSONObject p = list.get(pos);
                String  name  = p.optString("name","");
                double  stock = p.optDouble("stock_quantity", 0);
                String  unit  = p.optString("unit","");
                double  price = p.optDouble("purchase_price", 0);
                // Compares against the shared index, so after a tap every row rebinds and only the
                // tapped one draws as selected.
                boolean isSel = (sel[0] == pos);

                h.tvName.setText(name);
                // Stock is cast to int, dropping any fraction, e.g. 7.9 shows as 7.
                h.tvStock.setText("স্টক: " + (int)stock + " " + unit);
                h.tvPrice.setText("ক্রয়: " + session.getCurrency()
                        + String.format("%.0f", price));

                GradientDrawable priceBg =
                        new GradientDrawable();
                // The radius of 20 is in pixels; each bind creates new drawables, so rows do not
                // share a background object.
                priceBg.setCornerRadius(20f);
                priceBg.setColor(0xFFE8F5E9);
                h.tvPrice.setBackground(priceBg);
                h.tvPrice.setTextColor(0xFF0F6E56);

                h.itemView.setBackgroundColor(
                        isSel ? 0xFFE8F5E9 : 0xFFFFFFFF);

                GradientDrawable checkBg =
                        new GradientDrawable();
                checkBg.setShape(GradientDrawable.OVAL);
                if (isSel) {
                    checkBg.setColor(0xFF0F6E56);
                    h.checkBox.setBackground(checkBg);
                    h.ivCheck.setVisibility(View.VISIBLE);
                } else {
                    checkBg.setColor(0xFFFFFFFF);
                    checkBg.setStroke(2, 0xFFE0E0E0);
                    h.checkBox.setBackground(checkBg);
                    h.ivCheck.setVisibility(View.GONE);
                }

                // pos is the position at bind time; notifyDataSetChanged rebinds all rows, so each
                // click listener is replaced with current positions.
                h.itemView.setOnClickListener(v -> {
                    sel[0] = pos;
                    notifyDataSetChanged();
                    // The Select button label is changed to name the chosen product.
                    tvSelectBtn.setText("\"" + name + "\" যোগ করুন");
                });
            } catch (Exception e) { e.printStackTrace(); }
        }

        @Override public int getItemCount() { return list.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvStock, tvPrice;
            LinearLayout checkBox;
            ImageView ivCheck;
            VH(View v) {
                super(v);
                tvName   = v.findViewById(R.id.tvName);
                tvStock  = v.findViewById(R.id.tvStock);
                tvPrice  = v.findViewById(R.id.tvPrice);
                checkBox = v.findViewById(R.id.checkBox);
                ivCheck  = v.findViewById(R.id.ivCheck);
            }
        }
    }

    // ── PurchaseItem ──────────────────────────────────────
    static class PurchaseItem {
        /**
         * Mutable cart entry; every writer keeps subtotal equal to qty × price, and recalculate
         * sums subtotal without recomputing it.
         */
        int productId; String name, unit; double price, stock, qty, subtotal;
        PurchaseItem(int id, String name, String unit, double price, double stock) {
            this.productId = id; this.name = name; this.unit = unit;
            // New entries start at quantity 1, so subtotal starts equal to price.
            this.price = price; this.stock = stock; this.qty = 1;
            this.subtotal = price;
        }
    }
}
