/*
 * Tests MainActivity from start to ads. The tests cover the first-launch defaults and the
 * scheduled job, the dialogs tied to the open count, and menu items that open dialogs or start
 * view and share intents. They also cover the long-press festival share, the alarm sound duration,
 * permission requests over several resumes, and ad timing. State passes through SaveData
 * preferences, which the activity reads when it starts or resumes, so tests seed a preference
 * before the call they check. The helpers build the options menu, find items by title, click a
 * dialog button, and return the intent started next.
 */
package com.lorvatia.chinesefestivalfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lorvatia.chinesefestivalfree.support.Default;
import com.lorvatia.chinesefestivalfree.support.General;
import com.lorvatia.chinesefestivalfree.support.SaveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** MainActivity: start, menu items and dialogs, festival share, permissions, ads (MAP jobs 1, 12, 13). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * One minute in milliseconds, used to move the stored ad times into the past.
     */
    private static final long MINUTE = 60_000L;

    @Test
    public void firstLaunchStoresDefaultsAndSchedulesTheJob() {
        TestSupport.startMain();
        SaveData sd = TestSupport.prefs();
        assertEquals("no", sd.getPref("first_time"));
        // A first launch stores exactly two reminder entries.
        assertEquals(2, Arrays.stream(sd.getAllKeys()).filter(k -> k.startsWith("reminder-")).count());
        assertEquals("0", sd.getPref("number_of_open"));
        assertEquals("yes", sd.getPref("saturday_is_holiday"));
        assertEquals("Huang Di", sd.getPref("year_era"));
        List<JobInfo> jobs = TestSupport.context().getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        // The single pending job must belong to AlarmJobService.
        assertEquals(AlarmJobService.class.getName(), jobs.get(0).getService().getClassName());
    }

    @Test
    public void fifteenthOpenAsksForARatingAndThirtiethForTheUpgrade() {
        SaveData sd = TestSupport.prefs();
        // Setting first_time to "no" skips the first-launch defaults, which would reset
        // number_of_open to "0".
        sd.savePref("first_time", "no");
        // the first launch stores 0: a stored 14 means 15 opens before this one
        sd.savePref("number_of_open", "14");
        TestSupport.startMain();
        assertEquals(title(R.string.info_rate_app_title), dialogTitle());
        assertEquals("yes", sd.getPref("rate_my_app"));
        // The open count goes up by one, from 14 to 15, and the fifteenth open asks for a rating.
        assertEquals("15", sd.getPref("number_of_open"));

        sd.savePref("number_of_open", "29");
        TestSupport.startMain();
        assertEquals(title(R.string.upgrade_full), dialogTitle());
        // From 29, the thirtieth open shows the upgrade dialog and resets the counter to "0", so
        // the cycle starts over.
        assertEquals("0", sd.getPref("number_of_open"));
    }

    @Test
    public void rateShareAndUpgradeDialogsStartTheirIntents() {
        MainActivity activity = TestSupport.startMain();

        select(activity, title(R.string.menu_rate_app));
        Intent rate = click(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rating dialog's positive button opens the store page of this app's own package.
        assertEquals(Uri.parse("market://details?id=com.lorvatia.chinesefestivalfree"), rate.getData());

        select(activity, title(R.string.menu_share_app));
        Intent chooser = click(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real plain-text SEND intent. The shared text ends with the app's
        // store address.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.lorvatia.chinesefestivalfree"));

        select(activity, title(R.string.menu_upgrade_app));
        // The upgrade dialog opens the store page of a different package.
        assertEquals(Uri.parse("market://details?id=com.lorvatia.lunarcalendar"),
                click(activity, AlertDialog.BUTTON_POSITIVE).getData());
    }

    @Test
    public void privacySupportAndAboutOpenTheirAddresses() {
        MainActivity activity = TestSupport.startMain();
        ShadowActivity shadow = shadowOf(activity);

        // These two items start VIEW intents straight away, with no dialog in between.
        select(activity, "Privacy Policy");
        Intent privacy = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://support.example/privacy-policy/chinese-lunar-calendar-limited.html", privacy.getDataString());
        select(activity, "Support & Contact");
        assertEquals("https://support.example/support.php", shadow.getNextStartedActivity().getDataString());

        select(activity, "About App");
        // The negative button of the About dialog composes an email with a subject filled in.
        Intent email = click(activity, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getDataString().startsWith("mailto:support@mail.example?subject="));

        // The About dialog is opened again because the first button click closed it. Its positive
        // button opens a chat link carrying a phone number in its query.
        select(activity, "About App");
        Intent whatsapp = click(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        assertEquals("api.whatsapp.com", whatsapp.getData().getHost());
        assertEquals("10000000000", whatsapp.getData().getQueryParameter("phone"));
    }

    @Test
    public void longPressOnTheFestivalSharesIt() {
        MainActivity activity = TestSupport.startMain();
        View festival = activity.findViewById(R.id.showFestival);
        activity.curCal.set(2026, 8, 25);
        activity.setCalendar();
        TestSupport.idle();
        festival.performLongClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text puts the festival name between asterisks and adds an image as the stream
        // extra.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("*- Mid-Autumn Festival (Moon Festival)*"));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // 10 Oct 2026 (lunar 1-9) shows only the default "1st Day of Lunar Month" reminder
        activity.curCal.set(2026, 9, 10);
        activity.setCalendar();
        TestSupport.idle();
        assertEquals(View.VISIBLE, festival.getVisibility());
        // Clearing removes the earlier share intent. The null check below then proves that this
        // long press started nothing.
        shadowOf(activity).clearNextStartedActivities();
        festival.performLongClick();
        // A day with only a reminder and no festival has no share on long press, although its
        // header is visible.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void alarmSoundDurationIsStoredAndTicked() {
        MainActivity activity = TestSupport.startMain();
        // The current alarm choice is shown with a marker suffix on its title.
        assertNotNull(find(menu(activity), "Ringing (\u2714)"));
        select(activity, "30 Seconds");
        assertEquals("30", TestSupport.prefs().getPref("keep_alarm"));
        Menu rebuilt = menu(activity);
        assertNotNull(find(rebuilt, "30 Seconds (\u2714)"));
        // find() matches titles exactly. After the choice, the marked title exists and the plain
        // title does not.
        assertNull(find(rebuilt, "30 Seconds"));
    }

    @Test
    public void permissionRequestsAndResultsAreStored() {
        // Exact alarms are allowed at first, so the first resume asks only for notifications, with
        // request code 101.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        MainActivity activity = TestSupport.startMain();
        SaveData sd = TestSupport.prefs();
        // The preference reads "denied" until a result arrives.
        assertEquals("denied", sd.getPref("notification_allowed"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("allow", sd.getPref("notification_allowed"));

        // Exact alarms are withdrawn, so the next resume asks for them with request code 102.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        resume(activity); // second resume
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertEquals(Manifest.permission.SCHEDULE_EXACT_ALARM, request.requestedPermissions[0]);
        assertEquals("denied", sd.getPref("exact_alarm_allowed"));
        // An empty result array, as a cancelled request gives, leaves "denied" in place.
        activity.onRequestPermissionsResult(102, request.requestedPermissions, new int[0]);
        assertEquals("denied", sd.getPref("exact_alarm_allowed"));
        activity.onRequestPermissionsResult(102, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("allow", sd.getPref("exact_alarm_allowed"));

        resume(activity); // the third without notification permission opens its settings
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        resume(activity); // the third without exact alarms opens their settings
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clearNextStartedActivities();
        resume(activity); // after that neither permission is asked for or opened again
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bannerCoverStaysForTheDelayAfterAClick() {
        MainActivity activity = TestSupport.startMain();
        SaveData sd = TestSupport.prefs();
        View cover = activity.findViewById(R.id.adViewCover);
        assertEquals(View.GONE, cover.getVisibility());
        // The time is taken before the click, so the stored click time can only be equal or later.
        long before = General.getCurrentTimeMilis();
        activity.findViewById(R.id.adView).performClick();
        assertTrue(Long.parseLong(sd.getPref("save_ads_clicked_time")) >= before);
        assertEquals(View.VISIBLE, cover.getVisibility());

        // A click time one minute short of the delay keeps the cover visible. After idling the
        // main looper for five seconds, it is still shown.
        sd.savePref("save_ads_clicked_time", "" + (before - (Default.adViewDelayMinutes - 1) * MINUTE));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // A click time one minute past the delay hides the cover on the next check.
        sd.savePref("save_ads_clicked_time", "" + (before - (Default.adViewDelayMinutes + 1) * MINUTE));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void interstitialAtMostEveryTenMinutesAndLuckyInfoBehindItsTitle() {
        MainActivity activity = TestSupport.startMain();
        SaveData sd = TestSupport.prefs();
        View lucky = activity.findViewById(R.id.luckyInfo);
        View luckyTitle = activity.findViewById(R.id.luckyInfoTitle);

        long now = General.getCurrentTimeMilis();
        // The last interstitial was shown 11 minutes ago, which is past the ten-minute gap.
        sd.savePref("save_ads_time", "" + (now - 11 * MINUTE));
        resume(activity);
        // On resume, the lucky info is hidden behind its title until the title is tapped.
        assertEquals(View.GONE, lucky.getVisibility());
        assertEquals(View.VISIBLE, luckyTitle.getVisibility());
        luckyTitle.performClick();
        // Tapping the title showed an interstitial, which rewrote save_ads_time, and revealed the
        // lucky info.
        assertTrue(Long.parseLong(sd.getPref("save_ads_time")) >= now);
        assertEquals(View.VISIBLE, lucky.getVisibility());
        assertEquals(View.GONE, luckyTitle.getVisibility());

        // The shown interstitial is spent: the next is shown once a new one has loaded.
        String over = "" + (now - 11 * MINUTE);
        sd.savePref("save_ads_time", over);
        activity.findViewById(R.id.calendarToday).performClick();
        // No interstitial is loaded yet, so the click changes nothing. Idling lets a new one load
        // before the second click.
        assertEquals(over, sd.getPref("save_ads_time"));
        TestSupport.idle();
        activity.findViewById(R.id.calendarToday).performClick();
        assertTrue(Long.parseLong(sd.getPref("save_ads_time")) >= now);

        // Nine minutes is inside the ten-minute gap. So no interstitial is shown and the stored
        // time stays as it was.
        String within = "" + (now - 9 * MINUTE);
        sd.savePref("save_ads_time", within);
        activity.findViewById(R.id.calendarToday).performClick();
        TestSupport.idle();
        assertEquals(within, sd.getPref("save_ads_time"));
        assertEquals(View.VISIBLE, lucky.getVisibility());
    }

    private static String title(int id) {
        return TestSupport.context().getString(id);
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog must still be showing, not just have been created.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle().toString();
    }

    private static Intent click(MainActivity activity, int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        TestSupport.idle();
        // Returns null when the button started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void resume(MainActivity activity) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming the same activity runs its resume checks again without recreating
        // it.
        host.callActivityOnPause(activity);
        host.callActivityOnResume(activity);
        TestSupport.idle();
    }

    private static Menu menu(MainActivity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i), inner = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            // When a sub-menu holds a match, that item wins over a parent with the same title.
            if (title.contentEquals(item.getTitle()) || inner != null) {
                return inner != null ? inner : item;
            }
        }
        return null;
    }

    private static void select(MainActivity activity, String title) {
        MenuItem item = find(menu(activity), title);
        assertNotNull(title, item);
        // The item goes to onOptionsItemSelected as a tap would send it, and the looper is then
        // idled so dialogs and started intents are in place.
        activity.onOptionsItemSelected(item);
        TestSupport.idle();
    }
}
