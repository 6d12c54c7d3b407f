/*
 * Checks the home-screen widget end to end under Robolectric: reminders are stored in the app's
 * preferences, widgets are placed through the shadow AppWidgetManager, and the rendered views are
 * read back. The expected strings are rebuilt from the same lunar-date, festival and zodiac
 * helpers the widget uses, so the tests check layout, filtering and order rather than calendar
 * arithmetic. Before each test, WorkManager and androidx.startup statics are reset and the startup
 * provider is created again, so the widget's periodic work is enqueued on a fresh WorkManager each
 * time.
 */
package com.lorvatia.chinesefestivalfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.ibm.icu.text.SimpleDateFormat;
import com.lorvatia.chinesefestivalfree.support.Default;
import com.lorvatia.chinesefestivalfree.support.General;
import com.lorvatia.chinesefestivalfree.support.common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Context ctx = TestSupport.context();
    private ShadowAppWidgetManager widgets;

    /**
     * Clearing must come before the provider is set up; otherwise the initializers would find the
     * previous test's instances and not run again.
     */
    @Before
    public void startWorkManagerAsTheHostDoes() throws Exception {
        // Robolectric keeps library statics between tests: drop the last test's WorkManager and startup state.
        WorkManagerImpl.setDelegate(null);
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
        clearStatic(AppInitializer.class, "sInstance");
        // Creating the provider under its manifest authority runs the declared startup
        // initializers, as at app start, so WorkManager.getInstance works below.
        Robolectric.setupContentProvider(InitializationProvider.class, ctx.getPackageName() + ".androidx-startup");
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        TestSupport.sameMinute(); // the tests' "now" and the widget's stay on one day
    }

    @Test
    public void placedWidgetShowsTodayAndRemindersOfTheNext7DaysInTimeOrder() throws Exception {
        // Visit is due in 2 days. Switched off is dropped by status "0", and Later, 9 days out,
        // falls outside the 7-day window.
        reminder("1", "Visit", 2, 0, "8:00", "1");
        reminder("2", "Ahead", 4, 3, "20:00", "1"); // checked 3 days ahead: due tomorrow
        reminder("3", "Switched off", 2, 0, "9:00", "0");
        reminder("4", "Later", 9, 0, "8:00", "1");
        reminder("5", "Walk", 2, 0, "8:00", "1"); // same minute as Visit
        int id = widgets.createWidgets(myWidget.class, R.layout.my_widget, 1)[0];
        View view = widgets.getViewFor(id);

        Calendar today = Calendar.getInstance();
        String gregorian = today.get(Calendar.DATE) + " "
                + new SimpleDateFormat("MMMM yyyy", java.util.Locale.ENGLISH).format(today.getTime());
        // The date view holds the lunar date of today, a newline, then the Gregorian day and "MMMM
        // yyyy" in English.
        assertEquals(lunar(0) + "\n" + gregorian, text(view, R.id.showdate));
        assertTrue(text(view, R.id.showLastUpdated).startsWith("Last updated at " + gregorian + " "));
        int[] t = common.getChineseDate();
        Default def = new Default(ctx);
        assertEquals(def.chineseZodiacPicture(t[3]),
                shadowOf(view.findViewById(R.id.zodiacPicture).getBackground()).getCreatedFromResId());
        // Trimming means that if either the festival or the solstice part is empty, no stray
        // newline is left. If both are empty, the view must be GONE.
        String festival = (General.getJSONString(def.festival, t[0] + "-" + t[1]) + "\n"
                + common.getTodaySolstice(ctx, today)).trim();
        TextView festivalView = view.findViewById(R.id.showFestival);
        assertEquals(festival.isEmpty() ? View.GONE : View.VISIBLE, festivalView.getVisibility());
        assertEquals(festival, festivalView.getText().toString());

        assertEquals(View.VISIBLE, view.findViewById(R.id.showAlarm).getVisibility());
        // Lines are ordered by due time: Ahead (lunar +4, reminded 3 days early, so tomorrow)
        // comes before Visit and Walk. The tie between the two is expected in id order.
        assertEquals("\nIncoming Reminders Within 7 Days:\n" + line(1, "20:00", "Ahead", 4) + "\n"
                + line(2, "08:00", "Visit", 2) + "\n" + line(2, "08:00", "Walk", 2) + "\n", text(view, R.id.showAlarm));
    }

    @Test
    public void onUpdateKeepsOnePeriodicWorkWhoseWorkerRefreshesEveryPlacedWidget() throws Exception {
        // Placing widgets triggers onUpdate, which must enqueue exactly one unique
        // "widgetUpdateWork".
        int[] ids = widgets.createWidgets(myWidget.class, R.layout.my_widget, 2);
        List<WorkInfo> work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("widgetUpdateWork").get();
        assertEquals(1, work.size());
        // With no reminders stored, the reminder list is hidden.
        assertEquals(View.GONE, widgets.getViewFor(ids[0]).findViewById(R.id.showAlarm).getVisibility());
        widgets.createWidget(myWidget.class, R.layout.my_widget);
        List<WorkInfo> again = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("widgetUpdateWork").get();
        assertEquals(1, again.size());
        // A second onUpdate must keep the existing work, not replace it, so the id is unchanged.
        assertEquals(work.get(0).getId(), again.get(0).getId());

        reminder("1", "Visit", 2, 0, "8:00", "1");
        String expected = "\nIncoming Reminders Within 7 Days:\n" + line(2, "08:00", "Visit", 2) + "\n";
        // WorkManager runs the worker on its own threads, starting it through the main looper.
        for (int i = 0; i < 100 && !expected.equals(text(widgets.getViewFor(ids[1]), R.id.showAlarm)); i++) {
            TestSupport.idle();
            Thread.sleep(100);
        }
        // Every placed widget is checked, not only the one polled, so the worker must refresh all
        // ids.
        for (int id : ids) {
            assertEquals(expected, text(widgets.getViewFor(id), R.id.showAlarm));
        }
    }

    @Test
    public void tappingTheBarOpensTheAppAndTheZodiacAsksThisWidgetsUpdate() {
        // The second id is used so the update broadcast's id array can be shown to carry this
        // widget's own id and not the first one's.
        int id = widgets.createWidgets(myWidget.class, R.layout.my_widget, 2)[1];
        View view = widgets.getViewFor(id);
        view.findViewById(R.id.infoBar).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        view.findViewById(R.id.zodiacPicture).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked, since placing widgets may also have sent
        // others.
        Intent update = sent.get(sent.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(myWidget.class.getName(), update.getComponent().getClassName());
        assertArrayEquals(new int[]{id}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
    }

    // A reminder on the lunar date of today + lunarInDays, checked remindAt days ahead.
    private static void reminder(String id, String name, int lunarInDays, int remindAt, String hour, String status)
            throws Exception {
        // d[0] is stored as the day and d[1] as the month. remindAt is written as a string of days
        // before the date.
        int[] d = common.getChineseDate(lunarInDays);
        TestSupport.reminder(id, name, "" + d[0], "" + d[1], "" + remindAt, hour, status);
    }

    private String lunar(int days) {
        int[] d = common.getChineseDate(days);
        // Gives year, month and day numbers, each followed by its localized suffix, in the
        // widget's order.
        return d[2] + ctx.getString(R.string.year) + " " + d[1] + ctx.getString(R.string.month) + " " + d[0]
                + ctx.getString(R.string.day);
    }

    // The widget's line for a reminder due in `days` days at `hhmm`, for the lunar date of today + lunarDays.
    private String line(int days, String hhmm, String name, int lunarDays) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // The date is today plus days, formatted "dd-MMM-yyyy" in the default locale, followed by
        // the time, the name and the lunar date in parentheses.
        return "\u23F0 " + new SimpleDateFormat("dd-MMM-yyyy").format(c.getTime()) + " " + hhmm
                + " \u27A1\uFE0F " + name + " (" + lunar(lunarDays) + ")";
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        // This throws NoSuchFieldException if the library no longer has a field by this name.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
