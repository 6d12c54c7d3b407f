/*
 * Runs as a started Android service that turns the saved "reminder-" entries into lunar-date
 * notifications and alarms. onStartCommand runs one check at once, re-arms a 5-minute wake-up
 * alarm, registers exact alarms for matching dates in the next 60 days, then starts a 30-second
 * ticker. Each tick posts to mHandler, which runs checkDate and re-arms the wake-up alarm only
 * when the "yyyy-MM-dd HH:mm" text differs from the value stored under "currentMinute". That
 * stored minute is the state shared by onStartCommand and the handler, so the same minute is never
 * checked twice by them.
 */
package com.lorvatia.chinesefestivalfree;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lorvatia.chinesefestivalfree.support.Default;
import com.lorvatia.chinesefestivalfree.support.General;
import com.lorvatia.chinesefestivalfree.support.MyNotification;
import com.lorvatia.chinesefestivalfree.support.SaveData;
import com.lorvatia.chinesefestivalfree.support.Util;
import com.lorvatia.chinesefestivalfree.support.common;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class reminderService extends Service {
    /**
     * Holds the ticker's single background thread; the ticker only posts messages, while the
     * checks themselves run in mHandler.
     */
    ScheduledExecutorService scheduler = Executors
            .newSingleThreadScheduledExecutor();
    // The 30-second tick, scheduled by the first onStartCommand only.
    ScheduledFuture<?> ticker;
    /**
     * def.festival is read in checkDate with a "day-month" key to append a festival name to the
     * message.
     */
    public Default def = new Default(this);
    public SaveData sd = new SaveData(this);

    // Runs the reminder check once per new minute
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Ticks come every 30 seconds, so two ticks usually share one minute text: at 10:00:05
            // and 10:00:35 both give "... 10:00", and the second returns at the equality test.
            String str = General.getCurrentDateTime("yyyy-MM-dd HH:mm");
            if (str.equals(reminderService.this.sd.getPref("currentMinute")))
                return;
            // The new minute is stored before checkDate runs, so later ticks in the same minute
            // return early.
            reminderService.this.sd.savePref("currentMinute", str);
            reminderService.this.checkDate();
            // Re-arming here each minute keeps pushing the request-code-2479 alarm about five
            // minutes ahead while ticks keep arriving.
            reminderService.this.setAlarmNextCircleMinute();
        }
    };

    public reminderService() {
        this.def = new Default(this);
        this.sd = new SaveData(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only used through start
        // requests.
        return null;
    }

    @Override
    public void onCreate() {
        // onCreate runs once the service has its base context, and rebuilds both helpers from
        // there.
        this.def = new Default(this);
        this.sd = new SaveData(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow stops the ticker thread, so no further tick messages are posted to mHandler.
        this.scheduler.shutdownNow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String str = General.getCurrentDateTime("yyyy-MM-dd HH:mm");
        // Saving the minute before checkDate makes the ticker's immediate first tick in this same
        // minute a no-op.
        this.sd.savePref("currentMinute", str);
        checkDate();
        boolean fromAlarm = false;
        int requestCode;
        // A START_STICKY restart by the system delivers a null intent; that case takes request
        // code 0 and counts as not coming from an alarm.
        if (intent != null) {
            fromAlarm = intent.getBooleanExtra("FromAlarm", false);
            requestCode = intent.getIntExtra("requestCode", 0);
        } else {
            requestCode = 0;
        }
        // Only a start from a date alarm skips the re-arm: FromAlarm true with request code 2479
        // or 0 re-arms, FromAlarm false always re-arms, FromAlarm true with a date alarm's code
        // does not.
        if (fromAlarm) {
            if (requestCode == 2479 || requestCode == 0) {
                setAlarmNextCircleMinute();
            }
        } else {
            setAlarmNextCircleMinute();
        }
        // Date alarms are registered again on every start; equal request codes make repeated
        // registrations reuse the same PendingIntents.
        setAlarmBasedOnTodayDateTime();
        // One 30-second task runs however often the service is started; onDestroy stops it.
        if (this.ticker == null) {
            // The initial delay of 0 fires the first tick at once; the period of 30 seconds keeps
            // every minute covered by at least one tick.
            this.ticker = this.scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // mHandler was built with the no-argument Handler constructor during service
                    // construction, so handleMessage runs on that thread's looper, not on the
                    // scheduler thread.
                    reminderService.this.mHandler.obtainMessage(1).sendToTarget();
                }
            }, 0L, 30L, TimeUnit.SECONDS);
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    public void setAlarmBasedOnTodayDateTime() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String[] keys = this.sd.getAllKeys();
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                if (key.startsWith("reminder-")) {
                    JSONObject object = General.loadJSONFromString(this.sd.getPref(key));
                    if (General.getJSONString(object, "status").equals("1")) {
                        // A remind_at or remind_hour that is not numeric throws
                        // NumberFormatException and ends the whole scan.
                        int remindAt = Integer.parseInt(General.getJSONString(object, "remind_at"));
                        // Look ahead over the next 60 days for matching lunar dates
                        for (int dayOffset = 0; dayOffset <= 60; dayOffset++) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DATE, dayOffset);
                            int[] chineseDate = common.getChineseDate(dayOffset + remindAt);
                            // remind_hour must look like "H:mm"; "7:30" gives hour 7 and minute
                            // 30, and a value without ":" fails at index 1.
                            String[] hourParts = General.getJSONString(object, "remind_hour").split(":");
                            int hour = Integer.parseInt(hourParts[0]);
                            int minute = Integer.parseInt(hourParts[1]);
                            String dayValue = General.getJSONString(object, "day");
                            String monthValue = General.getJSONString(object, "month");
                            int targetDay = chineseDate[0];
                            int targetMonth = chineseDate[1];
                            // A "-" keeps the computed value, so that field always matches; day
                            // "15" with month "-" matches day 15 of every month.
                            if (!dayValue.equals("-"))
                                targetDay = Integer.parseInt(dayValue);
                            if (!monthValue.equals("-"))
                                targetMonth = Integer.parseInt(monthValue);
                            if (chineseDate[0] == targetDay && chineseDate[1] == targetMonth) {
                                Calendar current = Calendar.getInstance();
                                Calendar setCalendar = (Calendar) calendar.clone();
                                setCalendar.set(Calendar.HOUR_OF_DAY, hour);
                                setCalendar.set(Calendar.MINUTE, minute);
                                setCalendar.set(Calendar.SECOND, 0);
                                long alarmTime = setCalendar.getTimeInMillis();
                                // A second alarm five seconds after the first gets a different
                                // request code (alarmTimeSec / 1000 is alarmTime / 1000 + 5), so both
                                // PendingIntents exist side by side.
                                setCalendar.set(Calendar.SECOND, 5);
                                long alarmTimeSec = setCalendar.getTimeInMillis();
                                // A matching time earlier today is already past and gets no alarm.
                                if (alarmTime > current.getTimeInMillis()) {
                                    // Request codes are epoch seconds, so alarms on different days
                                    // get different codes and do not replace each other.
                                    int alarmRequestCode = (int) (alarmTime / 1000L);
                                    int exactRequestCode = (int) (alarmTimeSec / 1000L);
                                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                    Intent intent = new Intent(getBaseContext(), AlarmReceiver.class);
                                    // Both PendingIntents carry the first alarm's request code as
                                    // the extra, so the receiver gets the same value from either.
                                    intent.putExtra("requestCode", alarmRequestCode);
                                    PendingIntent pendingIntent;
                                    PendingIntent pendingIntentSec;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        pendingIntent = PendingIntent.getBroadcast(getBaseContext(), alarmRequestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                        pendingIntentSec = PendingIntent.getBroadcast(getBaseContext(), exactRequestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    } else {
                                        pendingIntent = PendingIntent.getBroadcast(getBaseContext(), alarmRequestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                                        pendingIntentSec = PendingIntent.getBroadcast(getBaseContext(), exactRequestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                                    }
                                    // From API 31 an app without exact-alarm permission gets
                                    // neither alarm, and no fallback is set.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                                        // The alarm-clock entry fires at hour:minute:00, and the
                                        // exact idle-allowed alarm follows five seconds later.
                                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarmTime, pendingIntent), pendingIntent);
                                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeSec, pendingIntentSec);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void setAlarmNextCircleMinute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Calendar current = Calendar.getInstance();
            // The wake-up time is now plus five minutes; a call at 10:03:20 sets 10:08:20.
            Calendar nextCalendar = (Calendar) current.clone();
            // These sets copy the fields of current back, so nextCalendar keeps the current time
            // including seconds; only the add below changes it.
            nextCalendar.set(Calendar.HOUR_OF_DAY, current.get(Calendar.HOUR_OF_DAY));
            nextCalendar.set(Calendar.MINUTE, current.get(Calendar.MINUTE));
            nextCalendar.set(Calendar.DATE, current.get(Calendar.DATE));
            nextCalendar.set(Calendar.YEAR, current.get(Calendar.YEAR));
            nextCalendar.set(Calendar.MONTH, current.get(Calendar.MONTH));
            nextCalendar.set(Calendar.SECOND, current.get(Calendar.SECOND));
            nextCalendar.add(Calendar.MINUTE, 5);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getBaseContext(), AlarmReceiver.class);
            // Extra and request code both use 2479, the value onStartCommand tests for before
            // re-arming.
            intent.putExtra("requestCode", 2479);
            // A fixed request code with the same intent yields one PendingIntent, so each call
            // replaces the previous wake-up alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 2479, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms())
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextCalendar.getTimeInMillis(), pendingIntent);
        }
    }

    public void checkDate() {
        MyNotification myNotification = new MyNotification(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            List<NotificationChannel> list = notificationManager.getNotificationChannels();
            // Remove reminder channels older than an hour, or with a malformed id
            for (int i = 0; i < list.size(); i++) {
                NotificationChannel notificationChannel = list.get(i);
                // Ids are split on "-" and the third part is read as creation time in epoch
                // seconds; a third part that is not a number throws NumberFormatException.
                if (notificationChannel.getId().startsWith("CFR")) {
                    String[] idParts = notificationChannel.getId().split("-");
                    if (idParts.length >= 3) {
                        long createdSeconds = Long.parseLong(idParts[2]);
                        long currentTime = Calendar.getInstance().getTimeInMillis();
                        // Created at second 1000 and checked at second 4600 gives 3600, so the
                        // channel is deleted.
                        if (currentTime / 1000L - createdSeconds >= 3600L)
                            notificationManager.deleteNotificationChannel(notificationChannel.getId());
                    } else {
                        notificationManager.deleteNotificationChannel(notificationChannel.getId());
                    }
                }
            }
        }
        String[] keys = this.sd.getAllKeys();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key.startsWith("reminder-")) {
                JSONObject jsonObject = General.loadJSONFromString(this.sd.getPref(key));
                if (General.getJSONString(jsonObject, "status").equals("1")) {
                    // Unlike the alarm planner, this uses remind_at alone with no day offset,
                    // because it only tests the current moment.
                    int[] chineseDate = common.getChineseDate(Integer.parseInt(General.getJSONString(jsonObject, "remind_at")));
                    String[] hourParts = General.getJSONString(jsonObject, "remind_hour").split(":");
                    int hour = Integer.parseInt(hourParts[0]);
                    int minute = Integer.parseInt(hourParts[1]);
                    // A reminder fires only during its exact remind_hour minute, which the
                    // per-minute handler check reaches once.
                    if (common.getCurrentHour() == hour && common.getCurrentMinute() == minute) {
                        String dayValue = General.getJSONString(jsonObject, "day");
                        String monthValue = General.getJSONString(jsonObject, "month");
                        int targetDay = chineseDate[0];
                        int targetMonth = chineseDate[1];
                        if (!dayValue.equals("-"))
                            targetDay = Integer.parseInt(dayValue);
                        if (!monthValue.equals("-"))
                            targetMonth = Integer.parseInt(monthValue);
                        if (chineseDate[0] == targetDay && chineseDate[1] == targetMonth) {
                            // Index 2 is labeled as year, index 1 as month and index 0 as day,
                            // following the comparisons above.
                            String message = getResources().getString(R.string.reminder) + " : " + chineseDate[2] + getResources().getString(R.string.year) + " " + chineseDate[1] + getResources().getString(R.string.month) + " " + chineseDate[0] + getResources().getString(R.string.day);
                            // Day 15 of month 8 looks up key "15-8"; an empty result appends
                            // nothing.
                            String festival = General.getJSONString(this.def.festival, chineseDate[0] + "-" + chineseDate[1]);
                            if (!festival.equals(""))
                                message = message + " - " + festival;
                            String name = General.getJSONString(jsonObject, "name");
                            // Util records each name once shown, so a name already recorded gets
                            // no second notification from this check.
                            if (!Util.checkNotificationCalled(this, name)) {
                                Util.setNotificationCalled(this, name);
                                myNotification.setNotification(message, name, General.getJSONString(jsonObject, "tone"), chineseDate, jsonObject.toString());
                            }
                        }
                    }
                }
            }
        }
        // Every check refreshes the sticky date notification unless "hide_sticky" is "yes", which
        // removes it instead.
        if (!this.sd.getPref("hide_sticky").equals("yes")) {
            myNotification.makeStickyDateNotification();
        } else {
            myNotification.removeStickyNotification();
        }
    }
}
