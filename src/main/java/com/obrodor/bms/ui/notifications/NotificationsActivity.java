/*
 * Fetches the account's notifications with an authorized POST and hands the returned array to an
 * inner RecyclerView adapter. When the array has no entries, it switches to an empty-state layout.
 * Mark-all sends a second POST, and only when the server reports success does it run the same load
 * again, so the list is redrawn from fresh server data rather than edited locally. Both requests
 * read the token from the session when they are built and go through the app-wide Volley queue.
 */
package com.obrodor.bms.ui.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obrodor.bms.R;
import com.obrodor.bms.utils.AppController;
import com.obrodor.bms.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the account's notifications, newest as the server sends them, with a dot on each unread
 * one. "Mark all" asks the server to mark every notification read and then reloads the list.
 */
public class NotificationsActivity extends AppCompatActivity {
    private SessionManager session;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LinearLayout emptyState;
    /**
     * Created once in onCreate; each successful load swaps in a whole new array.
     */
    private NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        getWindow().setStatusBarColor(0xFF1A237E);

        session = new SessionManager(this);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        emptyState = findViewById(R.id.emptyState);

        adapter = new NotificationAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.tvMarkAll).setOnClickListener(v -> markAllRead());
        loadNotifications();
    }

    /**
     * Shows the spinner, then posts an empty JSON body. Every outcome hides the spinner again:
     * success, a failure message or a network error.
     */
    private void loadNotifications() {
        progressBar.setVisibility(View.VISIBLE);
        // Read once here and captured by getHeaders, so the header carries the token as it was
        // when the request was built.
        String token = session.getToken();
        try {
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, "https://khataghar.example/api/get_notifications.php", new JSONObject(),
                response -> {
                    progressBar.setVisibility(View.GONE);
                    try {
                        // A missing success or data field throws into the catch, which leaves the
                        // previous list on screen.
                        if (response.getBoolean("success")) {
                            JSONArray notifications = response.getJSONObject("data").getJSONArray("notifications");
                            adapter.setData(notifications);
                            // Both views are set in each branch, so exactly one of the list and
                            // the empty state is visible.
                            if (notifications.length() == 0) { recyclerView.setVisibility(View.GONE); emptyState.setVisibility(View.VISIBLE); }
                            else { recyclerView.setVisibility(View.VISIBLE); emptyState.setVisibility(View.GONE); }
                        } else {
                            // A reply with success false shows the server's message and leaves the
                            // list as it was.
                            Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> { progressBar.setVisibility(View.GONE); Toast.makeText(this,"ইন্টারনেট সমস্যা",Toast.LENGTH_SHORT).show(); }
            ) {
                @Override public Map<String,String> getHeaders() throws AuthFailureError {
                    Map<String,String> h = new HashMap<>(); h.put("Authorization",token); h.put("Content-Type","application/json"); return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * No spinner is shown here. The server's message is toasted whether or not the marking
     * succeeded, and a successful reply reloads the list so the dots match the server's new state.
     */
    private void markAllRead() {
        String token = session.getToken();
        try {
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, "https://khataghar.example/api/mark_notifications_read.php", new JSONObject(),
                response -> {
                    try {
                        Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                        if (response.getBoolean("success")) loadNotifications();
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show()
            ) {
                @Override public Map<String,String> getHeaders() throws AuthFailureError {
                    Map<String,String> h = new HashMap<>(); h.put("Authorization",token); h.put("Content-Type","application/json"); return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) { e.printStackTrace(); }
    }

    private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.VH> {
        /**
         * Starts empty, so getItemCount is 0 until the first load arrives.
         */
        private JSONArray data = new JSONArray();
        /**
         * Keeps the caller's array itself and redraws every row.
         */
        void setData(JSONArray d) { data=d; notifyDataSetChanged(); }

        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
            return new VH(v);
        }

        @Override public void onBindViewHolder(VH h, int pos) {
            try {
                JSONObject n = data.getJSONObject(pos);
                h.tvTitle.setText(n.optString("title",""));
                h.tvMessage.setText(n.optString("message",""));
                h.tvDate.setText(n.optString("created_at",""));
                // A missing is_read counts as unread, so the dot shows; the dot is hidden only
                // when the field reads as true.
                h.dotUnread.setVisibility(n.optBoolean("is_read", false) ? View.GONE : View.VISIBLE);
            } catch (Exception ex) { ex.printStackTrace(); }
        }

        @Override public int getItemCount() { return data.length(); }

        /**
         * Looks up the four views once per inflated row, so rebinding never searches the layout
         * again.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView tvTitle, tvMessage, tvDate;
            View dotUnread;
            VH(View v) {
                super(v);
                tvTitle = v.findViewById(R.id.tvTitle);
                tvMessage = v.findViewById(R.id.tvMessage);
                tvDate = v.findViewById(R.id.tvDate);
                dotUnread = v.findViewById(R.id.dotUnread);
            }
        }
    }
}
