/*
 * Lets the user create a diary note and post it to the backend, or edit one when launched with a
 * positive note_id. onCreate wires the views and sets the note date to today. In edit mode,
 * loadData then fills the form from the caller's note_data JSON instead of fetching it. The two
 * date pickers and the clear button keep selectedDate and selectedReminder in step with their
 * labels. save sends these fields as a JSON POST with the session token, then finishes with
 * RESULT_OK on success or re-enables the button and shows the server's message.
 */
package com.obrodor.bms.ui.diary;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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

public class AddDiaryActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private SessionManager session;
    private TextView tvTitle;
    private EditText etNoteTitle, etDetails;
    private TextView tvNoteDate, tvReminderDate;
    private TextView btnClearReminder;
    private LinearLayout btnSave;

    /**
     * Zero means a new note. Any positive id switches the screen to edit mode and is sent back as
     * note_id.
     */
    private int noteId = 0;
    private boolean isEdit = false;
    /**
     * Both dates are held as yyyy-MM-dd text. An empty selectedReminder means no reminder, and it
     * is sent as an empty string rather than left out.
     */
    private String selectedDate = "";
    private String selectedReminder = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_diary);

        session = new SessionManager(this);
        // A launch without the extra yields 0, which opens an empty form for a new note.
        noteId = getIntent().getIntExtra("note_id", 0);
        isEdit = noteId > 0;

        progressBar     = findViewById(R.id.progressBar);
        tvTitle         = findViewById(R.id.tvTitle);
        tvNoteDate      = findViewById(R.id.tvNoteDate);
        tvReminderDate  = findViewById(R.id.tvReminderDate);
        btnClearReminder= findViewById(R.id.btnClearReminder);
        btnSave         = findViewById(R.id.btnSave);
        etNoteTitle     = findViewById(R.id.etNoteTitle);
        etDetails       = findViewById(R.id.etDetails);

        // আজকের তারিখ ডিফল্ট
        selectedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        tvNoteDate.setText(selectedDate);

        tvNoteDate.setOnClickListener(v -> showDatePicker(true));
        tvReminderDate.setOnClickListener(v -> showDatePicker(false));
        // Clearing empties the reminder so save sends an empty reminder_date. It also restores the
        // placeholder label and hides this button until a reminder is picked again.
        btnClearReminder.setOnClickListener(v -> {
            selectedReminder = "";
            tvReminderDate.setText("রিমাইন্ডার নেই (ঐচ্ছিক)");
            btnClearReminder.setVisibility(View.GONE);
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnSave.setOnClickListener(v -> save());

        if (isEdit) {
            tvTitle.setText("নোট এডিট করুন");
            // Runs after today's date was set, so today stays as the fallback when note_data has
            // no note_date.
            loadData();
        }
    }

    /**
     * One picker serves both fields, and isNoteDate decides which state and label receive the
     * result. It always opens on today's date, not on the date already selected.
     */
    private void showDatePicker(boolean isNoteDate) {
        Calendar cal = Calendar.getInstance();
        new DatePickerDialog(this, (dp, y, m, d) -> {
            // DatePickerDialog months are zero-based. For example, m=2 and d=5 become month 03 and
            // day 05, zero-padded to the same yyyy-MM-dd shape as the default date.
            String date = String.format(Locale.US, "%d-%02d-%02d", y, m + 1, d);
            if (isNoteDate) {
                selectedDate = date;
                tvNoteDate.setText(date);
            } else {
                selectedReminder = date;
                tvReminderDate.setText(date);
                btnClearReminder.setVisibility(View.VISIBLE);
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Fills the form from JSON handed over by the caller rather than from a request. A missing
     * extra leaves the new-note defaults. A parse error is only logged, and fields already set
     * stay as they are.
     */
    private void loadData() {
        try {
            String data = getIntent().getStringExtra("note_data");
            if (data == null) return;
            JSONObject n = new JSONObject(data);
            etNoteTitle.setText(n.optString("title", ""));
            etDetails.setText(n.optString("details", ""));
            selectedDate = n.optString("note_date", selectedDate);
            tvNoteDate.setText(selectedDate);
            String remind = n.optString("reminder_date", "");
            // optString turns a JSON null into the text null, so that value and an empty value
            // both mean no reminder, and the clear button stays hidden.
            if (!remind.isEmpty() && !remind.equals("null")) {
                selectedReminder = remind;
                tvReminderDate.setText(remind);
                btnClearReminder.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void save() {
        String title = etNoteTitle.getText().toString().trim();
        // The title is trimmed first, so a title of only spaces is rejected here before any
        // progress or button state changes.
        if (title.isEmpty()) {
            Toast.makeText(this, "নোটের শিরোনাম দিন", Toast.LENGTH_SHORT).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // Disabling the button while the request is in flight stops repeat submits. Each exit path
        // below restores it: success, failure response, network error and a build exception.
        btnSave.setAlpha(0.7f); btnSave.setEnabled(false);

        // Read once and captured by getHeaders for this request.
        String token = session.getToken();

        try {
            JSONObject body = new JSONObject();
            body.put("title", title);
            body.put("details", etDetails.getText().toString().trim());
            body.put("note_date", selectedDate);
            body.put("reminder_date", selectedReminder);

            String url;
            // Edit mode adds note_id and uses the edit endpoint. Otherwise the same body goes to
            // the add endpoint without an id.
            if (isEdit) {
                body.put("note_id", noteId);
                url = "https://app-backend.example/api/edit_diary_note.php";
            } else {
                url = "https://app-backend.example/api/add_diary_note.php";
            }

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, body,
                response -> {
                    progressBar.setVisibility(View.GONE);
                    btnSave.setAlpha(1f); btnSave.setEnabled(true);
                    try {
                        // getBoolean throws if success is missing. That exception is caught below
                        // and only logged, after the button has already been restored.
                        if (response.getBoolean("success")) {
                            Toast.makeText(this, isEdit ? "✓ নোট আপডেট হয়েছে!" : "✓ নোট যোগ হয়েছে!", Toast.LENGTH_SHORT).show();
                            // DiaryFragment reloads on request code 900 whatever the result, so
                            // RESULT_OK mainly marks a completed save.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            JSONObject data = response.optJSONObject("data");
                            // A failure carrying data.premium_required gets a dialog that adds an
                            // upgrade hint to the server message. Any other failure just shows the
                            // message as a toast.
                            if (data != null && data.optBoolean("premium_required", false)) {
                                new AlertDialog.Builder(this)
                                    .setTitle("লিমিট শেষ")
                                    .setMessage(response.optString("message") + "\n\nআনলিমিটেড নোটের জন্য প্রিমিয়াম নিন।")
                                    .setPositiveButton("ঠিক আছে", null)
                                    .show();
                            } else {
                                Toast.makeText(this, response.optString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    btnSave.setAlpha(1f); btnSave.setEnabled(true);
                    Toast.makeText(this, "ইন্টারনেট সমস্যা", Toast.LENGTH_SHORT).show();
                }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    // The raw session token is sent as the header value, with no scheme prefix.
                    h.put("Authorization", token);
                    h.put("Content-Type", "application/json");
                    return h;
                }
            };
            AppController.getInstance().getRequestQueue().add(req);
        } catch (Exception e) {
            progressBar.setVisibility(View.GONE);
            btnSave.setAlpha(1f); btnSave.setEnabled(true);
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
