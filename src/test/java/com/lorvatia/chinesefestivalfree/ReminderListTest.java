/*
 * Robolectric tests of the reminder editor as the menus reach it: adding through the "Add
 * Reminder" dialog, editing and deleting by tapping a row, refusing a blank name or days-ahead
 * value, and the bell that marks the reminder's lunar day on the month grid. Each reminder is a
 * JSON string stored under a "reminder-" key in TestSupport.prefs(). reminderKeys gathers those
 * keys and assertJson compares the stored JSON field by field. The helpers menu, openAdd and save
 * drive the activities through the same callbacks a tap would, each followed by TestSupport.idle.
 */
package com.lorvatia.chinesefestivalfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.lorvatia.chinesefestivalfree.calendar.CaldroidCustomAdapter;
import com.lorvatia.chinesefestivalfree.support.common;

import hirondelle.date4j.DateTime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderListTest {

    @Test
    public void addedReminderIsStoredListedAndBelledOnItsLunarDay() throws Exception {
        MainActivity main = TestSupport.startMain();
        menu(main, "Reminder List");
        // Choosing "Reminder List" must start ReminderList, and that activity is then built from
        // the very intent that was started.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ReminderList.class.getName(), started.getComponent().getClassName());
        ReminderList list = Robolectric.buildActivity(ReminderList.class, started).setup().get();

        List<String> keys = reminderKeys(); // the first launch's starter reminders (lunar days 1 and 15)
        AlertDialog dialog = openAdd(list);
        ((EditText) dialog.findViewById(R.id.reminderName)).setText("Grandma");
        ((Spinner) dialog.findViewById(R.id.reminderDay)).setSelection(16);
        // The day spinner position equals the day number, with position 0 meaning "-", as the edit
        // test shows. The time 9:05 is stored as "9:05".
        TimePicker time = dialog.findViewById(R.id.reminderTime);
        time.setHour(9);
        time.setMinute(5);
        save(dialog, AlertDialog.BUTTON_POSITIVE);

        List<String> added = reminderKeys();
        // The new key is unknown beforehand, so it is found as the only key not present before the
        // dialog was saved.
        added.removeAll(keys);
        assertEquals(1, added.size());
        // Fields left untouched are stored as defaults: month "-", remind_at "0", status "1" and
        // an empty tone.
        assertJson("{\"name\":\"Grandma\",\"day\":\"16\",\"month\":\"-\",\"remind_at\":\"0\","
                + "\"remind_hour\":\"9:05\",\"status\":\"1\",\"tone\":\"\"}", TestSupport.prefs().getPref(added.get(0)));
        ListView lv = list.findViewById(R.id.reminderListView);
        assertEquals(keys.size() + 1, lv.getAdapter().getCount());
        // The new row is added after the existing ones, and its text starts with the name and a
        // line break.
        assertTrue(lv.getAdapter().getItem(keys.size()).toString().startsWith("Grandma\n"));

        // 2026-12-24 is lunar 11-16 with no festival or solar term; 2026-12-25 is lunar 11-17.
        Calendar c = Calendar.getInstance();
        // set(year, month, day) leaves the time of day as it was; only the date matters for the
        // lunar lookup.
        c.set(2026, Calendar.DECEMBER, 24);
        assertArrayEquals(new int[]{16, 11}, new int[]{common.getChineseDate(c)[0], common.getChineseDate(c)[1]});
        CaldroidCustomAdapter cells =
                (CaldroidCustomAdapter) main.calendar.getNewDatesGridAdapter(12, 2026);
        View on16 = cell(cells, "2026-12-24"), on17 = cell(cells, "2026-12-25");
        assertEquals(View.VISIBLE, on16.findViewById(R.id.bell).getVisibility());
        // The bell shows on lunar day 16, and the cell tag lists the reminder under the cell's
        // lunar month 11 and day 16. The reminder's month is "-", so only its day decides where it
        // rings.
        assertTrue(on16.getTag().toString().startsWith("REMINDER :\n11" + main.getString(R.string.month)
                + " 16" + main.getString(R.string.day) + "\nGrandma"));
        assertEquals(View.GONE, on17.findViewById(R.id.bell).getVisibility());
    }

    @Test
    public void tappedReminderIsEditedUnderItsKeyAndDeleted() throws Exception {
        // Stored as id 1, name Old, day 3, month 4, remind_at 1, hour 7:30, status 1.
        TestSupport.reminder("1", "Old", "3", "4", "1", "7:30", "1");
        ReminderList list = Robolectric.buildActivity(ReminderList.class).setup().get();
        ListView lv = list.findViewById(R.id.reminderListView);

        shadowOf(lv).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.reminderName);
        Spinner day = dialog.findViewById(R.id.reminderDay);
        TimePicker time = dialog.findViewById(R.id.reminderTime);
        CheckBox on = dialog.findViewById(R.id.reminderStatus);
        assertEquals("Old", name.getText().toString());
        // Both spinners are preset to the position equal to the stored number.
        assertEquals(3, day.getSelectedItemPosition());
        assertEquals(4, ((Spinner) dialog.findViewById(R.id.reminderMonth)).getSelectedItemPosition());
        assertEquals("1", ((EditText) dialog.findViewById(R.id.reminderAhead)).getText().toString());
        assertEquals(7, (int) time.getHour());
        assertEquals(30, (int) time.getMinute());
        assertTrue(on.isChecked());
        name.setText("New");
        day.setSelection(0);
        on.setChecked(false);
        save(dialog, AlertDialog.BUTTON_POSITIVE);
        // The edit is saved back under the key it came from, and no second key is added.
        assertEquals(List.of("reminder-1"), reminderKeys());
        // Day position 0 is saved as "-", and the cleared checkbox is saved as status "0".
        assertJson("{\"name\":\"New\",\"day\":\"-\",\"month\":\"4\",\"remind_at\":\"1\","
                + "\"remind_hour\":\"7:30\",\"status\":\"0\",\"tone\":\"\"}", TestSupport.prefs().getPref("reminder-1"));

        shadowOf(lv).performItemClick(0);
        // The neutral button deletes the reminder, which removes both the key and the row.
        save((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(List.of(), reminderKeys());
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void emptyNameOrDaysAheadIsRefusedAndStoresNothing() throws Exception {
        ReminderList list = Robolectric.buildActivity(ReminderList.class).setup().get();
        AlertDialog dialog = openAdd(list);
        ((EditText) dialog.findViewById(R.id.reminderName)).setText("   ");
        // A name of only spaces is refused with a toast, and the dialog stays open for another
        // try.
        save(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.reminderName)).setText("Trip");
        ((EditText) dialog.findViewById(R.id.reminderAhead)).setText("");
        save(dialog, AlertDialog.BUTTON_POSITIVE);
        // An empty days-ahead field is refused too, and after both tries no reminder key exists.
        assertEquals("Please enter the days ahead as a whole number", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), reminderKeys());
    }

    // Builds the options menu through the activity's onPrepareOptionsMenu and selects the titled item.
    private static void menu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findMenuItem(title));
        TestSupport.idle();
    }

    private static AlertDialog openAdd(ReminderList list) {
        menu(list, "Add Reminder");
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void save(AlertDialog dialog, int button) {
        // performClick goes through the button's own listener, so any validation that keeps the
        // dialog open still runs.
        dialog.getButton(button).performClick();
        TestSupport.idle();
    }

    private static List<String> reminderKeys() {
        List<String> keys = new ArrayList<>();
        // getAllKeys returns every stored key, and only those with the "reminder-" prefix are
        // kept.
        for (String k : TestSupport.prefs().getAllKeys()) {
            if (k.startsWith("reminder-")) keys.add(k);
        }
        return keys;
    }

    private static void assertJson(String expected, String actual) throws Exception {
        JSONObject e = new JSONObject(expected), a = new JSONObject(actual);
        // Equal field counts plus a match for each expected key mean that an extra field in the
        // stored JSON also fails. Values compare with equals, so the string "16" does not match
        // the number 16.
        assertEquals(actual, e.length(), a.length());
        for (java.util.Iterator<String> it = e.keys(); it.hasNext(); ) {
            String k = it.next();
            assertEquals(k, e.get(k), a.get(k));
        }
    }

    private static View cell(CaldroidCustomAdapter adapter, String date) {
        List<DateTime> dates = adapter.getDatetimeList();
        for (int i = 0; i < dates.size(); i++) {
            // The view is built fresh with getView(i, null, null). A date not in the grid fails
            // with that date as the message.
            if (dates.get(i).format("YYYY-MM-DD").equals(date)) return adapter.getView(i, null, null);
        }
        throw new AssertionError(date);
    }
}
