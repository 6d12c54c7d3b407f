/*
 * Robolectric tests that store reminders by lunar date and then drive each path that can raise
 * them: AlarmJobService.onStartJob, AlarmReceiver broadcasts, reminderService starts, the boot
 * broadcast and MainActivity's resume. They check the notification with id 1479, the per-fire
 * channel it uses, the exact alarms armed for tomorrow at 8:00 and the job left pending. setUp
 * grants exact alarms and calls TestSupport.sameMinute before each test. tearDown shuts down the
 * scheduler of any reminderService a test started, so its ticks do not outlive the test. Expected
 * texts are built from common.getChineseDate and the Default festival table rather than fixed
 * strings, so they follow the current day.
 */
package com.lorvatia.chinesefestivalfree;

import static android.os.Looper.getMainLooper;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.lorvatia.chinesefestivalfree.support.Default;
import com.lorvatia.chinesefestivalfree.support.General;
import com.lorvatia.chinesefestivalfree.support.Util;
import com.lorvatia.chinesefestivalfree.support.common;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboSubMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReminderFireTest {
    private Context ctx;
    private NotificationManager nm;
    private AlarmManager am;
    /**
     * Set only by runService or the destroy test, so it stays null in the other tests and tearDown
     * skips it.
     */
    private reminderService service;

    @Before
    public void setUp() {
        ctx = TestSupport.context();
        nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Exact alarms are allowed by default; refusedExactAlarmsArmNone turns this off to check
        // that no alarm is armed then.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        TestSupport.sameMinute();
    }

    @After
    public void tearDown() {
        if (service != null) service.scheduler.shutdownNow();
    }

    /** Reminder "R<id>" on the lunar date of today + dateOffset. */
    private void put(String id, int dateOffset, int remindAt, String hour, String status) throws Exception {
        // d[0] is the lunar day and d[1] the month, as lunar() prints them. With remindAt counted
        // in days ahead, put(id, n, n, ...) puts the date n days away and the reminder due today.
        int[] d = common.getChineseDate(dateOffset);
        // Arguments run id, name, day, month, remind_at, hour, status, the same fields that
        // ReminderListTest reads back from the stored JSON.
        TestSupport.reminder(id, "R" + id, "" + d[0], "" + d[1], "" + remindAt, hour, status);
    }

    /** The first day from today whose lunar date has a festival (one comes within 60 days). */
    private int festivalDay() {
        for (int n = 0; ; n++) {
            int[] d = common.getChineseDate(n);
            // The festival table is keyed "day-month", so lunar day 15 of month 8 is looked up as
            // "15-8". An empty result means that day has no festival and the loop moves to n + 1.
            if (!General.getJSONString(new Default(ctx).festival, d[0] + "-" + d[1]).isEmpty()) return n;
        }
    }

    /** Runs the job; gives whether it reports itself still running. */
    private boolean runJob() {
        // onStartJob is called directly with null parameters. A false result means the job
        // finished its work inside the call.
        boolean running = Robolectric.buildService(AlarmJobService.class).create().get().onStartJob(null);
        TestSupport.idle();
        return running;
    }

    private void runService() {
        // Start flags 0 and start id 1. The instance is kept in the field so tearDown can stop its
        // scheduler.
        service = Robolectric.buildService(reminderService.class, new Intent(ctx, reminderService.class))
                .create().startCommand(0, 1).get();
        TestSupport.idle();
    }

    private static String lunar(int[] d) {
        // Prints year, month and day with their characters: {16, 11, y} gives y年 11月 16日.
        return d[2] + "年 " + d[1] + "月 " + d[0] + "日";
    }

    private Notification reminderShown(String name, int remindAt) {
        // 1479 is the id the tests expect for the reminder notification, and null here fails at
        // once.
        Notification n = shadowOf(nm).getNotification(1479);
        assertNotNull(n);
        int[] d = common.getChineseDate(remindAt);
        String festival = General.getJSONString(new Default(ctx).festival, d[0] + "-" + d[1]);
        assertEquals(name, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reminder : " + lunar(d) + " - " + festival,
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Channel ids have the form CFR-<part>-<seconds>, with the creation time in epoch seconds
        // as the third part.
        String[] id = n.getChannelId().split("-");
        assertEquals("CFR", id[0]);
        // The delta of 120 seconds allows for the time between the reminder firing and this check.
        assertEquals(Calendar.getInstance().getTimeInMillis() / 1000.0, Long.parseLong(id[2]), 120);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        return n;
    }

    private long tomorrowAt8Seconds() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        // This set call leaves the milliseconds of now in place, so dividing by 1000 drops them
        // and gives a whole second.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), 8, 0, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** The alarm in that second (the app leaves the millisecond of now). */
    private ScheduledAlarm alarmAt(long seconds) {
        // triggerAtTime is in milliseconds and integer division drops the remainder:
        // 1_700_000_000_450 / 1000 matches second 1_700_000_000. The first match wins, and null
        // means no alarm in that second.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) if (a.triggerAtTime / 1000 == seconds) return a;
        return null;
    }

    /** Both alarms of tomorrow 8:00 (second 0 and 5), each firing AlarmReceiver. */
    private void armedTomorrowAt8() {
        long t = tomorrowAt8Seconds();
        for (long seconds : new long[]{t, t + 5}) {
            ScheduledAlarm a = alarmAt(seconds);
            assertNotNull(a);
            Intent i = shadowOf(a.operation).getSavedIntent();
            assertEquals(AlarmReceiver.class.getName(), i.getComponent().getClassName());
            // Both alarms carry the same requestCode extra, the int value of the 8:00 second t,
            // not t + 5.
            assertEquals((int) t, i.getIntExtra("requestCode", 0));
        }
    }

    private boolean jobPending() {
        JobInfo j = ((JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(Util.JOB_ID);
        // The pending job must exist and must target AlarmJobService.
        return j != null && j.getService().getClassName().equals(AlarmJobService.class.getName());
    }

    @Test
    public void jobNotifiesArmsAlarmsAndReschedules() throws Exception {
        // Using a festival day gives reminderShown a non-empty festival name to check in the text.
        int n = festivalDay();
        put("1", n, n, TestSupport.hourMinute(0), "1");
        // This reminder falls tomorrow and is due that day (remind_at 0) at 8:00, so the job must
        // arm tomorrow's two alarms.
        put("2", 1, 0, "8:00", "1");
        assertFalse(runJob());
        Notification shown = reminderShown("R1", n);
        // Without a keep_alarm setting the notification is not insistent and its channel keeps the
        // default sound; keepAlarmRingsForItsSecondsThenSilent covers the other case.
        assertEquals(0, shown.flags & Notification.FLAG_INSISTENT);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, nm.getNotificationChannel(shown.getChannelId()).getSound());
        armedTomorrowAt8();
        assertTrue(jobPending());
    }

    @Test
    public void notifiesOnceInItsMinutePerName() throws Exception {
        int n = festivalDay();
        put("1", n, n, TestSupport.hourMinute(0), "1");
        runJob();
        // The notification is cancelled before the other paths run, so any of them raising it
        // again would show up in the assertNull below.
        nm.cancel(1479);
        runJob();
        // A receiver call, a second job run and a service start, all in the same minute, must not
        // notify this reminder again.
        new AlarmReceiver().onReceive(ctx, new Intent(ctx, AlarmReceiver.class));
        runService();
        assertNull(shadowOf(nm).getNotification(1479));
        // A second reminder with a different name in the same minute still notifies.
        put("2", n, n, TestSupport.hourMinute(0), "1");
        runJob();
        reminderShown("R2", n);
    }

    @Test
    public void offOtherMinuteOrOtherDateRaiseNothing() throws Exception {
        // Reminder 1 is off; 2 is off and due tomorrow; 3 is on but due at another minute; 4 is on
        // and dated today but due 3 days before today's date. None may fire.
        put("1", 0, 0, TestSupport.hourMinute(0), "0");
        put("2", 1, 0, "8:00", "0");
        put("3", 0, 0, TestSupport.hourMinute(1), "1");
        put("4", 0, 3, TestSupport.hourMinute(0), "1");
        runJob();
        assertNull(shadowOf(nm).getNotification(1479));
        // Reminder 2 being off also means no alarm is armed for tomorrow at 8:00.
        assertNull(alarmAt(tomorrowAt8Seconds()));
    }

    @Test
    public void refusedExactAlarmsArmNone() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        put("1", 1, 0, "8:00", "1");
        runJob();
        // No alarm at all is scheduled, yet the job is still rescheduled.
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertTrue(jobPending());
    }

    @Test
    public void alarmBroadcastNotifiesAndRearms() throws Exception {
        int n = festivalDay();
        put("1", n, n, TestSupport.hourMinute(0), "1");
        put("2", 1, 0, "8:00", "1");
        // Explicit broadcast to AlarmReceiver with requestCode 1, which must both notify the
        // reminder due now and arm tomorrow's alarms.
        ctx.sendBroadcast(new Intent(ctx, AlarmReceiver.class).putExtra("requestCode", 1));
        TestSupport.idle();
        reminderShown("R1", n);
        armedTomorrowAt8();
        // getLatestWakeLock must be non-null for this check to pass, and the lock must be released
        // by the time the broadcast's work ends.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void serviceNotifiesAndArmsFiveMinuteAlarm() throws Exception {
        int n = festivalDay();
        put("1", n, n, TestSupport.hourMinute(0), "1");
        long before = Calendar.getInstance().getTimeInMillis();
        runService();
        long after = Calendar.getInstance().getTimeInMillis();
        reminderShown("R1", n);
        ScheduledAlarm five = null;
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == 2479) five = a;
        assertNotNull(five);
        // 300_000 ms is five minutes. The trigger must fall five minutes after a time between the
        // start and the end of runService.
        assertTrue(five.triggerAtTime >= before + 300_000 && five.triggerAtTime <= after + 300_000);
        Intent i = shadowOf(five.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), i.getComponent().getClassName());
        assertEquals(2479, i.getIntExtra("requestCode", 0));
    }

    @Test
    public void repeatedStartsKeepOneTickThatDestroyStops() throws Exception {
        ServiceController<reminderService> started = Robolectric.buildService(reminderService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        Thread.sleep(200); // the ticks due at once have run and wait 30 s again
        // shutdownNow lists the tasks that never ran. A size of 1 shows that the second start
        // command did not add a second tick.
        assertEquals(1, started.get().scheduler.shutdownNow().size());
        service = Robolectric.buildService(reminderService.class).create().startCommand(0, 1).destroy().get();
        // destroy alone must shut the scheduler down.
        assertTrue(service.scheduler.isShutdown());
    }

    @Test
    public void bootCompletedSchedulesJob() {
        assertFalse(jobPending());
        // The package is set so that the broadcast reaches this app's receiver.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        TestSupport.idle();
        assertTrue(jobPending());
    }

    @Test
    public void keepAlarmRingsForItsSecondsThenSilent() throws Exception {
        // keep_alarm "30" makes a fired reminder ring for 30 seconds, as the idle steps below
        // check.
        TestSupport.prefs().savePref("keep_alarm", "30");
        int n = festivalDay();
        put("1", n, n, TestSupport.hourMinute(0), "1");
        String tone = "content://media/internal/audio/media/7";
        // The tone is added to the stored reminder JSON and saved back under the same key.
        JSONObject rem = new JSONObject(TestSupport.prefs().getPref("reminder-1")).put("tone", tone);
        TestSupport.prefs().savePref("reminder-1", rem.toString());
        runJob();
        Notification ringing = reminderShown("R1", n);
        assertEquals(Uri.parse(tone), nm.getNotificationChannel(ringing.getChannelId()).getSound());
        assertNotEquals(0, ringing.flags & Notification.FLAG_INSISTENT);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
        // After 29 seconds the very same ringing notification object is still posted.
        assertSame(ringing, shadowOf(nm).getNotification(1479));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One more second replaces it with a quiet copy that is neither insistent nor has a sound.
        Notification quiet = shadowOf(nm).getNotification(1479);
        assertEquals(0, quiet.flags & Notification.FLAG_INSISTENT);
        assertNull(quiet.sound);
    }

    @Test
    public void stickyFollowsSettings() {
        runJob();
        // 2479 is the sticky notification's id. Its title is today's lunar date and it is ongoing.
        Notification sticky = shadowOf(nm).getNotification(2479);
        assertEquals(lunar(common.getChineseDate()), sticky.extras.getString(Notification.EXTRA_TITLE));
        assertNotEquals(0, sticky.flags & Notification.FLAG_ONGOING_EVENT);
        TestSupport.prefs().savePref("hide_sticky", "yes");
        // The job reads hide_sticky "yes" on its next run and removes the sticky notification.
        runJob();
        assertNull(shadowOf(nm).getNotification(2479));

        MainActivity main = TestSupport.startMain();
        // The Settings submenu items show and hide the sticky at once, and hiding writes
        // hide_sticky back as "yes".
        select(main, R.string.show_sticky);
        assertNotNull(shadowOf(nm).getNotification(2479));
        select(main, R.string.hide_sticky);
        assertNull(shadowOf(nm).getNotification(2479));
        assertEquals("yes", TestSupport.prefs().getPref("hide_sticky"));
    }

    private void select(MainActivity main, int title) {
        RoboMenu menu = new RoboMenu(main);
        main.onPrepareOptionsMenu(menu);
        // The item is found by its title inside the Settings submenu, so the titles must match the
        // string resources.
        RoboSubMenu settings = (RoboSubMenu) menu.findMenuItem(main.getString(R.string.settings)).getSubMenu();
        main.onOptionsItemSelected(settings.findMenuItem(main.getString(title)));
        TestSupport.idle();
    }

    @Test
    public void checkDateDeletesChannelsAfterAnHour() {
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        // The first channel is two hours old, the second was made now, and the third has no time
        // part. Only the fresh one must survive the job's date check.
        for (String id : new String[]{"CFR-x-" + (now - 7200), "CFR-y-" + now, "CFR-z"})
            nm.createNotificationChannel(new NotificationChannel(id, "r", NotificationManager.IMPORTANCE_HIGH));
        runJob();
        assertNull(nm.getNotificationChannel("CFR-x-" + (now - 7200)));
        assertNull(nm.getNotificationChannel("CFR-z"));
        assertNotNull(nm.getNotificationChannel("CFR-y-" + now));
    }

    @Test
    public void mainScreenClearsNotificationAndShowsReminderBar() throws Exception {
        // first_time is stored before startMain runs.
        TestSupport.prefs().savePref("first_time", "no");
        MainActivity main = TestSupport.startMain();
        TestSupport.sameMinute();
        int n = festivalDay();
        put("1", n, n, TestSupport.hourMinute(0), "1");
        runJob();
        reminderShown("R1", n);
        // Pausing and resuming the activity runs its onResume. That must clear notification 1479
        // and fill the reminder bar with the reminder's lunar date and "Reminder : " plus its
        // name.
        getInstrumentation().callActivityOnPause(main);
        getInstrumentation().callActivityOnResume(main);
        TestSupport.idle();
        assertNull(shadowOf(nm).getNotification(1479));
        assertEquals(View.VISIBLE, main.findViewById(R.id.reminderBar).getVisibility());
        assertEquals(lunar(common.getChineseDate(n)), ((TextView) main.findViewById(R.id.showdate2)).getText().toString());
        assertEquals("Reminder : R1", ((TextView) main.findViewById(R.id.showFestival2)).getText().toString());
    }
}
