package com.lorvatia.chinesefestivalfree.support;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.lorvatia.chinesefestivalfree.AlarmJobService;

import java.util.List;

public class Util {

    // the one job id under which AlarmJobService is scheduled
    public static final int JOB_ID = 24790;

    /**
     * One preference per reminder name, so reminders that share a name share one entry.
     */
    private static final String CALLED_PREFIX = "notification_called-";

    /**
     * Schedules AlarmJobService to run about a minute from now. Scheduling under the same id
     * replaces the pending job, so each run schedules the next one.
     */
    public static void scheduleJob(Context context) {
        ComponentName serviceComponent = new ComponentName(context, AlarmJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceComponent);
        // Runs after at least 60 s and is forced by 70 s. A minimum latency cannot be combined
        // with a periodic job, so each run schedules the next.
        builder.setMinimumLatency(60 * 1000);
        builder.setOverrideDeadline(70 * 1000);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Same JOB_ID, so this replaces a pending job instead of adding another.
        jobScheduler.schedule(builder.build());
    }

    /**
     * Whether the reminder job is pending. getPendingJob needs API 24, so the list is scanned.
     */
    public static boolean isJobServiceOn(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Lists only this app's jobs.
        List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
        for (JobInfo job : jobs) {
            if (job.getId() == JOB_ID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the current minute for this reminder name.
     */
    public static void setNotificationCalled(Context context, String name) {
        // Minute precision, so any further call in the same minute sees it as called.
        new SaveData(context).savePref(CALLED_PREFIX + name, General.getCurrentDateTime("yyyy-MM-dd HH:mm"));
    }

    /**
     * True while the minute stored for this reminder name is the current minute, so the job, the
     * alarms and the service notify only once in that minute.
     */
    public static boolean checkNotificationCalled(Context context, String name) {
        String called = new SaveData(context).getPref(CALLED_PREFIX + name);
        // A name never stored reads "", which never equals a formatted time.
        return called.equals(General.getCurrentDateTime("yyyy-MM-dd HH:mm"));
    }
}
