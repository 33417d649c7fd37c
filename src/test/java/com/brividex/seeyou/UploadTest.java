/*
 * Checks the Upload to... flow end to end: the menu item opens the platform chooser, the cloud row
 * starts CloudService, and the file lands in the signed-in account's folder while notifications
 * and toasts report progress and outcome. startService holds every AsyncTask on its own thread
 * behind a latch. That lets a test inspect the starting state or share a second flight, and only
 * then call go(). finish waits for the upload flag to drop, then checks the self-stop, the swapped
 * notifications and the screen the finish notification opens. Static sign-in and licence state is
 * reset after each test.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.ShareChoosePlatformActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upload to...: the platform choice, CloudService and its queue, the flight landing in the account. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    Context app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the notification manager; the service posts its progress as id 1 and its outcome
     * as id 2.
     */
    ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    File cloud, mine, flight;
    SeeYouActivity main;

    @Before
    public void setUp() throws Exception {
        MainScreenTestData.phone(ConnectivityManager.TYPE_WIFI);
        cloud = TestData.newCloud();
        // mine is the folder where uploads to account 1 are expected; the tests read uploaded
        // files from it.
        mine = TestData.account(cloud, 1, "ann@example.org", "pw");
        flight = TestData.igc(new File(app.getCacheDir(), "up/f.igc"), "Ann", 1, 60);
        main = StatisticsTestData.open(flight, false);
    }

    @After
    public void tearDown() {
        // CloudHandler keeps sign-in and licence in statics that outlive a test in the same JVM,
        // so both are reset.
        CloudHandler.logout();
        CloudHandler.license = false;
    }

    /** Runs the platform choice the activity started: back cancels, else the cloud row; passes the result back. */
    static void choose(Activity from, boolean cloud) {
        // Taking the next started-for-result intent removes it from the queue, so each call
        // handles one chooser.
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(ShareChoosePlatformActivity.class.getName(), started.getComponent().getClassName());
        ShareChoosePlatformActivity share = Robolectric.buildActivity(ShareChoosePlatformActivity.class, started).setup().get();
        ListView lv = share.findViewById(R.id.lvSharePlatforms);
        assertEquals("Cloud", lv.getAdapter().getItem(0));
        if (cloud) lv.performItemClick(null, 0, 0);
        else share.onBackPressed();
        assertTrue(share.isFinishing());
        // Hands the chooser's result code and intent back to the starting activity's result
        // handling, as the system would.
        shadowOf(from).receiveResult(started, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
    }

    /**
     * Released by go(); startService makes a new one for each service.
     */
    CountDownLatch go;

    /** Lets the held upload go on. */
    void go() {
        // Clears the override first so tasks started after this run normally, then releases the
        // ones already waiting.
        ShadowPausedAsyncTask.overrideExecutor(null);
        go.countDown();
    }

    /** Creates and starts the service the app asked for, as Android does; its upload's bytes wait for go(). */
    ServiceController<CloudService> startService() {
        go = new CountDownLatch(1);
        // The local copy keeps each waiting thread bound to this latch even if go is replaced
        // later.
        CountDownLatch held = go;
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(() -> {
            // An interrupted wait drops the task without running it.
            try { held.await(); } catch (InterruptedException e) { return; }
            r.run();
        }).start());
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CloudService.class.getName(), i.getComponent().getClassName());
        // create, then startCommand with flags 0 and start id 1, the calls Android would make.
        ServiceController<CloudService> sc = Robolectric.buildService(CloudService.class, i).create().startCommand(0, 1);
        // Android lists the service as running until it is destroyed
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, CloudService.class);
        running().setServices(Collections.singletonList(info));
        return sc;
    }

    ShadowActivityManager running() {
        return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
    }

    /** Runs the service to its end; returns its finish notification. */
    Notification finish(ServiceController<CloudService> sc) throws InterruptedException {
        TestData.waitFor(() -> !CloudService.isUploading, 8000);
        assertFalse(CloudService.isUploading);
        // The service must end itself with stopSelf rather than be stopped from outside.
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();
        // Matches destroy: the service no longer shows as running.
        running().setServices(Collections.emptyList());
        // The ongoing progress notification (id 1) is gone; only the outcome one (id 2) remains.
        assertNull(notes.getNotification(1));
        Notification done = notes.getNotification(2);
        Intent opens = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(SeeYouActivity.class.getName(), opens.getComponent().getClassName());
        return done;
    }

    String title(Notification n) {
        // Joins title and text, e.g. title Flight uploaded and text f.igc give Flight uploaded:
        // f.igc.
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void menuUploadToCloudPutsTheFlightInTheAccountAndBrowseListsIt() throws Exception {
        MainScreenTestData.signIn("ann@example.org", "pw");
        shadowOf(main).clickMenuItem(R.id.menu_upload_to);
        choose(main, false);
        // Backing out of the chooser starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        shadowOf(main).clickMenuItem(R.id.menu_upload_to);
        choose(main, true);
        ServiceController<CloudService> sc = startService();
        Notification progress = notes.getNotification(1);
        assertEquals("Uploading flight: f.igc", title(progress));
        // Before go() nothing has been sent: the notification is ongoing and at 0 %.
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(0, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        go();
        // the bytes are sent before the main thread hears of it: the progress notification shows 100 %
        for (long end = System.currentTimeMillis() + 5000; !new File(mine, "f.igc").isFile() && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        assertEquals(100, notes.getNotification(1).extras.getInt(Notification.EXTRA_PROGRESS));

        assertEquals("Flight uploaded: f.igc", title(finish(sc)));
        assertEquals("Flight uploaded", ShadowToast.getTextOfLatestToast());
        // Same length as the local file: the whole flight arrived.
        assertEquals(flight.length(), new File(mine, "f.igc").length());

        LabelsActivity labels = Robolectric.buildActivity(LabelsActivity.class).setup().get();
        // Rows are read only after LabelsMainFragment.lock drops, with up to 5 s of waiting.
        TestData.waitFor(() -> !LabelsMainFragment.lock, 5000);
        String rows = StatisticsTestData.rows((ListView) labels.findViewById(R.id.labelsTreeView));
        // A row holds the file name, then the flight's date, pilot and glider.
        assertTrue(rows, rows.contains("f.igc|2026-07-15, Ann, Discus"));
    }

    @Test
    public void aFlightSharedWhileUploadingIsQueuedAndUploadedAfterTheFirst() throws Exception {
        MainScreenTestData.signIn("ann@example.org", "pw");
        File second = TestData.igc(new File(flight.getParentFile(), "g.igc"), "Bob", 2, 60);
        // Points the default flights folder at the second flight's folder for the phone list.
        main.getSharedPreferences("SeeYou_Prefs", 0).edit().putString("default_flights_folder", second.getParent()).commit();
        Intent assets = new Intent(app, OpenActivity.AssetsActivity.class).putExtra("index", 5);
        Activity local = Robolectric.buildActivity(OpenActivity.AssetsActivity.class, assets).setup().get();

        shadowOf(main).clickMenuItem(R.id.menu_upload_to);
        choose(main, true);
        // the first upload's bytes wait until the second flight is shared
        ServiceController<CloudService> sc = startService();

        // the share icon of the second flight in the phone list
        ListView lv = local.findViewById(R.id.lvOpenLocal);
        lv.getAdapter().getView(2, null, lv).findViewById(R.id.ivOpenLocalShareIcon).performClick();
        // Confirms that the share icon of row 2 chose g.igc.
        assertEquals(second.getPath(), ShareChoosePlatformActivity.flight_path);
        choose(local, true);
        // No new service start: with one already running, the second flight joins its queue.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        go();

        // The finish notification names the last flight uploaded; both files must have arrived
        // whole.
        assertEquals("Flight uploaded: g.igc", title(finish(sc)));
        assertEquals(flight.length(), new File(mine, "f.igc").length());
        assertEquals(second.length(), new File(mine, "g.igc").length());
    }

    @Test
    public void signedOutTheUploadFailsWithTheCloudsError() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_upload_to);
        choose(main, true);
        // Signed out, the service still starts; the failure comes from the cloud during the
        // upload.
        ServiceController<CloudService> sc = startService();
        go();
        assertEquals("Error during upload: f.igc", title(finish(sc)));
        // The toast carries the cloud's own error text, and nothing lands in the account.
        assertEquals("Not signed in.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mine.list().length);
    }
}
