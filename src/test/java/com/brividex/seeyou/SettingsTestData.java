package com.brividex.seeyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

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

    /**
     * Starts the app as a new process: the main screen starts the engine, which reads the saved
     * settings; then the user leaves it for another screen (Settings, a menu dialog).
     */
    public static void startApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Engine.env = null; // a new process: statics of the last test's app are gone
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

    /** Opens Settings and taps category `index`: its DetailsActivity, resumed. */
    public static ActivityController<SettingsActivity.DetailsActivity> open(int index) {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ListView lv = (ListView) settings.get().findViewById(android.R.id.list);
        lv.performItemClick(lv.getChildAt(index), index, index);
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        ActivityController<SettingsActivity.DetailsActivity> d = Robolectric.buildActivity(SettingsActivity.DetailsActivity.class, next).setup();
        idle();
        return d;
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
