/*
 * Lists the user's diary notes with totals, status chips and a search box. loadNotes posts to the
 * backend, fills the counters from the server's stats, and hands the notes to DiaryAdapter. It
 * then reapplies the current chip and search text. It runs when the view is created, on every
 * onResume and after a request-code-900 result. toggleDone and deleteNote are called from the
 * adapter's row buttons and reload on success. Response handlers check isAdded first because
 * replies can arrive after the fragment has left its activity.
 */
package com.obrodor.bms.ui.diary;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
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

public class DiaryFragment extends Fragment {

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    public SessionManager session;
    private LinearLayout emptyState;
    private TextView tvTotal, tvPending, tvDone;
    private TextView chipAll, chipPending, chipDone;
    private EditText etSearch;
    private DiaryAdapter adapter;
    /**
     * Kept here so the chosen status survives a reload, whose setData would otherwise filter with
     * a stale value.
     */
    private String currentFilter = "all";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diary, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        session = new SessionManager(requireContext());

        progressBar  = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerDiary);
        emptyState   = view.findViewById(R.id.emptyState);
        tvTotal      = view.findViewById(R.id.tvTotalNotes);
        tvPending    = view.findViewById(R.id.tvPendingNotes);
        tvDone       = view.findViewById(R.id.tvDoneNotes);
        chipAll      = view.findViewById(R.id.chipAll);
        chipPending  = view.findViewById(R.id.chipPending);
        chipDone     = view.findViewById(R.id.chipDone);
        etSearch     = view.findViewById(R.id.etSearch);

        adapter = new DiaryAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);

        // নোট যোগ
        view.findViewById(R.id.btnAddNote).setOnClickListener(v -> openAdd());
        view.findViewById(R.id.btnAddFirst).setOnClickListener(v -> openAdd());

        // ফিল্টার
        chipAll.setOnClickListener(v -> setFilter("all"));
        chipPending.setOnClickListener(v -> setFilter("pending"));
        chipDone.setOnClickListener(v -> setFilter("done"));

        // সার্চ
        etSearch.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // The filter must run before updateEmptyState so the empty check sees the new item
                // count.
                adapter.filter(s.toString()); updateEmptyState();
            }
        });

        loadNotes();
    }

    /**
     * Reloading on each resume also refreshes the list after AddDiaryActivity closes, whichever
     * onActivityResult receives its result.
     */
    @Override public void onResume() { super.onResume(); loadNotes(); }

    private void openAdd() {
        // Request code 900 is the value onActivityResult checks before reloading.
        startActivityForResult(new Intent(requireContext(), AddDiaryActivity.class), 900);
    }

    /**
     * Highlights only the chosen chip, dims the other two, and refilters with the current search
     * text so both filters stay combined.
     */
    private void setFilter(String f) {
        currentFilter = f;
        chipAll.setBackgroundResource(f.equals("all") ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
        chipAll.setTextColor(f.equals("all") ? 0xFFFFFFFF : 0xFF888888);
        chipPending.setBackgroundResource(f.equals("pending") ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
        chipPending.setTextColor(f.equals("pending") ? 0xFFFFFFFF : 0xFF888888);
        chipDone.setBackgroundResource(f.equals("done") ? R.drawable.btn_primary_bg : R.drawable.pm_badge_bg);
        chipDone.setTextColor(f.equals("done") ? 0xFFFFFFFF : 0xFF888888);
        adapter.setStatusFilter(f);
        adapter.filter(etSearch.getText().toString());
        updateEmptyState();
    }

    public void updateEmptyState() {
        // This uses the filtered count, so a search with no matches shows the empty state even
        // when notes exist.
        boolean empty = adapter.getItemCount() == 0;
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    public void loadNotes() {
        // A detached fragment has no usable context or views, so the load is skipped.
        if (!isAdded() || getContext() == null) return;
        progressBar.setVisibility(View.VISIBLE);
        String token = session.getToken();

        try {
            JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                "https://app-backend.example/api/diary_notes.php",
                new JSONObject(),
                response -> {
                    if (!isAdded() || getContext() == null) return;
                    progressBar.setVisibility(View.GONE);
                    try {
                        // An unsuccessful response leaves the existing list and counters as they
                        // were, with only the spinner hidden.
                        if (!response.getBoolean("success")) return;
                        JSONObject data  = response.getJSONObject("data");
                        JSONArray  notes = data.getJSONArray("notes");
                        JSONObject stats = data.getJSONObject("stats");

                        // The counters come from the server's stats, not from the notes list, so
                        // they ignore the current chip and search text.
                        tvTotal.setText(String.valueOf(stats.optInt("total", 0)));
                        tvPending.setText(String.valueOf(stats.optInt("pending", 0)));
                        tvDone.setText(String.valueOf(stats.optInt("done", 0)));

                        adapter.setData(notes);
                        // setData already refiltered with the adapter's previous settings. These
                        // calls reapply the fragment's current ones before the empty state is
                        // checked.
                        adapter.setStatusFilter(currentFilter);
                        adapter.filter(etSearch.getText().toString());
                        updateEmptyState();
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> {
                    if (!isAdded() || getContext() == null) return;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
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
     * Sends only the note id. The note's new state shows up through the loadNotes call that
     * follows success.
     */
    public void toggleDone(int noteId) {
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("note_id", noteId);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                "https://app-backend.example/api/diary_done.php", body,
                response -> {
                    // isAdded is checked before requireContext, which throws once the fragment is
                    // detached.
                    if (!isAdded()) return;
                    try {
                        if (response.getBoolean("success")) {
                            Toast.makeText(requireContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                            loadNotes();
                        } else Toast.makeText(requireContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> {
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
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
     * Called only after the adapter's confirmation dialog. It sends the id and reloads on success,
     * or shows the server's message otherwise.
     */
    public void deleteNote(int noteId) {
        String token = session.getToken();
        try {
            JSONObject body = new JSONObject();
            body.put("note_id", noteId);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                "https://app-backend.example/api/delete_diary_note.php", body,
                response -> {
                    if (!isAdded()) return;
                    try {
                        if (response.getBoolean("success")) {
                            Toast.makeText(requireContext(), "✓ নোট মুছে ফেলা হয়েছে", Toast.LENGTH_SHORT).show();
                            loadNotes();
                        } else Toast.makeText(requireContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> {
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(), "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for code 900, including a cancel, triggers a reload.
        if (requestCode == 900) loadNotes();
    }
}
