/*
 * Runs the app as a launcher would, as a JUnit test. It resolves the package's launch intent from
 * the manifest and loads the activity class it names. It drives that activity through create,
 * start and resume with setup(), then drains the main looper so posted work completes. Finally it
 * prints the title, lunar date, festival, month heading and lucky info to standard output.
 */
package com.lorvatia.chinesefestivalfree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): starts the app in Robolectric the way a launcher does, through
 * the manifest's MAIN/LAUNCHER intent, and prints what its main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes only from the intent's component name, so the cast cannot be checked at
        // compile time.
        Class<? extends Activity> main =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        shadowOf(getMainLooper()).idle();

        System.out.println("== " + activity.getTitle() + " ==");
        System.out.println("Lunar date : " + text(activity, R.id.showdate));
        System.out.println("Festival   : " + text(activity, R.id.showFestival));
        System.out.println("Calendar   : " + text(activity, com.caldroid.R.id.calendar_month_year_textview));
        System.out.println("Lucky info : " + text(activity, R.id.luckyInfo));
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view prints as empty. Continuation lines are indented by 13 spaces, the width
        // of a label such as "Lunar date : ", so wrapped text lines up under the value.
        return view == null ? "" : view.getText().toString().replace("\n", "\n             ");
    }
}
