/*
 * Posts two kinds of notification through NotificationManager: a high-importance reminder under
 * REMINDER_ID and a low-importance ongoing lunar-date notification under STICKY_ID. Each uses a
 * fixed id, so a new post replaces the earlier one of its kind instead of stacking. A reminder
 * gets a fresh channel carrying its sound; when the "keep_alarm" preference is positive it rings
 * insistently and a main-thread callback later swaps it for a silent copy, using the static
 * lastReminder to tell whether it is still current. Both open MainActivity through openApp.
 */
package com.lorvatia.chinesefestivalfree.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.lorvatia.chinesefestivalfree.MainActivity;
import com.lorvatia.chinesefestivalfree.R;

import java.util.Calendar;
import java.util.UUID;

/**
 * Posts the reminder notification and the sticky lunar date notification.
 */
public class MyNotification {

    /**
     * Distinct ids keep the two kinds from replacing each other; they also serve as PendingIntent
     * request codes in openApp.
     */
    public static final int REMINDER_ID = 1479;
    public static final int STICKY_ID = 2479;
    /**
     * A fixed id, so creating the channel again on each call updates the existing channel rather
     * than adding one.
     */
    public static final String STICKY_CHANNEL = "sticky_date";

    // the last reminder notification posted, so a delayed silencing only touches that one
    private static Notification lastReminder;

    private Context context;

    public MyNotification(Context context) {
        this.context = context;
    }

    /**
     * Posts the reminder on a new "CFR-<x>-<epoch seconds>" channel (a channel's sound cannot be
     * changed, so each tone gets its own channel; checkDate deletes them after an hour). With
     * "keep_alarm" N > 0 the sound repeats for N seconds, then the notification is re-posted
     * silently.
     */
    public void setNotification(String description, String name, String tone, int[] chineseDate, String reminderJson) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // "" means the default notification sound; any other tone is parsed as a URI.
        Uri sound = tone.equals("") ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(tone);

        // The random hex part keeps two reminders posted in the same second on different channels.
        String channelId = "CFR-" + UUID.randomUUID().toString().replace("-", "") + "-" + (System.currentTimeMillis() / 1000);
        // Channels exist only from API 26; below that the builder's setSound supplies the sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance lets the channel play its sound and show the reminder prominently.
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.reminder), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            nm.createNotificationChannel(channel);
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(name)
                .setContentText(description)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(sound)
                .setAutoCancel(true)
                .setContentIntent(openApp(REMINDER_ID));

        // seconds the sound keeps going (0 rings once)
        int keepAlarm = Integer.parseInt(new SaveData(context).getPref("keep_alarm", "0"));

        // Built first because FLAG_INSISTENT is set on the Notification object, not through the
        // builder.
        final Notification notification = builder.build();
        if (keepAlarm > 0) {
            // the sound repeats until the notification is cancelled
            notification.flags |= Notification.FLAG_INSISTENT;
        }
        // Recorded before posting so the delayed check can compare against this exact object.
        lastReminder = notification;
        nm.notify(REMINDER_ID, notification);

        // E.g. keep_alarm "30" runs the callback after 30000 ms; 0 leaves the single ring.
        if (keepAlarm > 0) {
            // A main-looper Handler works whatever thread posted the reminder, but the callback is
            // lost if the process ends first.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // skip if another reminder has replaced it since
                    if (lastReminder != notification) {
                        // Identity comparison: any later reminder has replaced lastReminder with a
                        // different object.
                        return;
                    }
                    // cancelling stops the sound; put it back without one unless the user
                    // dismissed it meanwhile
                    boolean showing = true;
                    // getActiveNotifications needs API 23; below that the notification is assumed
                    // still showing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showing = false;
                        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
                            if (sbn.getId() == REMINDER_ID) {
                                showing = true;
                            }
                        }
                    }
                    nm.cancel(REMINDER_ID);
                    if (showing) {
                        // Rebuilt from the same builder, so the title, text and tap action stay
                        // while the sound and insistent flag go; lastReminder is updated to the
                        // silent copy.
                        lastReminder = builder.setSound(null).setSilent(true).build();
                        nm.notify(REMINDER_ID, lastReminder);
                    }
                }
            }, keepAlarm * 1000L);
        }
    }

    /**
     * Shows the ongoing notification with today's lunar date, festival and solar term.
     */
    public void makeStickyDateNotification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(STICKY_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }

        // d holds {lunar day, lunar month, year shown, lunar year}, so day 15 of month 8 makes the
        // festival key "15-8", which Default names the Mid-Autumn Festival.
        int[] d = common.getChineseDate();
        String chineseDate = d[2] + context.getString(R.string.year) + " " + d[1] + context.getString(R.string.month) + " " + d[0] + context.getString(R.string.day);

        // festival and solar term of today, when present
        String text = General.getJSONString(new Default(context).festival, d[0] + "-" + d[1]);
        // "" when that year has no solstice asset or no entry for today.
        String solarTerm = common.getTodaySolstice(context, Calendar.getInstance());
        if (!solarTerm.equals("")) {
            // Festival and solar term are joined with " - "; either one alone is used as it is.
            text = text.equals("") ? solarTerm : text + " - " + solarTerm;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, STICKY_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(chineseDate)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(openApp(STICKY_ID));
        // With neither a festival nor a solar term, only the date title is shown.
        if (!text.equals("")) {
            builder.setContentText(text);
        }

        // The fixed STICKY_ID replaces the earlier sticky notification, so calling again refreshes
        // it.
        nm.notify(STICKY_ID, builder.build());
    }

    public void removeStickyNotification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(STICKY_ID);
    }

    // tapping opens MainActivity
    private PendingIntent openApp(int requestCode) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23 and is required for PendingIntents from API 31.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The intents are otherwise equal, so the request code keeps the reminder and sticky
        // PendingIntents apart under FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }
}
