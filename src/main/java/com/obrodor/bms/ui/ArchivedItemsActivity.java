/*
 * A base screen for archived records. The subclass constructor fixes the layouts, endpoints, JSON
 * keys and the dialog noun. onCreate wires the views and calls loadArchived, and the adapter's row
 * buttons confirm and then call post, whose success calls loadArchived again. Every request is a
 * Volley POST with a JSON body, added to the AppController queue with the session token as the
 * Authorization header. A failed list reply that carries premium_required replaces the list with
 * the premium dialog, which leads back to MainActivity.
 */
package com.obrodor.bms.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.obrodor.bms.MainActivity;
import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists archived records of one kind (customers, products, suppliers) fetched from the server and
 * lets the user restore or permanently delete each one. Every successful action reloads the whole
 * list from the server. A subclass names its layouts, endpoints and texts and fills its own row.
 */
public abstract class ArchivedItemsActivity extends AppCompatActivity {

    /**
     * The screen layout must hold the progressBar, recyclerView, emptyState and btnBack ids, and
     * itemLayout must hold tvName, tvDeletedAt, btnRestore and btnDelete, because onCreate and VH
     * look these up.
     */
    private final int layout, itemLayout;
    private final String listUrl, listKey, restoreUrl, deleteUrl, idKey, noun;
    /**
     * Decides whether the premium dialog can be dismissed with Back or an outside tap, or only
     * through its premium button.
     */
    private final boolean lockCancelable;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LinearLayout emptyState;
    private ArchivedAdapter adapter;
    /**
     * Protected so subclasses can reach the session as well.
     */
    protected SessionManager session;

    /**
     * @param listKey the array inside "data" of the list reply
     * @param idKey   the body key that restore and delete send the id under
     * @param noun    the record's Bengali name in the dialogs, e.g. "কাস্টমার"
     */
    protected ArchivedItemsActivity(int layout, int itemLayout, String listUrl, String listKey,
            String restoreUrl, String deleteUrl, String idKey, String noun, boolean lockCancelable) {
        // All values are fixed here, before onCreate, so a subclass passes its set through super
        // from the no-argument constructor that Android uses to create activities.
        this.layout = layout; this.itemLayout = itemLayout;
        this.listUrl = listUrl; this.listKey = listKey;
        this.restoreUrl = restoreUrl; this.deleteUrl = deleteUrl;
        this.idKey = idKey; this.noun = noun; this.lockCancelable = lockCancelable;
    }

    /** Fills the row's own views, beside the name, the archive date and the two buttons. */
    protected abstract void bindRow(View row, JSONObject item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        getWindow().setStatusBarColor(0xFF1A237E);

        session     = new SessionManager(this);
        progressBar = findViewById(R.id.progressBar);
        recyclerView= findViewById(R.id.recyclerView);
        emptyState  = findViewById(R.id.emptyState);

        // The adapter is attached before loadArchived, so the reply always has an adapter to fill.
        adapter = new ArchivedAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // The list loads once per creation. Coming back to this screen does not reload it.
        loadArchived();
    }

