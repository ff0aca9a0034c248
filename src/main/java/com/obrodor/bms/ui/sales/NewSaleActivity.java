/*
 * A two-step point-of-sale screen. Products and customers are fetched once from the server. Step
 * one builds a cart of SaleItem lines from a searchable bottom-sheet picker, and each line has an
 * editable quantity and line discount. Step two collects the customer, date, payment method, order
 * discount and paid amount, then posts the sale. Every cart edit and every keystroke in the
 * discount or paid field calls recalculate, which derives subtotal, grand total and due from
 * cartItems and those two fields and repaints both the summary strip and the step two panel. The
 * pickers, the cart renderer and submitSale all read the shared fields allProducts, allCustomers,
 * cartItems and the selected* values.
 */
package com.obrodor.bms.ui.sales;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all sale state in instance fields. A successful submit returns RESULT_OK to the caller and
 * closes the screen.
 */
public class NewSaleActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private TextView tvStep, tvSubtotalStrip, tvDiscountStrip, tvGrandStrip;
    private LinearLayout layoutStep1, layoutStep2;

    // Step 1
    private LinearLayout itemsContainer, emptyItems;
    private TextView tvProductCount, btnAddProduct;
    private LinearLayout btnNext;
    private EditText etSearch;

    // Step 2
    private LinearLayout payMethodContainer;
    private TextView tvSelectCustomer, tvSaleDate;
    private TextView tvSubtotalCalc, tvGrandCalc, tvDueCalc, tvDueStatus;
    private LinearLayout dueBox;
    private EditText etDiscount, etPaidAmount, etNotes;
    private TextView btnFullPayment, btnZeroPayment;
    private LinearLayout btnSubmit, btnPrevious;

    // পেমেন্ট মেথড ID (API তে এই ID গুলোই পাঠাবে)
    private static final String[] PAY_METHODS = {"cash", "bkash", "nagad", "rocket", "bank"};
    // UI তে বাংলায় দেখাবে
    private static final String[] PAY_LABELS = {"নগদ", "বিকাশ", "নগদ মোবাইল", "রকেট", "ব্যাংক"};

    /**
     * Replaced by loadPosData on success. Until then both arrays are empty, so the product picker
     * only shows its not-found toast and the customer picker only offers walk-in.
     */
    private JSONArray allProducts  = new JSONArray();
    private JSONArray allCustomers = new JSONArray();
    /**
     * Holds one entry per product id, because addToCart merges repeats. The row order in
     * itemsContainer follows these list indices.
     */
    private List<SaleItem> cartItems = new ArrayList<>();

    /**
     * 0 stands for the walk-in choice and is sent as customer_id 0.
     */
    private int    selectedCustomerId = 0;
    private String selectedPayMethod  = "cash";
    /**
     * Formatted as yyyy-MM-dd. onCreate sets it to today and the date picker replaces it.
     */
    private String selectedDate       = "";
    /**
     * Cached by recalculate. setFullPayment and goToStep2 read grandTotal to prefill the paid
     * field.
     */
    private double subtotal = 0, grandTotal = 0;

    private SessionManager session;

    /**
     * One cart line, where subtotal = qty * price - discount. Example: price 50, qty 3, discount
     * 20 gives a subtotal of 130. addToCart and the row watchers keep subtotal in sync with these
     * fields.
     */
    static class SaleItem {
        int    productId;
        String name, unit;
        double price, qty, discount, subtotal, stock;

        SaleItem(int productId, String name, String unit,
                 double price, double stock) {
            this.productId = productId;
            this.name      = name;
            this.unit      = unit;
            this.price     = price;
            this.stock     = stock;
            // A new line starts at quantity one with no discount, so its subtotal starts equal to
            // the price.
            this.qty       = 1;
            this.discount  = 0;
            this.subtotal  = price;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_sale);
        getWindow().setStatusBarColor(0xFF1A237E);

        session = new SessionManager(this);
        // Must run before setupListeners and before tvSaleDate is written, since both use the view
        // fields it assigns.
        initViews();
        setupListeners();

        // আজকের তারিখ
        selectedDate = new SimpleDateFormat("yyyy-MM-dd",
                Locale.US).format(new Date());
        tvSaleDate.setText(selectedDate);

        // The chips start with cash highlighted because selectedPayMethod defaults to it. The data
        // load is asynchronous, so the screen is usable before products arrive.
        buildPayMethods();
        loadPosData();
    }

    private void initViews() {
        progressBar = findViewById(R.id.progressBar);
        tvStep      = findViewById(R.id.tvStep);

        tvSubtotalStrip = findViewById(R.id.tvSubtotalStrip);
        tvDiscountStrip = findViewById(R.id.tvDiscountStrip);
        tvGrandStrip    = findViewById(R.id.tvGrandStrip);

        layoutStep1 = findViewById(R.id.layoutStep1);
        itemsContainer = findViewById(R.id.itemsContainer);
        emptyItems     = findViewById(R.id.emptyItems);
        tvProductCount = findViewById(R.id.tvProductCount);
        btnAddProduct  = findViewById(R.id.btnAddProduct);
        btnNext        = findViewById(R.id.btnNext);
        etSearch       = findViewById(R.id.etSearch);

        layoutStep2        = findViewById(R.id.layoutStep2);
        payMethodContainer = findViewById(R.id.payMethodContainer);
        tvSelectCustomer   = findViewById(R.id.tvSelectCustomer);
        tvSaleDate         = findViewById(R.id.tvSaleDate);
        tvSubtotalCalc     = findViewById(R.id.tvSubtotalCalc);
        tvGrandCalc        = findViewById(R.id.tvGrandCalc);
        tvDueCalc          = findViewById(R.id.tvDueCalc);
        tvDueStatus        = findViewById(R.id.tvDueStatus);
        dueBox             = findViewById(R.id.dueBox);
        etDiscount         = findViewById(R.id.etDiscount);
        etPaidAmount       = findViewById(R.id.etPaidAmount);
        etNotes            = findViewById(R.id.etNotes);
        btnFullPayment     = findViewById(R.id.btnFullPayment);
        btnZeroPayment     = findViewById(R.id.btnZeroPayment);
        btnSubmit          = findViewById(R.id.btnSubmit);
        btnPrevious        = findViewById(R.id.btnPrevious);
    }

    private void setupListeners() {
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnNext.setOnClickListener(v -> goToStep2());
        btnPrevious.setOnClickListener(v -> goToStep1());
        btnAddProduct.setOnClickListener(v -> showProductPicker());
        tvSelectCustomer.setOnClickListener(v -> showCustomerPicker());
        tvSaleDate.setOnClickListener(v -> showDatePicker());
        btnFullPayment.setOnClickListener(v -> setFullPayment());
        btnZeroPayment.setOnClickListener(v -> setZeroPayment());
        btnSubmit.setOnClickListener(v -> submitSale());

        // Each non-empty change opens the picker already filtered by the typed text. When the
        // picker clears this box after a selection, the empty text opens nothing.
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void afterTextChanged(Editable s){}
            public void onTextChanged(CharSequence s,int a,int b,int c){
                if (!s.toString().isEmpty())
                    showProductPicker(s.toString());
            }
        });

        // Discount ও Paid এ টাইপ করলে হিসাব পরিবর্তন
        TextWatcher calcWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void afterTextChanged(Editable s){}
            public void onTextChanged(CharSequence s,int a,int b,int c){ recalculate(); }
        };
        // One watcher serves both fields, so a keystroke in either, or a setText from the payment
        // buttons, recomputes the totals.
        etDiscount.addTextChangedListener(calcWatcher);
        etPaidAmount.addTextChangedListener(calcWatcher);
    }

    /**
     * Posts an empty JSON body with the session token. On success both arrays are replaced. When
     * success is false the old arrays stay, and a network error only shows a toast.
     */
    private void loadPosData() {
        String token = session.getToken();
        try {
            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST, "https://bms.example/api/pos_data.php", new JSONObject(),
                    response -> {
                        try {
                            if (!response.getBoolean("success")) return;
                            JSONObject data = response.getJSONObject("data");
                            allProducts  = data.getJSONArray("products");
                            allCustomers = data.getJSONArray("customers");
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> Toast.makeText(this,
                            "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show()
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    // The token is sent as the raw header value, with no scheme prefix.
                    h.put("Authorization", token);
                    h.put("Content-Type",  "application/json");
                    return h;
                }
            };
            // Goes on the app-wide Volley queue, and Volley delivers the callbacks on the main
            // thread, so they may touch the views.
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void showProductPicker() { showProductPicker(""); }

    /**
     * Always uses the sale_price key and the indigo theme. showPickerDialog takes the key and
     * color as parameters, and the adapter styles itself from them.
     */
    private void showProductPicker(String searchQuery) {
        showPickerDialog(searchQuery, "sale_price", 0xFF1A237E);
    }

    /**
     * Filters twice. The query first narrows allProducts to filtered with a case-insensitive
     * substring match on name. The dialog's own search box then re-filters from filtered only, so
     * clearing it brings back the first match set, not the whole catalogue.
     */
    private void showPickerDialog(String searchQuery, String priceKey, int themeColor) {
        try {
            List<JSONObject> filtered = new ArrayList<>();
            for (int i = 0; i < allProducts.length(); i++) {
                JSONObject p = allProducts.getJSONObject(i);
                String name = p.optString("name", "");
                if (searchQuery.isEmpty() ||
                        name.toLowerCase().contains(searchQuery.toLowerCase()))
                    filtered.add(p);
            }
            // When nothing matches, a toast is shown and no dialog opens.
            if (filtered.isEmpty()) {
                Toast.makeText(this, "পণ্য পাওয়া যায়নি", Toast.LENGTH_SHORT).show();
                return;
            }

            // ── Custom Dialog ─────────────────────────────────────────────
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

            View dv = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_product_picker, null);
            dialog.setContentView(dv);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(
                        new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().setDimAmount(0.5f);
                // Anchored to the bottom at full width, so it appears as a bottom sheet.
                dialog.getWindow().setGravity(android.view.Gravity.BOTTOM);
                dialog.getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // ── Theme color ───────────────────────────────────────────────
            LinearLayout header = dv.findViewById(R.id.dialogHeader);
            header.setBackgroundColor(themeColor);

            LinearLayout btnSelect = dv.findViewById(R.id.btnSelect);
            GradientDrawable btnBg = new GradientDrawable();
            btnBg.setColor(themeColor);
            // Converts 12 dp to pixels. At density 2.0 this gives a 24 px radius.
            btnBg.setCornerRadius(12 * getResources().getDisplayMetrics().density);
            btnSelect.setBackground(btnBg);

            EditText         etSearchDlg    = dv.findViewById(R.id.etSearch);
            RecyclerView     rv             = dv.findViewById(R.id.recyclerProducts);
            LinearLayout     btnClose       = dv.findViewById(R.id.btnClose);
            LinearLayout     btnCancel      = dv.findViewById(R.id.btnCancel);
            TextView         tvSelectBtn    = dv.findViewById(R.id.tvSelectBtn);

            // A one-element array, so the lambdas and the adapter share one mutable selected
            // position. -1 means nothing is selected, and the position indexes displayList, not
            // filtered.
            int[]     sel         = {-1};
            // A separate copy, so the dialog search can clear and refill it without losing
            // filtered.
            List<JSONObject> displayList = new ArrayList<>(filtered);

            rv.setLayoutManager(new LinearLayoutManager(this));
            ProductPickerAdapter adapter = new ProductPickerAdapter(
                    displayList, sel, tvSelectBtn, priceKey, themeColor);
            rv.setAdapter(adapter);

            // Runs before the watcher below is attached, so it does not re-filter; displayList
            // already matches this query.
            if (!searchQuery.isEmpty()) etSearchDlg.setText(searchQuery);

            // Search filter
            etSearchDlg.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void afterTextChanged(Editable s) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) {
                    displayList.clear();
                    String q = s.toString().toLowerCase();
                    for (JSONObject p : filtered)
                        if (q.isEmpty() || p.optString("name","").toLowerCase().contains(q))
                            displayList.add(p);
                    // The selection is reset because positions shift after each re-filter.
                    sel[0] = -1;
                    adapter.notifyDataSetChanged();
                    tvSelectBtn.setText("সিলেক্ট করুন");
                }
            });

            btnClose.setOnClickListener(v -> dialog.dismiss());
            btnCancel.setOnClickListener(v -> dialog.dismiss());

            btnSelect.setOnClickListener(v -> {
                if (sel[0] < 0) {
                    Toast.makeText(this, "একটি পণ্য সিলেক্ট করুন", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // addToCart reads sale_price itself, whatever priceKey the dialog showed.
                    addToCart(displayList.get(sel[0]));
                    etSearch.setText("");
                    dialog.dismiss();
                } catch (Exception e) { e.printStackTrace(); }
            });

            dialog.show();

        } catch (Exception e) { e.printStackTrace(); }
    }

    // ── Product Picker Adapter (Inner Class) ──────────────────────────
    private class ProductPickerAdapter
            extends RecyclerView.Adapter<ProductPickerAdapter.VH> {

        /**
         * list is the dialog's displayList by reference, so the dialog's clear-and-refill plus
         * notifyDataSetChanged is what changes the rows. sel is the same shared array the dialog
         * checks.
         */
        private final List<JSONObject> list;
        private final int[]            sel;
        private final TextView         tvSelectBtn;
        private final String           priceKey;
        private final int              themeColor;

        ProductPickerAdapter(List<JSONObject> list, int[] sel,
                             TextView tvSelectBtn, String priceKey, int themeColor) {
            this.list        = list;
            this.sel         = sel;
            this.tvSelectBtn = tvSelectBtn;
            this.priceKey    = priceKey;
            this.themeColor  = themeColor;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_product_picker, parent, false);
            return new VH(v);
        }

        /**
         * Missing fields default to 0 or an empty string. Stock is shown truncated to an int and
         * the price with no decimals, after the session currency.
         */
        @Override
        public void onBindViewHolder(VH h, int pos) {
            try {
                JSONObject p     = list.get(pos);
                String name      = p.optString("name", "");
                double   stock   = p.optDouble("stock_quantity", 0);
                String unit      = p.optString("unit", "");
                double   price   = p.optDouble(priceKey, 0);
                boolean  isSel   = sel[0] == pos;

                h.tvName.setText(name);
                h.tvStock.setText("স্টক: " + (int)stock + " " + unit);
                h.tvPrice.setText(session.getCurrency() + String.format("%.0f", price));

                // ── Price badge color ─────────────────────────────────
                GradientDrawable priceBg = new GradientDrawable();
                priceBg.setCornerRadius(20);
                // The badge tint is chosen by comparing the theme against the indigo color. Any
                // other theme color gets the green tint.
                priceBg.setColor(themeColor == 0xFF1A237E ? 0xFFE8EAF6 : 0xFFE8F5E9);
                h.tvPrice.setBackground(priceBg);
                h.tvPrice.setTextColor(themeColor);

                // ── Selection ─────────────────────────────────────────
                h.itemView.setBackgroundColor(isSel ? 0xFFEEF2FF : 0xFFFFFFFF);

                // ── Checkbox ──────────────────────────────────────────
                GradientDrawable checkBg = new GradientDrawable();
                checkBg.setShape(GradientDrawable.OVAL);
                if (isSel) {
                    checkBg.setColor(themeColor);
                    h.checkBox.setBackground(checkBg);
                    h.ivCheck.setVisibility(View.VISIBLE);
                } else {
                    checkBg.setColor(0xFFFFFFFF);
                    checkBg.setStroke(2, 0xFFE0E0E0);
                    h.checkBox.setBackground(checkBg);
                    h.ivCheck.setVisibility(View.GONE);
                }

                // Stores the bound position and redraws every row, so the old tick clears and the
                // new one shows. The select button label then names the product.
                h.itemView.setOnClickListener(v -> {
                    sel[0] = pos;
                    notifyDataSetChanged();
                    tvSelectBtn.setText("\"" + name + "\" যোগ করুন");
                });

            } catch (Exception e) { e.printStackTrace(); }
        }

        @Override
        public int getItemCount() { return list.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView     tvName, tvStock, tvPrice;
            LinearLayout checkBox;
            ImageView    ivCheck;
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

    /**
     * Matches lines by id. A repeat adds one to qty and recomputes the subtotal while keeping the
     * line discount. Example: price 50, qty 1, discount 10 becomes qty 2 with subtotal 90.
     * Products without an id map to 0 and merge with each other.
     */
    private void addToCart(JSONObject p) {
        try {
            int id = p.optInt("id", 0);
            for (SaleItem item : cartItems) {
                if (item.productId == id) {
                    item.qty += 1;
                    item.subtotal = item.qty * item.price - item.discount;
                    refreshCart();
                    return;
                }
            }
            cartItems.add(new SaleItem(
                    id,
                    p.optString("name", ""),
                    p.optString("unit", ""),
                    p.optDouble("sale_price", 0),
                    p.optDouble("stock_quantity", 0)
            ));
            refreshCart();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Rebuilds every row and watcher from cartItems on each call, then ends with recalculate so
     * the totals match the list.
     */
    private void refreshCart() {
        itemsContainer.removeAllViews();
        emptyItems.setVisibility(cartItems.isEmpty() ? View.VISIBLE : View.GONE);
        tvProductCount.setText("পণ্যের তালিকা (" + cartItems.size() + "টি)");
        String cur = session.getCurrency();

        for (int i = 0; i < cartItems.size(); i++) {
            // Each row captures its own index. This stays correct because any removal triggers a
            // full rebuild that renumbers the rows.
            final int idx = i;
            SaleItem item = cartItems.get(i);
            View row = LayoutInflater.from(this)
                    .inflate(R.layout.item_sale_item, itemsContainer, false);

            ((TextView) row.findViewById(R.id.tvItemName)).setText(item.name);
            ((TextView) row.findViewById(R.id.tvItemStock))
                    .setText("স্টক: " + (int) item.stock + " " + item.unit);
            ((TextView) row.findViewById(R.id.tvItemPrice))
                    .setText(cur + String.format("%.0f", item.price));
            ((TextView) row.findViewById(R.id.tvItemSub))
                    .setText(cur + String.format("%.2f", item.subtotal));

            EditText etQty = row.findViewById(R.id.etItemQty);
            // The text is set before the watcher is attached, so this initial fill does not fire
            // it.
            etQty.setText(String.format(Locale.US, "%.0f", item.qty));
            etQty.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s,int a,int b,int c){}
                public void afterTextChanged(Editable s){}
                public void onTextChanged(CharSequence s,int a,int b,int c){
                    try {
                        // Empty text counts as 0. Non-numeric text throws inside the try and
                        // leaves the line unchanged. Only this row's subtotal label is rewritten,
                        // so the rows are not rebuilt while the user types.
                        double q = s.toString().isEmpty()
                                ? 0 : Double.parseDouble(s.toString());
                        cartItems.get(idx).qty = q;
                        cartItems.get(idx).subtotal =
                                q * cartItems.get(idx).price - cartItems.get(idx).discount;
                        recalculate();
                        ((TextView) row.findViewById(R.id.tvItemSub))
                                .setText(cur + String.format("%.2f",
                                        cartItems.get(idx).subtotal));
                    } catch (Exception ignored) {}
                }
            });

            EditText etDisc = row.findViewById(R.id.etItemDiscount);
            // A zero discount leaves the field empty instead of showing 0.
            if (item.discount > 0)
                etDisc.setText(String.format(Locale.US, "%.0f", item.discount));
            etDisc.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s,int a,int b,int c){}
                public void afterTextChanged(Editable s){}
                public void onTextChanged(CharSequence s,int a,int b,int c){
                    try {
                        double d = s.toString().isEmpty()
                                ? 0 : Double.parseDouble(s.toString());
                        cartItems.get(idx).discount = d;
                        cartItems.get(idx).subtotal =
                                cartItems.get(idx).qty * cartItems.get(idx).price - d;
                        recalculate();
                        ((TextView) row.findViewById(R.id.tvItemSub))
                                .setText(cur + String.format("%.2f",
                                        cartItems.get(idx).subtotal));
                    } catch (Exception ignored) {}
                }
            });

            row.findViewById(R.id.btnRemove).setOnClickListener(v -> {
                // The rebuild after removal re-captures indices for the remaining rows.
                cartItems.remove(idx);
                refreshCart();
            });

            // A 1 px divider goes between rows but not after the last one.
            if (i < cartItems.size() - 1) {
                View div = new View(this);
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 1);
                // These margins are raw pixels, not dp.
                lp.setMarginStart(12);
                lp.setMarginEnd(12);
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
     * Entry 0 is the walk-in choice, so a tapped index maps to allCustomers[which - 1]. A phone
     * number is appended only when present.
     */
    private void showCustomerPicker() {
        try {
            List<String> names = new ArrayList<>();
            names.add("— Walk-in Customer —");
            for (int i = 0; i < allCustomers.length(); i++) {
                JSONObject c = allCustomers.getJSONObject(i);
                String phone = c.optString("phone", "");
                names.add(c.optString("name", "") +
                        (phone.isEmpty() ? "" : " (" + phone + ")"));
            }
            new AlertDialog.Builder(this)
                    .setTitle("কাস্টমার বাছাই করুন")
                    .setItems(names.toArray(new String[0]), (d, which) -> {
                        try {
                            if (which == 0) {
                                selectedCustomerId = 0;
                                tvSelectCustomer.setText("— Walk-in Customer —");
                                tvSelectCustomer.setTextColor(0xFFAAAAAA);
                            } else {
                                JSONObject c = allCustomers.getJSONObject(which - 1);
                                // A customer without an id falls back to 0, the same value as
                                // walk-in.
                                selectedCustomerId = c.optInt("id", 0);
                                tvSelectCustomer.setText(c.optString("name", ""));
                                tvSelectCustomer.setTextColor(0xFF1A1A2E);
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    }).show();
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void showDatePicker() {
        Calendar cal = Calendar.getInstance();
        new DatePickerDialog(this, (dp, y, m, d) -> {
            // DatePickerDialog months are zero-based, hence m + 1. Example: month value 2 and day
            // 7 give MM 03 and dd 07.
            selectedDate = String.format(Locale.US, "%d-%02d-%02d", y, m + 1, d);
            tvSaleDate.setText(selectedDate);
        }, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Every chip is rebuilt on each click, so exactly the one matching selectedPayMethod is
     * highlighted.
     */
    private void buildPayMethods() {
        payMethodContainer.removeAllViews();
        for (int i = 0; i < PAY_METHODS.length; i++) {
            final String method = PAY_METHODS[i]; // API এ এটাই পাঠাবে
            TextView chip = new TextView(this);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            // These margins and the padding below are raw pixels.
            lp.setMarginEnd(6);
            lp.bottomMargin = 6;
            chip.setLayoutParams(lp);
            chip.setText(PAY_LABELS[i]); // UI তে বাংলায় দেখাবে
            chip.setTextSize(14);
            chip.setPadding(24, 12, 24, 12);

            boolean sel = method.equals(selectedPayMethod);
            chip.setBackgroundResource(
                    sel ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
            chip.setTextColor(sel ? 0xFFFFFFFF : 0xFF888888);
            chip.setTypeface(null, android.graphics.Typeface.NORMAL);
            chip.setOnClickListener(v -> {
                selectedPayMethod = method;
                buildPayMethods();
            });
            payMethodContainer.addView(chip);
        }
    }

    /**
     * Unparsable or empty discount and paid text count as 0, and both results are clamped at zero.
     * Example: subtotal 500 with discount 50 gives grand 450. Paid 400 leaves 50 due and the due
     * box turns red; paid 500 leaves 0 due and it turns green.
     */
    private void recalculate() {
        subtotal = 0;
        for (SaleItem item : cartItems) subtotal += item.subtotal;
        double disc = 0;
        try { disc = Double.parseDouble(etDiscount.getText().toString()); }
        catch (Exception ignored) {}
        grandTotal = Math.max(0, subtotal - disc);
        double paid = 0;
        try { paid = Double.parseDouble(etPaidAmount.getText().toString()); }
        catch (Exception ignored) {}
        double due = Math.max(0, grandTotal - paid);
        String cur = session.getCurrency();

        // Strip
        tvSubtotalStrip.setText(cur + String.format("%,.0f", subtotal));
        tvDiscountStrip.setText(cur + String.format("%,.0f", disc));
        tvGrandStrip.setText(cur + String.format("%,.0f", grandTotal));

        // Step 2
        tvSubtotalCalc.setText(cur + String.format("%,.2f", subtotal));
        tvGrandCalc.setText(cur + String.format("%,.2f", grandTotal));
        tvDueCalc.setText(cur + String.format("%,.2f", due));

        // Overpayment also lands here, because due is clamped at zero.
        if (due <= 0) {
            dueBox.setBackgroundResource(R.drawable.icon_green_bg);
            tvDueCalc.setTextColor(0xFF2E7D32);
            tvDueStatus.setText("পরিশোধিত");
            tvDueStatus.setBackgroundResource(R.drawable.badge_paid);
            tvDueStatus.setTextColor(0xFF2E7D32);
        } else {
            dueBox.setBackgroundResource(R.drawable.icon_red_bg);
            tvDueCalc.setTextColor(0xFFC62828);
            tvDueStatus.setText("বাকি আছে");
            tvDueStatus.setBackgroundResource(R.drawable.badge_due);
            tvDueStatus.setTextColor(0xFFC62828);
        }
    }

    private void setFullPayment() {
        // setText already fires the paid watcher; the explicit recalculate repeats it.
        etPaidAmount.setText(String.format(Locale.US, "%.2f", grandTotal));
        recalculate();
    }

    private void setZeroPayment() {
        etPaidAmount.setText("0");
        recalculate();
    }

    /**
     * Step two needs at least one cart line. On each entry the paid field is reset to the grand
     * total, so the default is full payment and any earlier amount is overwritten.
     */
    private void goToStep2() {
        if (cartItems.isEmpty()) {
            Toast.makeText(this, "কমপক্ষে একটি পণ্য যোগ করুন",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        layoutStep1.setVisibility(View.GONE);
        layoutStep2.setVisibility(View.VISIBLE);
        tvStep.setText("ধাপ ২/২");
        etPaidAmount.setText(String.format(Locale.US, "%.2f", grandTotal));
        recalculate();
    }

    /**
     * Resets nothing, so the cart, discount and paid text are kept when going back.
     */
    private void goToStep1() {
        layoutStep2.setVisibility(View.GONE);
        layoutStep1.setVisibility(View.VISIBLE);
        tvStep.setText("ধাপ ১/২");
    }

    /**
     * Sends the cart as one sale. Discount and paid are parsed again from the fields, with empty
     * or invalid text counting as 0, and paid is sent as typed rather than capped at the grand
     * total. Line discounts go with each item and the order discount separately. The progress bar
     * and dimmed, disabled button are restored on every outcome.
     */
    private void submitSale() {
        if (cartItems.isEmpty()) {
            Toast.makeText(this, "পণ্য নেই", Toast.LENGTH_SHORT).show(); return;
        }
        // Disabling the button while the request is in flight blocks a second submit.
        progressBar.setVisibility(View.VISIBLE);
        btnSubmit.setAlpha(0.7f); btnSubmit.setEnabled(false);
        String token = session.getToken();

        double disc = 0;
        try { disc = Double.parseDouble(etDiscount.getText().toString()); }
        catch (Exception ignored) {}
        double paid = 0;
        try { paid = Double.parseDouble(etPaidAmount.getText().toString()); }
        catch (Exception ignored) {}

        // JSONObject.put can throw, for example on a NaN quantity. The catch below restores the
        // button and progress bar.
        try {
            JSONArray itemsArr = new JSONArray();
            for (SaleItem item : cartItems) {
                JSONObject obj = new JSONObject();
                obj.put("product_id", item.productId);
                // Quantity is sent as a double, as typed in the row field.
                obj.put("quantity",   item.qty);
                obj.put("price",      item.price);
                obj.put("discount",   item.discount);
                itemsArr.put(obj);
            }

            JSONObject body = new JSONObject();
            body.put("customer_id",    selectedCustomerId);
            body.put("sale_date",      selectedDate);
            body.put("payment_method", selectedPayMethod); // "cash","bkash" ইত্যাদি ID
            body.put("notes",          etNotes.getText().toString().trim());
            body.put("discount",       disc);
            body.put("paid_amount",    paid);
            body.put("items",          itemsArr);

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST, "https://bms.example/api/create_sale.php", body,
                    response -> {
                        progressBar.setVisibility(View.GONE);
                        btnSubmit.setAlpha(1f); btnSubmit.setEnabled(true);
                        try {
                            if (response.getBoolean("success")) {
                                String invNo = response.getJSONObject("data")
                                        .optString("invoice_number", "");
                                Toast.makeText(this,
                                        "✓ বিক্রয় সফল! " + invNo,
                                        Toast.LENGTH_LONG).show();
                                // RESULT_OK tells the calling screen a sale was created before
                                // this one closes.
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                // optString returns an empty string when the server sends no
                                // message.
                                Toast.makeText(this, response.optString("message"),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> {
                        progressBar.setVisibility(View.GONE);
                        btnSubmit.setAlpha(1f); btnSubmit.setEnabled(true);
                        Toast.makeText(this, "ইন্টারনেট সমস্যা",
                                Toast.LENGTH_SHORT).show();
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    // The same raw token header is used as in loadPosData.
                    h.put("Authorization", token);
                    h.put("Content-Type",  "application/json");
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
}
