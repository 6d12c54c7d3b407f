/*
 * Builds each cell of a Caldroid month grid, pairing the Gregorian day with a lunar month and day
 * label and marking public holidays, saved notes, reminders, festivals, entries from the per-year
 * solstice data and the chosen auspicious activity. getView first resets a recycled cell, then
 * loads the solstice, public holiday and lucky JSON assets at most once per year into shared
 * caches, and reads notes, reminders and settings from SaveData preferences. Backgrounds are
 * applied in a fixed order, so a later match (festival over holiday over reminder over note)
 * replaces an earlier one. The cell's tag receives a text summary that matches the winning layer.
 */
package com.lorvatia.chinesefestivalfree.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvatia.chinesefestivalfree.R;
import com.lorvatia.chinesefestivalfree.support.Default;
import com.lorvatia.chinesefestivalfree.support.General;
import com.lorvatia.chinesefestivalfree.support.SaveData;
import com.lorvatia.chinesefestivalfree.support.common;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaldroidCustomAdapter extends CaldroidGridAdapter {

    /**
     * Index 0 is blank so a 1-based month from DateTime indexes directly, e.g. month 3 gives
     * "March".
     */
    public String []monthsName;
    public String []monthsNameShort;
    public SaveData sd;
    public Default def;
    /**
     * json caches computed lunar labels under an unpadded "year-month-day" key; the other three
     * cache parsed asset contents under the year string and live as long as the adapter.
     */
    public JSONObject json, holidayJson, solsticeJson, luckyJson;
    /**
     * Read once here, so a country change made after construction only takes effect in a new
     * adapter.
     */
    public String CountryCode;

    public CaldroidCustomAdapter(Context context, int month, int year,
                                 Map<String, Object> caldroidData,
                                 Map<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);

        monthsName = new String[]{"", "January", "February", "March", "April", "May", "June",
                "July", "August", "September", "October", "November", "December"};
        monthsNameShort = new String[]{"", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
                "Aug", "Sep", "Oct", "Nov", "Dec"};
        sd = new SaveData(context);
        def = new Default(context);
        json = new JSONObject();
        holidayJson = new JSONObject();
        solsticeJson = new JSONObject();
        luckyJson = new JSONObject();
        CountryCode = sd.getPref("CountryCode");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cellView = convertView;

        // For reuse
        if (convertView == null) {
            cellView = inflater.inflate(R.layout.calendar_cell, null);
        }

        // Cleared so a recycled cell never carries another date's summary; cells outside the
        // current month keep this empty tag.
        cellView.setTag("");
        // Padding is captured before any setBackgroundResource call, because setting a background
        // drawable can replace the view's padding.
        int topPadding = cellView.getPaddingTop();
        int leftPadding = cellView.getPaddingLeft();
        int bottomPadding = cellView.getPaddingBottom();
        int rightPadding = cellView.getPaddingRight();
        RelativeLayout custom_cell = cellView.findViewById(R.id.custom_cell);
        TextView tv1 = cellView.findViewById(R.id.tv1);
        TextView tv2 = cellView.findViewById(R.id.tv2);

        // All four indicator icons start hidden because the view may be recycled; only matches
        // found below make them visible again.
        ImageView circle = cellView.findViewById(R.id.circle2);
        circle.setVisibility(View.GONE);
        ImageView bell = cellView.findViewById(R.id.bell);
        bell.setVisibility(View.GONE);
        ImageView smile_yes = cellView.findViewById(R.id.smile_yes);
        smile_yes.setVisibility(View.GONE);
        ImageView smile_no = cellView.findViewById(R.id.smile_no);
        smile_no.setVisibility(View.GONE);

        // Default text colors and style
        tv1.setTextColor(Color.BLACK);
        tv2.setTextColor(Color.BLACK);
        tv2.setTypeface(tv2.getTypeface(), Typeface.BOLD);

        // datetimeList and position come from the superclass; each position maps to one date of
        // the grid, including spill-over days of the adjacent months.
        DateTime dateTime = this.datetimeList.get(position);
        Resources resources = context.getResources();

        // The solstice asset has no file extension. If it is missing or malformed nothing is
        // cached, so the open is attempted again for every later cell of that year.
        if(!solsticeJson.has(dateTime.getYear() + "")){
            try {
                InputStream is = context.getAssets().open("solstice/"+dateTime.getYear());

                int size = is.available();
                byte[] bis = new byte[size];
                is.read(bis);
                is.close();

                String json_str = new String(bis, "UTF-8");
                JSONObject obj = new JSONObject(json_str);
                solsticeJson.put(dateTime.getYear()+"",obj);
            } catch (IOException | JSONException ex) {
            }
        }

        if(!holidayJson.has(dateTime.getYear()+"")){
            try {
                // Only the sub-object for CountryCode is cached; when the file lacks that country,
                // no entry is stored and the file is reread for each cell of that year.
                InputStream is = context.getAssets().open("public_holiday/"+dateTime.getYear()+".json");

                int size = is.available();
                byte[] bis = new byte[size];
                is.read(bis);
                is.close();

                String json_str = new String(bis, "UTF-8");
                JSONObject obj = new JSONObject(json_str);
                if(obj.has(CountryCode)){
                    holidayJson.put(dateTime.getYear()+"",obj.getJSONObject(CountryCode));
                }
            } catch (IOException | JSONException ex) {
            }
        }
        boolean isPublicHoliday = false;
        String notePublicHoliday = "";

        if(holidayJson.has(dateTime.getYear()+"")){
            try{
                JSONObject cur_holiday_json = holidayJson.getJSONObject(dateTime.getYear()+"");
                // Holiday keys are zero-padded month then day, e.g. January 5 becomes "01-05".
                String key = String.format("%02d-%02d",dateTime.getMonth(), dateTime.getDay());
                if(cur_holiday_json.has(key)){
                    isPublicHoliday = true;
                    // The note reads as a blank line, the day, the full month name, the year and a
                    // colon, then the holiday name on its own line.
                    notePublicHoliday =
                            "\n\n"	+dateTime.getDay()+" "+ monthsName[dateTime.getMonth()]
                                    +" "+dateTime.getYear()+" :\n"
                                    +cur_holiday_json.getString(key);
                }
            } catch (Exception e) {}
        }

        // date4j numbers weekdays from 1 for Sunday to 7 for Saturday, so 7 is only treated as a
        // holiday when the setting is "yes".
        int weekday = dateTime.getWeekDay();
        if(sd.getPref("saturday_is_holiday").equals("yes")){
            if(weekday == 7 || weekday == 1 || isPublicHoliday){
                tv1.setTextColor(Color.RED);
            }
        }
        else{
            if(weekday == 1 || isPublicHoliday){
                tv1.setTextColor(Color.RED);
            }
        }

        boolean shouldResetDisabledView = false;
        boolean shouldResetSelectedView = false;

        // Customize for disabled dates and date outside min/max dates
        if ((minDateTime != null && dateTime.lt(minDateTime))
                || (maxDateTime != null && dateTime.gt(maxDateTime))
                || (disableDates != null && disableDates.indexOf(dateTime) != -1)) {
            tv1.setTextColor(CaldroidFragment.disabledTextColor);
            if (CaldroidFragment.disabledBackgroundDrawable == -1) {
                cellView.setBackgroundResource(R.drawable.disable_cell);
            } else {
                cellView.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable);
            }

            // Today keeps a visible marker even when disabled, using a gray background with a red
            // border.
            if (dateTime.equals(getToday())) {
                cellView.setBackgroundResource(R.drawable.red_border_gray_bg);
            }
            shouldResetDisabledView = true;
        }

        // Customize for selected dates
        if (selectedDates != null && selectedDates.indexOf(dateTime) != -1) {
            cellView.setBackgroundColor(resources
                    .getColor(R.color.caldroid_sky_blue));
            tv1.setTextColor(context.getResources().getColor(R.color.dark_green));
            shouldResetSelectedView = true;
        }

        // Neither disabled nor selected
        if (!shouldResetDisabledView && !shouldResetSelectedView) {
            if (dateTime.equals(getToday())) {
                cellView.setBackgroundResource(R.drawable.red_border);
                tv1.setTextColor(Color.BLUE);
            } else {
                cellView.setBackgroundResource(R.drawable.cell_bg);
            }
        }

        // The empty-string concatenation turns the day number into text; tv2 is cleared so
        // spill-over or recycled cells start blank.
        tv1.setText("" + dateTime.getDay());
        tv2.setText("");
        // This is to recover the padding
        cellView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);

        // Dates in the current month
        if(dateTime.getMonth() == month) {
            // A plain date has no cell background; a recycled cell drops the one it showed.
            custom_cell.setBackgroundResource(0);
            // The weekend and holiday background is set first so note, reminder and festival
            // backgrounds set later replace it.
            if(sd.getPref("saturday_is_holiday").equals("yes")){
                if(weekday == 7 || weekday == 1 || isPublicHoliday){
                    custom_cell.setBackgroundResource(R.drawable.holiday_calendar);
                }
            }
            else{
                if(weekday == 1 || isPublicHoliday){
                    custom_cell.setBackgroundResource(R.drawable.holiday_calendar);
                }
            }

            String prefix = "saved_note_";
            // The note key is the prefix followed by a four-digit year, two-digit month and
            // two-digit day joined by underscores.
            String key = String.format("%s%04d_%02d_%02d",
                    prefix,dateTime.getYear(),dateTime.getMonth(),dateTime.getDay());

            String note = "";
            // An empty preference means no saved note. Notes of 100 characters or more are cut to
            // their first 95, trimmed, plus "...", so a 120-character note shows at most 98
            // characters while a 99-character note shows in full.
            if(!sd.getPref(key).equals("")){
                JSONObject cur_json = General.loadJSONFromString(sd.getPref(key));
                circle.setVisibility(View.VISIBLE);
                custom_cell.setBackgroundResource(R.drawable.notes_calendar);
                String notes = General.getJSONString(cur_json,"note");
                note = "\n\nNOTES :\n";
                if(notes.length() >= 100) {
                    notes = notes.substring(0, 95).trim() + "...";
                }
                note += notes;
            }
            String dateResult = "";
            // Lookup of a label not yet cached throws JSONException, which is swallowed and leaves
            // dateResult empty so the label is computed below.
            String labelKey = dateTime.getYear()+"-"+dateTime.getMonth()+"-"+dateTime.getDay();
            try {
                dateResult = json.get(labelKey).toString();
            } catch (JSONException e) {
            }

            if(dateResult.equals("")){
                // Calendar.MONTH is zero-based, hence the minus one; the time of day from
                // getInstance is left as is and only the date fields change.
                Calendar cal_temp = Calendar.getInstance();
                cal_temp.set(Calendar.YEAR, dateTime.getYear());
                cal_temp.set(Calendar.MONTH, dateTime.getMonth()-1);
                cal_temp.set(Calendar.DAY_OF_MONTH, dateTime.getDay());

                // As used here, index 1 of the result is the lunar month and index 0 the lunar
                // day; the label is month, month suffix, a space, day, day suffix.
                int[] chineseDate = common.getChineseDate(cal_temp);
                dateResult = chineseDate[1]+context.getResources().getString(R.string.month)
                        +" "+chineseDate[0]+context.getResources().getString(R.string.day);

                try {
                    json.put(labelKey, dateResult);
                } catch (JSONException e) {
                }
            }
            tv2.setText(dateResult);
            // Default summary: the lunar label, then the holiday note with a trailing newline when
            // it applies, then any saved note.
            cellView.setTag(dateResult+(isPublicHoliday?notePublicHoliday+"\n":"")+note);

            // Every stored preference key is scanned, and only keys starting with "reminder-"
            // whose status is "1" are considered.
            String []saved_data = sd.getAllKeys();
            String[] labelParts = dateResult.split(" ");
            // The lunar day and month are read back by splitting on the space and stripping the
            // localized suffixes, e.g. "3X 15Y" gives lunarMonth 3 and lunarDay 15.
            int lunarDay = Integer.parseInt(labelParts[1].replace((context.getResources().getString(R.string.day)),""));
            int lunarMonth = Integer.parseInt(labelParts[0].replace((context.getResources().getString(R.string.month)),""));
            for(int i = 0; i < saved_data.length; i++) {
                String prefKey = saved_data[i];
                if(prefKey.startsWith("reminder-")){
                    JSONObject json_data = General.loadJSONFromString(sd.getPref(prefKey));
                    String status = General.getJSONString(json_data,"status");
                    if(status.equals("1")){
                        String day = General.getJSONString(json_data,"day");
                        String month = General.getJSONString(json_data,"month");
                        // A day or month of "-" acts as a wildcard that takes the cell's own
                        // value, e.g. day "15" with month "-" matches lunar day 15 of every lunar
                        // month.
                        int targetDay = lunarDay, targetMonth = lunarMonth;
                        if(!day.equals("-")){
                            targetDay = Integer.parseInt(day);
                        }
                        if(!month.equals("-")){
                            targetMonth = Integer.parseInt(month);
                        }
                        // The first matching reminder shows the bell and rewrites the tag; break
                        // stops the scan, so later matching reminders are not listed.
                        if(lunarDay == targetDay && lunarMonth == targetMonth) {
                            bell.setVisibility(View.VISIBLE);
                            custom_cell.setBackgroundResource(R.drawable.reminder_calendar);
                            String name = General.getJSONString(json_data, "name");
                            cellView.setTag("REMINDER :\n" + dateResult + "\n" + name
                                    + (isPublicHoliday ? notePublicHoliday : "") + note + "\n");
                            break;
                        }
                    }
                }
            }

            // Applied after the reminder block, so on a holiday the holiday drawable replaces the
            // reminder background of the inner layout, and the outer cell gets the holiday image.
            if(isPublicHoliday){
                custom_cell.setBackgroundResource(R.drawable.holiday_calendar);
                cellView.setBackgroundResource(R.mipmap.pubholiday);
            }

            // Festival keys put the lunar day before the month, e.g. day 15 of month 8 gives
            // "15-8", the reverse of the label order; an empty result means no festival.
            String dayResult = General.getJSONString(def.festival, lunarDay+"-"+lunarMonth);
            if(solsticeJson.has(dateTime.getYear()+"")){
                try {
                    JSONObject yearSolstice = solsticeJson.getJSONObject(dateTime.getYear() + "");
                    String solsticeKey = String.format("%04d-%02d-%02d",dateTime.getYear(),dateTime.getMonth(),dateTime.getDay());
                    if(yearSolstice.has(solsticeKey)) {
                        JSONObject data = yearSolstice.getJSONObject(solsticeKey);
                        // The entry's "nm" text is appended on a new line; trim drops the leading
                        // newline when no festival name came before it.
                        dayResult = (dayResult+"\n"+data.getString("nm")).trim();
                    }
                }
                catch (Exception e) {}
            }

            // A festival or solstice entry overrides the tag and backgrounds set above, choosing
            // the pot image with or without the holiday variant.
            if(!dayResult.equals("")){
                custom_cell.setBackgroundResource(R.drawable.festival_calendar);
                cellView.setTag("FESTIVAL :\n" + dateResult + "\n" + dayResult
                        + (isPublicHoliday ? notePublicHoliday : "") + note + "\n");
                if(isPublicHoliday){
                    cellView.setBackgroundResource(R.mipmap.potpub);
                } else {
                    cellView.setBackgroundResource(R.mipmap.pot);
                }
            }

            RelativeLayout custom_cell_inner = cellView.findViewById(R.id.custom_cell_inner);
            // The inner outline shows today first, otherwise a selected date, and is cleared in
            // every other case so recycled cells lose an old outline.
            if (dateTime.equals(getToday())) {
                custom_cell_inner.setBackgroundResource(R.drawable.today_bold);
            } else if (selectedDates != null && selectedDates.indexOf(dateTime) != -1) {
                custom_cell_inner.setBackgroundResource(R.drawable.selected_bold);
            }
            else{
                custom_cell_inner.setBackgroundResource(0);
            }
        }

        // Set color of the dates in previous / next month
        else{
            tv1.setTextColor(resources.getColor(R.color.caldroid_darker_gray));
            tv2.setTextColor(resources.getColor(R.color.caldroid_darker_gray));
            tv2.setTypeface(Typeface.create(tv2.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            custom_cell.setBackgroundResource(R.drawable.disabled_calendar);
            // The today or selected outline is shown for current-month dates only.
            cellView.findViewById(R.id.custom_cell_inner).setBackgroundResource(0);
            int cellMonth = dateTime.getMonth();
            String cellYear = dateTime.getYear()+"";
            // The range check guards the array index; a month outside 0 to 12 leaves only a space
            // and the year.
            String monthYear = ((cellMonth >= 0 && cellMonth <= 12)?monthsNameShort[cellMonth]:"")+
                    " "+cellYear;
            tv2.setText(monthYear);
        }

        // Lucky data is loaded and read only for current-month cells, from "lucky/<year>.json".
        if(dateTime.getMonth() == month) {
            if(!luckyJson.has(dateTime.getYear()+"")) {
                try {
                    InputStream is = context.getAssets().open("lucky/" + dateTime.getYear() + ".json");

                    int size = is.available();
                    byte[] bis = new byte[size];
                    is.read(bis);
                    is.close();

                    String json_str = new String(bis, "UTF-8");
                    JSONObject obj = new JSONObject(json_str);
                    luckyJson.put(dateTime.getYear() + "", obj);
                } catch (IOException | JSONException ex) {
                }
            }
            if(luckyJson.has(dateTime.getYear()+""))
            {
                try {
                    JSONObject cur_json = luckyJson.getJSONObject(dateTime.getYear()+"");
                    String year = String.format("%04d", dateTime.getYear());
                    String month_ = String.format("%02d", dateTime.getMonth());
                    String key = String.format("%02d", dateTime.getDay());
                    // The data is nested by four-digit year, two-digit month and two-digit day,
                    // holding arrays "b" and "s"; a missing level throws, is swallowed, and leaves
                    // both faces hidden.
                    JSONArray auspicious = cur_json.getJSONObject(year).getJSONObject(month_).getJSONObject(key).getJSONArray("b");
                    JSONArray inauspicious = cur_json.getJSONObject(year).getJSONObject(month_).getJSONObject(key).getJSONArray("s");
                    // The chosen activity is compared with every entry of both arrays, so both
                    // faces can show when it appears in each.
                    String SelectedAuspicious = sd.getPref("SelectedAuspicious");
                    for(int i = 0; i < auspicious.length(); i++){
                        if(General.getJSONString(auspicious, i).equals(SelectedAuspicious)){
                            smile_yes.setVisibility(View.VISIBLE);
                        }
                    }
                    for(int i = 0; i < inauspicious.length(); i++){
                        if(General.getJSONString(inauspicious, i).equals(SelectedAuspicious)){
                            smile_no.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        // Superclass hook applied last, so its changes can override anything set above.
        setCustomResources(dateTime, cellView, tv1);

        return cellView;
    }
}
