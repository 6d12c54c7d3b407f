/*
 * Robolectric tests that walk through the Notes screen from a calendar long-press, the Festival
 * page's find-in-page bar, and the Zodiac sign list with its reset. A fourth test checks that
 * ExternalSyntheticApiModelOutline1.lookup over a ClassValue computes one value per class.
 * FindingWebView is installed as a shadow only for the festival test. It keeps the find listener
 * and the last query, so the test can feed match counts back by hand. gridOf and positionOf find
 * the calendar page and cell for a date, so the notes test can long-press a cell and read the same
 * cell again after the note changes.
 */
package com.lorvatia.chinesefestivalfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorvatia.chinesefestivalfree.support.Default;
import com.lorvatia.chinesefestivalfree.support.common;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.DateGridFragment;

import hirondelle.date4j.DateTime;
import kotlin.time.jdk8.ExternalSyntheticApiModelOutline1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Issue 8: Notes, Festival list, Zodiac signs and the ClassValue lookup, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** A WebView that keeps its find listener and last query, which Robolectric's does not. */
    @Implements(WebView.class)
    public static class FindingWebView extends ShadowWebView {
        /**
         * Set by setFindListener so the test can call onFindResultReceived itself.
         */
        WebView.FindListener findListener;
        String query;

        @Implementation
        protected void setFindListener(WebView.FindListener listener) {
            findListener = listener;
        }

        @Implementation
        protected int findAll(String find) {
            // The query is only recorded, and 0 is returned; match counts reach the activity only
            // through the stored listener.
            query = find;
            return 0;
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toastText() {
        return text(ShadowToast.getLatestToast().getView(), R.id.toast_text);
    }

    /** The grid of the calendar page that shows the date's month. */
    private static GridView gridOf(MainActivity main, DateTime date) {
        for (DateGridFragment page : main.calendar.getFragments()) {
            // Index 14 lies in the grid's third row, after any leading days from the previous
            // month, so it belongs to the month the page shows.
            DateTime mid = page.getGridAdapter().getDatetimeList().get(14);
            if (mid.getMonth().equals(date.getMonth()) && mid.getYear().equals(date.getYear())) {
                return page.getGridView();
            }
        }
        throw new AssertionError("no page for " + date);
    }

    private static int positionOf(GridView grid, DateTime date) {
        List<DateTime> days = ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList();
        for (int i = 0; i < days.size(); i++) {
            // isSameDayAs compares the date alone, so a time part in either value does not matter.
            if (days.get(i).isSameDayAs(date)) return i;
        }
        throw new AssertionError("no cell for " + date);
    }

    @Test
    public void notesFromLongPressToCalendarMark() {
        // Notes are stored under saved_note_<year>_<month>_<day> as JSON with a "note" field.
        TestSupport.prefs().savePref("saved_note_2026_12_12", "{\"note\":\"Old note\"}");
        MainActivity main = TestSupport.startMain();
        // Calendar months start at 0, so 11 is December.
        main.curCal.set(2026, 11, 12);
        main.setCalendar();
        TestSupport.idle();
        DateTime day = new DateTime("2026-12-12");
        GridView grid = gridOf(main, day);
        int position = positionOf(grid, day);
        View cell = grid.getChildAt(position);
        // The long press must report itself handled and start NotesActivity with the cell's Date
        // as the "date" extra.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, position));

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NotesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2026-12-12", new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format((Date) intent.getSerializableExtra("date")));
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
        assertEquals("12 December 2026", notes.getTitle().toString());
        EditText box = notes.findViewById(R.id.notesBox);
        assertEquals("Old note", box.getText().toString());

        box.setText("  Buy \"mooncakes\"  ");
        notes.findViewById(R.id.saveBtn).performClick();
        // Leading and trailing spaces are trimmed, and the quotes are escaped inside the stored
        // JSON.
        assertEquals("{\"note\":\"Buy \\\"mooncakes\\\"\"}", TestSupport.prefs().getPref("saved_note_2026_12_12"));
        assertEquals("Note Saved", toastText());

        notes.findViewById(R.id.clearBtn).performClick();
        assertEquals("", box.getText().toString());
        notes.findViewById(R.id.saveBtn).performClick();
        // Saving an empty box removes the note's key rather than storing an empty note.
        assertFalse(Arrays.asList(TestSupport.prefs().getAllKeys()).contains("saved_note_2026_12_12"));

        notes.findViewById(R.id.cancelBtn).performClick();
        assertTrue(notes.isFinishing());
        // After cancel the stored value is "Old note" again, the text the screen opened with,
        // although the empty save had removed the key.
        assertEquals("{\"note\":\"Old note\"}", TestSupport.prefs().getPref("saved_note_2026_12_12"));

        main.calendar.refreshView();
        TestSupport.idle();
        View noted = grid.getChildAt(position);
        // Once the view is refreshed, the cell shows the note circle and carries the note in its
        // tag. A tap shows that same text in a toast.
        assertEquals(View.VISIBLE, noted.findViewById(R.id.circle2).getVisibility());
        assertTrue(noted.getTag().toString(), noted.getTag().toString().contains("NOTES :\nOld note"));
        grid.performItemClick(noted, position, position);
        assertTrue(toastText(), toastText().contains("NOTES :\nOld note"));
    }

    @Test
    @Config(shadows = FindingWebView.class)
    public void festivalPageAndFindInPage() {
        Festival festival = Robolectric.buildActivity(Festival.class).setup().get();
        WebView web = festival.findViewById(R.id.festivalWebView);
        FindingWebView shadow = Shadow.extract(web);
        // The page is loaded from data, not a URL, and that data must contain the festival's name.
        assertTrue(shadow.getLastLoadData().data.contains("Mid-Autumn Festival (Moon Festival)"));

        Menu menu = new RoboMenu(festival);
        festival.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
        View bar = festival.findViewById(R.id.layoutSearch);
        // The single menu item toggles the search bar: it shows it here, and the last two calls
        // below show and then hide it.
        festival.onOptionsItemSelected(menu.getItem(0));
        assertEquals(View.VISIBLE, bar.getVisibility());

        ((EditText) festival.findViewById(R.id.findBox)).setText("Festival");
        // Typing into the find box passes the text straight to findAll.
        assertEquals("Festival", shadow.query);
        shadow.findListener.onFindResultReceived(0, 3, true);
        TextView count = festival.findViewById(R.id.findCount);
        // The first argument is a 0-based match index, so index 0 of 3 matches is shown as (1/3).
        assertEquals("(1/3)", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        shadow.findListener.onFindResultReceived(0, 0, true);
        // With no matches the count reads (0/0), not (1/0).
        assertEquals("(0/0)", count.getText().toString());

        festival.findViewById(R.id.closeButton).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        // Closing the bar hides it and clears the search with an empty query.
        assertEquals("", shadow.query);
        shadow.findListener.onFindResultReceived(0, 0, true);
        // A result that arrives after closing leaves the count hidden.
        assertEquals(View.GONE, count.getVisibility());

        festival.onOptionsItemSelected(menu.getItem(0));
        assertEquals(View.VISIBLE, bar.getVisibility());
        festival.onOptionsItemSelected(menu.getItem(0));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void zodiacSignsRangesHighlightAndRecalculate() {
        // AsyncTask work then runs on the calling thread, so each calculation finishes before the
        // next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestSupport.prefs().savePref("zodiac-year-2026", "01-Jan-2026");
        TestSupport.prefs().savePref("zodiac-id-2026", "6");
        // keep_alarm is stored here only to check, later on, that the reset leaves other settings
        // alone.
        TestSupport.prefs().savePref("keep_alarm", "30");
        ZodiacSign zodiac = Robolectric.buildActivity(ZodiacSign.class).setup().get();
        TestSupport.idle();

        Default def = new Default(zodiac);
        // The current sign comes from the fourth value of today's lunar date. Row 0 must show that
        // sign and be the only highlighted row.
        int current = def.chineseZodiacMod(common.getChineseDate()[3]);
        LinearLayout rows = zodiac.mainDiv;
        assertEquals(12, rows.getChildCount());
        assertEquals(zodiac.getString(def.chineseZodiacStringIDByMod(current)).toUpperCase(),
                text(rows.getChildAt(0), R.id.nameZodiac));
        for (int i = 0; i < 12; i++) {
            View box = rows.getChildAt(i).findViewById(R.id.box_zodiac);
            boolean lit = box.getBackground() != null
                    && shadowOf(box.getBackground()).getCreatedFromResId() == R.drawable.highlight_background;
            assertEquals("highlight of row " + i, i == 0, lit);
            assertTrue(text(rows.getChildAt(i), R.id.infoZodiac).matches(
                    "(\u2022 \\d\\d [A-Z][a-z]{2} \\d{4} - \\d\\d [A-Z][a-z]{2} \\d{4}\n?){12}"));
        }
        String horse = text(rows.findViewById(zodiac.IDs[6]), R.id.infoZodiac);
        // The row for IDs[6] uses the cached 2026 start date "01-Jan-2026", shown as 01 Jan 2026.
        assertTrue(horse, horse.contains("\u2022 01 Jan 2026 - "));

        // Reset chosen while a new calculation's results still wait to be shown
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(zodiac);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(zodiac);
        Menu menu = new RoboMenu(zodiac);
        zodiac.onPrepareOptionsMenu(menu);
        // The first menu item resets: row 0 becomes a "Recalculating…" text, the cached year is
        // cleared to "", and keep_alarm stays at "30".
        zodiac.onOptionsItemSelected(menu.getItem(0));
        assertEquals("Recalculating\u2026", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("", TestSupport.prefs().getPref("zodiac-year-2026"));
        assertEquals("30", TestSupport.prefs().getPref("keep_alarm"));
        TestSupport.idle();
        assertEquals(12, rows.getChildCount());
        // After idling, the recalculated start date is stored again and shown in the same row.
        assertEquals("17-Feb-2026", TestSupport.prefs().getPref("zodiac-year-2026"));
        horse = text(rows.findViewById(zodiac.IDs[6]), R.id.infoZodiac);
        assertTrue(horse, horse.contains("\u2022 17 Feb 2026 - "));
    }

    @Test
    public void classValueLookupComputesOncePerClass() {
        AtomicInteger calls = new AtomicInteger();
        ClassValue<String> names = new ClassValue<String>() {
            @Override
            protected String computeValue(Class<?> type) {
                return type.getSimpleName() + "#" + calls.incrementAndGet();
            }
        };
        // Two lookups for String give "String#1" both times, showing the value was computed once
        // and reused. Integer then gets its own computation, for two calls in all.
        assertEquals("String#1", ExternalSyntheticApiModelOutline1.lookup(names, String.class));
        assertEquals("String#1", ExternalSyntheticApiModelOutline1.lookup(names, String.class));
        assertEquals("Integer#2", ExternalSyntheticApiModelOutline1.lookup(names, Integer.class));
        assertEquals(2, calls.get());
    }
}
