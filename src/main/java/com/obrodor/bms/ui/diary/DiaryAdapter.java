/*
 * Shows diary notes in a RecyclerView and filters them locally by completion status and search
 * text. setData replaces the full list from the server's JSON array. applyFilters rebuilds the
 * visible rows from that list on each data or query change, so filtering never needs a request.
 * The done and delete buttons call back into the owning DiaryFragment, which sends the request and
 * reloads. Edit opens AddDiaryActivity with the note's JSON.
 */
package com.obrodor.bms.ui.diary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obrodor.bms.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiaryAdapter extends RecyclerView.Adapter<DiaryAdapter.VH> {

    /**
     * items is the filtered subset the RecyclerView shows, while allItems keeps every note from
     * the last setData.
     */
    private List<JSONObject> items    = new ArrayList<>();
    private List<JSONObject> allItems = new ArrayList<>();
    /**
     * Holds all, pending or done. Any other value applies no status filter.
     */
    private String statusFilter = "all";
    private String query        = "";
    private DiaryFragment fragment;

    public DiaryAdapter(DiaryFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Elements that are not JSON objects are skipped with a logged trace, so the list may be
     * shorter than the array.
     */
    public void setData(JSONArray arr) {
        allItems.clear();
        for (int i = 0; i < arr.length(); i++) {
            try { allItems.add(arr.getJSONObject(i)); }
            catch (Exception e) { e.printStackTrace(); }
        }
        applyFilters();
    }

    /**
     * This does not refilter on its own. Callers follow it with filter(), as DiaryFragment does,
     * for the change to show.
     */
    public void setStatusFilter(String statusFilter) { this.statusFilter = statusFilter; }

    public void filter(String q) {
        this.query = q;
        applyFilters();
    }

    private void applyFilters() {
        items.clear();
        for (JSONObject n : allItems) {
            // Only is_done equal to 1 counts as done. A missing value or any other number counts
            // as pending.
            boolean done = n.optInt("is_done", 0) == 1;
            if (statusFilter.equals("pending") && done)  continue;
            if (statusFilter.equals("done")    && !done) continue;
            if (!query.isEmpty()) {
                String title = n.optString("title", "").toLowerCase();
                String details = n.optString("details", "").toLowerCase();
                // Match is a case-insensitive substring on title or details. For example, the
                // query Rent keeps a note whose details read pay rent today.
                if (!title.contains(query.toLowerCase()) && !details.contains(query.toLowerCase())) continue;
            }
            items.add(n);
        }
        // The whole list was rebuilt, so a full refresh is needed rather than item-level
        // notifications.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_diary, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        try {
            // position indexes the filtered items, not allItems.
            JSONObject n = items.get(position);
            int noteId    = n.optInt("id", 0);
            String title  = n.optString("title", "");
            String details= n.optString("details", "");
            String date   = n.optString("note_date", "");
            String remind = n.optString("reminder_date", "");
            boolean done  = n.optInt("is_done", 0) == 1;

            // শিরোনাম
            h.tvTitle.setText(title);
            if (done) {
                // Holders are recycled, so the strike-through flag is both set and cleared
                // explicitly. Without the else branch, a pending note could keep the strike left
                // by a done note bound to the same row.
                h.tvTitle.setPaintFlags(h.tvTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                h.tvTitle.setTextColor(0xFFAAAAAA);
            } else {
                h.tvTitle.setPaintFlags(h.tvTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                h.tvTitle.setTextColor(0xFF1A1A2E);
            }

            // বিবরণ
            if (details.isEmpty()) {
                h.tvDetails.setVisibility(View.GONE);
            } else {
                h.tvDetails.setVisibility(View.VISIBLE);
                h.tvDetails.setText(details);
            }

            // তারিখ
            h.tvDate.setText(date);

            // রিমাইন্ডার
            if (!remind.isEmpty() && !remind.equals("null")) {
                h.tvReminder.setVisibility(View.VISIBLE);
                h.tvReminder.setText("রিমাইন্ডার: " + remind);
            } else {
                h.tvReminder.setVisibility(View.GONE);
            }

            // সম্পন্ন বাটন
            h.btnDone.setText(done ? "↻" : "✓");
            h.btnDone.setBackgroundResource(done ? R.drawable.pm_badge_bg : R.drawable.chip_green);
            h.btnDone.setTextColor(done ? 0xFF888888 : 0xFF2E7D32);
            // Listeners are reassigned on every bind with the captured noteId, so a recycled row
            // always acts on the note it currently shows.
            h.btnDone.setOnClickListener(v -> fragment.toggleDone(noteId));

            // এডিট
            h.btnEdit.setOnClickListener(v -> {
                // The note's JSON goes along so the edit screen fills in without a fetch. The result
                // goes to that activity, not to DiaryFragment, which reloads in onResume.
                Intent intent = new Intent(v.getContext(), AddDiaryActivity.class);
                intent.putExtra("note_id", noteId);
                intent.putExtra("note_data", n.toString());
                ((Activity) v.getContext()).startActivityForResult(intent, 900);
            });

            // ডিলিট
            h.btnDelete.setOnClickListener(v -> {
                // Deletion happens only after confirmation. The fragment then sends the request
                // and reloads the list on success.
                new AlertDialog.Builder(v.getContext())
                    .setTitle("নোট মুছুন")
                    .setMessage("\"" + title + "\" মুছে ফেলবেন?")
                    .setPositiveButton("হ্যাঁ", (d, w) -> fragment.deleteNote(noteId))
                    .setNegativeButton("না", null)
                    .show();
            });

        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public int getItemCount() { return items.size(); }

    /**
     * Caches the row's views once per holder so binding avoids repeated lookups.
     */
    static class VH extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDetails, tvDate, tvReminder, btnDone;
        LinearLayout btnEdit, btnDelete;
        VH(@NonNull View v) {
            super(v);
            tvTitle    = v.findViewById(R.id.tvNoteTitle);
            tvDetails  = v.findViewById(R.id.tvNoteDetails);
            tvDate     = v.findViewById(R.id.tvNoteDate);
            tvReminder = v.findViewById(R.id.tvReminder);
            btnDone    = v.findViewById(R.id.btnDone);
            btnEdit    = v.findViewById(R.id.btnEdit);
            btnDelete  = v.findViewById(R.id.btnDelete);
        }
    }
}
