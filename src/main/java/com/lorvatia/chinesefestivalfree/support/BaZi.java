package com.lorvatia.chinesefestivalfree.support;

import android.content.Context;

import java.util.Calendar;

/**
 * The year, month and day pillars (heavenly stem + earthly branch) of a date.
 */
public class BaZi {
    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";

    /** An HTML block in the style of the lucky info: a bold heading, then "» " lines. */
    public static String getHTMLBazi(Calendar c, Context context) {
        int[] lunar = common.getChineseDate(c);
        // Year 4 maps to stem 0 and branch 0. Adding 10 or 12 before the second modulo keeps years
        // below 4 in range. Lunar year 2026 gives stem 2 and branch 6.
        int yearStem = ((lunar[3] - 4) % 10 + 10) % 10;
        int yearBranch = ((lunar[3] - 4) % 12 + 12) % 12;
        // Month 1 is the 寅 month; its stem follows the year stem (five tigers rule).
        int monthStem = ((yearStem % 5) * 2 + 2 + lunar[1] - 1) % 10;
        // Month 1 gives branch 2 (寅), month 11 gives 0 and month 12 gives 1.
        int monthBranch = (lunar[1] + 1) % 12;
        // Sexagenary day count: 1 Jan 2000 (Julian day 2451545) is 戊午, index 54.
        long julianDay = (common.utcNoon(c) - 43200000L) / 86400000L + 2440588;
        // 2451545 + 49 = 2451594, and 2451594 mod 60 = 54. Index 54 gives stem 4 and branch 6.
        int dayIndex = (int) ((julianDay + 49) % 60);
        return "<b>BAZI :</b><br/>\n"
                + "\u00bb Year " + pillar(yearStem, yearBranch) + "<br/>\n"
                + "\u00bb Month " + pillar(monthStem, monthBranch) + "<br/>\n"
                + "\u00bb Day " + pillar(dayIndex % 10, dayIndex % 12) + "<br/>\n";
    }

    private static String pillar(int stem, int branch) {
        return "" + STEMS.charAt(stem) + BRANCHES.charAt(branch);
    }
}
