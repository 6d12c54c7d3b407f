package com.lorvatia.chinesefestivalfree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.lorvatia.chinesefestivalfree.support.SaveData;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Shared steps of the tests: the app's context and preferences, the launcher start, reminders. */
public class TestSupport {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SaveData prefs() {
        return new SaveData(context());
    }

    /** Starts MainActivity as a launcher does, and lets the main looper run what it posted. */
    public static MainActivity startMain() {
        // The launch intent carries the MAIN action and LAUNCHER category, so the activity starts
        // as it would from the home screen.
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs work posted to the main looper during start, such as the ad stubs' load and
        // initialization callbacks.
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Waits while the minute is about to turn, so a test's checks all fall in one minute. */
    public static void sameMinute() {
        // From second 50 on it sleeps in half-second steps until the next minute begins, leaving
        // at least 10 seconds of the same minute.
        while (Calendar.getInstance().get(Calendar.SECOND) >= 50) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** "H:mm" of now + minutes. */
    public static String hourMinute(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        // Only the minute is zero-padded: 8:05 plus 90 minutes gives "9:35", and 23:50 plus 20
        // gives "0:10".
        return c.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", c.get(Calendar.MINUTE));
    }

    /** Stores a reminder in the format of shared/MAP.md under "reminder-<id>". */
    public static void reminder(String id, String name, String day, String month, String remindAt,
                                String remindHour, String status) throws Exception {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("day", day);
        json.put("month", month);
        json.put("remind_at", remindAt);
        json.put("remind_hour", remindHour);
        json.put("status", status);
        // Every field is stored as a string, and the tone is always empty.
        json.put("tone", "");
        prefs().savePref("reminder-" + id, json.toString());
    }
}
