package com.lorvatia.chinesefestivalfree.support;

import android.content.Context;
import android.view.View;

import com.ibm.icu.util.ChineseCalendar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Lunar dates and small date helpers.
 */
public class common {

    /**
     * The "year_era" preference ("Huang Di", "Confucius" or "Current"). getChineseDate has no
     * Context, so Default's constructor copies the preference here once its context is attached.
     * Empty or unknown counts as "Huang Di".
     */
    public static String yearEra = "Huang Di";

    /** Today as {lunar day, lunar month, year shown, lunar year}. */
    public static int[] getChineseDate() {
        return getChineseDate(0);
    }

    /** Today + daysFromToday. */
    public static int[] getChineseDate(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        // add rolls over months and years. A negative value gives past days.
        c.add(Calendar.DATE, daysFromToday);
        return getChineseDate(c);
    }

    /**
     * The lunar date of the calendar's local date (its time of day is ignored). [3] is the lunar
     * year counted as the Gregorian year it began in, [2] that year in the chosen era. A leap
     * month has the same number as the month before it.
     */
    public static int[] getChineseDate(Calendar c) {
        // GMT together with utcNoon makes the lunar day independent of the device zone.
        ChineseCalendar cc = new ChineseCalendar(com.ibm.icu.util.TimeZone.GMT_ZONE);
        cc.setTimeInMillis(utcNoon(c));
        int day = cc.get(ChineseCalendar.DAY_OF_MONTH);
        // ICU months are 0-based. The leap-month flag is not read, so a leap month keeps its plain
        // number.
        int month = cc.get(ChineseCalendar.MONTH) + 1;
        // Extended year 4663 is the lunar year that began in 2026.
        int lunarYear = cc.get(ChineseCalendar.EXTENDED_YEAR) - 2637;
        // For lunar year 2026, Huang Di shows 4723, Confucius 2577 and Current 2026.
        int shown = lunarYear + 2697;
        // Comparing from the constant side lets a null yearEra fall through to Huang Di.
        if ("Confucius".equals(yearEra)) {
            shown = lunarYear + 551;
        } else if ("Current".equals(yearEra)) {
            shown = lunarYear;
        }
        return new int[]{day, month, shown, lunarYear};
    }

    /** Noon UTC of the calendar's local date, so every zone maps the date to the same day. */
    static long utcNoon(Calendar c) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds, which set() leaves at the current value, so the result
        // is exactly noon.
        utc.clear();
        // Reads c's own fields, so c's time zone decides which date is meant.
        utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
        return utc.getTimeInMillis();
    }

    public static int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    public static int getCurrentMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** The solar term of that date from the asset solstice/<yyyy>, or "" when there is none. */
    public static String getTodaySolstice(Context context, Calendar c) {
        try {
            // One asset per Gregorian year. A missing year throws, which gives "".
            InputStream is = context.getAssets().open("solstice/" + c.get(Calendar.YEAR));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            is.close();
            // Zero-padded "yyyy-MM-dd" key into the asset's JSON object.
            String key = String.format("%04d-%02d-%02d", c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
            // The date's entry is an object whose "nm" is the term name. A missing date or a
            // non-JSON asset gives "".
            return General.getJSONString(General.getJSONObject(
                    General.loadJSONFromString(out.toString("UTF-8")), key), "nm");
        } catch (Exception e) {
            return "";
        }
    }

    public static int getViewID() {
        return View.generateViewId();
    }
}
