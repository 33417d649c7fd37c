/*
 * Tests SeeYouActivity's start-up and menu against the nproxy engine: which flight items the menu
 * enables, the cloud account prompt, the licence check, the one-off switch of the cloud download
 * settings, the mobile-data prompt, the satellite tile warning, the storage error dialog, the
 * engine's folders and its error dialog. setUp resets the phone to Wi-Fi, makes a fresh cloud,
 * signs out and clears the MapBoxTileHandler static that records the tile warning as shown. The
 * static helpers start the activity, move the main looper clock forward, read Cloud settings and
 * the SeeYou_Prefs preferences, and open a flight directly through OpenFlight.
 */
package com.brividex.seeyou;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;

import com.brividex.nuilibs.CloudHandler;
import com.brividex.seeyou.nproxy.Engine;
import com.brividex.seeyou.nproxy.SeeYou;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (SeeYouActivity), its menu, the start-up checks, the map tile warning and the engine's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        MainScreenTestData.phone(ConnectivityManager.TYPE_WIFI);
        TestData.newCloud();
        CloudHandler.logout();
        // dialogAlreadyShown is a private static field, so reflection resets it; otherwise a
        // warning shown in one test would keep the next test from seeing it.
        java.lang.reflect.Field shown = MapBoxTileHandler.class.getDeclaredField("dialogAlreadyShown");
        shown.setAccessible(true);
        shown.set(null, false);
    }

    @After
    public void tearDown() {
        // Cleared so later tests do not inherit the zero tile count.
        System.clearProperty("seeyou.engine.tiles");
    }

    static ActivityController<SeeYouActivity> start() {
        return Robolectric.buildActivity(SeeYouActivity.class).setup();
    }

    static void later(long ms) {
        // Advances the paused main looper by ms and runs every task due by then; the 2 s and 10 s
        // timers in these tests rely on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String cloud(String key) {
        // Reads one key from the engine's Cloud settings group.
        return new XmlSettings(SeeYou.GetSettings("Cloud")).getValue(key);
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
    }

    /** No satellite tiles left (-Dseeyou.engine.tiles=0, cleared after each test) and satellite maps on. */
    static void satelliteMapsWithNoTilesLeft() {
        // The tile count comes from a system property and the map mode from the Display settings,
        // which are saved so the periodic check sees them.
        System.setProperty("seeyou.engine.tiles", "0");
        XmlSettings display = new XmlSettings(SeeYou.GetSettings("Display"));
        display.setValue("SatelliteMaps", "1");
        display.saveSetting("Display");
    }

    /** The tile warning shown after the next 10 s check. */
    static AlertDialog tileWarning(Context c) {
        // Moves the clock 10 s so the periodic tile check runs and shows its dialog.
        later(10000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertEquals(c.getString(R.string.MapboxTilesBurned), shadowOf(d).getMessage().toString());
        return d;
    }

    static boolean[] flightItems(SeeYouActivity a) {
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertEquals(7, menu.size());
        // Creates and prepares a fresh menu as the activity would; of its 7 items, positions 3, 4
        // and 5 are the ones that depend on an open flight.
        return new boolean[]{menu.getItem(3).isEnabled(), menu.getItem(4).isEnabled(), menu.getItem(5).isEnabled()};
    }

    static void openDirectly(SeeYouActivity a, String path) throws InterruptedException {
        new SeeYouActivity.OpenFlight(a).execute(path);
        // OpenFlight is an AsyncTask, and its static isWorking flag is polled for up to 6 s until
        // the open ends.
        TestData.waitFor(() -> !SeeYouActivity.OpenFlight.isWorking, 6000);
    }

    @Test
    public void menuEnablesStatisticsOptimizationAndUploadOnceAFlightIsOpen() throws Exception {
        SeeYouActivity a = start().get();
        assertTrue(SeeYouActivity.canOpen);
        // With no flight open, all three items are disabled.
        assertFalse(flightItems(a)[0] || flightItems(a)[1] || flightItems(a)[2]);

        File f = TestData.igc(new File(a.getCacheDir(), "a.igc"), "Ann", 1, 60);
        openDirectly(a, f.getPath());
        assertEquals(f.getPath(), Engine.flight.path);
        // More than 100 entries in the flight's point list show the file was parsed.
        assertTrue(Engine.flight.fixes.size() > 100);
        boolean[] on = flightItems(a);
        assertTrue(on[0] && on[1] && on[2]);

        shadowOf(a).clickMenuItem(R.id.menu_open);
        ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(OpenActivity.class.getName(), open.intent.getComponent().getClassName());
        // Open is started for result with ACTIVITY_REQUEST, so the chosen flight comes back to
        // this activity.
        assertEquals(SeeYouActivity.ACTIVITY_REQUEST, open.requestCode);
    }

    @Test
    public void freshStartNotSignedInWithAConnectionAsksForTheCloudAccount() {
        SeeYouActivity a = start().get();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SettingsCloudAccountActivity.class.getName(), login.intent.getComponent().getClassName());
        // Signed out and connected, start-up opens the cloud account screen for result with
        // request code 21 and the starting.for.result extra.
        assertEquals(21, login.requestCode);
        assertTrue(login.intent.getBooleanExtra("starting.for.result", false));

        // With no active network, a second start asks for nothing.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(shadowOf(start().get()).getNextStartedActivityForResult());
    }

    @Test
    public void licenceCheckStoresTheAccountAndStaysRefusedAfterSignIn() throws Exception {
        // Account 7 exists in the cloud, so after signing in, start-up does not ask for the
        // account.
        TestData.account(new File(System.getProperty("seeyou.cloud.dir")), 7, "ann@example.org", "pw");
        MainScreenTestData.signIn("ann@example.org", "pw");
        SeeYouActivity a = start().get();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        TestData.waitFor(() -> SeeYouActivity.license_checked, 3000);
        assertTrue(SeeYouActivity.license_checked);
        // The check ends with license_checked true but CloudHandler.license false, and the account
        // id 7 is stored in the preferences.
        assertFalse(CloudHandler.license);
        assertEquals(7, prefs(a).getLong("account_id", 0));
    }

    @Test
    public void cloudDownloadSettingsSwitchToThreeOnceTwoSecondsAfterStart() {
        ActivityController<SeeYouActivity> c = start();
        // The switch is posted for 2 s after start: at 1.9 s DownloadMaps is still 2, and by 2.1 s
        // both download settings are 3 and the prefs flag is set.
        later(1900);
        assertEquals("2", cloud("DownloadMaps"));
        later(200);
        assertEquals("3", cloud("DownloadMaps"));
        assertEquals("3", cloud("DownloadData"));
        assertTrue(prefs(c.get()).getBoolean("key_fixed_network_settings", false));

        XmlSettings s = new XmlSettings(SeeYou.GetSettings("Cloud"));
        s.setValue("DownloadMaps", "2");
        s.saveSetting("Cloud");
        // With the flag set, a later start leaves the value set back to 2 alone, so the switch
        // runs only once.
        c.pause().stop().destroy();
        start();
        later(2100);
        assertEquals("2", cloud("DownloadMaps"));
    }

    @Test
    public void onMobileDataWithMapsOverWiFiOnlyThePromptOffersTheDataPlan() throws Exception {
        // Mobile data in place of Wi-Fi.
        MainScreenTestData.connect(ConnectivityManager.TYPE_MOBILE);
        SeeYouActivity a = start().get();
        // Setting the flag keeps the one-off switch from touching the Cloud settings, so a 3
        // afterwards can only come from the prompt.
        prefs(a).edit().putBoolean("key_fixed_network_settings", true).commit();
        // Show3GNotif.dialog is a static field that holds the prompt once it is shown.
        TestData.waitFor(() -> SeeYouActivity.Show3GNotif.dialog != null, 5000);
        AlertDialog d = SeeYouActivity.Show3GNotif.dialog;
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.CanNotDownloadMaps), shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the tasks posted by the button click.
        later(0);
        assertEquals("3", cloud("DownloadMaps"));
        // The choice is saved as settings/Cloud.xml under the engine's document folder.
        assertTrue(new File(Engine.env.docFolder, "settings/Cloud.xml").exists());
    }

    @Test
    public void satelliteMapsWithNoTilesLeftAndNoLicenceWarnOnce() {
        SeeYouActivity a = start().get();
        satelliteMapsWithNoTilesLeft();
        tileWarning(a).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Resetting the shadow's record after the warning is acknowledged means any dialog found
        // after another 10 s would be a new one.
        ShadowAlertDialog.reset();
        later(10000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theTileWarningStillComesAfterADialogScreenOverTheMainScreenCloses() {
        ActivityController<SeeYouActivity> c = start();
        satelliteMapsWithNoTilesLeft();
        // The pause and resume act as a dialog screen over the main screen opening and closing;
        // the warning still shows on the next check.
        c.pause().resume();
        assertTrue(tileWarning(c.get()).isShowing());
    }

    @Test
    public void aNewMainScreenShowsTheTileWarningItself() {
        // The first main screen is fully destroyed before the second one starts.
        start().pause().stop().destroy();
        SeeYouActivity a = start().get();
        satelliteMapsWithNoTilesLeft();
        // The dialog's context wraps the new activity, not the destroyed one.
        assertSame(a, ((ContextWrapper) tileWarning(a).getContext()).getBaseContext());
    }

    @Test
    public void aFirstStartWithoutStorageShowsTheDialogThatEndsTheApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        // With storage unknown and isActivityRunning cleared, this is a first start, and create()
        // alone is enough for the storage dialog to show.
        SeeYouActivity.isActivityRunning = false;
        SeeYouActivity a = Robolectric.buildActivity(SeeYouActivity.class).create().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.CantAccessStorage), shadowOf(d).getMessage().toString());
    }

    @Test
    public void engineAsksForItsFoldersAtStart() {
        SeeYouActivity a = start().get();
        assertNotNull(Engine.env);
        // The engine's documents folder is the external files directory plus /documents, and its
        // temp folder exists.
        assertEquals(a.getExternalFilesDir(null).getPath() + "/documents", Engine.env.docFolder);
        assertTrue(new File(Engine.env.tmpFolder).isDirectory());
    }

    @Test
    public void anUnreadableFileIsReportedThroughShowDialogFromCPP() throws Exception {
        SeeYouActivity a = start().get();
        // Clears earlier dialogs so the dialog found afterwards comes from this open.
        ShadowAlertDialog.reset();
        openDirectly(a, new File(a.getCacheDir(), "missing.igc").getPath());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        // The engine's message names the missing file, and no flight is left open.
        assertTrue(shadowOf(d).getMessage().toString().contains("missing.igc"));
        assertNull(Engine.flight);
    }

    @Test
    public void theDownloadSwitchIsKeptByANewEngineStart() {
        ActivityController<SeeYouActivity> c = start();
        later(2100);
        c.get().finish();
        // Finishing and destroying the activity shuts the engine, leaving Engine.env null.
        c.pause().stop().destroy();
        assertNull(Engine.env);

        start();
        // A new start reads DownloadData as 3 from the saved settings at once, without waiting the
        // 2 s.
        assertEquals("3", cloud("DownloadData"));
    }
}
