/*
 * Drives the main screen's Open menu under Robolectric. Each test starts on a phone with mounted
 * storage and Wi-Fi, a fresh cloud folder and a built SeeYouActivity, then opens OpenActivity and
 * reads its six source rows by their drawn colour. A tapped row's screen is built as
 * OpenActivity.AssetsActivity from the intent the row started, and back() hands each finished
 * screen's result up the chain by hand, as Android would. An opened flight is confirmed by polling
 * Engine.flight, which changes only after the main screen gets the result. Downloads are served by
 * a JDK HttpServer on a free loopback port.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.nuilibs.CloudHandler;
import com.brividex.seeyou.nproxy.Engine;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Menu Open: the source rows, the URL download and the local lists, and the flight coming back to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OpenScreenTest {
    /**
     * Kept as the controller, not only the activity, so a test can pause the main screen while
     * Open is in front.
     */
    ActivityController<SeeYouActivity> mainScreen;
    SeeYouActivity main;
    /**
     * Scratch folder from TestData.newCloud; tests also use it as an account root, a flights
     * folder and a download target.
     */
    File cloud;

    @Before
    public void setUp() throws Exception {
        // Resets the static engine and notice state that earlier tests may have left; the
        // mobile-data test switches to TYPE_MOBILE on its own afterwards.
        MainScreenTestData.phone(ConnectivityManager.TYPE_WIFI);
        cloud = TestData.newCloud();
        // Static, so it has to be set before setup(), which runs onCreate through onResume in one
        // call.
        SeeYouActivity.skipPressed = true;
        mainScreen = Robolectric.buildActivity(SeeYouActivity.class).setup();
        main = mainScreen.get();
    }

    @After
    public void tearDown() {
        // Each test must start signed out, because openScreen() expects the cloud account screen
        // to be started first.
        CloudHandler.logout();
    }

    /** Menu Open on the main screen; returns the Open screen's intent. */
    Intent menuOpen() {
        shadowOf(main).clickMenuItem(R.id.menu_open);
        // Pops the recorded start; the same Intent must later go to back() so receiveResult can
        // match it to its request.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Row i as the list draws it. */
    static View row(Activity open, int i) {
        // A null convertView makes the adapter build a fresh row, so its colour reflects the
        // sign-in, licence and connection state at the moment of the call.
        return ((ListView) open.findViewById(R.id.lvOpenMain)).getAdapter().getView(i, null, null);
    }

    /** Each row: 1 drawn enabled (white), 0 greyed. */
    static String rows(Activity open) {
        StringBuilder sb = new StringBuilder();
        // Six rows, the count checked in the first test; for example "011011" means rows 1, 2, 4
        // and 5 are drawn white.
        for (int i = 0; i < 6; i++)
            sb.append(((TextView) row(open, i).findViewById(R.id.tvOpenMainName)).getCurrentTextColor()
                    == open.getResources().getColor(R.color.White) ? '1' : '0');
        return sb.toString();
    }

    /** Runs the Open screen; not signed in, it first asks for the cloud account. */
    static Activity openScreen(Intent intent) {
        Activity open = Robolectric.buildActivity(OpenActivity.class, intent).setup().get();
        // The check also consumes this start, so later getNextStartedActivityForResult calls see
        // only starts caused by row taps.
        assertEquals(SettingsCloudAccountActivity.class.getName(),
                shadowOf(open).getNextStartedActivityForResult().intent.getComponent().getClassName());
        return open;
    }

    /**
     * Last row intent, kept so back() can match the result of the screen it started.
     */
    Intent tapped;

    /** Taps row i and runs the screen it starts, with the Open screen's "index" extra. */
    Activity tap(Activity open, int i) {
        row(open, i).performClick();
        tapped = shadowOf(open).getNextStartedActivityForResult().intent;
        assertEquals(i, tapped.getIntExtra("index", -1));
        // Built from the tapped intent so the screen sees the same "index" extra and picks its
        // source from it.
        return Robolectric.buildActivity(OpenActivity.AssetsActivity.class, tapped).setup().get();
    }

    /** Passes a finished screen's result to the one that started it, as Android does. */
    static void back(Activity from, Activity to, Intent started) {
        // A result is only delivered once a screen is finishing; this catches a screen that stayed
        // open.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    static List<String> names(Activity local) {
        ListAdapter a = ((ListView) local.findViewById(R.id.lvOpenLocal)).getAdapter();
        List<String> r = new ArrayList<>();
        // A list with no adapter yet counts as empty, so names() gives [] instead of throwing.
        for (int i = 0; a != null && i < a.getCount(); i++) r.add(a.getItem(i).toString());
        return r;
    }

    static void click(Activity local, String name) {
        ListView lv = local.findViewById(R.id.lvOpenLocal);
        int i = names(local).indexOf(name);
        // The position is passed as the id as well; the view argument is not used.
        lv.performItemClick(null, i, i);
    }

    @Test
    public void rowsAreEnabledByConnectionSignInAndLicence() throws Exception {
        Activity open = openScreen(menuOpen());
        assertEquals(6, ((ListView) open.findViewById(R.id.lvOpenMain)).getAdapter().getCount());
        // Signed out: only rows 4 and 5 are enabled.
        assertEquals("000011", rows(open));
        row(open, 3).performClick();
        // A greyed row ignores the tap and starts nothing.
        assertNull(shadowOf(open).getNextStartedActivityForResult());

        TestData.account(cloud, 1, "ann@example.org", "pw");
        MainScreenTestData.signIn("ann@example.org", "pw");
        // Signing in enables rows 1 and 2; rows 0 and 3 also need the licence.
        assertEquals("011011", rows(open));
        CloudHandler.license = true;
        assertEquals("111111", rows(open));
        shadowOf((ConnectivityManager) open.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, every row except 4 and 5 is greyed again, even while signed in
        // and licensed.
        assertEquals("000011", rows(open));
        CloudHandler.logout();
    }

    @Test
    public void aUrlIsDownloadedIntoTmpAndOpened() throws Exception {
        CloudHandler.license = true;
        // The served bytes are kept so the downloaded copy can be compared byte for byte.
        byte[] igc = Files.readAllBytes(TestData.igc(new File(cloud, "f.igc"), "Ann", 1, 60).toPath());
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/flights/f.igc", x -> {
            x.sendResponseHeaders(200, igc.length);
            try (OutputStream o = x.getResponseBody()) { o.write(igc); }
        });
        server.start();
        try {
            Intent openIntent = menuOpen();
            Activity open = openScreen(openIntent);
            Activity url = tap(open, 3);
            EditText et = url.findViewById(R.id.etUrl);
            // An address that cannot yield this flight: the click leaves the URL screen open.
            et.setText("a.b/c.ig");
            url.findViewById(R.id.btnOpenFromUrl).performClick();
            assertFalse(url.isFinishing());

            // Entered without a scheme; the screen accepts host:port/path.
            et.setText("127.0.0.1:" + server.getAddress().getPort() + "/flights/f.igc");
            url.findViewById(R.id.btnOpenFromUrl).performClick();
            // The URL screen finishes with result code 1 here, not RESULT_OK, which is -1.
            assertEquals(1, shadowOf(url).getResultCode());
            back(url, open, tapped);
            back(open, main, openIntent);
            // The file is saved under tmp_path with the last segment of the URL path.
            String path = SeeYouActivity.tmp_path + "/f.igc";
            // The flight opens off the test thread, so Engine.flight is polled for up to 10 s.
            TestData.waitFor(() -> Engine.flight != null, 10000);
            assertEquals(path, Engine.flight.path);
            assertTrue(Arrays.equals(igc, Files.readAllBytes(new File(path).toPath())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void onMobileDataYesToThePromptOpensTheTappedRow() throws Exception {
        // Switched after setUp's Wi-Fi and before the Open screen is built, so the screen reads a
        // mobile connection.
        MainScreenTestData.connect(ConnectivityManager.TYPE_MOBILE);
        Activity open = openScreen(menuOpen());
        mainScreen.pause();
        TestData.account(cloud, 1, "ann@example.org", "pw");
        MainScreenTestData.signIn("ann@example.org", "pw");
        row(open, 2).performClick();
        // On mobile data the tap shows a confirmation dialog instead of starting a screen.
        assertNull(shadowOf(open).getNextStartedActivityForResult());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's effect runs through the main looper, so it has to be idled before
        // the start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChannelsActivity.class.getName(),
                shadowOf(open).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aDownloadIsSavedUnderTheNameTheServerGives() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/get", x -> {
            // The server sends a file name that differs from the URL path "/get"; the asserted
            // path shows the header name wins.
            x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"a.igc\"");
            x.sendResponseHeaders(200, 1);
            try (OutputStream o = x.getResponseBody()) { o.write('A'); }
        });
        server.start();
        try {
            // Takes the URL, the target folder and an extension, and returns the saved path.
            assertEquals(cloud + "/a.igc", SeeYouActivity.downloadFileFromUrl(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/get?id=7", cloud.getPath(), "igc"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aDownloadCutShortGivesNoPathAndLeavesNoPart() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/f.igc", x -> {
            // A length of 0 means a chunked body, so the client cannot tell from a length that
            // bytes are missing.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write('A');
            x.getResponseBody().flush();
            // Throwing after one byte stops the response before it completes.
            throw new IOException("connection lost");
        });
        server.start();
        try {
            assertNull(SeeYouActivity.downloadFileFromUrl("http://" + server.getAddress().getHostString() + ":"
                    + server.getAddress().getPort() + "/f.igc", cloud.getPath(), "igc"));
            // The partial body must not remain under the final name.
            assertFalse(new File(cloud, "f.igc").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withoutStorageTheCloudCacheClosesWithItsMessage() throws Exception {
        CloudHandler.license = true;
        Activity open = openScreen(menuOpen());
        // Changed only after the Open screen is up, so the failure shows when row 4 is opened, not
        // earlier.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        // The row 4 screen finishes during its own setup and shows a toast instead of a list.
        assertTrue(tap(open, 4).isFinishing());
        assertEquals(open.getString(R.string.CantAccessStorage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneAndCloudCacheListFoldersAndFlightsAndThePickedOneOpens() throws Exception {
        CloudHandler.license = true;
        File phone = new File(cloud, "phone");
        // An upper-case extension in a subfolder; it is listed when that folder is opened.
        TestData.igc(new File(phone, "Alps/b.IGC"), "Bob", 1, 60);
        File a = TestData.igc(new File(phone, "a.igc"), "Ann", 1, 60);
        // A hidden folder and a non-flight file, neither of which appears in the listing.
        new File(phone, ".hidden").mkdirs();
        new File(phone, "notes.txt").createNewFile();
        // Points row 5 at the phone folder through the same preferences file the app reads.
        main.getSharedPreferences("SeeYou_Prefs", 0).edit().putString("default_flights_folder", phone.getPath()).commit();
        // Given an old modification time so that new.igc, written just after, sorts before it.
        TestData.igc(new File(SeeYouActivity.tmp_path, "old.igc"), "Ann", 1, 60).setLastModified(1000000);
        TestData.igc(new File(SeeYouActivity.tmp_path, "new.igc"), "Ann", 1, 60);

        Intent openIntent = menuOpen();
        Activity open = openScreen(openIntent);
        Activity cache = tap(open, 4);
        // The cache lists newest first: new.igc, then old.igc.
        assertEquals(Arrays.asList("new.igc", "old.igc"), names(cache));

        Activity local = tap(open, 5);
        // "../" comes first, then the folder Alps, then a.igc; the hidden folder and notes.txt are
        // left out.
        assertEquals(Arrays.asList("../", "Alps", "a.igc"), names(local));
        click(local, "Alps");
        assertEquals(Arrays.asList("../", "b.IGC"), names(local));
        click(local, "../");
        // "../" goes back up, and the listing is the same as before.
        assertEquals(Arrays.asList("../", "Alps", "a.igc"), names(local));
        click(local, "a.igc");
        // Picking a flight finishes the local screen with RESULT_OK, unlike the URL screen's 1.
        assertEquals(Activity.RESULT_OK, shadowOf(local).getResultCode());
        back(local, open, tapped);
        back(open, main, openIntent);
        TestData.waitFor(() -> Engine.flight != null, 8000);
        assertEquals(a.getPath(), Engine.flight.path);
    }

    @Test
    public void withoutLicenceTheLocalRowsOfferOnlyTheDemoFlight() throws Exception {
        // Without a licence set in this test, row 5 points at the cloud folder, which holds a.igc.
        main.getSharedPreferences("SeeYou_Prefs", 0).edit().putString("default_flights_folder", cloud.getPath()).commit();
        TestData.igc(new File(cloud, "a.igc"), "Ann", 1, 60);
        Activity open = openScreen(menuOpen());
        // a.igc is present but not offered, and tmp_path holds no demo flight yet.
        assertEquals(Arrays.asList(), names(tap(open, 5)));
        TestData.igc(new File(SeeYouActivity.tmp_path, "demo.igc"), "Demo", 1, 60);
        TestData.igc(new File(SeeYouActivity.tmp_path, "other.igc"), "Ann", 1, 60);
        // Each tap builds a new screen, so files written after the first listing are seen; only
        // demo.igc is offered, other.igc is not.
        assertEquals(Arrays.asList("demo.igc"), names(tap(open, 5)));
    }
}
