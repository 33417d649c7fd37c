/*
 * Exercises the Data connection, Files and About settings screens, plus the folder picker and the
 * file-source activities reached from Files. Each test starts with a fresh cloud holding account
 * 1, which signIn logs into through LoginActivity. An activity started by another is built
 * separately from the intent its parent queued. Its result is then handed back with receiveResult,
 * which is how FolderPickerActivity, FilesAddActivity and FilesAddActivity.FilesOpenActivity pass
 * paths back up. Network sources use a loopback HttpServer and a shadowed Wi-Fi connection. Some
 * tests hold AsyncTask work in a PausedExecutorService so a screen can be stopped or recreated
 * mid-task before the queued work runs.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.nuilibs.CloudHandler;
import com.brividex.seeyou.nproxy.Engine;
import com.brividex.seeyou.nproxy.SeeYou;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static com.brividex.seeyou.SettingsTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings → Data connection (with the folder picker), Files (with FilesAddActivity and its sources), About. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsFilesTest {
    /**
     * cloud is the folder that newCloud builds for the accounts. root is the external storage
     * directory under which the device-side files are written.
     */
    File cloud, root;

    @Before
    public void start() throws Exception {
        cloud = TestData.newCloud();
        // Account 1 with these credentials is the one signIn logs into.
        TestData.account(cloud, 1, "ann@example.org", "pw");
        startApp();
        // root is read after startApp, and every device file the tests create goes under it.
        root = Environment.getExternalStorageDirectory();
    }

    static void signIn() throws InterruptedException {
        // Logs in through the real LoginActivity form, then blocks until CloudHandler.loggedIn
        // turns true and fails if it never does.
        var c = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) c.get().findViewById(R.id.editText_start_login_mail)).setText("ann@example.org");
        ((EditText) c.get().findViewById(R.id.editText_start_login_pass)).setText("pw");
        c.get().findViewById(R.id.buttonLogIn).performClick();
        waitUntil(() -> CloudHandler.loggedIn);
        finish(c);
    }

    /**
     * Wraps InterruptedException in a RuntimeException so this can be called inside Consumer and
     * BooleanSupplier lambdas. The final assertTrue turns a timeout of waitFor (10000) into a test
     * failure instead of a silent return.
     */
    static void waitUntil(BooleanSupplier done) {
        try {
            TestData.waitFor(done, 10000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertTrue(done.getAsBoolean());
    }

    static void tapNamed(ListView lv, String name) {
        // Compares each item by String.valueOf, so a null item becomes "null" instead of throwing,
        // and every matching position is tapped.
        for (int i = 0; i < lv.getCount(); i++)
            if (name.equals(String.valueOf(lv.getItemAtPosition(i)))) tap(lv, i);
    }

    @Test
    public void dataConnectionAccountDownloadsAndCache() throws Exception {
        signIn();
        // The file placed in Engine.env.cacheFolder after signing in is what Clear cache must
        // delete.
        File cached = new File(Engine.env.cacheFolder, "tile.bin");
        Files.write(cached.toPath(), new byte[]{1});

        var d = open(5);
        Activity a = d.get();
        assertEquals("ann@example.org", text(a, R.id.textViewSettingsCloudAccount));
        a.findViewById(R.id.llSettingsCloudAccount).performClick();
        assertEquals(SettingsCloudAccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.llSettingsCloudDwnldMaps).performClick();
        // Option 1 of the download-maps chooser is expected to show the WifiOrDataplan text.
        choose(1);
        assertEquals(a.getString(R.string.WifiOrDataplan), text(a, R.id.TextViewSettingsCloudDwnldMaps));
        a.findViewById(R.id.llClearCache).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(cached.exists());
        close(d);
        restartApp();
        // These are the stored values the chooser pick and the defaults are expected to leave for
        // maps and data.
        assertEquals("3 2", stored("Cloud", "DownloadMaps") + " " + stored("Cloud", "DownloadData"));
    }

    @Test
    public void defaultFlightsFolderFromFolderPicker() throws Exception {
        // flights holds a subfolder, an .igc file and a .txt file, and only the first two are
        // expected in the picker.
        new File(root, "flights/2024").mkdirs();
        Files.write(new File(root, "flights/b.igc").toPath(), new byte[]{1});
        Files.write(new File(root, "flights/notes.txt").toPath(), new byte[]{1});
        var d = open(5);
        d.get().findViewById(R.id.llSettingsFlightsFolder).performClick();
        Intent pick = shadowOf(d.get()).getNextStartedActivity();
        // The picker is built from the intent the settings screen queued, and that same intent is
        // reused for receiveResult later.
        FolderPickerActivity p = Robolectric.buildActivity(FolderPickerActivity.class, pick).setup().get();
        ListView lv = (ListView) p.findViewById(R.id.listViewFileChooser);
        p.findViewById(R.id.buttonUp).performClick(); // at the storage root: stays
        assertEquals(root.getPath(), p.getTitle().toString());
        // The flights row is found by its File in listData rather than by a fixed position, since
        // root may hold other entries.
        tap(lv, p.listData.indexOf(new File(root, "flights")));
        assertEquals(2, lv.getCount()); // 2024 and b.igc
        tap(lv, 1); // a file: stays
        // Row 0 is the 2024 folder, and Up then returns to flights, which becomes the selection.
        tap(lv, 0);
        p.findViewById(R.id.buttonUp).performClick();
        p.findViewById(R.id.btnSelectDefFolder).performClick();
        // The picker's result code and intent are delivered by hand to the settings screen, paired
        // with the request intent.
        shadowOf(d.get()).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        String flights = new File(root, "flights").getPath();
        assertEquals(flights, text(d.get(), R.id.tvDefaultFligtsData));
        close(d);
        restartApp();
        // The reopened screen after the restart must show the chosen path, proving it was stored.
        assertEquals(flights, text(open(5).get(), R.id.tvDefaultFligtsData));
    }

    /** Files footer → FilesAddActivity → source `row`, where `choose` picks; the path goes back up to Files. */
    static void add(Activity files, int row, Consumer<Activity> choose) {
        // The add row is the last row of the list, after every custom file.
        ListView lv = (ListView) files.findViewById(R.id.listViewCustomFiles);
        tap(lv, lv.getCount() - 1);
        Intent addI = shadowOf(files).getNextStartedActivity();
        // FilesAddActivity is built from the intent Files queued, so its result can later be
        // matched to that request.
        FilesAddActivity add = Robolectric.buildActivity(FilesAddActivity.class, addI).setup().get();
        ((ListView) add.findViewById(R.id.lvFilesOpenMain)).getChildAt(row).performClick();
        // Clicking a source row starts FilesOpenActivity, whose intent carries the source index.
        Intent srcI = shadowOf(add).getNextStartedActivity();
        Activity src = Robolectric.buildActivity(FilesAddActivity.FilesOpenActivity.class, srcI).setup().get();
        // choose performs the pick on the source screen, and whatever result it sets is forwarded
        // next.
        choose.accept(src);
        shadowOf(add).receiveResult(srcI, shadowOf(src).getResultCode(), shadowOf(src).getResultIntent());
        // FilesAddActivity is expected to finish as soon as its source returns.
        assertTrue(add.isFinishing());
        // The path travels the second hop by hand, from FilesAddActivity back to Files.
        shadowOf(files).receiveResult(addI, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // idle lets Files process the delivered result before the caller checks the list.
        idle();
    }

    @Test
    public void filesAutoloadAndCustomListFromDevice() throws Exception {
        XmlSettings x = new XmlSettings(SeeYou.GetSettings("Files"));
        // Three paths are saved with "|" as the separator before the Files screen opens.
        x.setValue("CustomFiles", "/s/a.cup|/s/b.cub|/s/c.cupx");
        x.saveSetting("Files");
        new File(root, "wp").mkdirs();
        // The upper-case .CUP extension and a .txt file test which names the device source lists.
        Files.write(new File(root, "wp/alps.CUP").toPath(), new byte[]{1});
        Files.write(new File(root, "wp/notes.txt").toPath(), new byte[]{1});

        var d = open(7);
        Activity a = d.get();
        ListView lv = (ListView) a.findViewById(R.id.listViewCustomFiles);
        // Row 1 shows only the file name, b.cub, from the path /s/b.cub.
        assertEquals("b.cub", ((TextView) lv.getChildAt(1).findViewById(R.id.textViewFilesTitle)).getText().toString());
        // This toggle is what leaves CloudAirspaces at "0" in the final check.
        a.findViewById(R.id.llSettingsFilesAutoloadAS).performClick();
        // Deleting row 1 and confirming removes /s/b.cub from the list.
        lv.getChildAt(1).findViewById(R.id.ivFilesDeleteFromList).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        Consumer<Activity> alps = src -> {
            ListView l = (ListView) src.findViewById(R.id.lvOpenLocal);
            tapNamed(l, "wp");
            assertEquals(2, l.getCount()); // "../" and alps.CUP
            tapNamed(l, "alps.CUP");
        };
        add(a, 0, alps);
        add(a, 0, alps); // added once
        close(d);
        restartApp();
        assertEquals("0", stored("Files", "CloudAirspaces"));
        // The two remaining paths keep their order, and the device file is appended once after
        // them.
        assertEquals("/s/a.cup|/s/c.cupx|" + new File(root, "wp/alps.CUP").getPath(), stored("Files", "CustomFiles"));
    }

    static void wifi() {
        // Makes the app see an active, connected Wi-Fi network through the shadowed
        // ConnectivityManager.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static ActivityController<FilesAddActivity.FilesOpenActivity> source(int index) {
        // Builds a source screen straight from an Intent that carries only "index". In these tests
        // 1 is the cloud list and 3 is the URL form.
        return Robolectric.buildActivity(FilesAddActivity.FilesOpenActivity.class, new Intent().putExtra("index", index)).setup();
    }

    static void assertNoDialogShowing() {
        // Every dialog shown so far in the test must be dismissed by now, including any opened by
        // a destroyed activity.
        for (Dialog dl : ShadowDialog.getShownDialogs()) assertFalse(dl.isShowing());
    }

    @Test
    public void customFilesFromCloudUrlAndCloudCache() throws Exception {
        wifi();
        File acc = new File(cloud, "accounts/1");
        new File(acc, "waypoints").mkdirs();
        new File(acc, "airspaces").mkdirs();
        // Twenty waypoint files plus alps.cub make 21 cloud files, and with the footer that gives
        // the 22 rows awaited below.
        for (int i = 0; i < 20; i++) Files.write(new File(acc, "waypoints/wp" + i + ".cup").toPath(), new byte[]{2});
        File alps = new File(acc, "airspaces/alps.cub");
        Files.write(alps.toPath(), "AIR".getBytes());
        // The timestamp is set a minute ahead of now.
        alps.setLastModified(System.currentTimeMillis() + 60000); // newest: first row
        signIn();
        // Port 0 lets the system pick a free port, which is read back with getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/sw.cup", t -> {
            // The content length of 2 matches the two bytes written below.
            t.sendResponseHeaders(200, 2);
            t.getResponseBody().write("SW".getBytes());
            t.close();
        });
        http.start();

        var d = open(7);
        add(d.get(), 1, src -> {
            ListView l = (ListView) src.findViewById(R.id.lvFilesOpenCloud);
            waitUntil(() -> l.getCount() == 22); // two pages and the footer
            // Row 0 is alps.cub. Picking it downloads the file, and the screen finishes by itself,
            // so waitUntil polls isFinishing.
            tap(l, 0);
            waitUntil(src::isFinishing);
        });
        add(d.get(), 3, src -> {
            ((EditText) src.findViewById(R.id.etUrl)).setText("http://127.0.0.1:" + http.getAddress().getPort() + "/sw.cup");
            src.findViewById(R.id.btnOpenFromUrl).performClick();
            waitUntil(src::isFinishing);
        });
        // Source row 2 is expected to list alps.cub by name straight away. Its path equals the
        // cloud pick, so CustomFiles ends up with one entry for it.
        add(d.get(), 2, src -> tapNamed((ListView) src.findViewById(R.id.lvOpenLocal), "alps.cub"));
        http.stop(0);
        close(d);
        // No restartApp is called, so the stored value is read right after close. The downloads
        // are expected in FilesAddActivity.tmp_path.
        String tmp = FilesAddActivity.tmp_path;
        assertEquals(tmp + "/alps.cub|" + tmp + "/sw.cup", stored("Files", "CustomFiles"));
        assertEquals("SW", new String(Files.readAllBytes(new File(tmp, "sw.cup").toPath())));
        assertEquals("AIR", new String(Files.readAllBytes(new File(tmp, "alps.cub").toPath())));
    }

    @Test
    public void sourceRowsKeepTheirPlaceWithoutStorage() {
        // With storage unmounted, the device source has nothing to read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        FilesAddActivity add = Robolectric.buildActivity(FilesAddActivity.class).setup().get();
        ListView lv = (ListView) add.findViewById(R.id.lvFilesOpenMain);
        // Drops anything that setup queued, so the next check sees only starts caused by the
        // clicks here.
        shadowOf(add).clearNextStartedActivities();
        lv.getChildAt(0).performClick(); // the device: greyed, not taken
        assertNull(shadowOf(add).getNextStartedActivity());
        lv.getChildAt(lv.getCount() - 1).performClick(); // From URL
        // The URL row still starts source index 3, even though the device row above it is greyed.
        assertEquals(3, shadowOf(add).getNextStartedActivity().getIntExtra("index", -1));
    }

    /** Signs in to an account with one waypoint file; background tasks then wait for run(). */
    PausedExecutorService oneCloudFileHeld() throws Exception {
        new File(cloud, "accounts/1/waypoints").mkdirs();
        Files.write(new File(cloud, "accounts/1/waypoints/a.cup").toPath(), new byte[]{1});
        signIn();
        PausedExecutorService background = new PausedExecutorService();
        // The executor is installed after signIn, so the login's own background work is not held.
        // AsyncTasks started from here on wait in the queue.
        ShadowPausedAsyncTask.overrideExecutor(background);
        return background;
    }

    static void run(PausedExecutorService background) {
        // runAll executes the held tasks on this thread, and idle then lets the main looper handle
        // whatever they posted back.
        background.runAll();
        idle();
    }

    @Test
    public void cloudFilesLoadWhenBackAfterLeavingDuringTheFirstPage() throws Exception {
        PausedExecutorService background = oneCloudFileHeld();
        // source(1) queues loading the first page of cloud files.
        var c = source(1);
        // The screen is stopped before that work runs, so its result arrives while the screen is
        // not visible.
        c.pause().stop();
        run(background);
        // The second run covers any load started when the screen comes back.
        c.restart().start().resume();
        run(background);
        assertNoDialogShowing();
        assertEquals(2, ((ListView) c.get().findViewById(R.id.lvFilesOpenCloud)).getCount()); // a.cup and the footer
    }

    @Test
    public void cloudFilesScreenRecreatedWhileLoadingAndDownloading() throws Exception {
        PausedExecutorService background = oneCloudFileHeld();
        var c = source(1);
        c.recreate(); // the first page loading
        run(background);
        assertNoDialogShowing();
        ListView lv = (ListView) c.get().findViewById(R.id.lvFilesOpenCloud);
        // After recreate, c.get() returns the new activity, which must list a.cup and the footer.
        assertEquals(2, lv.getCount());
        tap(lv, 0);
        c.recreate(); // a.cup downloading
        run(background);
        // The recreated screen is expected to stay open when the download queued by the old one
        // completes.
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void urlDownloadRunningWhenTheScreenIsRecreated() throws Exception {
        wifi();
        // The server binds to the loopback address, while the URL below names localhost, so that
        // name must reach the same server.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/sw.cup", t -> {
            t.sendResponseHeaders(200, 2);
            t.getResponseBody().write("SW".getBytes());
            t.close();
        });
        http.start();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        var c = source(3);
        ((EditText) c.get().findViewById(R.id.etUrl)).setText("http://localhost:" + http.getAddress().getPort() + "/sw.cup");
        // The click only queues the download, because the executor is holding tasks.
        c.get().findViewById(R.id.btnOpenFromUrl).performClick();
        c.recreate();
        // The screen is recreated mid-download, and no progress dialog may stay showing from the
        // destroyed activity.
        assertNoDialogShowing();
        run(background);
        http.stop(0);
        // Once the queue runs, the downloaded bytes must be in tmp_path under the URL's file name.
        assertEquals("SW", new String(Files.readAllBytes(new File(FilesAddActivity.tmp_path, "sw.cup").toPath())));
    }

    @Test
    public void aboutShowsVersionAndLicence() throws Exception {
        Activity a = open(8).get();
        String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        // The version line is the Version string, then ": ", then the package's versionName.
        assertEquals(a.getString(R.string.Version) + ": " + version, text(a, R.id.textViewVersion));
        // Only the shape is checked: any text, a colon and a space, then digits in groups of four,
        // two and two joined by dashes.
        assertTrue(text(a, R.id.textViewDate).matches(".*: \\d{4}-\\d\\d-\\d\\d"));
        a.findViewById(R.id.btnAboutOpenLicense).performClick();
        // The licence is read as UTF-8 from src/main/assets, relative to the working directory,
        // and the dialog message must match it exactly.
        String licence = new String(Files.readAllBytes(new File("src/main/assets/License.txt").toPath()), "UTF-8");
        assertEquals(licence, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
