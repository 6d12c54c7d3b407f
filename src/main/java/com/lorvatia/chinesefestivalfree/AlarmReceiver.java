/*
 * Handles the exact-alarm broadcasts that both alarm passes aim at this class, doing the same work
 * as the scheduled job but without queuing a job. onReceive holds a partial wake lock while it
 * fills the shared fields, records the current minute, runs checkDate and then the alarm pass.
 * Because the new alarms again target this receiver, each firing that reaches the alarm pass arms
 * the following ones. The reminder JSON, the "-" wildcard and the lunar matching follow the same
 * rules as in AlarmJobService.
 */
package com.lorvatia.chinesefestivalfree;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.lorvatia.chinesefestivalfree.support.Default;
import com.lorvatia.chinesefestivalfree.support.General;
import com.lorvatia.chinesefestivalfree.support.MyNotification;
import com.lorvatia.chinesefestivalfree.support.SaveData;
import com.lorvatia.chinesefestivalfree.support.Util;
import com.lorvatia.chinesefestivalfree.support.common;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

// receives the reminder alarms scheduled through AlarmManager

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Each broadcast fills these in onReceive before either pass runs; both passes read them and
     * set none of them.
     */
    public Context BaseContext;
    public Default def;
    public SaveData sd;

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Held while the reminders are checked and the alarms re-armed, then released.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:" + "ChineseFestivalFree");
        // acquire() has no timeout, so the lock stays held until the release at the end of
        // onReceive.
        wakeLock.acquire();

        // main context
        BaseContext = context;

        // def
        def = new Default(BaseContext);
        // Built on the context passed to onReceive, where the job uses the application context.
        sd = new SaveData(BaseContext);

        // save current minute
        String todayDateTime = General.getCurrentDateTime("yyyy-MM-dd HH:mm");
        // This is the same "currentMinute" key the job writes, so the later of the two wins.
        sd.savePref("currentMinute", todayDateTime);

        // check reminder
        checkDate();

        // schedule alarm based on todasy date time
        setAlarmBasedOnTodayDateTime();

        // The lock is released only after both passes. Unlike the job, the receiver does not call
        // Util.scheduleJob.
        wakeLock.release();
    }

    /**
     * Requires API 26 or later. For each active reminder it scans today and the next 60 days and
     * arms two exact alarms, at :00 and :05 of the reminder's minute, on every day whose lunar
     * date matches. Slots at or before now are skipped, so the slot that just fired is not
     * re-armed.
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

                    // Reminders whose status is not "1" are passed over, but their earlier alarms
                    // stay armed.
                    if (status.equals("1")) {

                        // check 60 days ahead
                        int remindAt = Integer.parseInt(General.getJSONString(rem, "remind_at"));
                        // The same offset a moves both the Calendar date and the value given to
                        // common.getChineseDate, covering 61 days.
                        for (int a = 0; a <= 60; a++) {

                            // get date
                            Calendar today = Calendar.getInstance();

                            // + a days
                            today.add(Calendar.DATE, a);

                            // get lunar date
                            int[] chineseDate = common.getChineseDate(remindAt + a);

                            // Hour and Minute
                            String hour_minute = General.getJSONString(rem, "remind_hour");
                            // "07:05" yields hour 7 and minute 5; a missing ":" or a non-number
                            // throws and stops the pass.
                            String[] hourParts = hour_minute.split(":");
                            int remHour = Integer.parseInt(hourParts[0]);
                            int remMinute = Integer.parseInt(hourParts[1]);

                            // check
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

                            // With day "-" and month "1", lunar day 3 of month 1 gives targetDay 3
                            // and targetMonth 1 and matches; day 3 of month 2 keeps targetMonth 1
                            // and fails.
                            if (chineseDate[0] == targetDay && chineseDate[1] == targetMonth) {

                                Calendar current = Calendar.getInstance();

                                // The clone keeps today's date and current milliseconds, since
                                // MILLISECOND is not reset; only hour, minute and second change.
                                Calendar setCalendar = (Calendar) today.clone();
                                setCalendar.set(Calendar.HOUR_OF_DAY, remHour);
                                setCalendar.set(Calendar.MINUTE, remMinute);
                                setCalendar.set(Calendar.SECOND, 0);

                                // set time trigger
                                long alarmTime = setCalendar.getTimeInMillis();

                                // set time secondary (5 seconds later)
                                setCalendar.set(Calendar.SECOND, 5);
                                // Setting the second from 0 to 5 makes alarmTimeSec exactly 5,000
                                // ms later, so its request code is 5 higher.
                                long alarmTimeSec = setCalendar.getTimeInMillis();

                                // next time must be after the current time
                                if (alarmTime > current.getTimeInMillis()) {

                                    // check request code
                                    int requestCode = (int) (alarmTime / 1000);
                                    // Dividing by 1000 turns milliseconds into a seconds-based
                                    // code, so 9,000,456 ms becomes 9,000. Equal codes for two
                                    // reminders at one day and minute yield one PendingIntent, and
                                    // the second alarm replaces the first.
                                    int requestCodeSec = (int) (alarmTimeSec / 1000);

                                    // alarm manager
                                    AlarmManager am = (AlarmManager) BaseContext.getSystemService(Context.ALARM_SERVICE);

                                    Intent receive = new Intent(BaseContext, AlarmReceiver.class);
                                    // The secondary PendingIntent wraps this same Intent, so it
                                    // also carries the main code.
                                    receive.putExtra("requestCode", requestCode);

                                    // pending
                                    PendingIntent pendingIntent;
                                    PendingIntent pendingIntentSec;

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                        // FLAG_ONE_SHOT makes each PendingIntent usable once, and
                                        // FLAG_IMMUTABLE satisfies the Android 12 rule that every
                                        // PendingIntent states its mutability.
                                        pendingIntent = PendingIntent.getBroadcast(BaseContext, requestCode, receive, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                        pendingIntentSec = PendingIntent.getBroadcast(BaseContext, requestCodeSec, receive, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    } else {

                                        pendingIntent = PendingIntent.getBroadcast(BaseContext, requestCode, receive, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                                        pendingIntentSec = PendingIntent.getBroadcast(BaseContext, requestCodeSec, receive, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                                    }

                                    // exact alarms need permission from Android 12
                                    boolean proceed = true;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        // When canScheduleExactAlarms is false, neither alarm for
                                        // this day is set. When it is true, setAlarmClock and
                                        // setExactAndAllowWhileIdle both point back at this
                                        // receiver.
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
     * It runs the same three steps as the job's checkDate: clear stale "CFR" channels, post due
     * reminders, then refresh the sticky notification. Here MyNotification and the Util guard
     * receive the broadcast's context instead of a service.
     */
    public void checkDate() {

        MyNotification myNotification = new MyNotification(BaseContext);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) BaseContext.getSystemService(Context.NOTIFICATION_SERVICE);

            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (int a = 0; a < channels.size(); a++) {

                NotificationChannel channel = channels.get(a);

                if (channel.getId().startsWith("CFR")) {

                    String[] split = channel.getId().split("-");

                    if (split.length >= 3) {

                        // The third part counts as seconds: a value 3,600 or more below the
                        // current time deletes the channel. Non-numeric text throws
                        // NumberFormatException.
                        long fromNotificationId = Long.parseLong(split[2]);

                        long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;

                        // check at least 60 minutes old
                        if (currentTime - fromNotificationId >= 3600) {
                            notificationManager.deleteNotificationChannel(channel.getId());
                        }
                    } else {

                        // Ids with fewer than three parts are always removed.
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
                    // There is no day offset here; this matches the alarm pass when a is 0.
                    int[] chineseDate = common.getChineseDate(remindAt);

                    // Hour and Minute
                    String hour_minute = General.getJSONString(rem, "remind_hour");
                    String[] hourParts = hour_minute.split(":");
                    int remHour = Integer.parseInt(hourParts[0]);
                    int remMinute = Integer.parseInt(hourParts[1]);

                    // check current hour and minute now
                    int currentHour = common.getCurrentHour();
                    int currentMinute = common.getCurrentMinute();
                    // Hour and minute must equal now, so both the :00 and the :05 broadcasts
                    // qualify, and any other minute skips the reminder.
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

                    // The reminder name is both the guard key and the title, and the mark is set
                    // before posting, so a second broadcast in the same minute is screened out by
                    // the guard on that name.
                    if (chineseDate[0] == targetDay && chineseDate[1] == targetMonth) {

                        String description =
                                BaseContext.getResources().getString(R.string.reminder) + " : " +
                                        chineseDate[2] + BaseContext.getResources().getString(R.string.year) + " " +
                                        chineseDate[1] + BaseContext.getResources().getString(R.string.month) + " " +
                                        chineseDate[0] + BaseContext.getResources().getString(R.string.day);

                        // check festival
                        String festivalName = General.getJSONString(def.festival, chineseDate[0] + "-" + chineseDate[1]);
                        // Lunar day 1 of month 1 looks up "1-1"; an empty result adds no suffix.
                        if (!festivalName.equals("")) {
                            description += " - " + festivalName;
                        }

                        // set notification
                        String reminderName = General.getJSONString(rem, "name");

                        // check if not calledd previously
                        if (!Util.checkNotificationCalled(BaseContext, reminderName)) {

                            // set called
                            Util.setNotificationCalled(BaseContext, reminderName);

                            // set notification
                            myNotification.setNotification(description, reminderName, General.getJSONString(rem, "tone"), chineseDate, rem.toString());
                        }
                    }
                }
            }
        }

        //create notification
        if (sd.getPref("hide_sticky").equals("yes")) {
            // This step runs after the reminder loop on every broadcast, whatever matched.
            myNotification.removeStickyNotification();
        } else {
            myNotification.makeStickyDateNotification();
        }

    }
}
