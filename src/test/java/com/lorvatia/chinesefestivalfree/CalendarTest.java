/*
 * Robolectric tests of the main screen's month calendar. Each test starts MainActivity through
 * TestSupport, moves the Caldroid grid to a chosen day, and reads back what is drawn: cells,
 * header text, toasts and stored preferences. The helpers find a month page by the date in grid
 * slot 14. They find a cell by its date's index in that page, then build the cell fresh through
 * the grid adapter. Settings are changed by selecting an options-menu item by title. The test
 * checks that the activity finished and relaunched itself, then starts a new activity to see the
 * result.
 */
package com.lorvatia.chinesefestivalfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lorvatia.chinesefestivalfree.calendar.CaldroidCustomAdapter;
import com.lorvatia.chinesefestivalfree.support.common;
import com.roomorama.caldroid.DateGridFragment;

import hirondelle.date4j.DateTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Issues 2 and 5: the main screen and its month calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /** The era that a test chose stays in common until a Default is built again. */
    @After
    public void resetEra() {
        // This matches the year_era value a first launch stores, so each later test starts from
        // the default era.
        common.yearEra = "Huang Di";
    }

    @Test
    public void launcherShowsCurrentMonthAndTodaysLunarDate() {
        MainActivity a = TestSupport.startMain();
        Calendar now = Calendar.getInstance();
        // The month heading is the "MMMM yyyy" pattern in US English, upper-cased, for example
        // "SEPTEMBER 2026".
        assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.US).format(now.getTime()).toUpperCase(Locale.US), title(a));
        // The lunar date array is ordered as [lunar day, lunar month, era year, Gregorian year].
        // For the Mid-Autumn day used below it is {15, 8, 4723, 2026}.
        int[] t = common.getChineseDate();
        assertEquals(lunar(t), text(a, R.id.showdate));
        // Calendar.MONTH is zero-based, so 1 is added to get the 1-based month that cell() and
        // DateTime expect.
        View today = cell(a, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        assertEquals(t[1] + "月 " + t[0] + "日", text(today, R.id.tv2));
        // The first pager page must use the custom adapter, because that adapter is what draws the
        // lunar text and marks checked elsewhere.
        assertTrue(a.calendar.getDatePagerAdapters().get(0) instanceof CaldroidCustomAdapter);
    }

    @Test
    public void festivalAndSolarTermCellsAndTappingADay() {
        MainActivity a = TestSupport.startMain();
        show(a, 2026, 9, 1);
        View mid = cell(a, 2026, 9, 25);
        assertEquals("8月 15日", text(mid, R.id.tv2));
        // The cell's tag holds the text that a tap shows. The tag keeps a trailing newline.
        assertEquals("FESTIVAL :\n8月 15日\nMid-Autumn Festival (Moon Festival)\n", mid.getTag());
        tap(a, 2026, 9, 25);
        // Under the default era, Gregorian 2026 is lunar year 4723, which is 2697 years later.
        assertEquals("4723年 8月 15日", text(a, R.id.showdate));
        // The first launch's default reminder of lunar day 15 joins the festival.
        assertEquals("Mid-Autumn Festival (Moon Festival)\n\nReminders : 15th Day of Lunar Month", text(a, R.id.showFestival));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        // The toast differs from the tag: the bracketed name moves to its own line and the
        // trailing newline is gone.
        assertEquals("FESTIVAL :\n8月 15日\nMid-Autumn Festival\n(Moon Festival)", toast.getText().toString());
        show(a, 2026, 12, 1);
        // A solar term day is tagged with the same "FESTIVAL :" header as a festival.
        assertEquals("FESTIVAL :\n11月 14日\nDongzhi (Winter Solstice)\n", cell(a, 2026, 12, 22).getTag());
    }

    @Test
    public void publicHolidayAndWeekendsAreRedAndTheHolidayIsNamed() {
        MainActivity a = TestSupport.startMain();
        // The country list comes from the current year's holiday file.
        menu(a, "\u25c8 Malaysia");
        assertEquals("MY", TestSupport.prefs().getPref("CountryCode"));
        // Choosing a country restarts the activity, so the holiday colours can only be checked on
        // the new activity started next.
        assertRestarted(a);
        a = TestSupport.startMain();
        show(a, 2026, 12, 1);
        // The expected colour goes through unlessToday, so the test still passes when it runs on
        // that very date.
        assertEquals(unlessToday(2026, 12, 25, Color.RED), color(cell(a, 2026, 12, 25)));
        assertTrue(((String) cell(a, 2026, 12, 25).getTag()).contains("25 December 2026 :\nChristmas Day"));
        // The Friday is black, while the Saturday and Sunday below are red, because a first launch
        // stores saturday_is_holiday as "yes".
        assertEquals(unlessToday(2026, 12, 18, Color.BLACK), color(cell(a, 2026, 12, 18)));
        assertEquals(unlessToday(2026, 12, 19, Color.RED), color(cell(a, 2026, 12, 19)));
        assertEquals(unlessToday(2026, 12, 20, Color.RED), color(cell(a, 2026, 12, 20)));
        // Selecting the holiday itself puts its name into the header under "Public Holiday".
        show(a, 2026, 12, 25);
        assertTrue(text(a, R.id.showFestival).contains("Public Holiday : Christmas Day"));
        menu(a, "Saturday Is Not Holiday");
        assertEquals("no", TestSupport.prefs().getPref("saturday_is_holiday"));
        assertRestarted(a);
        a = TestSupport.startMain();
        show(a, 2026, 12, 1);
        // After "Saturday Is Not Holiday" and a restart, the Saturday falls back to black.
        assertEquals(unlessToday(2026, 12, 19, Color.BLACK), color(cell(a, 2026, 12, 19)));
    }

    @Test
    public void auspiciousMarksFollowTheChosenActivity() {
        // The preference is saved before start, so the very first draw already marks wedding days.
        TestSupport.prefs().savePref("SelectedAuspicious", "wedding");
        MainActivity a = TestSupport.startMain();
        show(a, 2026, 12, 1);
        for (int d : new int[]{4, 17, 21, 24}) {
            assertEquals("day " + d, View.VISIBLE, mark(a, d, R.id.smile_yes));
        }
        // Day 2 shows only the "no" mark, and day 1 shows neither mark. So each day gets one mark
        // or none, never both.
        assertEquals(View.VISIBLE, mark(a, 2, R.id.smile_no));
        assertEquals(View.GONE, mark(a, 2, R.id.smile_yes));
        assertEquals(View.GONE, mark(a, 1, R.id.smile_yes));
        assertEquals(View.GONE, mark(a, 1, R.id.smile_no));
        // Grid slot 0 belongs to the previous month. That cell has an empty tag, and its tv2 shows
        // the short month and year instead of a lunar date.
        View outside = page(a, 2026, 12).getGridAdapter().getView(0, null, null);
        assertEquals("", outside.getTag());
        assertEquals("Nov 2026", text(outside, R.id.tv2));

        menu(a, "\u25c8 Travel");
        assertEquals("travel", TestSupport.prefs().getPref("SelectedAuspicious"));
        // No restart is needed here. mark() builds new cells, and those read the new activity at
        // once, so day 1 gains a mark and days 2 and 21 lose theirs.
        assertEquals(View.VISIBLE, mark(a, 1, R.id.smile_yes));
        assertEquals(View.GONE, mark(a, 2, R.id.smile_no));
        assertEquals(View.GONE, mark(a, 21, R.id.smile_yes));
    }

    @Test
    public void recycledCellsDropTheStylingOfTheirLastDate() {
        MainActivity a = TestSupport.startMain();
        show(a, 2026, 9, 25);
        DateGridFragment f = page(a, 2026, 9);
        View cell = cell(a, 2026, 9, 25); // the selected Mid-Autumn Festival
        View inner = cell.findViewById(R.id.custom_cell_inner), back = cell.findViewById(R.id.custom_cell);
        assertNotNull(inner.getBackground());
        // The selected cell is passed back as the convertView for another date, as the grid does
        // when it recycles views. The adapter has to clear the inner background that selection
        // left behind.
        f.getGridAdapter().getView(position(f, 2026, 8, 31), cell, f.getGridView());
        assertNull(inner.getBackground());
        f.getGridAdapter().getView(position(f, 2026, 9, 3), cell, f.getGridView()); // lunar 7-22, a Thursday
        // The Thursday is neither a festival nor a weekend, so reusing the view must also clear
        // the outer background.
        assertNull(back.getBackground());
    }

    @Test
    public void sundayFirstSettingChangesTheFirstColumnAfterRestart() {
        MainActivity a = TestSupport.startMain();
        assertEquals("MON", a.calendar.getWeekdayGridView().getAdapter().getItem(0));
        show(a, 2026, 12, 1);
        // With Monday first, the December grid opens on the Monday before the 1st, which is 30
        // November. With Sunday first it opens a day earlier, on the 29th.
        assertEquals(new DateTime(2026, 11, 30, 0, 0, 0, 0), page(a, 2026, 12).getGridAdapter().getDatetimeList().get(0));
        menu(a, "Sunday First");
        assertEquals("sunday", TestSupport.prefs().getPref("start_day_of_week"));
        assertRestarted(a);

        a = TestSupport.startMain();
        assertEquals("SUN", a.calendar.getWeekdayGridView().getAdapter().getItem(0));
        show(a, 2026, 12, 1);
        assertEquals(new DateTime(2026, 11, 29, 0, 0, 0, 0), page(a, 2026, 12).getGridAdapter().getDatetimeList().get(0));
        // This switches back and checks that the opposite menu item also stores its value and
        // restarts the activity.
        menu(a, "Monday First");
        assertEquals("monday", TestSupport.prefs().getPref("start_day_of_week"));
        assertRestarted(a);
    }

    @Test
    public void datePickerSetAndNowAndTodayButton() {
        MainActivity a = TestSupport.startMain();
        // Today's lunar date and month heading are captured first, so the Today button can be
        // checked to restore both.
        String today = lunar(common.getChineseDate());
        String month = title(a);
        a.findViewById(R.id.showdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months are zero-based, so 8 is September. The chosen day is the Mid-Autumn
        // day, lunar 8-15.
        picker.getDatePicker().updateDate(2026, 8, 25);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog callback, so the calendar has
        // moved before the asserts read it.
        TestSupport.idle();
        assertEquals("4723年 8月 15日", text(a, R.id.showdate));
        assertEquals("SEPTEMBER 2026", title(a));

        a.findViewById(R.id.calendarToday).performClick();
        TestSupport.idle();
        assertEquals(today, text(a, R.id.showdate));
        assertEquals(month, title(a));

        a.findViewById(R.id.zodiacPicture).performClick();
        picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The zodiac picture opens a picker preset to today, not to the day picked before.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
        picker.getDatePicker().updateDate(2026, 8, 25);
        // The negative button throws away the chosen date, so the header still shows today.
        picker.getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(today, text(a, R.id.showdate));
    }

    @Test
    public void yearEraSettingChangesTheYearShown() {
        TestSupport.prefs().savePref("year_era", "Current");
        MainActivity a = TestSupport.startMain();
        show(a, 2026, 9, 25);
        // The "Current" era shows the Gregorian year, 2026, as the lunar year.
        assertEquals("2026年 8月 15日", text(a, R.id.showdate));
        menu(a, "\u25c8 Confucius Era");
        assertEquals("Confucius", TestSupport.prefs().getPref("year_era"));
        assertRestarted(a);
        a = TestSupport.startMain();
        show(a, 2026, 9, 25);
        // The Confucius era shows the same day as 2577, which is 551 years after the Gregorian
        // year.
        assertEquals("2577年 8月 15日", text(a, R.id.showdate));
    }

    @Test
    public void reminderDueTodayShowsBellHeaderTextAndReminderBar() throws Exception {
        TestSupport.sameMinute();
        int[] t = common.getChineseDate();
        String hm = TestSupport.hourMinute(0);
        // This stores a reminder named Lantern Walk for today's lunar day and month at the current
        // hour and minute. It is stored before start, so the first draw sees it as due.
        TestSupport.reminder("9", "Lantern Walk", "" + t[0], "" + t[1], "0", hm, "1");
        MainActivity a = TestSupport.startMain();
        // The date is read again after start, so the expectations use the same lunar day the
        // activity worked with.
        t = common.getChineseDate();
        Calendar now = Calendar.getInstance();
        View today = cell(a, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        assertEquals(View.VISIBLE, today.findViewById(R.id.bell).getVisibility());
        String header = text(a, R.id.showFestival);
        assertTrue(header, header.matches("(?s).*Reminders : .*Lantern Walk.*"));
        // The first launch's default reminders (lunar day 1 and 15) join on those days.
        assertEquals(t[0] == 1 || t[0] == 15, header.contains("Day of Lunar Month"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.reminderBar).getVisibility());
        assertEquals(lunar(t), text(a, R.id.showdate2));
        String bar = text(a, R.id.showFestival2);
        // The bar shows just this reminder, unless a default 8:00 reminder for lunar day 1 or 15
        // falls in the same minute.
        assertTrue(bar, bar.equals("Reminder : Lantern Walk") || hm.equals("8:00") && (t[0] == 1 || t[0] == 15));
    }

    private static String lunar(int[] c) {
        // The array is printed back to front. For example, {15, 8, 4723, 2026} becomes "4723年 8月
        // 15日".
        return c[2] + "年 " + c[1] + "月 " + c[0] + "日";
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String title(MainActivity a) {
        return text(a, com.caldroid.R.id.calendar_month_year_textview);
    }

    /** Moves the calendar to that day the way the date picker does. */
    private static void show(MainActivity a, int y, int m, int d) {
        // Calendar takes a zero-based month, so m is 1-based here like everywhere else in these
        // helpers.
        a.curCal.set(y, m - 1, d);
        a.setCalendar();
        TestSupport.idle();
    }

    private static DateGridFragment page(MainActivity a, int y, int m) {
        for (DateGridFragment f : a.calendar.getFragments()) {
            // Slot 14 is always inside the page's own month. The 1st sits in slots 0 to 6, so slot
            // 14 is day 9 to 15. Dates from the neighbouring months in the first and last rows
            // therefore cannot match.
            DateTime mid = f.getGridAdapter().getDatetimeList().get(14);
            if (mid.getYear() == y && mid.getMonth() == m) return f;
        }
        // Only the pages the pager has built are searched, so a month far from the one shown fails
        // here.
        throw new AssertionError("no page for " + y + "-" + m);
    }

    private static int position(DateGridFragment f, int y, int m, int d) {
        // DateTime equality includes the zeroed time fields, so the key is built with all of them
        // zero. A date not on the page gives -1.
        return f.getGridAdapter().getDatetimeList().indexOf(new DateTime(y, m, d, 0, 0, 0, 0));
    }

    private static View cell(MainActivity a, int y, int m, int d) {
        DateGridFragment f = page(a, y, m);
        // A null convertView makes the adapter build a new cell. The cell therefore reflects the
        // current preferences, not a view that is already on screen.
        return f.getGridAdapter().getView(position(f, y, m, d), null, f.getGridView());
    }

    private static void tap(MainActivity a, int y, int m, int d) {
        DateGridFragment f = page(a, y, m);
        int pos = position(f, y, m, d);
        // The position is also passed as the item id. The grid's click listener then handles the
        // tap as a touch would.
        f.getGridView().performItemClick(cell(a, y, m, d), pos, pos);
        TestSupport.idle();
    }

    private static int mark(MainActivity a, int day, int id) {
        // Every mark check in this class looks at December 2026.
        return cell(a, 2026, 12, day).findViewById(id).getVisibility();
    }

    private static int color(View cell) {
        return ((TextView) cell.findViewById(R.id.tv1)).getCurrentTextColor();
    }

    /** Today's cell is blue whatever the day is. */
    private static int unlessToday(int y, int m, int d, int color) {
        Calendar c = Calendar.getInstance();
        boolean today = c.get(Calendar.YEAR) == y && c.get(Calendar.MONTH) + 1 == m && c.get(Calendar.DAY_OF_MONTH) == d;
        // For example, running on the 25th itself returns blue even when red is passed.
        return today ? Color.BLUE : color;
    }

    /** Builds the options menu as the activity does and selects the item with that title. */
    private static void menu(MainActivity a, String title) {
        RoboMenu menu = new RoboMenu(a);
        // The items are built in onPrepareOptionsMenu, so calling it on a fresh RoboMenu gives the
        // same titles and sub-menus the user would see.
        a.onPrepareOptionsMenu(menu);
        MenuItem item = find(menu, title);
        assertNotNull(title, item);
        a.onOptionsItemSelected(item);
        TestSupport.idle();
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) return item;
            // The search goes depth first through sub-menus and returns the first item whose title
            // matches exactly.
            MenuItem sub = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            if (sub != null) return sub;
        }
        return null;
    }

    private static void assertRestarted(MainActivity a) {
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A restart is a finish plus a new launcher-category intent for MainActivity.
        assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
