/*
 * Checks the support helpers through the code that calls them. The tests cover lunar conversion in
 * common.getChineseDate, the zodiac lookup in Default, and the two reminders a first launch
 * stores, as drawn in the header and in a cell. They also cover General's JSON helpers falling
 * back to empty values on null or bad input, and the day and year pillars shown in the lucky info.
 */
package com.lorvatia.chinesefestivalfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvatia.chinesefestivalfree.support.Default;
import com.lorvatia.chinesefestivalfree.support.General;
import com.lorvatia.chinesefestivalfree.support.common;
import com.roomorama.caldroid.DateGridFragment;

import hirondelle.date4j.DateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Issue 3: the support package as its callers use it. */
@RunWith(RobolectricTestRunner.class)
public class LunarDateTest {

    private static Calendar day(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // The month argument is 1-based and converted here. set() leaves seconds and milliseconds
        // at their current values.
        c.set(year, month - 1, dayOfMonth, 23, 30);
        return c;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void show(MainActivity activity, int year, int month, int dayOfMonth) {
        activity.curCal.set(year, month - 1, dayOfMonth);
        activity.setCalendar();
        TestSupport.idle();
    }

    @Test
    public void knownLunarDatesAndZodiac() {
        Default def = new Default(TestSupport.context());
        // The array is [lunar day, lunar month, era year, Gregorian year]. New Year's day gives
        // lunar 1-1.
        assertArrayEquals(new int[]{1, 1, 4723, 2026}, common.getChineseDate(day(2026, 2, 17)));
        // The day before New Year is the 29th of month 12 in the previous lunar year. Index 3
        // follows the lunar year, so it says 2025 even though the Gregorian date is in 2026.
        assertArrayEquals(new int[]{29, 12, 4722, 2025}, common.getChineseDate(day(2026, 2, 16)));
        assertArrayEquals(new int[]{15, 8, 4723, 2026}, common.getChineseDate(day(2026, 9, 25)));
        assertEquals(6, def.chineseZodiacMod(2026));
        // Default maps 2026 to zodiac index 6, and index 6 resolves to the Horse string. The
        // zodiac image checked below must agree with this.
        assertEquals("Horse", TestSupport.context().getString(def.chineseZodiacStringIDByMod(6)));

        MainActivity activity = TestSupport.startMain();
        show(activity, 2026, 9, 25);
        assertEquals("4723年 8月 15日", text(activity, R.id.showdate));
        assertTrue(text(activity, R.id.showFestival).startsWith("Mid-Autumn Festival"));
        ImageView zodiac = activity.findViewById(R.id.zodiacPicture);
        // getCreatedFromResId shows which drawable resource the background was loaded from.
        assertEquals(R.drawable.zodiac_horse, shadowOf(zodiac.getBackground()).getCreatedFromResId());
    }

    @Test
    public void defaultRemindersReachHeaderAndCell() throws Exception {
        MainActivity activity = TestSupport.startMain();
        List<String> days = new ArrayList<>();
        // Every "reminder-" key is checked. Each holds a JSON object that must match the
        // first-launch defaults, with status "1", month "-", 8:00 and no tone.
        for (String key : TestSupport.prefs().getAllKeys()) {
            if (!key.startsWith("reminder-")) continue;
            JSONObject r = new JSONObject(TestSupport.prefs().getPref(key));
            assertEquals("1", r.getString("status"));
            assertEquals("-", r.getString("month"));
            assertEquals("8:00", r.getString("remind_hour"));
            assertEquals("0", r.getString("remind_at"));
            assertEquals("", r.getString("tone"));
            days.add(r.getString("day"));
        }
        // The order of getAllKeys is not fixed, so the days are sorted first. As strings, "1"
        // sorts before "15".
        Collections.sort(days);
        assertEquals(List.of("1", "15"), days);

        // This Gregorian day is lunar 11-15, so the default day-15 reminder is due.
        show(activity, 2026, 12, 23);
        assertEquals("4723年 11月 15日", text(activity, R.id.showdate));
        assertTrue(text(activity, R.id.showFestival).contains("Reminders : 15th Day of Lunar Month"));
        assertTrue(text(activity, R.id.luckyInfo).contains("Reminders : 15th Day of Lunar Month"));
        View cell = null;
        for (DateGridFragment page : activity.calendar.getFragments()) {
            List<DateTime> dates = page.getGridAdapter().getDatetimeList();
            if (dates.get(14).getMonth() != 12 || dates.get(14).getYear() != 2026) continue;
            for (int i = 0; i < dates.size(); i++) {
                if (dates.get(i).isSameDayAs(DateTime.forDateOnly(2026, 12, 23))) {
                    // This cell is the child view the grid actually laid out, not a fresh one from
                    // the adapter. So the bell must already be visible on screen.
                    cell = page.getGridView().getChildAt(i);
                }
            }
        }
        // If no laid-out cell matched, cell is still null and this line throws.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.bell).getVisibility());
        assertEquals("REMINDER :\n11\u6708 15\u65e5\n15th Day of Lunar Month\n", cell.getTag());
    }

    @Test
    public void generalFallsBackOnNullAndBadInput() throws Exception {
        // Only create() is run. The test expects the auspicious sub-menu to hold a single "Don't
        // Mark" entry in that state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        SubMenu auspicious = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Mark Auspicious".contentEquals(menu.getItem(i).getTitle())) {
                auspicious = menu.getItem(i).getSubMenu();
            }
        }
        assertEquals(1, auspicious.size());
        assertEquals("\u2014 Don't Mark \u2014", auspicious.getItem(0).getTitle().toString());

        // The object holds a string, an explicit JSON null and a number. These three cover
        // conversion and both kinds of missing value.
        JSONObject obj = new JSONObject("{\"s\":\"x\",\"n\":null,\"i\":3}");
        assertEquals("", General.getJSONString((JSONObject) null, "s"));
        assertEquals("", General.getJSONString(obj, "missing"));
        // An explicit JSON null reads as "", the same as a missing key. The number 3 reads as "3".
        assertEquals("", General.getJSONString(obj, "n"));
        assertEquals("3", General.getJSONString(obj, "i"));
        assertEquals("", General.getJSONString((JSONArray) null, 0));
        // An index past the end of the array gives "" instead of throwing.
        assertEquals("", General.getJSONString(new JSONArray("[1]"), 5));
        // Asking for an object where the value is a string gives an empty object.
        assertEquals(0, General.getJSONObject(obj, "s").length());
        assertEquals(0, General.getJSONObject(null, "s").length());
        assertEquals(0, General.getJSONArray(obj, "missing").length());
        assertEquals(0, General.getJSONArray(null, "a").length());
        // Text that does not parse gives an empty object, the same as null input.
        assertEquals(0, General.loadJSONFromString("{bad").length());
        assertEquals(0, General.loadJSONFromString(null).length());
        assertEquals(0, General.getJSONKeys(null).length);
    }

    @Test
    public void baziDayPillarOfKnownDate() {
        MainActivity activity = TestSupport.startMain();
        show(activity, 2000, 1, 1);
        String lucky = text(activity, R.id.luckyInfo);
        // The Gregorian 1 January 2000 falls before the lunar new year. So its year pillar is 己卯,
        // the year that began in 1999, not the year 2000.
        assertTrue(lucky, lucky.contains("Day 戊午"));
        assertTrue(lucky, lucky.contains("Year 己卯"));
    }
}
