/*
 * Runs the app as a single JUnit test with no assertions. start restores the saved app data into
 * Robolectric's sandbox and run launches the manifest's launcher activity. run then keeps
 * following the activity each screen starts, up to eight screens, and print writes every screen to
 * standard output. The data is copied back afterwards. launch drives each activity to resumed and
 * then calls settle, so background tasks have finished before print reads the views.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: plays the host's part under Robolectric. Starts the activity that the
 * manifest names as launcher (with a VIEW intent on -Dflight=FILE when given), runs it to resumed,
 * follows the activities it starts as Android would, and prints each screen's title, visible texts
 * and open dialog. Like a phone, it keeps the app's data between runs (in -Dseeyou.state, by default
 * target/launcher-state). Not part of the test run (surefire runs it only when named with -Dtest).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Holds a "data" and a "files" folder that mirror the app's data directory and its
        // external files directory.
        File state = new File(System.getProperty("seeyou.state", "target/launcher-state"));
        File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Copies the saved state in before the app starts. On the first run neither folder exists,
        // and copy does nothing.
        copy(new File(state, "data"), data);
        copy(new File(state, "files"), files);
        try {
            run();
        } finally {
            copy(data, new File(state, "data"));
            copy(files, new File(state, "files"));
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (!from.exists()) return;
        Path base = from.toPath();
        // try-with-resources closes the walk stream. The walk lists a directory before its
        // contents, so createDirectories runs before any file inside it is copied.
        try (Stream<Path> paths = Files.walk(base)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Maps each walked path from the source tree to the target tree. For example,
                // from/shared_prefs/a.xml becomes shared_prefs/a.xml and then
                // to/shared_prefs/a.xml.
                Path target = to.toPath().resolve(base.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private void run() throws Exception {
        // Marks external storage as mounted, so the app's storage checks find it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        // Naming the class makes the intent explicit, so launch can read the activity class from
        // its component.
        Intent intent = main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        String flight = System.getProperty("flight");
        // A non-empty flight property replaces the MAIN intent with a VIEW intent for that file,
        // sent to the same launcher activity.
        if (flight != null && flight.length() > 0)
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(flight)))
                    .setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = launch(intent);
        // Stops after eight screens, when nothing was started, or when the started intent has no
        // component. An implicit intent has no component, so it cannot be built here.
        for (int step = 0; step < 8 && activity != null; step++) {
            print(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Also checks starts made through the application context rather than the activity.
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            activity = next == null || next.getComponent() == null ? null : launch(next);
        }
    }

    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, post-create, resume and makes the window visible.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets background tasks finish and their results reach the main thread. */
    private static void settle() throws InterruptedException {
        // Ten rounds of 300 ms move the main looper's clock forward and also sleep in real time,
        // so background threads can post results that the next round runs. The total is about 3
        // seconds per screen.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(300);
        }
        // Runs whatever is still queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\""
                + (activity.isFinishing() ? " (finished)" : ""));
        texts(activity.getWindow().getDecorView(), "  ");
        // The latest dialog may belong to an earlier screen, so it is printed only while it still
        // shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            System.out.println("  [dialog]");
            texts(dialog.getWindow().getDecorView(), "    ");
        }
    }

    private static void texts(View view, String indent) {
        // GONE and INVISIBLE views are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views with empty text are not printed, but a ViewGroup's children are still visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), indent);
    }
}
