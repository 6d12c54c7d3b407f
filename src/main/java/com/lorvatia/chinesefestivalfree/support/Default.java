package com.lorvatia.chinesefestivalfree.support;

import android.content.Context;
import android.content.ContextWrapper;

import com.lorvatia.chinesefestivalfree.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fixed app data: the lunar festivals, the zodiac signs and the first-launch defaults.
 */
public class Default {

    /** Minutes the banner stays covered after a click. */
    public static int adViewDelayMinutes = 10;

    /**
     * Lunar "day-month" to festival name, as the Festival screen names them. Qingming and Dongzhi
     * are solar terms and come from the solstice asset; New Year's Eve has no fixed lunar date.
     */
    public JSONObject festival = new JSONObject();

    private final Context context;

    public Default(Context context) {
        this.context = context;
        try {
            // Keys are "day-month", so "15-8" is day 15 of month 8. MyNotification looks up d[0] +
            // "-" + d[1] in that order.
            festival.put("1-1", "Chinese New Year (Spring Festival)");
            festival.put("15-1", "Lantern Festival");
            festival.put("2-2", "Zhonghe Festival (Blue Dragon Festival)");
            festival.put("3-3", "Shangsi Festival");
            festival.put("5-5", "Duanwu Festival (Dragon Boat Festival)");
            festival.put("7-7", "Qixi Festival (The Night of Sevens, Magpie Festival)");
            festival.put("15-7", "Ghost Festival");
            festival.put("15-8", "Mid-Autumn Festival (Moon Festival)");
            festival.put("9-9", "Double Ninth Festival (Chongyang Festival)");
            festival.put("15-10", "Spirit Festival / Water Lantern Festival");
            festival.put("8-12", "Laba Festival");
        } catch (JSONException e) {
        }

        // Field initializers build this before the Activity or Service is attached; the
        // preferences can only be read once it is.
        boolean attached = context != null && !(context instanceof ContextWrapper
                && ((ContextWrapper) context).getBaseContext() == null);
        // When the context is not attached yet, yearEra keeps whatever value it already had.
        if (attached) {
            common.yearEra = new SaveData(context).getPref("year_era");
        }
    }

    /** First launch: two starter reminders, lunar day 1 and day 15 of every month at 8:00. */
    public void setDefaultSetting() {
        SaveData sd = new SaveData(context);
        // The second id is one more, so the two keys differ and sort in the order given.
        long id = General.getCurrentTimeMilis();
        sd.savePref("reminder-" + id, reminder("1st Day of Lunar Month", "1"));
        sd.savePref("reminder-" + (id + 1), reminder("15th Day of Lunar Month", "15"));
    }

    /**
     * The same JSON fields the reminder editor writes. "month" "-" means every month, "remind_at"
     * is days ahead and "status" "1" is on.
     */
    private static String reminder(String name, String day) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("day", day);
            json.put("month", "-");
            json.put("remind_at", "0");
            json.put("remind_hour", "8:00");
            json.put("status", "1");
            json.put("tone", "");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /** 0 rat, 1 ox, ... 11 pig for a lunar year (2020 rat, 2026 horse). */
    public int chineseZodiacMod(int lunarYear) {
        // The +12 before the second modulo keeps early years in range: year 3 gives 11 (pig).
        return ((lunarYear - 4) % 12 + 12) % 12;
    }

    public int chineseZodiacPicture(int lunarYear) {
        return chineseZodiacPictureByMod(chineseZodiacMod(lunarYear));
    }

    public int chineseZodiacStringIDByMod(int mod) {
        int[] ids = {R.string.rat, R.string.ox, R.string.tiger, R.string.rabbit, R.string.dragon,
                R.string.snake, R.string.horse, R.string.sheep, R.string.monkey, R.string.rooster,
                R.string.dog, R.string.pig};
        // Any int is wrapped into the table: -1 gives pig and 12 gives rat.
        return ids[(mod % 12 + 12) % 12];
    }

    public int chineseZodiacPictureByMod(int mod) {
        // Same order as chineseZodiacStringIDByMod, so one mod picks a matching name and picture.
        int[] ids = {R.drawable.zodiac_rat, R.drawable.zodiac_ox, R.drawable.zodiac_tiger,
                R.drawable.zodiac_rabbit, R.drawable.zodiac_dragon, R.drawable.zodiac_snake,
                R.drawable.zodiac_horse, R.drawable.zodiac_sheep, R.drawable.zodiac_monkey,
                R.drawable.zodiac_rooster, R.drawable.zodiac_dog, R.drawable.zodiac_pig};
        return ids[(mod % 12 + 12) % 12];
    }
}
