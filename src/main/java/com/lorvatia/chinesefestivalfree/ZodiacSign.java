/*
 * Shows the twelve Chinese zodiac signs as rows, with the current Chinese year's sign first, and
 * fills each row with the date ranges of that sign's years. onResume calls showZodiac, which
 * inflates the rows, stores their view IDs, clears their text and starts CalculateDate. That
 * worker computes or reads the cached "zodiac-year-" and "zodiac-id-" preferences, appends each
 * range to zodiacs and messages mHandler, whose setTextOfYear redraws the row on the main thread.
 * The reset menu item clears that cache and rebuilds the rows. A banner ad is kept covered for a
 * while after each click.
 */
package com.lorvatia.chinesefestivalfree;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.lorvatia.chinesefestivalfree.support.Default;
import com.lorvatia.chinesefestivalfree.support.General;
import com.lorvatia.chinesefestivalfree.support.SaveData;
import com.lorvatia.chinesefestivalfree.support.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ZodiacSign extends AppCompatActivity {
    private AdView mAdView;
    private ImageView mAdViewCover;
    public SaveData sd = new SaveData(ZodiacSign.this);
    public Default def = new Default(ZodiacSign.this);
    public LinearLayout mainDiv;
    /**
     * Accumulated range text for each sign, indexed by the value of def.chineseZodiacMod (0 to
     * 11). CalculateDate appends " >start-to-end" pieces and setTextOfYear formats them. The array
     * is also the lock shared by showZodiac and CalculateDate.
     */
    public String[] zodiacs = new String[12];
    /**
     * View ID of the row for each sign, set by showZodiac, so setTextOfYear can find the row from
     * the sign number carried in a message.
     */
    public int[] IDs = new int[12];
    // The running calculation, cancelled when showZodiac starts another.
    private CalculateDate calculateDate;
    /**
     * Set only by onAdLoaded; until then adViewShowHide leaves the cover as it is and just keeps
     * its loop running.
     */
    private boolean adViewLoaded = false;
    private int adViewDelayMinutes = Default.adViewDelayMinutes;
    private Handler adViewHandler = null;


    /**
     * Shows or hides the cover over the ad based on the time since the last recorded click, and
     * with loop true reposts itself every 5 seconds. For example, with a delay of 5 minutes the
     * threshold is 300 seconds, so a click 200 seconds ago keeps the cover visible and one 301
     * seconds ago hides it.
     */
    public void adViewShowHide(boolean loop){
        //once the ad is loaded, keep it covered until the delay after the last ad click has passed
        if(adViewLoaded) {
            long CurrentTimeMilis = General.getCurrentTimeMilis();

            long LastClickAds = 0;
            String LastClickAdsStr = sd.getPref("save_ads_clicked_time");
            // An empty preference means no click was recorded. Storing "0" makes the key exist,
            // and with LastClickAds at 0 the elapsed time is the whole current time value.
            if(!LastClickAdsStr.equals("")){
                LastClickAds = Long.parseLong(LastClickAdsStr);
            }
            else{
                sd.savePref("save_ads_clicked_time","0");
            }
            double secondsElapsed = (CurrentTimeMilis - LastClickAds) / 1000.0;
            if(secondsElapsed > (adViewDelayMinutes * 60)){
                mAdViewCover.setVisibility(View.GONE);
            }
            else{
                mAdViewCover.setVisibility(View.VISIBLE);
            }
        }

        // One Handler is reused for every repost so removeAdHandler can drop all pending runs with
        // a single call; onPause stops the loop and onResume starts it again.
        if(loop){
            if(adViewHandler == null) adViewHandler=new Handler();
            adViewHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adViewShowHide(true);
                }
            }, 5000);
        }
    }

    /**
     * Relies on adViewHandler having been created by a looping adViewShowHide call; onResume makes
     * that call, and onPause, which calls this, only runs after onResume.
     */
    public void removeAdHandler(){
        adViewHandler.removeCallbacksAndMessages(null);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme style is applied before super.onCreate and setContentView so the layout is
        // inflated with it on Android 15 and later.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, /* force */ false);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zodiac_sign);
        setTitle(getResources().getString(R.string.chinese_zodiac));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.icon_zodiacs);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("24A0118DB1B3B5B2C359249EABF3E481");
        testDeviceIds.add("E640DBE2E8A619378EFD915B84CADC59");

        // Initialization completion is not awaited; the ad request below is made right away.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Requests from the listed device IDs are served as test ads.
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Applies the cover state once without starting a second loop, since onResume
                // already runs the 5-second one.
                adViewLoaded = true;
                adViewShowHide(false);
            }
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // The click time is stored as a decimal string of milliseconds, the form
                // adViewShowHide parses, and the cover goes up at once instead of waiting for the
                // next 5-second check.
                long CurrentTimeMilis = General.getCurrentTimeMilis();
                sd.savePref("save_ads_clicked_time", ""+CurrentTimeMilis);
                mAdViewCover.setVisibility(View.VISIBLE);
            }
        });
        mAdViewCover = findViewById(R.id.adViewCover);
        // Setting a click listener makes the cover clickable, so taps that land on it are consumed
        // while it is visible.
        mAdViewCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //by pass on click
            }
        });
        // Hidden until an ad loads; after that only adViewShowHide and onAdClicked change it.
        mAdViewCover.setVisibility(View.GONE);

        mainDiv = findViewById(R.id.mainDiv);
        sd = new SaveData(ZodiacSign.this);
        def = new Default(ZodiacSign.this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        removeAdHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both run on every resume, so returning to the screen restarts the ad loop and rebuilds
        // all rows with a fresh CalculateDate.
        adViewShowHide(true);
        showZodiac();
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The single item is matched by its title in onOptionsItemSelected, so both strings must
        // stay identical.
        menu.clear();
        menu.add("Reset / Recalculate");
        invalidateOptionsMenu();
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().equals("Reset / Recalculate")) {
            // The rows are replaced by a placeholder until recalculatedHandler calls showZodiac,
            // which clears mainDiv again before inflating.
            mainDiv.removeAllViews();
            TextView textView = new TextView(ZodiacSign.this);
            textView.setText(getResources().getString(R.string.recalculating));
            textView.setTextAppearance(ZodiacSign.this, android.R.style.TextAppearance_Medium);
            mainDiv.addView(textView);
            // The cached keys are deleted off the UI thread. recalculatedHandler then calls
            // showZodiac again on the main thread.
            new Recalculate().execute();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Deletes every cached start date and sign ID while leaving other preference keys, such as the
     * ad click time, so the next CalculateDate recomputes every year. Runs on the Recalculate
     * worker thread.
     */
    public void resetZodiacData(){
        String[] UserPreferenceKeys = sd.getAllKeys();
        for(int k=0; k<UserPreferenceKeys.length; k++) {
            String key = UserPreferenceKeys[k];
            if (key.startsWith("zodiac-year-") || key.startsWith("zodiac-id-")) {
                sd.removePref(key);
            }
        }
    }
    public void showZodiac(){
        mainDiv.removeAllViews();
        // Under the lock, so the old task appends nothing after the ranges are cleared below.
        synchronized (zodiacs) {
            if (calculateDate != null) calculateDate.cancel(false);
        }

        //-put the zodiac of the current date first-------
        int[] order = new int[12];

        String CurrentZodiacID = "0";
        // Finds the sign of today's Chinese year. The only match is i == z, so CurrentZodiacID
        // becomes z when z is 0 to 11 and otherwise stays "0".
        for(int i=0; i<zodiacs.length; i++){
            int[] ChineseDate = common.getChineseDate();
            int z = def.chineseZodiacMod(ChineseDate[3]);
            if(z == i){
                CurrentZodiacID = z+"";
                break;
            }
        }
        for(int i=0; i<zodiacs.length; i++) {
            // Rotates the order so the current sign comes first. For example, if the current sign
            // is 3, then order = [3,4,...,11,0,1,2].
            int position = i - Integer.parseInt(CurrentZodiacID);
            if(position < 0) position = position + 12;
            order[position] = i;
        }
        //---------------------------------------------------
        for(int i=0; i<12; i++){
            int sign = order[i];
            //-----------------------------------
            // LayoutInflater
            //-----------------------------------
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each row gets a new view ID from common.getViewID, recorded in IDs[sign], and
            // zodiacs[sign] is emptied so ranges from an earlier run are not kept.
            LinearLayout addView = (LinearLayout) inflater.inflate(R.layout.per_zodiac_sign, null);
            int id = common.getViewID();
            addView.setId(id);
            mainDiv.addView(addView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            IDs[sign] = id;
            zodiacs[sign] = "";
            //--------------------------------------
            TextView nameZodiac = addView.findViewById(R.id.nameZodiac);
            TextView infoZodiac = addView.findViewById(R.id.infoZodiac);

            ImageView imageView = addView.findViewById(R.id.zodiacPicture);
            nameZodiac.setText(getResources().getString(def.chineseZodiacStringIDByMod(sign)).toUpperCase());
            imageView.setBackgroundResource(def.chineseZodiacPictureByMod(sign));

            infoZodiac.setText("");
        }
        // Started only after every row exists and every text is reset, because the task's messages
        // index IDs and zodiacs.
        calculateDate = new CalculateDate();
        calculateDate.execute();
    }
    /**
     * Created with no Looper while the activity is constructed, so handleMessage runs on the main
     * thread; arg1 is the sign and arg2 is 1 for the current year.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            setTextOfYear(message.arg1,message.arg2);
        }
    };
    /**
     * Also bound to the main thread, so the rebuild after a reset touches views from the thread
     * that owns them.
     */
    public Handler recalculatedHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            showZodiac();
        }
    };

    /**
     * Redraws the whole accumulated text of one sign each time a year arrives, so the row grows as
     * CalculateDate goes on.
     */
    public void setTextOfYear(int zodiacsMod, int DisplayCurrent){
        View ViewChineseZodiacLayout = mainDiv.findViewById(IDs[zodiacsMod]);
        // A result posted before Reset removed the rows has no row to fill.
        if (ViewChineseZodiacLayout == null) return;
        LinearLayout addView = (LinearLayout)ViewChineseZodiacLayout;

        TextView infoZodiac = addView.findViewById(R.id.infoZodiac);
        LinearLayout boxZodiac = addView.findViewById(R.id.box_zodiac);
        //--------------------------------------------------------------------------
        String Text = zodiacs[zodiacsMod].trim();

        // Order matters: spaces between ranges become line breaks before dashes become spaces. For
        // example, " >01-Feb-2000-to-31-Jan-2001" trims to ">01-Feb-2000-to-31-Jan-2001", then
        // becomes ">01 Feb 2000 to 31 Jan 2001", then ">01 Feb 2000 - 31 Jan 2001", and finally a
        // bullet replaces ">".
        Text = Text.replaceAll(" ","\n");
        Text = Text.replaceAll("-"," ");
        Text = Text.replaceAll(" to "," - ");
        Text = Text.replaceAll(">","\u2022 ");
        //--------------------------------------------------------------------------
        infoZodiac.setText(Text);
        // The highlight is only ever added; rows from showZodiac are freshly inflated, so none
        // carries one over from an earlier run.
        if(DisplayCurrent == 1){
            boxZodiac.setBackgroundResource(R.drawable.highlight_background);
        }
        //--------------------------------------------------------------------------
    }

    /**
     * Clears the cache off the main thread, then messages recalculatedHandler to rebuild on the
     * main thread.
     */
    private class Recalculate extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            resetZodiacData();
            Message msg = Message.obtain();
            msg.what = 1;
            recalculatedHandler.sendMessage(msg);
            return null;
        }
    }
    /**
     * Walks the years from MaxYear down to MinYear, finding each year's lunar new year date and
     * sign. With CurrentYear 2024, MinYear is 2024 - 120 = 1904 and MaxYear is 2023 + 24 = 2047,
     * which is 144 years, listed newest first in each row.
     */
    private class CalculateDate extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... params) {
            //------------------------------------
            //init main
            //-----------------------------------
            int cyclesBack = 10;
            int cyclesForward = 2;
            int CurrentYear = common.getCurrentYear();
            int MinYear = CurrentYear - (12 * cyclesBack);
            int MaxYear = (CurrentYear - 1) + (12 * cyclesForward);

            for (int y = MaxYear; y >= MinYear; y--) {
                int ThisYear = y;
                int NextYear = y + 1;
                String StartDate = "";
                String EndDate = "";
                int ChineseYearMod = 0;
                //-------------------------------------------------------
                // ThisYear - Start Date
                //-------------------------------------------------------
                StartDate = sd.getPref("zodiac-year-" + ThisYear);
                // Year y's end comes from the cached start of y + 1, which the previous iteration
                // has just read or stored. After the first iteration (MaxYear) this key is
                // therefore already filled, unless that search found no day.
                EndDate = sd.getPref("zodiac-year-" + NextYear);

                if (EndDate.equals("")) {
                    Calendar calc = Calendar.getInstance();
                    // July 1 is surely past the new year, so its Chinese year gives that year's
                    // sign.
                    calc.set(NextYear, Calendar.JULY, 1);
                    int[] ChineseDate = common.getChineseDate(calc);
                    ChineseYearMod = def.chineseZodiacMod(ChineseDate[3]);

                    // Searches the 90 days after 1 January for lunar day 1 of month 1 in the same
                    // Chinese year found for 1 July. The day is added before each check, so 1
                    // January itself is never tested.
                    calc.set(NextYear, Calendar.JANUARY, 1);
                    for (int i = 1; i <= 90; i++) {
                        calc.add(Calendar.DATE, 1);
                        int[] DayChineseDate = common.getChineseDate(calc);

                        if (DayChineseDate[3] == ChineseDate[3]
                                && DayChineseDate[0] == 1
                                && DayChineseDate[1] == 1) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                            EndDate = sdf.format(calc.getTime());
                            break;
                        }
                    }
                    //---------------------------------------------------------
                    sd.savePref("zodiac-year-" + NextYear, EndDate);
                    sd.savePref("zodiac-id-" + NextYear, ChineseYearMod + "");
                }

                if (StartDate.equals("")) {
                    Calendar calc = Calendar.getInstance();
                    calc.set(ThisYear, Calendar.JULY, 1);
                    int[] ChineseDate = common.getChineseDate(calc);
                    ChineseYearMod = def.chineseZodiacMod(ChineseDate[3]);

                    calc.set(ThisYear, Calendar.JANUARY, 1);
                    for (int i = 1; i <= 90; i++) {
                        calc.add(Calendar.DATE, 1);
                        int[] DayChineseDate = common.getChineseDate(calc);

                        if (DayChineseDate[3] == ChineseDate[3]
                                && DayChineseDate[0] == 1
                                && DayChineseDate[1] == 1) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                            StartDate = sdf.format(calc.getTime());
                            break;
                        }
                    }
                    //---------------------------------------------------------
                    sd.savePref("zodiac-year-" + ThisYear, StartDate);
                    sd.savePref("zodiac-id-" + ThisYear, ChineseYearMod + "");
                } else {
                    // With a cached start date the sign comes from the cached ID; a missing ID
                    // falls back to sign 0.
                    String zodiac_mod = sd.getPref("zodiac-id-" + ThisYear);
                    if(zodiac_mod.equals("")) zodiac_mod = "0";
                    ChineseYearMod = Integer.parseInt(zodiac_mod);
                }
                //--------------------------------------------------------
                // End date is the day before the next zodiac year starts
                //--------------------------------------------------------
                //e.g.
                //16-Feb-2018
                try {
                    // EndDate here is the next year's start in dd-MMM-yyyy form, and stepping back
                    // one day gives this year's last day; for example, 02-Feb-2000 becomes
                    // 01-Feb-2000. An empty or unparsable EndDate fails to parse and is kept as it
                    // is.
                    Date date = new SimpleDateFormat("dd-MMM-yyyy").parse(EndDate.trim());
                    Calendar temp = Calendar.getInstance();
                    temp.setTime(date);
                    temp.add(Calendar.DATE, -1);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                    EndDate = sdf.format(temp.getTime());
                } catch (ParseException e) {
                }
                // The worker thread appends here, which the UI thread reads in setTextOfYear. A
                // cancelled task stops before it appends.
                synchronized (zodiacs) {
                    if (isCancelled()) return null;
                    zodiacs[ChineseYearMod] += " >" + StartDate + "-to-" + EndDate;
                }
                int Current = 0;
                // The row is marked current when the loop year equals index 3 of today's Chinese
                // date, the same value showZodiac uses to pick the first sign.
                if (y == common.getChineseDate()[3]) {
                    Current = 1;
                }
                Message msg = Message.obtain();
                msg.what = 1;
                msg.arg1 = ChineseYearMod;
                msg.arg2 = Current;
                // Sends one message per year. setTextOfYear reads zodiacs when the message is
                // handled, so the text may already include ranges appended after this one.
                mHandler.sendMessage(msg);
            }
            return null;
        }
    }
}
