/*
 * Lets the user view and edit a free-text note for one calendar date, which the launching intent
 * passes as the "date" extra. The note is stored in SaveData under a key built from the
 * zero-padded year, month and day, as a JSON object with a note field, and saving empty text
 * deletes the key. onCreate loads any existing note and remembers its trimmed text, so Cancel can
 * write it back before closing. The banner ad and its cover after a click follow the same polling
 * logic as the festival page, running from onResume until onPause.
 */
package com.lorvatia.chinesefestivalfree;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class NotesActivity extends AppCompatActivity {

    /**
     * Indexed by one-based month number; the empty first entry makes monthsName[1] January.
     */
    public static String[] monthsName = {"",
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
            "December"};

    private EditText notesBox;
    private Button buttonSave, buttonCancel, buttonClear;
    /**
     * Zero-padded strings set in onCreate; they form both the storage key and the title.
     */
    String year, month, day;

    /**
     * The trimmed note as it was loaded; Cancel writes it back.
     */
    private String oldText;

    private Toast toast;
    /**
     * Replaced with fresh instances in onCreate.
     */
    public SaveData sd = new SaveData(this);
    public Default def = new Default(this);
    /**
     * Used inside click listeners, where this would refer to the listener.
     */
    private Activity that = this;

    private boolean adViewLoaded = false;
    private int adViewDelayMinutes = Default.adViewDelayMinutes;
    private Handler adViewHandler = null;

    private AdView mAdView;
    private ImageView mAdViewCover;

    // Show and hide ad view
    public void adViewShowHide(boolean loop){
        // Same cooldown logic as the festival page: the cover stays until adViewDelayMinutes have
        // passed since the stored click time.
        if (adViewLoaded) {
            long nowTime = General.getCurrentTimeMilis();
            String temp = sd.getPref("save_ads_clicked_time");
            long diff = 0;
            if (!temp.equals("")){
                diff = Long.parseLong(temp);
            } else {
                sd.savePref("save_ads_clicked_time","0");
            }
            diff = nowTime - diff;
            double sec = diff/1000.0;

            if (sec>(adViewDelayMinutes*60)) {
                mAdViewCover.setVisibility(View.GONE);
            } else {
                mAdViewCover.setVisibility(View.VISIBLE);
            }

        }

        // Each looping call schedules one more check five seconds later, continuing until
        // removeAdHandler runs.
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
        adViewHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opt out of edge-to-edge enforcement on Android 15 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, false);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);

        that = this;

        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("24A0118DB1B3B5B2C359249EABF3E481");
        testDeviceIds.add("E640DBE2E8A619378EFD915B84CADC59");

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        RequestConfiguration configuration = new RequestConfiguration
                .Builder()
                .setTestDeviceIds(testDeviceIds)
                .build();
        MobileAds.setRequestConfiguration(configuration);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adViewLoaded = true;
                adViewShowHide(false);
            }


            @Override
            public void onAdClicked() {
                super.onAdClicked();

                long nowTime = General.getCurrentTimeMilis();
                sd.savePref("save_ads_clicked_time",""+nowTime);

                mAdViewCover.setVisibility(View.VISIBLE);

            }

        });

        mAdViewCover = findViewById(R.id.adViewCover);
        mAdViewCover.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        mAdViewCover.setVisibility(View.GONE);

        sd = new SaveData(this);
        def = new Default(this);

        // Precondition: the caller must put a java.util.Date under "date", because
        // calendar.setTime below needs a real date.
        Date currentDate = (Date) getIntent().getSerializableExtra("date");

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(currentDate);

        // Calendar.MONTH is zero-based, hence the +1. Example: day 5 of the third month of year
        // 987 gives "0987", "03" and "05", and the key saved_note_0987_03_05.
        year = String.format("%04d", calendar.get(Calendar.YEAR));
        month = String.format("%02d", (calendar.get(Calendar.MONTH)+1));
        day = String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));

        notesBox = findViewById(R.id.notesBox);

        String prefNotes = "saved_note_"+year+"_"+month+"_"+day;

        // A stored value is a JSON string, and only its note field is shown.
        if (!sd.getPref(prefNotes).equals("")) {
            JSONObject json = General.loadJSONFromString(sd.getPref(prefNotes));
            notesBox.setText(General.getJSONString(json, "note"));
        }

        // Captured after loading, so Cancel restores exactly what was stored, trimmed.
        oldText = notesBox.getText().toString().trim();

        buttonSave = findViewById(R.id.saveBtn);
        buttonCancel = findViewById(R.id.cancelBtn);
        buttonClear = findViewById(R.id.clearBtn);

        buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = notesBox.getText().toString().trim();
                saveText(text);
                // The toast is built with the default look. From API 30 its view is replaced by
                // the custom_toast layout with the same text; older versions keep the default.
                toast = Toast.makeText(that.getBaseContext(), "Note Saved", Toast.LENGTH_SHORT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    LayoutInflater inflater = LayoutInflater.from(that.getBaseContext());
                    View layout = inflater.inflate(R.layout.custom_toast, null);
                    TextView text2 = layout.findViewById(R.id.toast_text);
                    text2.setText("Note Saved");
                    toast.setView(layout);
                }

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        buttonClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only empties the box; nothing is stored until Save, and Cancel still restores
                // the loaded text.
                notesBox.setText("");
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Writes back the text captured at load, undoing any Save made earlier on this
                // screen, then closes; an empty original removes the key.
                saveText(oldText);
                finish();
            }
        });

    }

    /**
     * Saves or removes the note for the date held in year, month and day.
     */
    private void saveText(String text) {
        String prefNotes = "saved_note_"+year+"_"+month+"_"+day;

        // Callers pass trimmed text, so whitespace-only input deletes the note as well.
        if (text.equals("")) {
            sd.removePref(prefNotes);
        } else {

            JSONObject data = new JSONObject();

            String jsonNotes = "";

            // JSONObject.put is declared to throw JSONException; the catch builds the same
            // {"note": ...} shape by hand.
            try {
                data.put("note",text);
                jsonNotes = data.toString();
            } catch (Exception e) {
                jsonNotes = "{\"note\":\""+text.replaceAll("\"", "\\\"")+"\"}";
            }

            sd.savePref(prefNotes, jsonNotes);

        }
    }


    @Override
    protected void onPause(){
        super.onPause();

        // Cancels the five-second polling chain started in onResume.
        removeAdHandler();
    }

    @Override
    protected void onResume(){
        super.onResume();

        // The logo is set on every resume, not only in onCreate.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.notes);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Ad view
        adViewShowHide(true);

        // parseInt drops the day's zero padding and turns the month into an index into monthsName,
        // so the title reads like "5 March 0987".
        setTitle(Integer.parseInt(day)+" "+monthsName[Integer.parseInt(month)]+" "+year);

    }
}
