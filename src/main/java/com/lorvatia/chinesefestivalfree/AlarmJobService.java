/*
 * Runs as a scheduled job that posts lunar-calendar reminders due now, arms exact alarms for the
 * coming days and then queues the next job. onStartJob fills the three shared fields first,
 * because checkDate and setAlarmBasedOnTodayDateTime read them and neither sets them. Reminders
 * are JSON strings stored under preference keys starting with "reminder-", and only those whose
 * "status" is "1" are used. Both passes compare the lunar day and month from common.getChineseDate
 * with the reminder's "day" and "month". checkDate acts on the current minute, while the alarm
 * pass looks ahead and hands each hit to AlarmReceiver.
 */
package com.lorvatia.chinesefestivalfree;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorvatia.chinesefestivalfree.support.Default;
import com.lorvatia.chinesefestivalfree.support.General;
import com.lorvatia.chinesefestivalfree.support.MyNotification;
import com.lorvatia.chinesefestivalfree.support.SaveData;
import com.lorvatia.chinesefestivalfree.support.Util;
import com.lorvatia.chinesefestivalfree.support.common;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class AlarmJobService extends JobService {

    private static final String TAG = "SyncService";

    /**
     * Filled by onStartJob; checkDate and setAlarmBasedOnTodayDateTime read BaseContext, def and
     * sd, so they must not run before it.
     */
    public Context BaseContext;
    public Default def;
    public SaveData sd;

    /**
     * The method does all its work synchronously, so it returns false: the job is finished and its
     * wake lock released.
     */
    @Override
    public boolean onStartJob(JobParameters params){

        BaseContext = getApplicationContext();

        def = new Default(BaseContext);
        sd = new SaveData(BaseContext);

        // save current minute
        String todayDateTime = General.getCurrentDateTime("yyyy-MM-dd HH:mm");
        // AlarmReceiver writes the same "currentMinute" key, so it holds the minute of whichever
        // ran last. checkDate comes before the alarm pass, which skips slots at or before now, so
        // the reminder due this minute is posted here and gets no new alarm.
        sd.savePref("currentMinute", todayDateTime);

        // check reminder
        checkDate();

        // schedule alarm based on todasy date time
        setAlarmBasedOnTodayDateTime();

        // reschedule next job
        Util.scheduleJob(BaseContext);

        // return
        return false;
    }

    /**
     * Only on API 26 and later, each active reminder is tested against 61 consecutive days, and
     * every matching day gets two exact alarms at the reminder's hour and minute that broadcast to
     * AlarmReceiver. Nothing is cancelled. Re-arming the same slot reuses the same request code
     * and Intent, so the new alarm replaces the old one.
     */
    public void setAlarmBasedOnTodayDateTime() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String[] allkeys = sd.getAllKeys();
            for (int x = 0; x < allkeys.length; x++) {

                // get key
                String key = allkeys[x];

                if (key.startsWith("reminder-")) {

                    JSONObject rem = General.loadJSONFromString(sd.getPref(key));

                    String status = General.getJSONString(rem, "status");

                    // Any status other than "1" skips the reminder, so it gets no new alarms,
                    // though alarms armed earlier are left in place.
                    if (status.equals("1")) {

                        // check 60 days ahead
                        int remindAt = Integer.parseInt(General.getJSONString(rem, "remind_at"));
                        // a runs from 0 to 60 inclusive and is added both to today's date and to
                        // remindAt, pairing each calendar day with the lunar date for remindAt +
                        // a.
                        for (int a = 0; a <= 60; a++) {

                            // get date
                            Calendar today = Calendar.getInstance();

                            // + a days
                            today.add(Calendar.DATE, a);

                            // get lunar date
                            int[] chineseDate = common.getChineseDate(remindAt + a);

                            // Hour and Minute
                            String hour_minute = General.getJSONString(rem, "remind_hour");
                            // For example, "07:05" gives remHour 7 and remMinute 5; a value
                            // without ":" or with a non-number throws here and ends the whole
                            // pass.
                            String[] hourParts = hour_minute.split(":");
                            int remHour = Integer.parseInt(hourParts[0]);
                            int remMinute = Integer.parseInt(hourParts[1]);

                            // check
                            String remDay = General.getJSONString(rem, "day");
                            String remMonth = General.getJSONString(rem, "month");

                            int targetDay = chineseDate[0];
                            int targetMonth = chineseDate[1];

                            // A "-" makes that field match any value, because targetDay or targetMonth
                            // then equals the looked-up value. For example, day "15" with month
                            // "-" matches the 15th of every lunar month.
                            if (!remDay.equals("-")) {
                                targetDay = Integer.parseInt(remDay);
                            }
                            if (!remMonth.equals("-")) {
                                targetMonth = Integer.parseInt(remMonth);
                            }

                            if (chineseDate[0] == targetDay && chineseDate[1] == targetMonth) {

                                Calendar current = Calendar.getInstance();

                                // MILLISECOND is never reset, so alarmTime keeps the milliseconds
                                // of when getInstance ran; the division by 1000 below drops them.
                                Calendar setCalendar = (Calendar) today.clone();
                                setCalendar.set(Calendar.HOUR_OF_DAY, remHour);
                                setCalendar.set(Calendar.MINUTE, remMinute);
                                setCalendar.set(Calendar.SECOND, 0);

                                // set time trigger
                                long alarmTime = setCalendar.getTimeInMillis();

                                // set time secondary (5 seconds later)
                                setCalendar.set(Calendar.SECOND, 5);
                                long alarmTimeSec = setCalendar.getTimeInMillis();

                                // next time must be after the current time
                                if (alarmTime > current.getTimeInMillis()) {

                                    // check request code
                                    int requestCode = (int) (alarmTime / 1000);
                                    // Request codes are trigger times in whole seconds: alarmTime
                                    // 9,000,123 ms gives 9,000 and the secondary 9,005, so the two
                                    // PendingIntents differ. Reminders due on the same day and
                                    // minute get equal codes, and FLAG_UPDATE_CURRENT returns one
                                    // shared PendingIntent, so the later alarm replaces the
                                    // earlier one. One broadcast still covers both, since the
                                    // receiver checks every reminder.
                                    int requestCodeSec = (int) (alarmTimeSec / 1000);

                                    // alarm manager
                                    AlarmManager am = (AlarmManager) BaseContext.getSystemService(Context.ALARM_SERVICE);

                                    Intent receive = new Intent(BaseContext, AlarmReceiver.class);
                                    receive.putExtra("requestCode", requestCode);

                                    // pending
                                    PendingIntent pendingIntent;
                                    PendingIntent pendingIntentSec;

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                        // FLAG_ONE_SHOT lets each PendingIntent fire once;
                                        // FLAG_IMMUTABLE is the mutability flag Android 12
                                        // requires on every PendingIntent.
                                        pendingIntent = PendingIntent.getBroadcast(BaseContext, requestCode, receive, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                        pendingIntentSec = PendingIntent.getBroadcast(BaseContext, requestCodeSec, receive, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    } else {

                                        pendingIntent = PendingIntent.getBroadcast(BaseContext, requestCode, receive, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                                        pendingIntentSec = PendingIntent.getBroadcast(BaseContext, requestCodeSec, receive, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                                    }

                                    // exact alarms need permission from Android 12
                                    boolean proceed = true;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        // If exact-alarm access is denied, both alarms for this
                                        // day are skipped without notice. Otherwise setAlarmClock
                                        // gets the broadcast PendingIntent also as its show
                                        // intent, and setExactAndAllowWhileIdle adds the copy 5
                                        // seconds later.
                                        proceed = am.canScheduleExactAlarms();
                                    }

                                    // proceed
                                    if (proceed) {

                                        // main
                                        am.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTime, pendingIntent), pendingIntent);

                                        // secondary
                                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeSec, pendingIntentSec);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On API 26 and later it first deletes stale notification channels whose id starts with "CFR".
     * It then posts a notification for each active reminder whose hour and minute equal now and
     * whose lunar day and month match. It ends by showing or removing the sticky date
     * notification.
     */
    public void checkDate() {

        MyNotification myNotification = new MyNotification(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) BaseContext.getSystemService(Context.NOTIFICATION_SERVICE);

            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (int a = 0; a < channels.size(); a++) {

                NotificationChannel channel = channels.get(a);

                if (channel.getId().startsWith("CFR")) {

                    String[] split = channel.getId().split("-");

                    if (split.length >= 3) {

                        // The third "-"-separated part is compared with the current time in
                        // seconds: 1,000 against 4,600 differs by 3,600, so the channel is
                        // deleted, while 1,001 keeps it. A non-numeric part makes parseLong throw
                        // out of checkDate.
                        long fromNotificationId = Long.parseLong(split[2]);

                        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;

                        // check at least 60 minutes old
                        if (currentTime - fromNotificationId >= 3600) {
                            notificationManager.deleteNotificationChannel(channel.getId());
                        }
                    } else {

                        // A "CFR" id with fewer than three parts has no time to compare, so it is
                        // deleted on every run.
                        notificationManager.deleteNotificationChannel(channel.getId());
                    }
                }
            }
        }

        String[] allkeys = sd.getAllKeys();
        for (int x = 0; x < allkeys.length; x++) {

            // get key
            String key = allkeys[x];

            if (key.startsWith("reminder-")) {

                JSONObject rem = General.loadJSONFromString(sd.getPref(key));

                String status = General.getJSONString(rem, "status");

                if (status.equals("1")) {

                    int remindAt = Integer.parseInt(General.getJSONString(rem, "remind_at"));
                    int[] chineseDate = common.getChineseDate(remindAt);

                    // Hour and Minute
                    String hour_minute = General.getJSONString(rem, "remind_hour");
                    String[] hourParts = hour_minute.split(":");
                    int remHour = Integer.parseInt(hourParts[0]);
                    int remMinute = Integer.parseInt(hourParts[1]);

                    // check current hour and minute now
                    int currentHour = common.getCurrentHour();
                    int currentMinute = common.getCurrentMinute();
                    // Seconds are not compared, so both the :00 and the :05 alarm pass this test;
                    // a run in another minute skips the reminder but still reaches the sticky
                    // step.
                    if(!(currentHour == remHour && currentMinute == remMinute)){
                        continue;
                    }

                    // check date
                    String remDay = General.getJSONString(rem, "day");
                    String remMonth = General.getJSONString(rem, "month");

                    int targetDay = chineseDate[0];
                    int targetMonth = chineseDate[1];

                    if (!remDay.equals("-")) {
                        targetDay = Integer.parseInt(remDay);
                    }
                    if (!remMonth.equals("-")) {
                        targetMonth = Integer.parseInt(remMonth);
                    }

                    // Posting is guarded by Util.checkNotificationCalled on the reminder's "name",
                    // and the mark is set before setNotification runs. The guard is keyed by name
                    // alone, so reminders sharing a name share it.
                    if (chineseDate[0] == targetDay && chineseDate[1] == targetMonth) {

                        // Lunar year, month and day come from chineseDate[2], chineseDate[1] and
                        // chineseDate[0].
                        String description =
                                BaseContext.getResources().getString(R.string.reminder) + " : " +
                                        chineseDate[2] + BaseContext.getResources().getString(R.string.year) + " " +
                                        chineseDate[1] + BaseContext.getResources().getString(R.string.month) + " " +
                                        chineseDate[0] + BaseContext.getResources().getString(R.string.day);

                        // check festival
                        String festivalName = General.getJSONString(def.festival, chineseDate[0] + "-" + chineseDate[1]);
                        // The festival key is the lunar "day-month"; day 15, month 8 gives "15-8".
                        // An empty name appends nothing.
                        if (!festivalName.equals("")) {
                            description += " - " + festivalName;
                        }

                        // set notification
                        String reminderName = General.getJSONString(rem, "name");

                        // check if not calledd previously
                        if (!Util.checkNotificationCalled(this, reminderName)) {

                            // set called
                            Util.setNotificationCalled(this, reminderName);

                            // set notification
                            myNotification.setNotification(description, reminderName, General.getJSONString(rem, "tone"), chineseDate, rem.toString());
                        }
                    }
                }
            }
        }

        //create notification
        if (sd.getPref("hide_sticky").equals("yes")) {
            // This step runs on every call, matched or not, so each run re-applies the
            // "hide_sticky" choice.
            myNotification.removeStickyNotification();
        } else {
            myNotification.makeStickyDateNotification();
        }

    }

    @Override
    public boolean onStopJob(JobParameters params){
        // Returning true asks JobScheduler to reschedule the job if the system stops it before it
        // finishes.
        return true;
    }
}
