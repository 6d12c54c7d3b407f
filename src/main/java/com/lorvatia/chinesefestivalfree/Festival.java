/*
 * Shows a fixed HTML page about Chinese traditional festivals in a WebView, with an in-page text
 * search and a banner ad. onCreate builds every view and listener once. Typing in the find box
 * drives WebView.findAll, and the WebView reports its results asynchronously through the
 * FindListener, which updates the match counter; the menu item shows or hides the search bar. For
 * the ad, a loaded flag and a click timestamp stored in SaveData are shared by the ad listener and
 * adViewShowHide, and together they decide whether a cover view sits over the ad. onResume starts
 * a five-second polling chain of adViewShowHide and onPause clears it, so the two calls must stay
 * paired.
 */
package com.lorvatia.chinesefestivalfree;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import java.util.ArrayList;
import java.util.List;

public class Festival extends AppCompatActivity {


    /**
     * The search bar's views, looked up once in onCreate and used by the listeners set up there.
     */
    private ImageView searchButton, closeButton;
    private EditText findBox;
    private TextView findCount;
    private RelativeLayout searchContainer;

    private WebView festivalWebView;

    /**
     * Created during field initialization, with the activity as context, before onCreate runs; it
     * holds the ad-click timestamp.
     */
    public SaveData sd = new SaveData(this);
    /**
     * Set only by onAdLoaded; until then adViewShowHide leaves the cover alone.
     */
    private boolean adViewLoaded = false;
    /**
     * How many minutes the cover stays up after an ad click; copied from Default when the activity
     * is constructed.
     */
    private int adViewDelayMinutes = Default.adViewDelayMinutes;
    /**
     * Created lazily on the first looping call, bound to the calling thread's looper; the polling
     * chain and removeAdHandler share it.
     */
    private Handler adViewHandler = null;

    private AdView mAdView;
    private ImageView mAdViewCover;

