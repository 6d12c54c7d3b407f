/*
 * Drives the main calendar screen: it shows a month grid and, for the chosen day, fills two text
 * panels with the lunar date, zodiac picture, festival, public holiday, the user's reminders and
 * luck details. Date changes from the grid, the date picker and the Today button all end in
 * setChineseDate, which reads cached JSON assets and the reminder entries stored through SaveData.
 * Ads are throttled by timestamps saved in preferences, and the same timestamp decides whether
 * luck details start hidden behind their title. The options menu is rebuilt from preferences and
 * dispatched by item title, and settings that change the grid or the data source restart the
 * activity. onResume asks for the notification and exact-alarm permissions again and makes sure
 * background reminder checks run.
 */
package com.lorvatia.chinesefestivalfree;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.lorvatia.chinesefestivalfree.calendar.CaldroidCustomFragment;
import com.lorvatia.chinesefestivalfree.support.BaZi;
import com.lorvatia.chinesefestivalfree.support.Default;
import com.lorvatia.chinesefestivalfree.support.General;
import com.lorvatia.chinesefestivalfree.support.MyNotification;
import com.lorvatia.chinesefestivalfree.support.SaveData;
import com.lorvatia.chinesefestivalfree.support.Util;
import com.lorvatia.chinesefestivalfree.support.common;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * The day the date picker opens on and the day setCalendar selects. The picker buttons, the
     * Today button and setDialogToday set it, while grid taps and onResume show other days without
     * touching it.
     */
    public Calendar curCal;
    /**
     * Kept as a field so the picker's button handlers can reach its DatePicker after the dialog is
     * built; a new one is made on each clickToChangeDate.
     */
    public DatePickerDialog datePickerDialog;
    public DatePickerDialog.OnDateSetListener dateSetListener;

    private AdView mAdView;
    /**
     * Clickable view laid over the banner ad; its empty click handler absorbs taps while it is
     * visible.
     */
    private ImageView mAdViewCover;
    private InterstitialAd mInterstitialAd;
    private InterstitialAdLoadCallback mInterstitialAdLoadCallback;

    /**
     * tvLuck holds the luck panel, and tvLuckTitle is the tappable title shown in its place while
     * the details are held back.
     */
    private TextView tvLuck;
    private TextView tvLuckTitle;

    public CaldroidCustomFragment calendar;
    public SaveData sd = new SaveData(this);

    /**
     * This activity, kept for use inside anonymous listeners such as the date picker and the notes
     * launch.
     */
    public Context that;

    public Default def = new Default(this);

    /**
     * Minimum gap in minutes between interstitials, and the length of the window in which luck
     * details show directly: 10 × 60 = 600 seconds, measured against "save_ads_time".
     */
    private static int DelayMinute = 10;

    /**
     * Set only by the load callback and cleared right after a show, so OpenAds never shows an ad
     * that is still loading or already spent.
     */
    private boolean mInterstitialAdLoaded = false;
    private boolean adViewLoaded = false;
    /**
     * Minutes after an ad click during which mAdViewCover stays over the banner; the value comes
     * from Default.
     */
    private int adViewDelayMinutes = Default.adViewDelayMinutes;

    /**
     * Created on the first repeating adViewShowHide call and then reused, so removeAdHandler can
     * cancel every pending tick in one call.
     */
    private Handler adViewHandler = null;

    private Toast toast;
    public TextView textShow;
    public TextView textInfo;
    /**
     * Plain-text form of the day's festival info used for sharing. It is empty when the day has no
     * festival, and then a long press shares nothing.
     */
    public String textInfoExtra;
    /**
     * Per-session cache of public holidays keyed by four-digit year, each value being the holiday
     * object for CountryCode. It is reset in onCreate and onResume, so a changed country is read
     * afresh.
     */
    public JSONObject holidayJson;
    public ImageView imageShow;
    /**
     * ISO country code that picks which country's holidays apply. An empty value means none was
     * found yet, and it is looked up again on the next create.
     */
    private String CountryCode;

    /**
     * Resume counters and last results for the two permission prompts. The counters live in memory
     * only, so each new activity instance starts again at zero.
     */
    int notification_denied_ctr = 0;
    String notification_allowed = "";
    int exact_alarm_denied_ctr = 0;
    String exact_alarm_allowed = "";


    /**
     * Index 0 is blank so a 1-based month number indexes directly; "02" parsed to 2 gives
     * "February".
     */
    public static String[] monthsName = {
            "",
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
    };


    /**
     * Shows or hides the cover over the banner. Once the banner has loaded, the cover stays up
     * while fewer than adViewDelayMinutes have passed since the last saved ad click. With again
     * set to true it posts itself every 5 seconds, so the cover lifts by itself when the window
     * ends; onPause stops the loop and onResume starts it again.
     */
    public void adViewShowHide(boolean again){
        if (adViewLoaded){
            long cur_time = General.getCurrentTimeMilis();
            String save_ads_clicked_time = sd.getPref("save_ads_clicked_time");
            long last_time = 0;
            // If no click was ever recorded, last_time stays 0, the difference becomes the whole
            // epoch time and the cover is hidden. "0" is saved so later reads parse cleanly.
            if (!save_ads_clicked_time.equals("")){
                last_time = Long.parseLong(save_ads_clicked_time);
            }
            else{
                sd.savePref("save_ads_clicked_time", "0");
            }
            // Converts milliseconds to seconds. A click 90 seconds ago gives 90.0, which keeps the
            // cover up for any delay of 2 minutes or more.
            double diff_time = (cur_time - last_time) / 1000.0;
            if (diff_time > (adViewDelayMinutes * 60) ){
                mAdViewCover.setVisibility(View.GONE);
            }
            else{
                mAdViewCover.setVisibility(View.VISIBLE);
            }
        }
        if (again) {
            // Reusing one Handler keeps every posted runnable on the queue that
            // removeCallbacksAndMessages(null) clears.
            if (adViewHandler == null) {
                adViewHandler = new Handler();
            }
            // This method will be executed once the timer is over
            adViewHandler.postDelayed(new Runnable() {
                public void run() {
                    adViewShowHide(true);
                }
            }, 5000);      //keep in 5 seconds
        }
    }

    /**
     * Cancels every pending adViewShowHide tick; onPause calls it so the loop does not run while
     * the screen is hidden.
     */
    public void removeAdHandler(){
        adViewHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows the interstitial only when one is loaded and more than DelayMinute minutes have passed
     * since the last show, then stamps the time. Date taps, the picker, the Today button and the
     * luck title all call it, so the saved stamp throttles ads across all of them and across
     * launches.
     */
    public void OpenAds(){
        if (mInterstitialAdLoaded){
            long cur_time = General.getCurrentTimeMilis();
            String save_ads_time = sd.getPref("save_ads_time");
            long last_time = 0;
            if (!save_ads_time.equals("")){
                last_time = Long.parseLong(save_ads_time);
            }
            else{
                last_time = cur_time;
                sd.savePref("save_ads_time", ""+cur_time);
            }
            double diff_time = (cur_time - last_time) / 1000.0;
            // For example, a stamp 601000 ms old gives 601.0 > 600, so the ad shows and the stamp
            // moves to now.
            if (diff_time > (DelayMinute * 60) ){
                mInterstitialAd.show(this);
                // A shown interstitial is spent, so the next one is loaded for the next window.
                mInterstitialAdLoaded = false;
                // The stored callback is reused, so a reloaded ad sets mInterstitialAd and the
                // loaded flag the same way the first load did.
                InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), mInterstitialAdLoadCallback);
                sd.savePref("save_ads_time", ""+cur_time);
            }
        }
    }

    /**
     * Shares "save_ads_time" with OpenAds. Once the ad window has passed, the luck details are
     * hidden behind their title, and tapping the title runs OpenAds and then reveals them; inside
     * the window the details show directly if there are any. setChineseDate calls this last, so it
     * overrides the visibility set there.
     */
    public void ShowHideLuckyInfo(){
        long cur_time = General.getCurrentTimeMilis();
        String save_ads_time = sd.getPref("save_ads_time");
        long last_time = 0;
        if (!save_ads_time.equals("")){
            last_time = Long.parseLong(save_ads_time);
        }
        else{
            last_time = cur_time;
            sd.savePref("save_ads_time", ""+cur_time);
        }
        double diff_time = (cur_time - last_time) / 1000.0;
        if (diff_time > (DelayMinute * 60) ){
            tvLuckTitle.setVisibility(View.VISIBLE);
            tvLuck.setVisibility(View.GONE);
        }
        else{
            if(!tvLuck.getText().equals("")){
                tvLuck.setVisibility(View.VISIBLE);
            }
            else{
                tvLuck.setVisibility(View.GONE);
            }
            tvLuckTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up ads, views and listeners, first-run defaults, launch counting and the calendar
     * fragment, then checks for a reminder due this minute.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /** Android 15 compatibility: opt out of edge-to-edge auto-enforcement */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, false);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        holidayJson = new JSONObject();

        mInterstitialAdLoaded=false;

        // Devices listed here receive test ads instead of live ones, through the request
        // configuration set below.
        List<String> testDeviceIds = new ArrayList<String>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("24A0118DB1B3B5B2C359249EABF3E481");
        testDeviceIds.add("E640DBE2E8A619378EFD915B84CADC59");

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        // Set before any ad is loaded, so both the interstitial request and the banner request use
        // it.
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        // Build an AdRequest for the adview
        AdRequest adRequestBuilder = new AdRequest.Builder().build();

        // The callback is kept in mInterstitialAdLoadCallback so OpenAds can reuse it for reloads.
        // Only onAdLoaded is handled, so after a failed load mInterstitialAdLoaded stays false and
        // OpenAds does nothing.
        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequestBuilder, mInterstitialAdLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                mInterstitialAdLoaded=true;
            }
        });

        // Start loading the ad in the background.
        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(adRequestBuilder);
        // Loading the banner enables the cover checks in adViewShowHide. A click stamps
        // "save_ads_clicked_time" and covers the banner at once, without waiting for the next
        // 5-second tick.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adViewLoaded = true;
                adViewShowHide(false);
            }
            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                super.onAdClicked();
                long cur_time = General.getCurrentTimeMilis();
                sd.savePref("save_ads_clicked_time", ""+cur_time);
                mAdViewCover.setVisibility(View.VISIBLE);
            }
        });

        mAdViewCover = findViewById(R.id.adViewCover);
        mAdViewCover.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Swallows taps so the covered ad cannot be clicked
            }
        });
        // The cover starts hidden; adViewShowHide decides once the banner has loaded.
        mAdViewCover.setVisibility(View.GONE);

        tvLuck = findViewById(R.id.luckyInfo);
        tvLuckTitle = findViewById(R.id.luckyInfoTitle);

        // Tapping the title counts as an ad opportunity: OpenAds may show an interstitial and
        // restart the window, and then the details are revealed.
        tvLuckTitle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                OpenAds();
                tvLuck.setVisibility(View.VISIBLE);
                tvLuckTitle.setVisibility(View.GONE);
            }
        });

        // The code is detected once from the mobile network and saved; the menu can overwrite it
        // later. If the network reports an empty code, "" is saved and detection runs again on the
        // next create.
        if (sd.getPref("CountryCode").equals("")){
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            CountryCode = tm.getNetworkCountryIso().toUpperCase();
            sd.savePref("CountryCode", CountryCode);
        }
        else{
            CountryCode = sd.getPref("CountryCode");
        }

        setTitle(getResources().getString(R.string.app_name));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.reminder);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        that = this;
        sd = new SaveData(this);
        def = new Default(this);

        //Set default data on first launch
        if (!sd.getPref("first_time").equals("no")){
            sd.savePref("first_time", "no");
            def.setDefaultSetting();
        }

        //Set Default saturday_is_holiday config
        if (sd.getPref("saturday_is_holiday") == null || sd.getPref("saturday_is_holiday").equals("")){
            sd.savePref("saturday_is_holiday", "yes");
        }

        //Set Default year_era config
        if (sd.getPref("year_era") == null || sd.getPref("year_era").equals("")){
            sd.savePref("year_era", "Huang Di");
        }

        //Add Count Number of Open Application
        int number_of_open = 0;
        if (!sd.getPref("number_of_open").equals("")){
            number_of_open = Integer.parseInt(sd.getPref("number_of_open")) + 1;
        }
        sd.savePref("number_of_open", ""+number_of_open);

        //Display rate your app
        if (number_of_open>=15){
            if (sd.getPref("rate_my_app").equals("")){
                RateAppDialog();
                sd.savePref("rate_my_app", "yes");
            }
        }

        //Display upgrade to full
        if (number_of_open>=30){
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(true);
            alertDialog.setTitle(getResources().getString(R.string.upgrade_full));
            alertDialog.setMessage(getResources().getString(R.string.upgrade_full_desc));

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    UpgradeApp();
                }
            });
            alertDialog.show();
            sd.savePref("number_of_open", "0");
        }

        //Date display opens the DatePicker
        curCal = Calendar.getInstance();
        textShow = findViewById(R.id.showdate);

        textShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickToChangeDate();
            }
        });

        // Stays empty until setChineseDate finds a festival, so a long press before then does
        // nothing.
        textInfoExtra = "";
        textInfo = findViewById(R.id.showFestival);
        // A long press shares textInfoExtra plus the store link. The launcher icon is written into
        // the media store to give the send intent an image URI. Returning false leaves the event
        // unconsumed.
        textInfo.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v){
                if(!textInfoExtra.equals("")){
                    String appPackageName = "https://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName();
                    String textToSend = textInfoExtra + appPackageName;
                    Bitmap icon = BitmapFactory.decodeResource(getResources(),
                            R.mipmap.ic_launcher);

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");

                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    icon.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), icon, "Chinese Lunar Calendar" , null)));
                    share.putExtra(Intent.EXTRA_TEXT, textToSend);

                    startActivity(Intent.createChooser(share, "Share Via"));
                }
                return false;
            }
        });

        imageShow = findViewById(R.id.zodiacPicture);
        imageShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickToChangeDate();
            }
        });

        //Dynamic loading Calendar into FragmentView
        calendar = new CaldroidCustomFragment();

        // Restore saved calendar state
        if (savedInstanceState != null) {
            calendar.restoreStatesFromKey(savedInstanceState,
                    "CALDROID_SAVED_STATE");
        }
        initializeCalendar();

        Button buttonDate = findViewById(R.id.calendarToday);
        // The Today button clears the selection, moves the grid to today, updates the panels and
        // resets curCal, so the picker next opens on today.
        buttonDate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Date today = Calendar.getInstance().getTime();
                calendar.clearSelectedDates();
                calendar.moveToDate(today);
                calendar.refreshView();
                OpenAds();
                setChineseDate(today);
                setDialogToday();
            }
        });

        // Shows the reminder bar if a reminder is due this very minute.
        checkDateReminder();
    }

    /**
     * Saves the grid state under the same key that onCreate restores from.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current states of the Calendar
        if (calendar != null) {
            calendar.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }
    }

    /**
     * Opens a picker on curCal's date. Its default positive and negative buttons are replaced:
     * "Set" copies the picker's date into curCal and "Now" copies today's date, and each then
     * calls dateSetListener directly. The listener ignores its arguments and runs setCalendar,
     * which reads curCal, so curCal must be set before the call.
     */
    public void clickToChangeDate() {
        final int cur_year  = curCal.get(Calendar.YEAR);
        final int cur_month  = curCal.get(Calendar.MONTH);
        int cur_day  = curCal.get(Calendar.DAY_OF_MONTH);

        datePickerDialog=null;
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                OpenAds();
                setCalendar();
            }
        };

        datePickerDialog  = new DatePickerDialog(that,
                dateSetListener, cur_year, cur_month, cur_day );

        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.set), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The values are read from the picker itself because this button replaces the one
                // that would pass them to the listener.
                DatePicker dp = datePickerDialog.getDatePicker();
                curCal.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
                dateSetListener.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
            }
        });

        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Calendar cc = Calendar.getInstance();
                int cur_year  = cc.get(Calendar.YEAR);
                int cur_month  = cc.get(Calendar.MONTH);
                int cur_day  = cc.get(Calendar.DAY_OF_MONTH);
                curCal.set(cur_year, cur_month, cur_day);
                dateSetListener.onDateSet(datePickerDialog.getDatePicker(), cur_year, cur_month, cur_day);
            }
        });

        datePickerDialog.show();
    }


    /**
     * Moves curCal to today's date but keeps its time of day, so the next picker opens on today.
     */
    public void setDialogToday(){
        //getTime(): return a date
        final Calendar cc = Calendar.getInstance();
        int cur_year  = cc.get(Calendar.YEAR);
        int cur_month  = cc.get(Calendar.MONTH);
        int cur_day  = cc.get(Calendar.DAY_OF_MONTH);
        curCal.set(cur_year, cur_month, cur_day);
    }

    /**
     * Makes curCal the only selected day in the grid, scrolls to its month, redraws, and then
     * updates the text panels for that day.
     */
    public void setCalendar(){
        Date gotDate = curCal.getTime();
        calendar.clearSelectedDates();
        calendar.setSelectedDate(gotDate);
        calendar.moveToDate(gotDate);
        calendar.refreshView();
        setChineseDate(gotDate);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with adViewShowHide(true) in onResume.
        removeAdHandler();
    }

    /**
     * Stores the outcome of the two requests made in onResume: code 101 is for posting
     * notifications and code 102 for exact alarms. An empty result array, as when a request is
     * interrupted, stores nothing and leaves the "denied" that onResume saved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        notification_allowed = "allow";
                        sd.savePref("notification_allowed", "allow");
                        // You have permission for Post notification
                    } else {
                        // You do not have permission for Post notification
                        notification_allowed = "denied";
                        sd.savePref("notification_allowed", "denied");
                    }
                }
            }
        }
        else if (requestCode == 102) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        exact_alarm_allowed = "allow";
                        sd.savePref("exact_alarm_allowed", "allow");
                        // You have permission for exact alarms
                    } else {
                        // You do not have permission for exact alarms
                        exact_alarm_allowed = "denied";
                        sd.savePref("exact_alarm_allowed", "denied");
                    }
                }
            }
        }
    }

    /**
     * Runs on every return to the screen. It checks both alarm-related permissions, restarts the
     * ad cover loop, drops the holiday cache, redraws and shows today's info, clears the reminder
     * notification and makes sure background reminder checks run.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Check, if the API is 33 or higher, check the dangerous permission POST_NOTIFICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above with the permission already granted, neither branch runs, so the
            // saved value keeps whatever onRequestPermissionsResult last wrote.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous. "denied" is stored now and overwritten by
                // onRequestPermissionsResult if the user allows it. It is asked on the first
                // three resumes only.
                if (notification_denied_ctr < 3) {
                    // The request comes before the increment, so on the third resume the system
                    // prompt and the settings screen are both launched in the same pass; after
                    // that neither comes back for this instance.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                }
                // Permission is not granted
                notification_allowed = "denied";
                sd.savePref("notification_allowed", "denied");
                // The counter lives in memory only, so it starts at 0 for each new activity
                // instance. On the third resume without permission, the system notification
                // settings are opened, once.
                notification_denied_ctr++;
                if (notification_denied_ctr == 3) {
                    //previously denied 3 or more times, so direct to app setting permission
                    Context context = getApplicationContext();
                    toast = Toast.makeText(context, "Alarm currently disabled. Enable Notification Permission in app setting.", Toast.LENGTH_LONG);

                    // From API 30 a custom layout is set on the toast; below that the default
                    // toast view is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View customView = inflater.inflate(R.layout.custom_toast, null);

                        TextView text = customView.findViewById(R.id.toast_text);
                        text.setText("Alarm currently disabled. Enable Notification Permission in app setting.");

                        toast.setView(customView);
                    }
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    Intent in = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    in.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(in);
                }
            }
        } else {
            // You have permission
            notification_allowed = "allow";
            sd.savePref("notification_allowed", "allow");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmMgr;
            alarmMgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // From API 31, exact alarms need this permission. The same three-strike rule then
            // opens the exact-alarm settings screen once, where alone it can be granted.
            if (!alarmMgr.canScheduleExactAlarms()) {
                if (exact_alarm_denied_ctr < 3) {
                    // Follows the same three-resume pattern as the notification prompt, using
                    // request code 102.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.SCHEDULE_EXACT_ALARM}, 102);
                }
                // Permission is not granted
                exact_alarm_allowed = "denied";
                sd.savePref("exact_alarm_allowed", "denied");
                exact_alarm_denied_ctr++;
                if (exact_alarm_denied_ctr == 3) {
                    //previously denied 3 or more times, so direct to app setting permission
                    Context context = getApplicationContext();
                    toast = Toast.makeText(context, "Alarm currently disabled. Enable Use Exact ALarm Permission in app setting.", Toast.LENGTH_LONG);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View customView = inflater.inflate(R.layout.custom_toast, null);

                        TextView text = customView.findViewById(R.id.toast_text);
                        text.setText("Alarm currently disabled. Enable Use Exact ALarm Permission in app setting.");

                        toast.setView(customView);
                    }
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    Intent in = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    in.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(in);
                }
            }
        } else {
            // You have permission
            exact_alarm_allowed = "allow";
            sd.savePref("exact_alarm_allowed", "allow");
        }

        // Restarts the 5-second cover loop that onPause stopped.
        adViewShowHide(true);
        // Cleared so that setChineseDate reads the holiday file again and picks up a changed
        // country.
        holidayJson = new JSONObject();
        calendar.refreshView();
        // Resume always shows today's details, whatever curCal or the grid selection holds.
        Date gotDate = Calendar.getInstance().getTime();
        setChineseDate(gotDate);
        checkDateReminder();

        //Hide the notification bar
        removeNotificationBar();

        // From Android 8 a scheduled job does the background checks; older versions start
        // reminderService directly if it is not already running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (! Util.isJobServiceOn(this) ) {
                Util.scheduleJob(this);
            }
        }
        else {
            if (!isMyServiceRunning(reminderService.class)) {
                //on Pre Oreo only
                Intent i = new Intent(this, reminderService.class);
                startService(i);
            }
        }
    }

    /**
     * Returns the map's entries in ascending order of value. The comparator never returns 0, so
     * entries with equal values are all kept, where a TreeSet would otherwise drop one of them; a
     * newly added entry goes after any equal one already present. The values in mapAlarmDelay are
     * all different, so "Ringing" (0) comes first and "15 Minutes" (900) last.
     */
    static <K,V extends Comparable<? super V>>
    SortedSet<Map.Entry<K,V>> entriesSortedByValues(Map<K,V> map) {
        SortedSet<Map.Entry<K,V>> sortedEntries = new TreeSet<Map.Entry<K,V>>(
                new Comparator<Map.Entry<K,V>>() {
                    @Override public int compare(Map.Entry<K,V> e1, Map.Entry<K,V> e2) {
                        int res = e1.getValue().compareTo(e2.getValue());
                        return res != 0 ? res : 1; // Special fix to preserve items with equal values
                    }
                }
        );
        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }

    /**
     * These map menu titles to saved values. They are rebuilt in onPrepareOptionsMenu and looked
     * up in onOptionsItemSelected, so a title must match exactly, check mark included, to be
     * found.
     */
    private HashMap<String, String> CountryList = new HashMap<String, String>();
    private HashMap<String, String> AuspiciousList = new HashMap<String, String>();
    private Map<String, Integer> mapAlarmDelay = new HashMap<String, Integer>();
    /**
     * luckyData holds the luck file for the loaded year and luckLangData the label map.
     * loadLuckyData fills both, and each stays null if its asset cannot be read.
     */
    private JSONObject luckyData = null;
    private JSONObject luckLangData = null;

    /**
     * Rebuilds the whole menu on each prepare from the current preferences, so labels and check
     * marks follow the saved settings. Each toggle item offers the action that would change the
     * current value; for example, with start_day_of_week set to "sunday" the item offered turns
     * Sunday-first off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add("Find Specific Date");
        menu.add("Reminder List");
        menu.add("Zodiac Signs");
        menu.add("Festival List");

        //SubMenu Settings
        SubMenu SubMenuSettings = menu.addSubMenu(getResources().getString(R.string.settings));
        if (sd.getPref("start_day_of_week").equals("sunday")){
            SubMenuSettings.add(getResources().getString(R.string.disable_sunday_first));
        }
        else{
            SubMenuSettings.add(getResources().getString(R.string.enable_sunday_first));
        }
        if (sd.getPref("saturday_is_holiday").equals("yes")){
            SubMenuSettings.add(getResources().getString(R.string.disable_saturday_holiday));
        }
        else{
            SubMenuSettings.add(getResources().getString(R.string.enable_saturday_holiday));
        }
        if (sd.getPref("hide_sticky").equals("yes")){
            SubMenuSettings.add(getResources().getString(R.string.show_sticky));
        }
        else{
            SubMenuSettings.add(getResources().getString(R.string.hide_sticky));
        }

        //Alarm Duration Delay
        mapAlarmDelay.clear();
        mapAlarmDelay.put("Ringing", 0);
        mapAlarmDelay.put("5 Seconds", 5);
        mapAlarmDelay.put("10 Seconds", 10);
        mapAlarmDelay.put("20 Seconds", 20);
        mapAlarmDelay.put("30 Seconds", 30);
        mapAlarmDelay.put("40 Seconds", 40);
        mapAlarmDelay.put("50 Seconds", 50);
        mapAlarmDelay.put("1 Minute", 60);
        mapAlarmDelay.put("2 Minutes", 120);
        mapAlarmDelay.put("3 Minutes", 180);
        mapAlarmDelay.put("4 Minutes", 240);
        mapAlarmDelay.put("5 Minutes", 300);
        mapAlarmDelay.put("10 Minutes", 600);
        mapAlarmDelay.put("15 Minutes", 900);

        //Read saved alarm duration
        int keep_alarm = Integer.parseInt(sd.getPref("keep_alarm", "0"));

        //Display Sub Menu Keep Alarm for Seconds
        SubMenu SubMenuAlarmDelay = SubMenuSettings.addSubMenu("Alarm Sound Duration");
        // The loop walks a separate TreeSet, so changing the map's keys inside it is allowed. The
        // checked label replaces the plain one in the map so that picking the checked item still
        // finds its seconds; with keep_alarm at 30 the item reads "30 Seconds (✔)".
        for (Map.Entry<String, Integer> entry : entriesSortedByValues(mapAlarmDelay)) {
            if (entry.getValue() == keep_alarm){
                String k = entry.getKey();
                Integer v = entry.getValue();

                mapAlarmDelay.remove(entry.getKey());
                mapAlarmDelay.put(k+" (\u2714)", v);
                SubMenuAlarmDelay.add(k+" (\u2714)");
            }
            else{
                SubMenuAlarmDelay.add(entry.getKey());
            }
        }

        //Display Sub Menu Year Era
        String year_era = sd.getPref("year_era") + " Era";
        SubMenu SubMenuYearEra = SubMenuSettings.addSubMenu("Display Year ("+year_era+")");
        SubMenuYearEra.add("\u25c8 Huang Di Era"+(year_era.equals("Huang Di Era") ? " (\u2714)" : ""));
        SubMenuYearEra.add("\u25c8 Confucius Era"+(year_era.equals("Confucius Era") ? " (\u2714)" : ""));
        SubMenuYearEra.add("\u25c8 Current Era"+(year_era.equals("Current Era") ? " (\u2714)" : ""));

        // Only this file's country keys are used, to build the country list. The current year's
        // file is tried first, and a fixed year's file is the fallback when it is missing or
        // unreadable.
        JSONObject publicHolidaySelect = null;
        Boolean replaceWithCurrent = false;
        try {
            InputStream is = getApplicationContext().getAssets().open("public_holiday" + "/" + General.getCurrentDateTime("yyyy") + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json_str = new String(buffer, "UTF-8");
            JSONObject json_obj = new JSONObject(json_str);
            publicHolidaySelect = json_obj;
        } catch (IOException | JSONException e) {
            replaceWithCurrent = true;
        }
        if (replaceWithCurrent) {
            try {
                InputStream is = getApplicationContext().getAssets().open("public_holiday" + "/" + "2018" + ".json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String json_str = new String(buffer, "UTF-8");
                JSONObject json_obj = new JSONObject(json_str);
                replaceWithCurrent = false;
                publicHolidaySelect = json_obj;
            } catch (IOException | JSONException e) {
            }
        }

        //Select by Country
        String CountryCode = sd.getPref("CountryCode");
        // Country names come from Locale display names in the device language; an empty code shows
        // the Default label.
        SubMenu SubMenuCountry = SubMenuSettings.addSubMenu("Country ("+(!CountryCode.equals("") ? (new Locale("", CountryCode)).getDisplayCountry() : "\u2014\u2014\u2014 Default \u2014\u2014\u2014")+")");
        String keys_all[] = General.getJSONKeys(publicHolidaySelect);

        CountryList.clear();
        // Each "◈ <country>" label maps to its code, with a check mark on the saved one. The
        // Default label maps to "", and saving "" makes the next onCreate detect the country from
        // the network again.
        for (int x = 0 ; x < keys_all.length ; x++) {
            Locale loc = new Locale("", keys_all[x]);
            String isActive = "";
            if (CountryCode.equals(keys_all[x])){
                isActive = " (\u2714)";
            }
            String countryName = "\u25c8 "+loc.getDisplayCountry()+isActive;
            CountryList.put(countryName, keys_all[x]);
        }
        CountryList.put("\u2014\u2014\u2014 Default \u2014\u2014\u2014","");

        // TreeMap orders labels by character. The Default label begins with U+2014, which is lower
        // than the U+25C8 that starts every other label, so Default sorts first.
        TreeMap<String, String> sorted = new TreeMap<>(CountryList);
        // Display the TreeMap which is naturally sorted
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            SubMenuCountry.add(entry.getKey());
        }

        //Display Sub Menu Mark "Auspicious"
        String auspiciousName = sd.getPref("SelectedAuspicious");
        AuspiciousList.clear();
        JSONObject selectAuspiciousList = General.getJSONObject(luckLangData, "en");
        String selectAuspiciousListKeys[] = General.getJSONKeys(selectAuspiciousList);
        Pattern stringPattern = Pattern.compile("^(dog|pig|rat|ox|tiger|rabbit|dragon|snake|horse|sheep|monkey|rooster|east|north|south|west)$");

        for (int i = 0 ; i < selectAuspiciousListKeys.length ; i++){
            Matcher matcher = stringPattern.matcher(selectAuspiciousListKeys[i]);
            if (!matcher.matches()) {
                Boolean isActive = auspiciousName.equals(selectAuspiciousListKeys[i]);
                String AuspiciousName = (isActive ? " (\u2714)" : "");
                AuspiciousName = "\u25c8 "+General.getJSONString(selectAuspiciousList, selectAuspiciousListKeys[i]).trim()+AuspiciousName;
                AuspiciousList.put(AuspiciousName,selectAuspiciousListKeys[i]);
            }
        }

        //SubMenu Auspicious
        SubMenu SubMenuAuspicious = menu.addSubMenu("Mark Auspicious");
        // "Don't Mark" maps to "", which clears the saved choice; like Default above, it sorts
        // ahead of the "◈" labels.
        AuspiciousList.put("\u2014 Don't Mark \u2014","");
        TreeMap<String, String> sorted2 = new TreeMap<>(AuspiciousList);
        // Display the TreeMap which is naturally sorted
        for (Map.Entry<String, String> entry : sorted2.entrySet()) {
            SubMenuAuspicious.add(entry.getKey());
        }

        menu.add(getResources().getString(R.string.menu_rate_app));
        menu.add(getResources().getString(R.string.menu_share_app));
        menu.add(getResources().getString(R.string.menu_upgrade_app));
        menu.add("Privacy Policy");
        menu.add("Support & Contact");
        menu.add("About App");

        invalidateOptionsMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Opens url in whichever app handles ACTION_VIEW for it.
     */
    public void OpenURL(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Dispatches on the item title, because items are added without ids: fixed labels are checked
     * first, then the three label maps. Settings that affect the grid layout or the holiday source
     * save and restart, the alarm duration only saves, and an auspicious choice redraws through
     * setCalendar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().equals("About App")) {
            // This version text is reused in the email body and in the chat message below.
            String AppInfo = getResources().getString(R.string.app_name) + " - Ver 2.5 (107)" + "\n\n";
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(true);
            alertDialog.setTitle("About App");
            alertDialog.setMessage(getResources().getString(R.string.app_name) + "\n" +
                    "Developer: Example Studio" + "\n" +
                    "Version: 2.5 (107)" + "\n\n" +
                    "Email: support@mail.example\n" +
                    "Whatsapp: +10000000000\n\n"
            );

            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Email", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intE = new Intent(Intent.ACTION_SENDTO);
                    String uriText =
                        "mailto:" + "support@mail.example" +
                            "?subject=" + "Hi Example Support!" +
                            "&body=" + AppInfo;
                    Uri uri = Uri.parse(uriText);
                    intE.setData(uri); //only email apps should handle this

                    startActivity(intE);
                    dialog.dismiss();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Whatsapp", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        String mobile = "10000000000";
                        String url = "https://api.whatsapp.com/send?phone=" + URLEncoder.encode(mobile, "UTF-8") + "&text=" + URLEncoder.encode("Hi Example Support!"+"\n"+AppInfo, "UTF-8");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException | UnsupportedEncodingException e) {
                        String smsNumber = "10000000000";
                        Uri smsUri = Uri.parse("smsto:" + smsNumber);
                        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
                        intent.putExtra("sms_body", "Hi Example Support!");
                        startActivity(intent);
                    }

                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        else if (item.getTitle().equals("Privacy Policy")) {
            String url_privacy = "https://support.example/privacy-policy/chinese-lunar-calendar-limited.html";
            OpenURL(url_privacy);
        }
        else if (item.getTitle().equals("Support & Contact")) {
            String url_support = "https://support.example/support.php";
            OpenURL(url_support);
        }
        else if (item.getTitle().equals("Find Specific Date")) {
            clickToChangeDate();
        }
        else if (item.getTitle().equals("Reminder List")) {
            Intent sub_activity = new Intent(MainActivity.this, ReminderList.class);
            startActivity(sub_activity);
        }
        else if (item.getTitle().equals("Festival List")) {
            Intent sub_activity = new Intent(MainActivity.this, Festival.class);
            startActivity(sub_activity);
        }
        else if (item.getTitle().equals("Zodiac Signs")) {
            Intent sub_activity = new Intent(MainActivity.this, ZodiacSign.class);
            startActivity(sub_activity);
        }
        else if (item.getTitle().equals(getResources().getString(R.string.menu_rate_app))) {
            RateAppDialog();
        }
        else if (item.getTitle().equals(getResources().getString(R.string.menu_share_app))) {
            ShareAppDialog();
        }
        else if (item.getTitle().equals(getResources().getString(R.string.menu_upgrade_app))) {
            UpgradeAppDialog();
        }
        else if (item.getTitle().equals(getResources().getString(R.string.enable_sunday_first))) {
            sd.savePref("start_day_of_week", "sunday");
            restartApplication();
        }
        else if (item.getTitle().equals(getResources().getString(R.string.disable_sunday_first))) {
            sd.savePref("start_day_of_week", "monday");
            restartApplication();
        }
        else if (item.getTitle().equals(getResources().getString(R.string.enable_saturday_holiday))) {
            sd.savePref("saturday_is_holiday", "yes");
            restartApplication();
        }
        else if (item.getTitle().equals(getResources().getString(R.string.disable_saturday_holiday))) {
            sd.savePref("saturday_is_holiday", "no");
            restartApplication();
        }
        else if (item.getTitle().equals(getResources().getString(R.string.show_sticky))) {
            sd.savePref("hide_sticky", "");
            makeStickyDateNotification();
        }
        else if (item.getTitle().equals(getResources().getString(R.string.hide_sticky))) {
            sd.savePref("hide_sticky", "yes");
            removeStickyNotification();
        }
        else if (item.getTitle().equals("\u25c8 Huang Di Era"+(" (\u2714)")) || item.getTitle().equals("\u25c8 Huang Di Era")) {
            sd.savePref("year_era", "Huang Di");
            restartApplication();
        }
        else if (item.getTitle().equals("\u25c8 Confucius Era"+(" (\u2714)")) || item.getTitle().equals("\u25c8 Confucius Era")) {
            sd.savePref("year_era", "Confucius");
            restartApplication();
        }
        else if (item.getTitle().equals("\u25c8 Current Era"+(" (\u2714)")) || item.getTitle().equals("\u25c8 Current Era")) {
            sd.savePref("year_era", "Current");
            restartApplication();
        }
        else if (CountryList.containsKey(item.getTitle())) {
            // Saves the mapped code, or "" for Default, and restarts so onCreate reads it and the
            // holiday data is rebuilt.
            sd.savePref("CountryCode", CountryList.get(item.getTitle()));
            restartApplication();
        }
        else if (mapAlarmDelay.containsKey(item.getTitle())) {
            // Stores the seconds as text; both "1 Minute" and "1 Minute (✔)" save "60".
            sd.savePref("keep_alarm", String.valueOf(mapAlarmDelay.get(item.getTitle())));
        }
        else if (AuspiciousList.containsKey(item.getTitle())) {
            // Saves the label key, or "" for Don't Mark, and then redraws the curCal day without a
            // restart.
            sd.savePref("SelectedAuspicious", AuspiciousList.get(item.getTitle()));
            setCalendar();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes this instance and starts the launcher intent, so a fresh MainActivity runs onCreate
     * with the new preferences; the in-memory permission counters start again as well.
     */
    public void restartApplication(){
        finish();
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Looks for serviceClass among the running services by class name; only the pre-Oreo path in
     * onResume uses it.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels the reminder notification, if one is posted.
     */
    public void removeNotificationBar(){
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        nMgr.cancel(MyNotification.REMINDER_ID);
    }

    /**
     * Shows the reminder bar when an active reminder is due at the current hour and minute. Each
     * pref key starting with "reminder-" holds a JSON reminder, and status "1" marks it active.
     * Its "day" and "month" are compared with the lunar date that common.getChineseDate returns
     * for remind_at, and "-" takes that date's own value, so it always matches.
     */
    public void checkDateReminder(){
        LinearLayout reminderBar = findViewById(R.id.reminderBar);
        // Hidden first, so a bar from an earlier check does not stay up.
        reminderBar.setVisibility(View.GONE);
        String[] reminder_list = sd.getAllKeys();
        for (int i = 0; i < reminder_list.length; i++) {
            String pref_data = reminder_list[i];
            JSONObject reminder_data = null;

            if (pref_data.startsWith("reminder-")) {
                //get data
                reminder_data = General.loadJSONFromString(sd.getPref(pref_data));

                if(General.getJSONString(reminder_data, "status").equals("1")) {
                    int[] lunarDate = common.getChineseDate(Integer.parseInt(General.getJSONString(reminder_data, "remind_at")));
                    String remind_hour = General.getJSONString(reminder_data, "remind_hour");
                    // remind_hour is "H:M"; a value of "7:30" matches only while the clock reads
                    // 07:30.
                    String future_time[] = remind_hour.split(":");
                    int future_hour = Integer.parseInt(future_time[0]);
                    int future_minute = Integer.parseInt(future_time[1]);
                    if (common.getCurrentHour() == future_hour && common.getCurrentMinute() == future_minute) {
                        String pSave_day = General.getJSONString(reminder_data, "day");
                        String pSave_month = General.getJSONString(reminder_data, "month");
                        int save_day = lunarDate[0];
                        int save_month = lunarDate[1];
                        if (!pSave_day.equals("-")) {
                            save_day = Integer.parseInt(pSave_day);
                        }
                        if (!pSave_month.equals("-")) {
                            save_month = Integer.parseInt(pSave_month);
                        }

                        if (lunarDate[0] == save_day && lunarDate[1] == save_month) {
                            // Uses the same year, month and day text format as the main date line
                            // in setChineseDate.
                            String chineseDate = lunarDate[2] + getResources().getString(R.string.year) + " " + lunarDate[1] + getResources().getString(R.string.month) + " " + lunarDate[0] + getResources().getString(R.string.day);
                            TextView reminderDateView = findViewById(R.id.showdate2);
                            reminderDateView.setText(chineseDate);
                            String festival = getResources().getString(R.string.reminder) + " : " + General.getJSONString(reminder_data, "name");
                            TextView reminderNameView = findViewById(R.id.showFestival2);
                            reminderNameView.setText(festival);
                            reminderBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the grid's arguments (current month and year, swipe, six-week rows, first weekday
     * from start_day_of_week, dark theme), puts the fragment into R.id.calendarView and attaches
     * the listener. The first weekday is read only here, which is why changing it restarts the
     * activity.
     */
    public void initializeCalendar() {
        if (calendar != null) {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // Calendar months run from 0 to 11, while Caldroid's "month" argument runs from 1 to
            // 12.
            args.putInt("month", cal.get(Calendar.MONTH) + 1);
            args.putInt("year", cal.get(Calendar.YEAR));
            args.putBoolean("enableSwipe", true);
            args.putBoolean("sixWeeksInCalendar", true);

            if (sd.getPref("start_day_of_week").equals("sunday")){
                args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.SUNDAY);
            }
            else{
                args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
            }
            args.putInt(CaldroidFragment.THEME_RESOURCE, R.style.CaldroidDefaultDark);

            calendar.setArguments(args);
        }

        FragmentTransaction t = getSupportFragmentManager()
                .beginTransaction();
        t.replace(R.id.calendarView, calendar);
        t.commit();

        // Setup listener
        final CaldroidListener listener = new CaldroidListener() {
            // Tapping a day makes it the only selection and updates the panels; curCal is left
            // unchanged.
            @Override
            public void onSelectDate(Date date, View view) {
                calendar.clearSelectedDates();
                calendar.setSelectedDate(date);
                calendar.refreshView();
                OpenAds();
                setChineseDate(date);

                // A non-empty view tag is shown as a toast, with each " (" moved to a new line so
                // bracketed parts sit on their own line.
                if (view.getTag() != null && !view.getTag().toString().equals("")){
                    Context context = getApplicationContext();

                    CharSequence text = view.getTag().toString().replace(" (", "\n(");
                    int duration = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;

                    toast = Toast.makeText(context, text, duration);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View customView = inflater.inflate(R.layout.custom_toast, null);

                        TextView textView = customView.findViewById(R.id.toast_text);
                        textView.setText(text.toString().trim());

                        toast.setView(customView);
                    }
                    toast.setGravity(Gravity.CENTER, 0, 0);

                    // Before API 30 the message in the default toast view is centred as well.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        TextView toastTV = toast.getView().findViewById(android.R.id.message);
                        if (toastTV != null) {
                            toastTV.setGravity(Gravity.CENTER);
                        }
                    }
                    toast.show();

                    // Before API 28 the short toast is shown again every second for 4 seconds,
                    // which keeps it on screen longer.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        new CountDownTimer(4000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                toast.show();
                            }

                            @Override
                            public void onFinish() {
                                toast.show();
                            }
                        }.start();
                    }
                }
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // Removes the "calendar_data" pref each time the visible month changes.
                sd.removePref("calendar_data");
            }

            // A long press opens the notes screen for that day and passes the Date as an extra.
            @Override
            public void onLongClickDate(Date date, View view) {
                OpenAds();
                Intent intent = new Intent(that, NotesActivity.class);
                intent.putExtra("date", date);
                that.startActivity(intent);
            }

        };

        // Setup Caldroid
        calendar.setCaldroidListener(listener);

    }

    /**
     * Loads the label map once and reads the luck file for year on every call. A read or parse
     * failure leaves the field null, which setChineseDate treats as having no luck data.
     */
    public void loadLuckyData(String year){
        if(luckLangData == null){
            try {
                InputStream is = getAssets().open("lucky/map.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String json_str = new String(buffer, "UTF-8");
                JSONObject json_obj = new JSONObject(json_str);
                luckLangData = json_obj;
            } catch (IOException | JSONException e) {
                luckLangData = null;
            }
        }

        try {
            InputStream is = getAssets().open("lucky/"+year+".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json_str = new String(buffer, "UTF-8");
            JSONObject json_obj = new JSONObject(json_str);
            luckyData = json_obj;
        } catch (IOException | JSONException e) {
            luckyData = null;
        }
    }

    /**
     * Composes everything shown for date: the lunar date line and zodiac picture, the luck panel,
     * and the festival panel with its background picture. The luck panel holds clash details,
     * auspicious and inauspicious activities and times, holiday and reminder lines, and then the
     * BaZi HTML. The festival panel holds the lunar festival, solstice, public holiday and
     * reminders. Both panels are built as text with newlines, which become <br/> before
     * Html.fromHtml, because HTML would fold them into spaces.
     */
    public void setChineseDate(Date date){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        String luckInfo = "";
        String baziLuck = BaZi.getHTMLBazi(c, this.getBaseContext());
        // lunarDate holds the day, month and year at indexes 0, 1 and 2; index 3 picks the zodiac
        // picture.
        int[] lunarDate = common.getChineseDate(c);
        String chineseDate = lunarDate[2] + getResources().getString(R.string.year) + " " + lunarDate[1] + getResources().getString(R.string.month) + " " + lunarDate[0] + getResources().getString(R.string.day);
        TextView dateView = findViewById(R.id.showdate);
        dateView.setText(chineseDate);
        int zodiacPictureID = def.chineseZodiacPicture(lunarDate[3]);
        ImageView zodiacPicture = findViewById(R.id.zodiacPicture);
        zodiacPicture.setBackgroundResource(zodiacPictureID);

        // Zero-padded so the strings match asset keys: month 3 and day 7 become "03" and "07",
        // giving the holiday key "03-07".
        String year = String.format("%04d", c.get(Calendar.YEAR));
        String month = String.format("%02d", c.get(Calendar.MONTH) + 1);
        String day = String.format("%02d", c.get(Calendar.DATE));

        JSONObject adminHolidayJson = holidayJson;

        //------ Load Lucky info --------#
        if(luckyData==null) {
            loadLuckyData(year);
        }
        else{
            if(!luckyData.has(year)){
                loadLuckyData(year);
            }
        }

        // Each year's holiday file is read once per cache. If it has no entry for CountryCode,
        // nothing is stored and the file is read again on the next call for that year.
        if(!adminHolidayJson.has(year)) {
            try {
                InputStream is = getAssets().open("public_holiday" + "/" + year + ".json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String json_str = new String(buffer, "UTF-8");
                JSONObject json_obj = new JSONObject(json_str);

                if (json_obj.has(CountryCode)) {
                    adminHolidayJson.put(year, json_obj.getJSONObject(CountryCode));
                }
            } catch (IOException | JSONException e) {
            }
        }

        String ownHoliday = "";
        String ownHolidayText = "";
        if (adminHolidayJson.has(year)) {
            JSONObject holiday_json = null;
            try {
                holiday_json = adminHolidayJson.getJSONObject(year);

                // ownHoliday feeds the festival panel and ownHolidayText feeds the luck panel.
                String check_date = month + "-" + day;
                if (holiday_json.has(check_date)) {
                    ownHoliday = holiday_json.getString(check_date);
                    ownHolidayText = "<font color=red><b>Public Holiday : <i>"+holiday_json.getString(check_date)+"</i></b></font>\n\n";
                }
            } catch (Exception e) {
            }
        }
        //------ End Lucky info --------#

        String festival_reminder = "";
        // Uses the same reminder matching as checkDateReminder, but without the time check and
        // against the shown day's lunar date; all matches are joined with " & ".
        String[] reminder_list = sd.getAllKeys();
        for (int i = 0; i < reminder_list.length; i++) {
            String pref_data = reminder_list[i];
            JSONObject reminder_data = null;

            if (pref_data.startsWith("reminder-")) {
                //get data
                reminder_data = General.loadJSONFromString(sd.getPref(pref_data));

                if(General.getJSONString(reminder_data, "status").equals("1")) {
                    String pSave_day = General.getJSONString(reminder_data, "day");
                    String pSave_month = General.getJSONString(reminder_data, "month");
                    int save_day = lunarDate[0];
                    int save_month = lunarDate[1];
                    if (!pSave_day.equals("-")) {
                        save_day = Integer.parseInt(pSave_day);
                    }
                    if (!pSave_month.equals("-")) {
                        save_month = Integer.parseInt(pSave_month);
                    }

                    if (lunarDate[0] == save_day && lunarDate[1] == save_month) {
                        if (!festival_reminder.equals("")){
                            festival_reminder += " & ";
                        }
                        festival_reminder += General.getJSONString(reminder_data, "name");
                    }
                }
            }
        }

        if(!festival_reminder.equals("")){
            ownHolidayText += "<font color=\"#3f8b1e\"><b>Reminders : <i>"+festival_reminder.trim()+"</i></b></font>\n\n";
        }

        JSONObject dayData = null;

        // luckyData is keyed by year, then month, then day. Each day holds activity keys in b and
        // s for the auspicious and inauspicious lists, time ranges in j and k, and a clash object
        // c with keys z and d. Keys are turned into text through the "en" object of luckLangData,
        // and keys without a label are skipped.
        if (luckyData != null) {
            JSONObject jsonData = General.getJSONObject(luckyData, year);
            jsonData = General.getJSONObject(jsonData, month);
            dayData = General.getJSONObject(jsonData, day);

            JSONArray b = General.getJSONArray(dayData, "b");
            JSONArray s = General.getJSONArray(dayData, "s");
            JSONArray j = General.getJSONArray(dayData, "j");
            JSONArray k = General.getJSONArray(dayData, "k");

            JSONObject clash = General.getJSONObject(dayData, "c");
            String zodiac = General.getJSONString(clash, "z").trim();
            String direction = General.getJSONString(clash, "d").trim();
            jsonData = General.getJSONObject(luckLangData, "en");

            // The clash block appears when either part is present.
            if ( !(zodiac.equals("") && direction.equals("")) ){
                luckInfo += "<b>CLASH"+" "+"</b>:\n";
                if (!zodiac.equals("")){
                    luckInfo += "\u00bb "+"Zodiac"+" "+General.getJSONString(jsonData, zodiac).trim()+"\n";
                }
                if (!direction.equals("")){
                    luckInfo += "\u00bb "+"Evil"+" "+General.getJSONString(jsonData, direction).trim()+"\n";
                }
                luckInfo += "\n";
            }

            ArrayList<String> temp = new ArrayList<String>();
            if(b.length()>0){
                temp.clear();
                for(int i = 0 ; i < b.length() ; i++){
                    String selData = General.getJSONString(jsonData, General.getJSONString(b, i)).trim();
                    if (!selData.equals("")){
                        temp.add(selData);
                    }
                }

                if(temp.size()>0) {
                    // Sorted alphabetically by display text.
                    Collections.sort(temp);
                    luckInfo += "<b>" + "AUSPICIOUS DAY FOR" + " :</b>\n";
                    for (int i = 0; i < temp.size(); i++) {
                        luckInfo += "\u00bb " + temp.get(i).trim() + "\n";
                    }
                    luckInfo += "\n";
                }
            }

            if(s.length()>0){
                temp.clear();
                for(int i = 0 ; i < s.length() ; i++){
                    String selData = General.getJSONString(jsonData, General.getJSONString(s, i)).trim();
                    if (!selData.equals("")){
                        temp.add(selData);
                    }
                }

                if(temp.size()>0) {
                    Collections.sort(temp);
                    luckInfo += "<b>" + "INAUSPICIOUS DAY FOR" + " :</b>\n";
                    for (int i = 0; i < temp.size(); i++) {
                        luckInfo += "\u00bb " + temp.get(i).trim() + "\n";
                    }
                    luckInfo += "\n";
                }
            }

            String lj = "";
            if (j.length()>0){
                for(int i = 0 ; i < j.length() ; i++){
                    if(!General.getJSONString(j, i).trim().equals("")) {
                        // Each time range is "H:M-H:M", padded to two digits per part, so
                        // "9:5-11:0" becomes "09:05 - 11:00".
                        String[] pjdata = General.getJSONString(j, i).split("-");
                        String[] pjdata1 = pjdata[0].split(":");
                        pjdata1[0] = String.format("%02d", Integer.parseInt(pjdata1[0]));
                        pjdata1[1] = String.format("%02d", Integer.parseInt(pjdata1[1]));
                        pjdata[0] = TextUtils.join(":", pjdata1);
                        pjdata1 = pjdata[1].split(":");
                        pjdata1[0] = String.format("%02d", Integer.parseInt(pjdata1[0]));
                        pjdata1[1] = String.format("%02d", Integer.parseInt(pjdata1[1]));
                        pjdata[1] = TextUtils.join(":", pjdata1);

                        lj += "\u00bb " + TextUtils.join(" - ", pjdata) + "\n";
                    }
                }
                lj = lj.trim();
                if(!lj.equals("")) {
                    luckInfo += "<b>AUSPICIOUS TIME :</b>\n"+lj+"\n\n";
                }
            }

            lj = "";
            if (k.length()>0){
                for(int i = 0 ; i < k.length() ; i++){
                    if(!General.getJSONString(k, i).trim().equals("")) {
                        String[] pjdata = General.getJSONString(k, i).split("-");
                        String[] pjdata1 = pjdata[0].split(":");
                        pjdata1[0] = String.format("%02d", Integer.parseInt(pjdata1[0]));
                        pjdata1[1] = String.format("%02d", Integer.parseInt(pjdata1[1]));
                        pjdata[0] = TextUtils.join(":", pjdata1);
                        pjdata1 = pjdata[1].split(":");
                        pjdata1[0] = String.format("%02d", Integer.parseInt(pjdata1[0]));
                        pjdata1[1] = String.format("%02d", Integer.parseInt(pjdata1[1]));
                        pjdata[1] = TextUtils.join(":", pjdata1);

                        lj += "\u00bb " + TextUtils.join(" - ", pjdata) + "\n";
                    }
                }
                lj = lj.trim();
                if(!lj.equals("")) {
                    luckInfo += "<b>INAUSPICIOUS TIME :</b>\n"+lj+"\n\n";
                }
            }

            // The heading with the Gregorian and lunar dates, and the holiday and reminder lines,
            // are added only when some luck text exists. Without luck data, those lines appear
            // only in the festival panel.
            luckInfo = luckInfo.trim();
            if(!luckInfo.equals("")) {
                luckInfo = "<b>" + Integer.parseInt(day)+" "+monthsName[Integer.parseInt(month)]+" "+year+" (<i>"+chineseDate+"</i>)</b>\n\n" +ownHolidayText+luckInfo;
                luckInfo = luckInfo.replaceAll("\n", "<br/>\n");
            }
        }

        // The BaZi HTML is appended in every case, after the <br/> conversion, since it is already
        // HTML.
        if (!baziLuck.equals("")){
            luckInfo += "<br>\n" + baziLuck;
        }

        if(!luckInfo.equals("")) {
            Spanned Result;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                Result = Html.fromHtml(luckInfo, Html.FROM_HTML_MODE_LEGACY);
            } else {
                Result = Html.fromHtml(luckInfo);
            }

            tvLuck.setText(Result);
            tvLuck.setVisibility(View.VISIBLE);
        }
        else{
            tvLuck.setText("");
            tvLuck.setVisibility(View.GONE);
        }

        // Festivals are keyed "day-month" in lunar numbers, and the solstice text goes on a second
        // line. Trimming turns a day with neither into "".
        String festival = General.getJSONString(def.festival, lunarDate[0] + "-" + lunarDate[1]) + "\n" + common.getTodaySolstice(this, c);
        festival = festival.trim();
        textInfoExtra = "";
        // A day without a festival shows no festival picture.
        findViewById(R.id.mainLayout).setBackgroundResource(0);
        if (!festival.equals("") || !ownHoliday.equals("") || !festival_reminder.equals("")) {
            String message = "";

            if (!festival.equals("")) {
                // " & " separates several festivals on one day. Each becomes its own line here,
                // and in the share text each becomes a "*- ...*" line.
                message = festival.replace(" & ", "\n");

                textInfoExtra += "Today's Festival :\n";
                textInfoExtra += "*- " + festival.replace(" & ", "*\n*- ") + "*\n\n";

                int picture = R.drawable.festival;
                if (!General.getJSONString(def.festival, "pic-" + lunarDate[0] + "-" + lunarDate[1]).equals("")) {
                    // A "pic-day-month" entry holds a drawable id as text, and that drawable
                    // replaces the default festival picture.
                    picture = Integer.parseInt(General.getJSONString(def.festival, "pic-" + lunarDate[0] + "-" + lunarDate[1]));
                }

                RelativeLayout mainLayout = findViewById(R.id.mainLayout);
                mainLayout.setBackgroundResource(picture);
            }

            if(!ownHoliday.equals("")) {
                if(!message.equals("")) {
                    message += "<small>\n\n</small>";
                }
                message += "<font color=\"#ff0000\"><small>Public Holiday : <i>"+ownHoliday + "</i></small></font>";
            }
            if(!festival_reminder.equals("")){
                if(!message.equals("")) {
                    message += "<small>\n\n</small>";
                }
                message += "<font color=\"#3f8b1e\"><small>Reminders : <i>"+festival_reminder + "</i></small></font>";
            }
            message = message.replaceAll("\n", "<br/>\n");
            Spanned finalResult = null;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                finalResult = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
            } else {
                finalResult = Html.fromHtml(message);
            }

            // The share header is added only when a festival exists, so days with only a holiday
            // or a reminder have no share text.
            if(!textInfoExtra.equals("")) {
                //Simple line
                textInfoExtra = "*" + Integer.parseInt(day)+" "+monthsName[Integer.parseInt(month)]+" "+year + "*\n" + "*"+chineseDate+"*\n\n" + textInfoExtra;
            }

            textInfo.setText(finalResult);
            textInfo.setVisibility(View.VISIBLE);

        } else {
            textInfoExtra = "";
            textInfo.setText("");
            textInfo.setVisibility(View.GONE);
        }
        // Must run last: it may hide tvLuck behind its title again after the lines above made it
        // visible.
        ShowHideLuckyInfo();
    }

    /**
     * Opens the store page through the market scheme and falls back to the web page when no app
     * handles that; after the launch, rate_my_app is set so the automatic prompt in onCreate
     * stops.
     */
    public void RateApp() {
        Uri uri = Uri.parse("market://details?id=" + getBaseContext().getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName())));
        }
        sd.savePref("rate_my_app", "yes");
    }

    /**
     * The positive button leads to RateApp and the negative one only dismisses; for the automatic
     * prompt, onCreate sets rate_my_app itself right after showing this.
     */
    public void RateAppDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(true);
        alertDialog.setTitle(getResources().getString(R.string.info_rate_app_title));
        alertDialog.setMessage(getResources().getString(R.string.info_rate_app_desc));

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.rate_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.rate_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RateApp();
            }
        });
        alertDialog.show();
    }

    /**
     * Shares a text message plus the store link through the system chooser.
     */
    public void ShareApp() {
        String textToSend = getResources().getString(R.string.info_share_app_data)+"\n\n";
        String appPackageName = "https://play.google.com/store/apps/details?id=" + getBaseContext().getPackageName();
        textToSend += appPackageName;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share Using :"));
    }

    public void ShareAppDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(true);
        alertDialog.setTitle(getResources().getString(R.string.info_share_app_title));
        alertDialog.setMessage(getResources().getString(R.string.info_share_app_desc));

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.share_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.share_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ShareApp();
            }
        });
        alertDialog.show();
    }

    /**
     * Uses the same market-then-web launch as RateApp, but for a fixed package rather than this
     * app's own.
     */
    public void UpgradeApp() {
        Uri uri = Uri.parse("market://details?id=com.lorvatia.lunarcalendar");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lorvatia.lunarcalendar")));
        }
    }

    public void UpgradeAppDialog()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(true);
        alertDialog.setTitle(getResources().getString(R.string.info_upgrade_app_title));
        alertDialog.setMessage(getResources().getString(R.string.info_upgrade_app_desc));

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.upgrade_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.upgrade_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                UpgradeApp();
            }
        });
        alertDialog.show();
    }

    /**
     * Both sticky helpers build a new MyNotification each time; the caller saves the hide_sticky
     * pref first.
     */
    public void removeStickyNotification() {
        (new MyNotification(this)).removeStickyNotification();
    }

    private void makeStickyDateNotification() {
        (new MyNotification(this)).makeStickyDateNotification();
    }

}
