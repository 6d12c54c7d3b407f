/*
 * Draws the home-screen widget: today's Chinese and Gregorian dates, the sign picture of the
 * Chinese year, any festival or solar term, and enabled reminders due in the coming week, sorted
 * by time. updateAppWidget builds one instance's RemoteViews from the preferences and the common
 * and Default helpers. Tapping the info bar opens MainActivity, and tapping the picture sends an
 * update broadcast for that instance alone. onUpdate refreshes the given instances and enqueues a
 * unique periodic WorkManager job, whose WidgetUpdateWorker refreshes every instance between
 * system updates.
 */
package com.lorvatia.chinesefestivalfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ibm.icu.text.SimpleDateFormat;
import com.lorvatia.chinesefestivalfree.support.Default;
import com.lorvatia.chinesefestivalfree.support.General;
import com.lorvatia.chinesefestivalfree.support.SaveData;
import com.lorvatia.chinesefestivalfree.support.common;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class myWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        Default def = new Default(context);
        SaveData sd = new SaveData(context);
        // Construct the RemoteViews object

        String[] Months = {"","January","February","March","April","May","June",
                "July","August","September","October","November","December"};
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.my_widget);
        //--------------------------------------------
        Calendar cals = Calendar.getInstance();
        String Year = String.format("%04d", cals.get(Calendar.YEAR));
        String Month = String.format("%02d", cals.get(Calendar.MONTH)+1);
        String Date = String.format("%02d", cals.get(Calendar.DATE));
        // Months is indexed by month number 1 to 12, with an empty entry 0. Parsing drops the zero
        // padding, so day "05", month "03" and year "2024" give "5 March 2024".
        Date = Integer.parseInt(Date)+" "+Months[Integer.parseInt(Month)]+" "+Year;

        int[] ChineseDate = common.getChineseDate(cals);
        String ChineseDateDisplay = ChineseDate[2]+context.getResources().getString(R.string.year)+" "+ChineseDate[1]+context.getResources().getString(R.string.month)+" "+ChineseDate[0]+context.getResources().getString(R.string.day);
        // The festival table is keyed by lunar day and month; for example, day 15 of month 8 looks
        // up "15-8".
        String FestivalText = General.getJSONString(def.festival,ChineseDate[0]+"-"+ChineseDate[1]);
        String SolarTerm = common.getTodaySolstice(context,cals);
        FestivalText = FestivalText+"\n"+SolarTerm;
        // Trimming removes the joining newline when either part is empty, so a lone festival or
        // solar term has no stray blank line, and the view is hidden when both are empty.
        FestivalText = FestivalText.trim();

        views.setTextViewText(R.id.showdate,ChineseDateDisplay+"\n"+Date);
        // RemoteViews can only call view methods by name, so the background is set through
        // "setBackgroundResource".
        views.setInt(R.id.zodiacPicture, "setBackgroundResource", def.chineseZodiacPicture(ChineseDate[3]));
        views.setTextViewText(R.id.showFestival,FestivalText);
        if(!FestivalText.trim().equals("")){
            views.setInt(R.id.showFestival, "setVisibility", View.VISIBLE);
        }
        else {
            views.setInt(R.id.showFestival, "setVisibility", View.GONE);
        }
        //Get reminders and calculate time in coming 7 days
        Map<String, String> TempMapReminder = new HashMap<String, String>();
        // Reminders are stored as JSON strings under keys starting with "reminder-"; only those
        // with status "1" are expanded.
        String[] UserPreferenceKeys = sd.getAllKeys();
        for(int k=0; k<UserPreferenceKeys.length; k++){
            String key = UserPreferenceKeys[k];
            if(key.startsWith("reminder-")){
                JSONObject Setting = General.loadJSONFromString(sd.getPref(key));
                String Status = General.getJSONString(Setting,"status");
                if(Status.equals("1")){
                    int RemindAt = Integer.parseInt(General.getJSONString(Setting, "remind_at"));
                    // Checks today and the next seven days (i from 0 to 7, eight days); calendar
                    // is the Gregorian day the notification would fall on.
                    for(int i=0; i<=7; i++) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DATE, i);
                        // RemindAt is added to the day index before asking common.getChineseDate
                        // for the lunar date that the reminder's day and month are compared with.
                        int[] ChineseDate2 = common.getChineseDate(i+RemindAt);

                        String remind_hour = General.getJSONString(Setting,"remind_hour");
                        // remind_hour is hour and minute text separated by a colon; for example,
                        // "08:30" gives Hour 8 and Minute 30.
                        String[] HourMinute = remind_hour.split(":");
                        int Hour = Integer.parseInt(HourMinute[0]);
                        int Minute = Integer.parseInt(HourMinute[1]);
                        int ReminderDay = ChineseDate2[0];
                        int ReminderMonth = ChineseDate2[1];

                        // The "day" and "month" values are matched against the lunar day [0] and
                        // month [1]. A "-" keeps the computed value, so that field matches every day.
                        String ReminderDayStr = General.getJSONString(Setting,"day");
                        String ReminderMonthStr = General.getJSONString(Setting,"month");
                        if(!ReminderDayStr.equals("-")) ReminderDay = Integer.parseInt(ReminderDayStr);
                        if(!ReminderMonthStr.equals("-")) ReminderMonth = Integer.parseInt(ReminderMonthStr);

                        if(ChineseDate2[0] == ReminderDay
                                && ChineseDate2[1] == ReminderMonth) {
                            Calendar ThisTime = Calendar.getInstance();
                            Calendar NotifyTime = (Calendar) calendar.clone();

                            NotifyTime.set(Calendar.HOUR_OF_DAY, Hour);
                            NotifyTime.set(Calendar.MINUTE, Minute);
                            NotifyTime.set(Calendar.SECOND, 0);
                            // The comparison uses second 0. Setting second 5 afterwards only
                            // changes the time that is formatted into the text and the key.
                            long NotifyMillis = NotifyTime.getTimeInMillis();
                            NotifyTime.set(Calendar.SECOND, 5);
                            long NowMillis = ThisTime.getTimeInMillis();

                            // Times already past today are dropped, so only upcoming notifications
                            // are listed.
                            if (NotifyMillis > NowMillis) {
                                SimpleDateFormat fmt1 = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
                                SimpleDateFormat fmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String Text = fmt1.format(NotifyTime.getTime());
                                // Keys in "yyyy-MM-dd HH:mm:ss" sort in time order in the TreeMap;
                                // the preference key keeps reminders at the same minute apart.
                                String TextKey = fmt2.format(NotifyTime.getTime()) + " " + key;
                                String name = General.getJSONString(Setting, "name");

                                TempMapReminder.put(TextKey,"\u23F0 "+Text+" \u27A1\uFE0F "+name+" ("+
                                        ChineseDate2[2]+context.getResources().getString(R.string.year)+" "+ChineseDate2[1]+context.getResources().getString(R.string.month)+" "+ChineseDate2[0]+context.getResources().getString(R.string.day)+")");

                            }
                        }
                    }
                }
            }
        }
        String strReminders = "";
        if(!TempMapReminder.isEmpty()){
            // A HashMap has no order, so the entries are copied into a TreeMap, which iterates its
            // keys, and so the reminders, in time order.
            Map<String, String> TempMapReminderSorted = new TreeMap<String, String>();
            TempMapReminderSorted.putAll(TempMapReminder);
            Iterator<Map.Entry<String, String>> iterator = TempMapReminderSorted.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String value = entry.getValue();
                strReminders+=value+"\n";
            }
        }

        // The heading is added only when at least one reminder is listed; otherwise the view is
        // emptied and hidden.
        if(!strReminders.equals("")){
            strReminders = "\nIncoming Reminders Within 7 Days:\n"+strReminders;
            views.setTextViewText(R.id.showAlarm, strReminders);
            views.setInt(R.id.showAlarm, "setVisibility", View.VISIBLE);
        }
        else{
            views.setTextViewText(R.id.showAlarm, strReminders);
            views.setInt(R.id.showAlarm, "setVisibility", View.GONE);
        }
        //------------------------------------------------
        views.setTextViewText(R.id.showLastUpdated,"Last updated at "+Date+" "+String.format("%02d:%02d:%02d",cals.get(Calendar.HOUR_OF_DAY),cals.get(Calendar.MINUTE),cals.get(Calendar.SECOND)));
        //------------------------------------------------
        Intent intent = new Intent(context, MainActivity.class);

        // FLAG_IMMUTABLE exists from API 23, so older versions pass no flags. The fixed request
        // code gives all instances one shared PendingIntent, as the intent has no extras to tell
        // them apart.
        int flags = 0;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) flags = PendingIntent.FLAG_IMMUTABLE;
        views.setOnClickPendingIntent(R.id.infoBar,
                PendingIntent.getActivity(context, 152479, intent, flags));
        //------------------------------------------------
        Intent intent2 = new Intent(context, myWidget.class);
        // The update broadcast names only this instance, so a tap refreshes just that widget.
        intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = new int[]{appWidgetId};
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        //clicking the zodiac picture refreshes this widget
        PendingIntent pendingIntent = null;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The widget ID is the request code because PendingIntents that differ only in extras
            // count as the same one; FLAG_UPDATE_CURRENT also replaces the extras of an existing
            // one.
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else{
            pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        views.setOnClickPendingIntent(R.id.zodiacPicture, pendingIntent);
        //------------------------------------------------
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        // 15 minutes is the shortest period WorkManager allows. With KEEP, later onUpdate calls
        // leave the existing schedule running instead of restarting it.
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(WidgetUpdateWorker.class, 15, TimeUnit.MINUTES)
                        .build();

        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("widgetUpdateWork", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }
    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * Runs on WorkManager's schedule, finds every instance of this provider and redraws each one.
     * It reports success even when no instance exists.
     */
    public static class WidgetUpdateWorker extends Worker {
        public WidgetUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            Context context = getApplicationContext();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, myWidget.class);

            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            for (int appWidgetId : appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }

            return Result.success();
        }
    }
}