    // Show and hide ad view
    public void adViewShowHide(boolean loop){
        // No decision is made before an ad has loaded, but a looping call still reschedules itself
        // below.
        if (adViewLoaded) {
            long nowTime = General.getCurrentTimeMilis();
            // The click time is kept as a decimal string of the value General.getCurrentTimeMilis
            // returned in onAdClicked; an empty value means no click has been recorded, and it is
            // seeded with "0" so later reads parse.
            String temp = sd.getPref("save_ads_clicked_time");
            long diff = 0;
            if (!temp.equals("")){
                diff = Long.parseLong(temp);
            } else {
                sd.savePref("save_ads_clicked_time","0");
            }
            // When the stored value is 0, the elapsed time equals the current clock value itself.
            diff = nowTime - diff;
            double sec = diff/1000.0;

            // Example: if the delay were 5 minutes, the threshold is 300 seconds; a click 120 s
            // ago keeps the cover VISIBLE and one 301 s ago hides it.
            if (sec>(adViewDelayMinutes*60)) {
                mAdViewCover.setVisibility(View.GONE);
            } else {
                mAdViewCover.setVisibility(View.VISIBLE);
            }

        }

        // Each looping call posts exactly one follow-up 5000 ms later, and that follow-up loops
        // again. One call therefore gives a check every five seconds until removeAdHandler clears
        // the queue, and a second looping call without a removal in between starts a parallel
        // chain.
        if (loop) {
            if (adViewHandler == null) {
                adViewHandler = new Handler();
            }

            adViewHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adViewShowHide(true);
                }
            }, 1000*5);

        }
    }

    // Remove ad handler
    public void removeAdHandler(){
        // A null token matches every pending callback and message on this handler, so the whole
        // polling chain stops.
        adViewHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opt out of edge-to-edge enforcement on Android 15 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // The style has to be applied to the theme before super.onCreate and setContentView
            // inflate the window's views.
            getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, false);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_festival);
        this.setTitle(getResources().getString(R.string.trad_festivals));

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.icon_festival);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Requests from the devices listed here are served test ads.
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("24A0118DB1B3B5B2C359249EABF3E481");
        testDeviceIds.add("E640DBE2E8A619378EFD915B84CADC59");

        // Completion of initialization is ignored; the ad request below does not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        RequestConfiguration configuration = new RequestConfiguration
                .Builder()
                .setTestDeviceIds(testDeviceIds)
                .build();
        // The configuration is global to later requests, which is why it is set before loadAd.
        MobileAds.setRequestConfiguration(configuration);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Marks the ad ready and runs one non-looping check, so the cover reflects a
                // recent click right away instead of at the next five-second tick.
                adViewLoaded = true;
                adViewShowHide(false);
            }


            @Override
            public void onAdClicked() {
                super.onAdClicked();

                long nowTime = General.getCurrentTimeMilis();
                // Records the click time for adViewShowHide and covers the ad at once; the polling
                // chain removes the cover once the delay has passed.
                sd.savePref("save_ads_clicked_time",""+nowTime);

                mAdViewCover.setVisibility(View.VISIBLE);

            }

        });

        mAdViewCover = findViewById(R.id.adViewCover);
        // An empty click listener makes the cover clickable, so taps on it are consumed with no
        // effect.
        mAdViewCover.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        // Starts hidden; only adViewShowHide or a click shows it.
        mAdViewCover.setVisibility(View.GONE);

        festivalWebView = findViewById(R.id.festivalWebView);
        WebSettings webSettings = festivalWebView.getSettings();
        // Used together with the charset given to loadData, so the Chinese characters in the page
        // are read as UTF-8.
        webSettings.setDefaultTextEncodingName("utf-8");

        // Static content; each festival has a heading, its Chinese names, a lunar or Gregorian
        // date, and a description.
        String summary = "<html><body><font size=\"2\" style=\"font-family: verdana\">"
                + "<font size=\"5\">"
                + "<b>Chinese Traditional Festivals</b></font><br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Chinese New Year Eve</b></font><br/>"
                + "<b>a.k.a 除夕 / 大年夜</b><br/>"
                + "<i>Last day of lunar year</i><br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Chinese New Year (Spring Festival)</b></font><br/>"
                + "<b>a.k.a 農曆新年 / 农历新年 / 春節 / 春节 / 大年初一</b><br/>"
                + "<i>1月 1日 (1st day of 1st month)</i><br/>"
                + "fireworks after midnight, visit family members. "
                + "start from 1st day to the 15th day of the 1st month<br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Lantern Festival</b></font><br/>"
                + "<b>a.k.a 元宵節 / 元宵节</b><br/>"
                + "<i>1月 15日 (15th day of 1st month)</i><br/>"
                + "Lantern parade and lion dance celebrating the first full moon. "
                + "Eating tangyuan. "
                + "This day is also the last day of new year celebration.<br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Zhonghe Festival (Blue Dragon Festival)</b></font><br/>"
                + "<b>a.k.a 中和節 / 中和节 / 青龍節 / 青龙节</b><br/>"
                + "<i>2月 2日 (2nd day of 2nd month)</i><br/>"
                + "Eat Chinese pancakes (Chun bing, 春餅) and noodles, clean the house. "
                + "Also known as Dragon Raising its Head<br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Shangsi Festival</b></font><br/>"
                + "<b>a.k.a 上巳節 / 上巳节</b><br/>"
                + "<i>3月 3日 (3rd day of 3rd month)</i><br/>"
                + "Traditional Chinese Women's Day, also known as 婦女節<br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Qingming Festival (Tomb Sweeping Festival)</b></font><br/>"
                + "<b>a.k.a 清明節 / 清明节</b><br/>"
                + "<i>Around 4-6 April of Gregorian Calendar</i><br/>"
                + "At the Qingming solar term, solar longitude of 15°, 104 days after winter solstice.\t"
                + "Qingming Festival (Tomb Sweeping Festival, Tomb Sweeping Day, Clear and Bright Festival). "
                + "Visit, clean, and make offerings at ancestral gravesites, spring outing<br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Duanwu Festival (Dragon Boat Festival)</b></font><br/>"
                + "<b>a.k.a 端午節 / 端午节</b><br/>"
                + "<i>5月 5日 (5th day of 5th month)</i><br/>"
                + "Dragon boat race, eat dumplings wrapped in lotus leaves Zongzi. "
                + "This festival commemorates the ancient poet Qu Yuan; "
                + "drink yellow rice wine, related to the White Snake Lady legend<br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Qixi Festival (The Night of Sevens, Magpie Festival)</b></font><br/>"
                + "<b>a.k.a 七夕</b><br/>"
                + "<i>7月 7日 (7th day of 7th month)</i><br/>"
                + "According to legend, the goddess \"Zhi Nü\" (the star Vega) fell in love with the farmer boy \"Niu Lang\" (the star Altair), "
                + "but was disapproved by her mother goddess. "
                + "As punishment, they were separated by the Milky Way and could only meet once a year on this night.<br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Ghost Festival</b></font><br/>"
                + "<b>a.k.a 中元節 / 中元节</b><br/>"
                + "<i>7月 15日 (15th day of 7th month)</i><br/>"
                + "Burn fake paper money and make offerings to ancestors and the dead to comfort them in the afterlife and keep them from troubling the living.<br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Mid-Autumn Festival (Moon Festival)</b></font><br/>"
                + "<b>a.k.a 中秋節 / 中秋节</b><br/>"
                + "<i>8月 15日 (15th day of 8th month)</i><br/>"
                + "Eat mooncake, family union meal, related to the legend of Chang E and The Weaver Girl and the Cowherd.<br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Double Ninth Festival (Chongyang Festival)</b></font><br/>"
                + "<b>a.k.a 重陽節 / 重阳节</b><br/>"
                + "<i>9月 9日 (9th day of 9th month)</i><br/>"
                + "Autumn outing and mountain climbing, "
                + "some Chinese also visit the graves of their ancestors to pay their respects.<br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Spirit Festival / Water Lantern Festival</b></font><br/>"
                + "<b>a.k.a 下元節 / 下元节</b><br/>"
                + "<i>10月 15日 (15th of 10th month)</i><br/>"
                + "Set flower shaped lanterns adrift in a stream or river at sundown, "
                + "give offerings to deceased whose wandering spirits/ghosts may return at night to visit.<br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Dongzhi Festival (Winter Solstice Festival)</b></font><br/>"
                + "<b>a.k.a 冬至</b><br/>"
                + "<i>Around 21-22 December of Gregorian Calendar</i><br/>"
                + "Have Tangyuan and Jiuniang and perform ancestor worship, "
                + "Feast day, family gatherings, also named \"Chinese Thanksgiving\"<br/>"
                + "<br/>"
                + "<font size=\"4\">"
                + "<b>Laba Festival</b></font><br/>"
                + "<b>a.k.a 臘八節 / 腊八节</b><br/>"
                + "<i>12月 8日 (8th Day of 12 month)</i><br/>"
                + "This is the day the Buddha attained enlightenment. People usually eat Laba congee, which is made of mixed grains and fruits.<br/>"
                + "<br/>"
                + "</font>"
                + "</body></html>";

        festivalWebView.loadData(summary, "text/html; charset=utf-8", "utf-8");

        searchContainer = findViewById(R.id.layoutSearch);
        searchButton = findViewById(R.id.searchButton);
        closeButton = findViewById(R.id.closeButton);
        findCount = findViewById(R.id.findCount);

        findBox = findViewById(R.id.findBox);
        // Kept to a single line so Enter arrives as a key event instead of inserting a newline.
        findBox.setSingleLine(true);
        findBox.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter only hides the keyboard; returning false leaves the event unconsumed for
                // default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        closeKeyboard();
                    }
                }
                return false;
            }
        });

        findBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit searches the whole page again for the box's full current text; the
                // count comes back later through the FindListener.
                festivalWebView.findAll(findBox.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        festivalWebView.setFindListener(new WebView.FindListener() {

            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                // The box is read again here, so results that arrive after the box was emptied
                // hide the counter instead of showing stale numbers.
                if (!findBox.getText().toString().equals("")) {
                    // activeMatchOrdinal is zero-based and is shifted to one-based for display;
                    // zero matches forces 0. Example: the second of 3 matches arrives as 1 and
                    // shows (2/3), and no match shows (0/0).
                    int current = activeMatchOrdinal;
                    if (numberOfMatches <= 0) {
                        current = 0;
                    } else {
                        current +=1;
                    }

                    findCount.setText("("+current+"/"+numberOfMatches+")");
                    findCount.setVisibility(View.VISIBLE);
                } else {
                    findCount.setText("");
                    findCount.setVisibility(View.GONE);
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward to the next match; the counter updates through the FindListener.
                festivalWebView.findNext(true);
                closeKeyboard();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the bar and removes the highlights. setText("") then fires the
                // TextWatcher, which runs findAll on an empty string, and the listener's empty-box
                // branch hides the counter.
                searchContainer.setVisibility(View.GONE);
                festivalWebView.clearMatches();
                findBox.setText("");
                closeKeyboard();
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is prepared and holds one item, which
        // onOptionsItemSelected matches by its title.
        menu.clear();
        menu.add(getResources().getString(R.string.search_festival));
        invalidateOptionsMenu();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item was added with a title only and no ID, so it is recognised by its text.
        if (item.getTitle().equals(getResources().getString(R.string.search_festival))) {
            FestivalSearch();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the soft keyboard; it is called after Enter, a search step and closing the bar.
     */
    private void closeKeyboard() {
        // this will give us the view
        // which is currently focus
        // in this layout
        View view = this.getCurrentFocus();

        // if nothing is currently
        // focus then this will protect
        // the app from crash
        if (view != null) {
            // now assign the system
            // service to InputMethodManager
            InputMethodManager manager
                    = (InputMethodManager)
                    getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            manager
                    .hideSoftInputFromWindow(
                            view.getWindowToken(), 0);
        }
    }

    public void FestivalSearch() {
        // Toggles the bar; INVISIBLE matches neither branch and is left as it is.
        if (searchContainer.getVisibility()==View.GONE) {
            searchContainer.setVisibility(View.VISIBLE);
        } else if (searchContainer.getVisibility()==View.VISIBLE) {
            searchContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();

        // Stops the polling chain while the activity is in the background; onResume starts a new
        // one.
        removeAdHandler();
    }

    @Override
    protected void onResume(){
        // Each resume starts a fresh five-second check chain, which the removal in onPause
        // balances.
        super.onResume();

        // Ad view
        adViewShowHide(true);
    }
}
