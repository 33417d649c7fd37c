package com.brividex.seeyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.nuilibs.CloudHandler;
import com.brividex.seeyou.nproxy.Engine;
import com.brividex.seeyou.nproxy.SeeYou;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the settings tests (issue 8): the app started and restarted, a category opened from Settings, stored values. */
public class SettingsTestData {
    static ActivityController<SeeYouActivity> main;
    static ActivityController<SettingsActivity> settings;

    /** Starts the app as a new process (the main screen starts the engine, which reads the saved settings), then leaves the main screen. */
    public static void startApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Engine.env = null; // a new process: the last test's engine is gone
        CloudHandler.logout();
        main = Robolectric.buildActivity(SeeYouActivity.class).setup();
        idle();
        main.pause().stop();
    }

    /** Ends the app (the main screen finishes, its engine stops) and starts it again. */
    public static void restartApp() {
        main.get().finish();
        main.destroy();
        startApp();
    }

    /** Opens Settings and taps category `index`: its DetailsActivity. */
    public static ActivityController<SettingsActivity.DetailsActivity> open(int index) {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        tap((ListView) settings.get().findViewById(android.R.id.list), index);
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.DetailsActivity.class, next).setup();
    }

    /** Back from the category and from Settings, which saves the settings. */
    public static void close(ActivityController<? extends Activity> details) {
        finish(details);
        finish(settings);
    }

    public static void finish(ActivityController<? extends Activity> c) {
        c.get().finish();
        c.pause().stop().destroy();
        idle();
    }

    public static String stored(String type, String key) {
        return new XmlSettings(SeeYou.GetSettings(type)).getValue(key);
    }

    public static void tap(ListView lv, int row) {
        lv.performItemClick(lv.getChildAt(row), row, row);
        idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the open dialog's button (AlertDialog.BUTTON_POSITIVE, ...). */
    public static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** Taps item `which` of the open single-choice dialog. */
    public static void choose(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(which);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
