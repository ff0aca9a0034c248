/*
 * Shows purchase records in a RecyclerView list and filters them with a text search. It also runs
 * a dialog for paying off what is still owed on a purchase. The fragment hands it the server's
 * JSON array, and each row shows the invoice, the supplier, the totals and a due or paid badge.
 * Delete and payment actions go to the server, through the fragment's deletePurchase or through
 * collectPayment here. After a success, the fragment's loadPurchases is called again to refresh
 * the rows and the summary figures.
 */
package com.obrodor.bms.ui.purchases;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchasesAdapter extends RecyclerView.Adapter<PurchasesAdapter.VH> {

    /**
     * Rows currently on screen: the filtered subset of allItems, which holds every row from the
     * last setData; getItemCount and binding read only this list.
     */
    private List<JSONObject> items = new ArrayList<>();
    private List<JSONObject> allItems = new ArrayList<>();
    /**
     * Supplies the Context for dialogs and toasts and the session token, and receives the delete
     * and reload callbacks.
     */
    private PurchasesFragment fragment;
    private String currency;


    public PurchasesAdapter(PurchasesFragment fragment, String currency) {
        this.fragment = fragment;
        this.currency = currency;
    }

    /**
     * Both lists get the same objects in the same order. An element that is not a JSON object
     * throws, is caught and is skipped in both lists, and the loop goes on with the next index.
     */
    public void setData(JSONArray arr) {
        items.clear(); allItems.clear();
        for (int i = 0; i < arr.length(); i++) {
            try { items.add(arr.getJSONObject(i)); allItems.add(arr.getJSONObject(i)); }
            catch (Exception e) { e.printStackTrace(); }
        }
        notifyDataSetChanged();
    }

    /**
     * The list is always rebuilt from allItems, so typing and then deleting characters widens the
     * results again. A match is a case-insensitive substring of the invoice number or the supplier
     * name: "ab" matches invoice "PUR-AB12" or supplier "Abdul Traders".
     */
    public void filter(String q) {
        items.clear();
        if (q.isEmpty()) { items.addAll(allItems); }
        else {
            for (JSONObject p : allItems) {
                String inv = p.optString("invoice_number","").toLowerCase();
                String supp = p.optString("supplier_name","").toLowerCase();
                if (inv.contains(q.toLowerCase()) || supp.contains(q.toLowerCase()))
                    items.add(p);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_purchase, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {
        try {
            // The whole bind is wrapped in a try, so a failure is only logged, and the row keeps
            // whatever it showed for its previous item.
            JSONObject p = items.get(pos);
            int    id       = p.optInt("id", 0);
            String invoice  = p.optString("invoice_number", "");
            String supplier = p.optString("supplier_name", "");
            double total    = p.optDouble("total_amount", 0);
            double due      = p.optDouble("due_amount", 0);
            String date     = p.optString("purchase_date", "");
            String method   = p.optString("payment_method", "cash");

            // A missing invoice, or one that reads as the text "null", falls back to a label
            // padded to four digits: id 7 gives "PUR-0007", and id 12345 gives "PUR-12345".
            h.tvInvoice.setText(invoice.isEmpty() || invoice.equals("null")
                ? "PUR-" + String.format("%04d", id) : invoice);
            h.tvSupplier.setText(supplier.isEmpty() || supplier.equals("null")
                ? "Walk-in Supplier" : supplier);
            // "%,.0f" rounds to a whole number with grouping, so 12345.6 shows as the currency
            // followed by "12,346".
            h.tvTotal.setText(currency + String.format("%,.0f", total));
            h.tvDate.setText(date);
            h.tvPayMethod.setText(method.toUpperCase());

            // Both branches set the text, the background, the colour and the visibility, because
            // holders are recycled and a row must not keep the badge of its previous item. Any due
            // above zero, even 0.01, counts as unpaid and shows the pay row.
            if (due > 0) {
                h.tvDueBadge.setText("⚠ বাকি: " + currency + String.format("%,.0f", due));
                h.tvDueBadge.setBackgroundResource(R.drawable.badge_due);
                h.tvDueBadge.setTextColor(0xFFC62828);
                h.rowPayBtn.setVisibility(View.VISIBLE);
                // The click captures this row's id and due, and the same fallback invoice label,
                // so the dialog shows the values from bind time.
                h.btnCollect.setOnClickListener(v ->
                    showPaymentDialog(id, due, invoice.isEmpty() || invoice.equals("null")
                        ? "PUR-"+String.format("%04d",id) : invoice));
            } else {
                h.tvDueBadge.setText("✓ পরিশোধিত");
                h.tvDueBadge.setBackgroundResource(R.drawable.chip_green);
                h.tvDueBadge.setTextColor(0xFF2E7D32);
                h.rowPayBtn.setVisibility(View.GONE);
            }

            // The confirmation dialog calls deletePurchase only on the positive button. The list
            // refreshes only after the server reports success.
            h.btnDelete.setOnClickListener(v ->
                new AlertDialog.Builder(v.getContext())
                    .setTitle("ক্রয় মুছুন")
                    .setMessage("এই ক্রয় মুছে ফেলবেন?")
                    .setPositiveButton("হ্যাঁ", (d, w) -> fragment.deletePurchase(id))
                    .setNegativeButton("না", null).show());

        } catch (Exception e) { e.printStackTrace(); }
    }

    // ── Payment Dialog ────────────────────────────────────────────────────
    private void showPaymentDialog(int purchaseId, double maxDue, String invNo) {
        // Builds a custom payment dialog for one purchase. maxDue is the upper limit for the
        // amount entered.
        Dialog dialog = new Dialog(fragment.requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_payment);

        // Gives the window white rounded corners and a width of 88% of the screen: a 1080 px wide
        // display gives (int)950.4 = 950 px.
        if (dialog.getWindow() != null) {
            GradientDrawable bg =
                new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(40f);
            dialog.getWindow().setBackgroundDrawable(bg);
            int w = (int)(fragment.requireContext().getResources()
                .getDisplayMetrics().widthPixels * 0.88);
            dialog.getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Every view is looked up inside the dialog_payment layout. These ids must exist there, or
        // the setters below throw.
        LinearLayout header    = dialog.findViewById(R.id.dialogHeader);
        TextView     tvTitle   = dialog.findViewById(R.id.tvDialogTitle);
        TextView     tvSub     = dialog.findViewById(R.id.tvDialogSubtitle);
        ImageView    ivIcon    = dialog.findViewById(R.id.ivDialogIcon);
        TextView     tvDueLbl  = dialog.findViewById(R.id.tvDueLabel);
        TextView     tvDueAmt  = dialog.findViewById(R.id.tvDueAmount);
        TextView     tvChip    = dialog.findViewById(R.id.tvDueChip);
        EditText     etAmt     = dialog.findViewById(R.id.etPayAmount);
        TextView     btnQ1     = dialog.findViewById(R.id.btnQuick1);
        TextView     btnQ2     = dialog.findViewById(R.id.btnQuick2);
        TextView     btnQFull  = dialog.findViewById(R.id.btnQuickFull);
        TextView     btnCancel = dialog.findViewById(R.id.btnDialogCancel);
        TextView     btnPay    = dialog.findViewById(R.id.btnDialogPay);

        header.setBackgroundColor(0xFF1A237E);
        ivIcon.setImageResource(R.drawable.ic_money);

        tvTitle.setText("ক্রয় বাকি পরিশোধ");
        tvSub.setText(invNo);
        tvDueLbl.setText("মোট বাকি");
        tvDueAmt.setText(currency + String.format("%,.0f", maxDue));
        tvChip.setText("⚠ বাকি আছে"); tvChip.setTextColor(0xFFC62828);
        btnPay.setBackgroundResource(R.drawable.btn_primary_bg);
        btnPay.setTextColor(Color.WHITE);

        // The quick buttons only fill the field. Their values still pass through the same checks
        // when Pay is pressed, so 1000 against a due of 800 is rejected.
        btnQ1.setOnClickListener(v   -> etAmt.setText("500"));
        btnQ2.setOnClickListener(v   -> etAmt.setText("1000"));
        // Fills in the whole due with two decimals, so 1250.5 becomes 1250.50.
        btnQFull.setOnClickListener(v ->
                etAmt.setText(String.format(Locale.US, "%.2f", maxDue)));

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        // Validation order: an empty field is rejected first. Text that does not parse is turned
        // into 0, so it gets the same invalid-amount message as zero or a negative number.
        // Anything above maxDue is refused: with a due of 1250.5, 1300 fails and 1250.50 passes.
        btnPay.setOnClickListener(v -> {
            String amtStr = etAmt.getText().toString().trim();
            if (amtStr.isEmpty()) {
                Toast.makeText(fragment.requireContext(),
                    "পরিমাণ দিন", Toast.LENGTH_SHORT).show(); return;
            }
            double amount;
            try { amount = Double.parseDouble(amtStr); } catch (NumberFormatException e) { amount = 0; }
            if (amount <= 0) {
                Toast.makeText(fragment.requireContext(),
                    "সঠিক পরিমাণ দিন", Toast.LENGTH_SHORT).show(); return;
            }
            if (amount > maxDue) {
                Toast.makeText(fragment.requireContext(),
                    "পরিমাণ বাকির চেয়ে বেশি হতে পারবে না", Toast.LENGTH_SHORT).show(); return;
            }
            // The dialog closes before the request is sent, so a failed request leaves no dialog
            // to retry from.
            dialog.dismiss();
            collectPayment(purchaseId, amount);
        });

        dialog.show();
    }

    /**
     * Posts the purchase id and the amount as JSON, with the session token as the Authorization
     * header. The token is read once, when this is called. Success triggers a full reload through
     * the fragment. On failure the server's message field is shown.
     */
    private void collectPayment(int purchaseId, double amount) {
        String token = fragment.session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("purchase_id", purchaseId);
            body.put("amount",      amount);

            JsonObjectRequest req =
                new JsonObjectRequest(
                    com.android.volley.Request.Method.POST,
                    "https://bms.example/api/collect_purchase_payment.php",
                    body,
                    response -> {
                        try {
                            if (response.getBoolean("success")) {
                                Toast.makeText(fragment.requireContext(),
                                    "✓ পরিশোধ সফল হয়েছে!", Toast.LENGTH_SHORT).show();
                                // Reloading fetches the new due amounts and stats, and the rebound
                                // rows switch their badges from those values.
                                fragment.loadPurchases();
                            } else {
                                Toast.makeText(fragment.requireContext(),
                                    response.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) { e.printStackTrace(); }
                    },
                    error -> { if (fragment.isAdded()) Toast.makeText(fragment.requireContext(),
                        "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show(); }
                ) {
                    @Override
                    public Map<String,String> getHeaders()
                            throws AuthFailureError {
                        Map<String,String> h = new HashMap<>();
                        h.put("Authorization", token);
                        h.put("Content-Type", "application/json");
                        return h;
                    }
                };
            // The request runs on the app-wide Volley queue, and both callbacks come back on the
            // main thread.
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Holds the row views, found once per inflated item_purchase layout. btnCollect is a TextView
     * used as a button, and btnDelete and rowPayBtn are LinearLayouts.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvInvoice, tvSupplier, tvTotal, tvDate, tvDueBadge, tvPayMethod, btnCollect;
        LinearLayout btnDelete, rowPayBtn;

        VH(@NonNull View v) {
            super(v);
            tvInvoice   = v.findViewById(R.id.tvInvoice);
            tvSupplier  = v.findViewById(R.id.tvSupplier);
            tvTotal     = v.findViewById(R.id.tvTotal);
            tvDate      = v.findViewById(R.id.tvDate);
            tvDueBadge  = v.findViewById(R.id.tvDueBadge);
            tvPayMethod = v.findViewById(R.id.tvPayMethod);
            btnCollect  = v.findViewById(R.id.btnCollect);
            btnDelete   = v.findViewById(R.id.btnDelete);
            rowPayBtn   = v.findViewById(R.id.rowPayBtn);
        }
    }
}
