/*
 * Starts reminderService whenever this receiver gets a broadcast. On Android 8 and later the start
 * is wrapped in a try, because starting a service from the background may throw there, and a job
 * is scheduled through Util.scheduleJob whether or not the start succeeded.
 */
package com.lorvatia.chinesefestivalfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorvatia.chinesefestivalfree.support.Util;

public class bootService extends BroadcastReceiver {
    public bootService() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Intent serviceIntent = new Intent(context, reminderService.class);
                context.startService(serviceIntent);
            }
            catch(Exception e){
            }
            Util.scheduleJob(context);
        }
        else{
            Intent serviceIntent = new Intent(context, reminderService.class);
            context.startService(serviceIntent);
        }
    }
}
