/*
 * Read-only view of one sale. It fetches the sale by the intent's id, keeps the returned data
 * object in saleData, and renders the header, the totals and one row per item. The PDF and share
 * buttons both pass saleData to PdfGenerator on a background thread, then return to the UI thread
 * to hand the file to another app through a FileProvider content URI. saleData stays null until a
 * load succeeds, and both PDF actions check that first, so before then they only show a toast.
 */
package com.obrodor.bms.ui.sales;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.PdfGenerator;
import com.obrodor.bms.utils.SessionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaleDetailActivity extends AppCompatActivity {

    private SessionManager session;
    private int saleId;
    /**
     * The whole "data" object from the response, holding "sale" and "items"; both PDF actions
     * reuse it.
     */
    private JSONObject saleData;

    private TextView tvInvoiceNo, tvSaleDate, tvCustomer, tvPayment, tvItemCount;
    private TextView tvSubtotal, tvDiscount, tvGrandTotal, tvPaid, tvDue;
    private LinearLayout itemsContainer, rowDiscount;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_detail);
        getWindow().setStatusBarColor(0xFF1A237E);

        session = new SessionManager(this);
        saleId  = getIntent().getIntExtra("sale_id", 0);

        progressBar    = findViewById(R.id.progressBar);
        tvInvoiceNo    = findViewById(R.id.tvInvoiceNo);
        tvSaleDate     = findViewById(R.id.tvSaleDate);
        tvCustomer     = findViewById(R.id.tvCustomer);
        tvPayment      = findViewById(R.id.tvPayment);
        tvItemCount    = findViewById(R.id.tvItemCount);
        tvSubtotal     = findViewById(R.id.tvSubtotal);
        tvDiscount     = findViewById(R.id.tvDiscount);
        tvGrandTotal   = findViewById(R.id.tvGrandTotal);
        tvPaid         = findViewById(R.id.tvPaid);
        tvDue          = findViewById(R.id.tvDue);
        itemsContainer = findViewById(R.id.itemsContainer);
        rowDiscount    = findViewById(R.id.rowDiscount);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnPDF).setOnClickListener(v -> generatePDF());
        findViewById(R.id.btnShare).setOnClickListener(v -> sharePDF());
        findViewById(R.id.btnPrint).setOnClickListener(v ->
                Toast.makeText(this,
                    "প্রিন্ট ফিচার শীঘ্রই আসছে", Toast.LENGTH_SHORT).show());

        loadDetail();
    }

    /**
     * Posts the sale id as JSON, with the session token in the headers. A true success flag stores
     * and renders the data, a false one shows the server message, and a parse failure shows a
     * data-error toast.
     */
    private void loadDetail() {
        progressBar.setVisibility(View.VISIBLE);
        final String token = session.getToken();
        try {
            JSONObject params = new JSONObject();
            params.put("sale_id", saleId);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                "https://shop.example/api/sale_detail.php", params,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    try {
                        if (!response.getBoolean("success")) {
                            Toast.makeText(this,
                                response.optString("message"),
                                Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Stored before rendering so the PDF buttons still work if rendering later
                        // throws.
                        saleData = response.getJSONObject("data");
                        renderDetail(saleData);
                    } catch (Exception e) {
                        Toast.makeText(this,
                            "Data error: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this,
                        "ইন্টারনেট সমস্যা",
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
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Everything sits in one try, so a missing "sale" or "items" key stops rendering at that point
     * and shows a toast, leaving the views filled so far as they are.
     */
    private void renderDetail(JSONObject data) {
        try {
            JSONObject sale  = data.getJSONObject("sale");
            JSONArray  items = data.getJSONArray("items");
            String cur = session.getCurrency();

            String customerName = sale.optString("customer_name", "");
            // optString returns a JSON null as the text "null", so that text is treated like an
            // empty name.
            if (customerName.isEmpty() || customerName.equals("null"))
                customerName = "Walk-in Customer";

            tvInvoiceNo.setText(sale.optString("invoice_number", ""));
            tvSaleDate.setText(sale.optString("sale_date", ""));
            tvCustomer.setText(customerName);
            tvPayment.setText(sale.optString("payment_method", "cash"));
            // The count is the number of item rows, not the sum of their quantities.
            tvItemCount.setText(items.length() + "টি পণ্য");

            // All amounts are shown as the server sent them and none is recomputed here, so the
            // subtotal minus the discount need not visibly equal the grand total.
            double subtotal   = sale.optDouble("total_amount", 0);
            double discount   = sale.optDouble("discount", 0);
            double grandTotal = sale.optDouble("grand_total", 0);
            double paid       = sale.optDouble("paid_amount", 0);
            double due        = sale.optDouble("due_amount", 0);

            tvSubtotal.setText(cur + String.format("%,.2f", subtotal));
            tvGrandTotal.setText(cur + String.format("%,.2f", grandTotal));
            tvPaid.setText(cur + String.format("%,.2f", paid));
            tvDue.setText(cur + String.format("%,.2f", due));
            tvDue.setTextColor(due > 0 ? 0xFFC62828 : 0xFF2E7D32);

            // The discount row is only ever made visible here; with no discount, its visibility is
            // left as the layout sets it.
            if (discount > 0) {
                rowDiscount.setVisibility(View.VISIBLE);
                tvDiscount.setText("-" + cur + String.format("%,.2f", discount));
            }

            // Clears earlier rows so a second render does not add duplicates.
            itemsContainer.removeAllViews();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                View row = LayoutInflater.from(this)
                        .inflate(R.layout.item_sale_product, itemsContainer, false);

                // Missing keys default to empty text or 0. The detail line prints the quantity
                // with no decimals, so 2.4 shows as 2. With quantity 3, unit "pcs", price 150 and
                // item discount 10, it reads "3 pcs × " + currency + "150.00 (-" + currency +
                // "10.00)", and the bracket is dropped when the discount is 0.
                String pName    = item.optString("product_name", "");
                double qty      = item.optDouble("quantity", 0);
                double price    = item.optDouble("unit_price", 0);
                double sub      = item.optDouble("subtotal", 0);
                double iDisc    = item.optDouble("discount", 0);
                String unit     = item.optString("unit", "");

                ((TextView) row.findViewById(R.id.tvProductName)).setText(pName);
                ((TextView) row.findViewById(R.id.tvProductDetail)).setText(
                        String.format("%.0f %s × %s%.2f%s",
                                qty, unit, cur, price,
                                iDisc > 0 ? " (-" + cur + String.format("%.2f", iDisc) + ")" : ""));
                ((TextView) row.findViewById(R.id.tvProductQty)).setText(
                        String.format("%.0f %s", qty, unit));
                ((TextView) row.findViewById(R.id.tvProductTotal)).setText(
                        cur + String.format("%,.2f", sub));

                itemsContainer.addView(row);
                // Thin divider between item rows, not after the last one
                if (i < items.length() - 1) {
                    View div = new View(this);
                    // Makes the divider one pixel high and full width, less the 8 px margins set
                    // on each side.
                    LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    dlp.setMarginStart(8); dlp.setMarginEnd(8);
                    div.setLayoutParams(dlp);
                    div.setBackgroundColor(0xFFF5F5F5);
                    itemsContainer.addView(div);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Render error: " + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs PDF generation off the UI thread; only the toasts and startActivity go back through
     * runOnUiThread.
     */
    private void generatePDF() {
        // Guards against taps before loadDetail has stored any data.
        if (saleData == null) {
            Toast.makeText(this, "ডাটা লোড হয়নি", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "PDF তৈরি হচ্ছে...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            File pdf = PdfGenerator.generateInvoice(this, saleData, session);
            runOnUiThread(() -> {
                if (pdf != null && pdf.exists()) {
                    Toast.makeText(this, "✓ PDF তৈরি হয়েছে!",
                            Toast.LENGTH_SHORT).show();
                    try {
                        // The authority is the package name plus ".provider". FileProvider throws
                        // if no provider with that authority covers the file, and that lands in
                        // the catch below as the viewer toast.
                        Uri uri = FileProvider.getUriForFile(this,
                                getPackageName() + ".provider", pdf);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(uri, "application/pdf");
                        // Lets the viewer app read the content URI without any storage permission
                        // of its own.
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(i, "PDF খুলুন"));
                    } catch (Exception e) {
                        Toast.makeText(this, "PDF viewer নেই",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "PDF তৈরি হয়নি",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /**
     * Builds a fresh PDF on every tap rather than reusing one made by generatePDF.
     */
    private void sharePDF() {
        if (saleData == null) {
            Toast.makeText(this, "ডাটা লোড হয়নি", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "PDF তৈরি হচ্ছে...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            File pdf = PdfGenerator.generateInvoice(this, saleData, session);
            runOnUiThread(() -> {
                if (pdf != null && pdf.exists()) {
                    String invNo = "";
                    // Used only for the subject line; if the sale object is missing, the subject
                    // ends with an empty invoice number.
                    try { invNo = saleData.getJSONObject("sale").optString("invoice_number", ""); }
                    catch (Exception ignored) {}
                    try {
                        Uri uri = FileProvider.getUriForFile(this,
                                getPackageName() + ".provider", pdf);
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("application/pdf");
                        i.putExtra(Intent.EXTRA_SUBJECT, "Invoice - " + invNo);
                        // The file travels as a content URI in EXTRA_STREAM, and the chosen app
                        // can read it through the grant flag below.
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(i, "Invoice শেয়ার করুন"));
                    } catch (Exception e) {
                        Toast.makeText(this, "Error: " + e.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "PDF তৈরি হয়নি",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
}