    private void loadArchived() {
        progressBar.setVisibility(View.VISIBLE);
        // The token is read once here, and the headers below send this captured value.
        String token = session.getToken();

        try {
            // The body is an empty JSON object, so only the Authorization header carries anything
            // about the caller.
            JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                listUrl,
                new JSONObject(),

                response -> {
                    // The progress bar is hidden first, so it disappears even when the reply is a
                    // failure or parsing throws.
                    progressBar.setVisibility(View.GONE);
                    try {
                        // A failed response with data.premium_required set opens the premium
                        // dialog. Any other failure only shows the server's message.
                        if (!response.getBoolean("success")) {
                            JSONObject data = response.optJSONObject("data");
                            if (data != null && data.optBoolean("premium_required")) {
                                showPremiumLock();
                            } else {
                                Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        // Both get calls throw if data or the array under listKey is missing. The
                        // catch then only logs, and the previous list stays on screen.
                        JSONArray arr = response.getJSONObject("data").getJSONArray(listKey);
                        adapter.setData(arr);
                        // Both visibilities are set so a reload after the last item is removed
                        // shows the empty state.
                        recyclerView.setVisibility(arr.length() == 0 ? View.GONE : View.VISIBLE);
                        emptyState.setVisibility(arr.length() == 0 ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // On a network error the current list and visibilities stay as they were, and
                    // only a toast is shown.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
                }
            ) {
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
     * Sends the id to restore or delete. Only a restore sets RESULT_OK, so the list behind this
     * screen reloads; either success reloads the archive.
     */
    private void post(String url, int id, boolean restore) {
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            // The body has one key, the id under idKey. For example, with idKey "x_id" and id 7 it
            // is {"x_id":7}.
            body.put(idKey, id);
            JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                url,
                body,
                response -> {
                    try {
                        // The server's message is shown whether or not the action succeeded. A
                        // failure does not reload the list.
                        Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        if (response.getBoolean("success")) {
                            // Once set, RESULT_OK stays in place for the rest of this screen's
                            // life. A later delete does not clear it.
                            if (restore) setResult(RESULT_OK);
                            loadArchived();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show()
            ) {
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

    private void showPremiumLock() {
        // Both the list and the empty state are hidden, so nothing shows behind the locked dialog.
        recyclerView.setVisibility(View.GONE);
        emptyState.setVisibility(View.GONE);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A cancelable dialog leaves the screen empty behind it once dismissed, since the list and
        // the empty state were already hidden.
        dialog.setCancelable(lockCancelable);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setDimAmount(0.5f);
        }

        // The shared limit dialog is reused here. Its count view is hidden because this lock has
        // no count to show.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_limit, null);
        TextView tvTitle  = v.findViewById(R.id.tvDialogTitle);
        TextView tvMsg    = v.findViewById(R.id.tvDialogMsg);
        View tvCount      = v.findViewById(R.id.tvLimitCount);
        LinearLayout btnPremium = v.findViewById(R.id.btnPremium);

        tvTitle.setText("প্রিমিয়াম প্রয়োজন");
        tvMsg.setText("আর্কাইভ দেখতে এবং " + noun + " পুনরুদ্ধার করতে প্রিমিয়াম সাবস্ক্রিপশন নিন।");
        tvCount.setVisibility(View.GONE);
        btnPremium.setOnClickListener(vv -> {
            dialog.dismiss();
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("open_premium", true);
            // CLEAR_TOP removes activities above an existing MainActivity in the task, and finish
            // closes this screen as well.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        });

        dialog.setContentView(v);
        // The width is set after setContentView at 85% of the screen, for example 918 px on a
        // screen 1080 px wide.
        dialog.getWindow().setLayout(
            (int)(getResources().getDisplayMetrics().widthPixels * 0.85f),
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        dialog.show();
    }

    // ── RecyclerView Adapter ─────────────────────────────────────

    private class ArchivedAdapter extends RecyclerView.Adapter<ArchivedAdapter.VH> {

        /**
         * Starts as an empty array, so getItemCount is 0 until the first reply arrives.
         */
        private JSONArray data = new JSONArray();

        /**
         * The array is kept by reference, and the whole list is redrawn.
         */
        void setData(JSONArray arr) { this.data = arr; notifyDataSetChanged(); }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayout, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int i) {
            try {
                JSONObject item = data.getJSONObject(i);

                h.tvName.setText(item.optString("name", ""));
                // bindRow gets the row's root view after the name is set, and before the date and
                // buttons are bound.
                bindRow(h.itemView, item);

                // With a timestamp shaped like yyyy-MM-dd HH:mm:ss, only yyyy-MM-dd is shown. A
                // value shorter than 10 characters is shown whole.
                String deletedAt = item.optString("deleted_at", "");
                // Only the date part (first 10 characters) of the timestamp is shown.
                h.tvDeletedAt.setText(deletedAt.length() >= 10 ? deletedAt.substring(0, 10) : deletedAt);

                // A missing id becomes 0, and that 0 is what restore or delete would then send.
                int id = item.optInt("id", 0);

                // Listeners are set again on every bind, so a recycled row acts on the id of the
                // item it now shows.
                h.btnRestore.setOnClickListener(v -> {
                    new AlertDialog.Builder(ArchivedItemsActivity.this)
                        .setTitle("পুনরুদ্ধার করবেন?")
                        .setMessage("এই " + noun + " পুনরুদ্ধার করবেন?")
                        .setPositiveButton("হ্যাঁ", (d, w) -> post(restoreUrl, id, true))
                        .setNegativeButton("না", null)
                        .show();
                });

                h.btnDelete.setOnClickListener(v -> {
                    new AlertDialog.Builder(ArchivedItemsActivity.this)
                        .setTitle("স্থায়ীভাবে মুছবেন?")
                        .setMessage("সতর্কতা! এই " + noun + " চিরতরে মুছে যাবে!")
                        .setPositiveButton("মুছুন", (d, w) -> post(deleteUrl, id, false))
                        .setNegativeButton("বাতিল", null)
                        .show();
                });

            } catch (Exception e) { e.printStackTrace(); }
        }

        @Override
        public int getItemCount() { return data.length(); }

        class VH extends RecyclerView.ViewHolder {
            TextView tvName, tvDeletedAt;
            LinearLayout btnRestore, btnDelete;
            VH(View v) {
                super(v);
                tvName      = v.findViewById(R.id.tvName);
                tvDeletedAt = v.findViewById(R.id.tvDeletedAt);
                btnRestore  = v.findViewById(R.id.btnRestore);
                btnDelete   = v.findViewById(R.id.btnDelete);
            }
        }
    }
}
