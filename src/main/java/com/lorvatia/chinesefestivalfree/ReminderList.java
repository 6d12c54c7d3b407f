/*
 * Shows every stored "reminder-" preference as one text line and lets the user add, edit or delete
 * reminders through one dialog. showReminders refills the parallel keys and lines lists from
 * SaveData and notifies the adapter, so a list position maps straight to a preference key. It runs
 * on create, on resume, and after each save or delete. openEditor builds the dialog, fills it from
 * the stored JSON when a key is given, and on Save validates the input, writes a JSON object under
 * the old key or one from newKey, then refreshes the list. Spinner positions double as the stored
 * day and month numbers, with position 0 stored as "-".
 */
package com.lorvatia.chinesefestivalfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvatia.chinesefestivalfree.support.General;
import com.lorvatia.chinesefestivalfree.support.SaveData;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists, adds, edits and deletes the "reminder-<id>" preferences read by the reminder services.
 */
public class ReminderList extends AppCompatActivity {

    public SaveData sd = new SaveData(this);
    private ListView listView;
    private ArrayAdapter<String> adapter;
    // Preference keys, in the same order as the list lines.
    private final List<String> keys = new ArrayList<>();
    /**
     * Display text, one entry per key at the same index; the adapter is built on this list, so it
     * is changed in place with clear and add and must not be replaced by a new list.
     */
    private final List<String> lines = new ArrayList<>();
    // The open editor, if any.
    public AlertDialog editDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opt out of edge-to-edge enforcement on Android 15 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Applied before super.onCreate and setContentView so the style is already in the
            // theme when the window and its views are built.
            getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, false);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_list);
        setTitle(getResources().getString(R.string.reminder));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.reminder);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Replaces the field instance, built before the Activity had a Context.
        sd = new SaveData(this);

        listView = findViewById(R.id.reminderListView);
        // The reminderEmpty view is shown instead of the list while the adapter has no items.
        listView.setEmptyView(findViewById(R.id.reminderEmpty));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Valid because showReminders fills keys and lines together, so the clicked row
                // and the key share an index.
                openEditor(keys.get(position));
            }
        });
        // onResume follows onCreate and rebuilds the list again, so on first start it is filled
        // twice.
        showReminders();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds on every return to the screen so preference changes made while it was hidden
        // are shown.
        showReminders();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared, so without clearing the item would be added
        // again on every opening.
        menu.clear();
        menu.add("Add Reminder");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Matched on its title, as added in onPrepareOptionsMenu.
        if ("Add Reminder".equals(String.valueOf(item.getTitle()))) {
            openEditor(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Rebuilds the list from every "reminder-" preference, sorted by key (creation order). */
    public void showReminders() {
        keys.clear();
        lines.clear();
        String[] all = sd.getAllKeys();
        // Key order from the preferences map is not defined, so it is sorted; millisecond ids of
        // the same length sort as numbers, e.g. "reminder-1000" before "reminder-1001".
        Arrays.sort(all);
        for (String key : all) {
            if (key.startsWith("reminder-")) {
                keys.add(key);
                // Text that does not parse gives an empty object, and describe then shows empty
                // fields instead of failing.
                lines.add(describe(General.loadJSONFromString(sd.getPref(key))));
            }
        }
        adapter.notifyDataSetChanged();
    }

    // One line per reminder, e.g. "Birthday\nLunar day 15, month 8 · 1 day(s) ahead at 8:05 · On".
    private String describe(JSONObject rem) {
        // getJSONString gives "" for a missing field, so a reminder without "day" reads "Lunar day
        // " rather than throwing; "-" is the stored value for any day or any month.
        String day = General.getJSONString(rem, "day");
        String month = General.getJSONString(rem, "month");
        return General.getJSONString(rem, "name") + "\n"
                + (day.equals("-") ? "Every day" : "Lunar day " + day) + ", "
                + (month.equals("-") ? "every month" : "month " + month)
                + " · " + General.getJSONString(rem, "remind_at") + " day(s) ahead at "
                + General.getJSONString(rem, "remind_hour")
                + " · " + (General.getJSONString(rem, "status").equals("1") ? "On" : "Off");
    }

    /** Opens the editor: a new reminder when key is null, otherwise the stored one. */
    @SuppressWarnings("deprecation") // TimePicker hour/minute calls below API 23
    public void openEditor(final String key) {
        View view = LayoutInflater.from(this).inflate(R.layout.reminder_edit, null);
        final EditText name = view.findViewById(R.id.reminderName);
        final Spinner day = view.findViewById(R.id.reminderDay);
        final Spinner month = view.findViewById(R.id.reminderMonth);
        final EditText ahead = view.findViewById(R.id.reminderAhead);
        final TimePicker time = view.findViewById(R.id.reminderTime);
        final CheckBox status = view.findViewById(R.id.reminderStatus);

        // choices(30) holds 31 items, "Any" plus 1..30, so the selected position is the lunar day
        // itself.
        day.setAdapter(choices(30));
        month.setAdapter(choices(12));
        time.setIs24HourView(true);
        // Defaults for a new reminder; an edit overwrites them with the stored time below.
        time.setCurrentHour(8);
        time.setCurrentMinute(0);

        if (key != null) {
            // Fill in the stored values ("-" is position 0, "any").
            JSONObject rem = General.loadJSONFromString(sd.getPref(key));
            name.setText(General.getJSONString(rem, "name"));
            // position("15") gives 15 and position("-") gives 0, the inverse of the mapping used
            // on save.
            day.setSelection(position(General.getJSONString(rem, "day")));
            month.setSelection(position(General.getJSONString(rem, "month")));
            ahead.setText(General.getJSONString(rem, "remind_at"));
            // A stored "8:05" splits into "8" and "05", which parse to hour 8 and minute 5.
            String[] hm = General.getJSONString(rem, "remind_hour").split(":");
            time.setCurrentHour(Integer.parseInt(hm[0]));
            time.setCurrentMinute(Integer.parseInt(hm[1]));
            status.setChecked(General.getJSONString(rem, "status").equals("1"));
        }

        // Cancel's null listener leaves the dialog's own dismissal, so Cancel just closes it
        // without saving.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(key == null ? "Add Reminder" : "Edit Reminder")
                .setView(view)
                .setPositiveButton(getResources().getString(R.string.save), null)
                .setNegativeButton(getResources().getString(R.string.cancel), null);
        if (key != null) {
            // Only existing reminders get Delete; it removes the preference at once, and as a
            // builder button it also closes the dialog.
            builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sd.removePref(key);
                    showReminders();
                }
            });
        }
        // Kept in the field so the Save handler can dismiss this exact dialog.
        editDialog = builder.create();
        // getButton returns null until the dialog has been shown, so the handler below can only be
        // attached after this call.
        editDialog.show();

        // Set after show so a refused Save keeps the dialog open.
        editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time.clearFocus(); // commits a typed hour or minute
                String text = name.getText().toString().trim();
                // wholeNumber gives -1 for "", "1.5", "-3" or more than nine digits, which the
                // check below rejects.
                int days = wholeNumber(ahead.getText().toString());
                if (text.equals("")) {
                    toast("Please enter a name");
                    return;
                }
                if (days < 0) {
                    toast("Please enter the days ahead as a whole number");
                    return;
                }
                JSONObject rem = new JSONObject();
                try {
                    rem.put("name", text);
                    // Position 0 ("Any") is stored as "-", any other position as its number, e.g.
                    // position 15 becomes "15".
                    rem.put("day", day.getSelectedItemPosition() == 0 ? "-" : "" + day.getSelectedItemPosition());
                    rem.put("month", month.getSelectedItemPosition() == 0 ? "-" : "" + month.getSelectedItemPosition());
                    rem.put("remind_at", "" + days);
                    int minute = time.getCurrentMinute();
                    // Only the minute is padded: 8 and 5 give "8:05", the same form as the "8:00"
                    // written by Default.
                    rem.put("remind_hour", time.getCurrentHour() + ":" + (minute < 10 ? "0" : "") + minute);
                    rem.put("status", status.isChecked() ? "1" : "0");
                    // An empty tone is what setNotification treats as the default notification
                    // sound.
                    rem.put("tone", "");
                } catch (Exception e) {
                    // On a JSON error nothing is saved and the dialog stays open.
                    return;
                }
                // An edit keeps its key, so the reminder keeps its place in the sorted list.
                sd.savePref(key == null ? newKey() : key, rem.toString());
                toast("Reminder Saved");
                editDialog.dismiss();
                showReminders();
            }
        });
    }

    // "Any" then 1..max; the position is the stored number, 0 is "-".
    private ArrayAdapter<String> choices(int max) {
        // choices(12) gives 13 items, "Any" then "1" to "12".
        List<String> items = new ArrayList<>();
        items.add("Any");
        for (int i = 1; i <= max; i++) {
            items.add("" + i);
        }
        ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return a;
    }

    private int position(String value) {
        return value.equals("-") ? 0 : Integer.parseInt(value);
    }

    // The number, or -1 when it is not a plain whole number.
    private int wholeNumber(String value) {
        String v = value.trim();
        // At most nine digits keeps the value under 999,999,999, so parseInt cannot overflow; "
        // 007 " is trimmed and gives 7.
        if (!v.matches("[0-9]{1,9}")) {
            return -1;
        }
        return Integer.parseInt(v);
    }

    // "reminder-" plus the time in milliseconds, moved on if that key is taken.
    private String newKey() {
        long id = General.getCurrentTimeMilis();
        // getPref gives "" for a free key, so the loop stops at the first unused id; if
        // "reminder-1000" exists, 1001 is tried, which avoids clashing with the id+1 key Default
        // writes.
        while (!sd.getPref("reminder-" + id).equals("")) {
            id++;
        }
        return "reminder-" + id;
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
