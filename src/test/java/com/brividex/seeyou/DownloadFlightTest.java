/*
 * Drives a cloud flight from the label tree through its download and back up the activity chain,
 * with Robolectric in place of a device. setUp makes a fresh in-process cloud with one account
 * that holds a single flight under Alps/, signs in as that account and reports Wi-Fi, so the label
 * screens list flights without asking about mobile data. The first test walks the real chain from
 * the main screen to the open screen to the label browser, taps the flight, and then hands each
 * result intent back by hand with receiveResult. The second test deletes the cloud file before the
 * tap and checks the error path.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Download and open: LabelsActivity.DownloadFlight, its result passed up to SeeYouActivity, which opens the flight. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFlightTest {
    /**
     * The flight file in the signed-in account: the first test compares the downloaded bytes with
     * it, and the second deletes it so the download fails.
     */
    File flight;

    @Before
    public void setUp() throws IOException {
        File cloud = TestData.newCloud();
        flight = TestData.igc(new File(TestData.account(cloud, 1, "ann@example.org", "secret"), "Alps/a.igc"), "Ann", 2, 120);
        CloudFlightsData.signIn("ann@example.org", "secret");
        CloudFlightsData.wifi();
    }

    /** Follows Open → Browse my cloud and answers the started LabelsActivity's intent. */
    private Intent browse(Activity open) {
        // Position 1 of the open screen's list is the browse entry; the click goes to the
        // llOpenMainElement view inside that row, not through performItemClick.
        ListView lv = (ListView) open.findViewById(R.id.lvOpenMain);
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.llOpenMainElement).performClick();
        // getNextStartedActivity consumes the intent it returns, so a later call yields the next
        // started activity or null.
        return shadowOf(open).getNextStartedActivity();
    }

    @Test
    public void cloudFlightDownloadsAndOpensWithoutLicence() throws Exception {
        // Storage must read as mounted for the main screen to start normally; the second test
        // builds LabelsActivity directly and does not need this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SeeYouActivity see = Robolectric.buildActivity(SeeYouActivity.class).setup().get();
        // canOpen is a static flag that turns true after start-up, so the menu is clicked only
        // once opening is allowed; the wait is up to 5000 ms.
        TestData.waitFor(() -> SeeYouActivity.canOpen, 5000);
        shadowOf(see).clickMenuItem(R.id.menu_open);
        Intent toOpen = shadowOf(see).getNextStartedActivity();
        OpenActivity open = Robolectric.buildActivity(OpenActivity.class, toOpen).setup().get();
        Intent toLabels = browse(open);
        LabelsActivity labels = Robolectric.buildActivity(LabelsActivity.class, toLabels).setup().get();
        // LabelsMainFragment.lock is static and true while the tree loads, so rows are read only
        // after it clears.
        TestData.waitFor(() -> !LabelsMainFragment.lock, 5000);
        ListView tree = (ListView) labels.findViewById(R.id.labelsTreeView);
        // With one label the tree rows are All flights, Alps and the text-free divider row, which
        // puts the flight at position 3.
        assertEquals("a.igc | 2026-07-15, Ann, Discus", CloudFlightsData.rows(tree).get(3));

        CloudFlightsData.tap(tree, 3);
        // The ProgressDialog is shown as soon as the row is tapped, before the download ends, so
        // it is captured here and checked as hidden later.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // LabelsActivity finishes itself when the download completes, and only then are its result
        // code and intent read.
        TestData.waitFor(labels::isFinishing, 5000);
        assertFalse(progress.isShowing());
        Intent result = shadowOf(labels).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(labels).getResultCode());
        assertTrue(result.getBooleanExtra("asset.is.from.cloud", false));
        // The file lands in SeeYouActivity.tmp_path under its cloud name, and its bytes must match
        // the source exactly.
        File got = new File(SeeYouActivity.tmp_path, "a.igc");
        assertEquals(Uri.fromFile(got), result.getData());
        assertArrayEquals(Files.readAllBytes(flight.toPath()), Files.readAllBytes(got.toPath()));
        // LastAssetDownloaded keeps both the asset and its local path in static fields.
        assertEquals("a.igc", LastAssetDownloaded.asset.getName());
        assertEquals(got.getPath(), LastAssetDownloaded.path);

        // OpenMainFragment passes it up, and SeeYouActivity opens it
        shadowOf(open).receiveResult(toLabels, Activity.RESULT_OK, result);
        // OpenActivity forwards the label browser's result and finishes; its own result is then
        // fed to SeeYouActivity against the same request intent.
        assertTrue(open.isFinishing());
        shadowOf(see).receiveResult(toOpen, shadowOf(open).getResultCode(), shadowOf(open).getResultIntent());
        // Opening happens in the background and is given a longer 10 s wait on num_flights_open.
        TestData.waitFor(() -> SeeYouActivity.num_flights_open == 1, 10000);
        assertEquals(got.getPath(), SeeYouActivity.opened_flights.get(0));
    }

    @Test
    public void failedDownloadShowsTheErrorAndOpensNothing() throws Exception {
        // This test skips the main screen, so tmp_path is set to a new empty temp directory; the
        // last assertion relies on it starting empty.
        SeeYouActivity.tmp_path = Files.createTempDirectory("tmp").toString();
        LabelsActivity labels = Robolectric.buildActivity(LabelsActivity.class).setup().get();
        TestData.waitFor(() -> !LabelsMainFragment.lock, 5000);
        // Deleting the file after the tree has loaded keeps the row listed but leaves the download
        // with nothing to fetch.
        flight.delete();
        CloudFlightsData.tap((ListView) labels.findViewById(R.id.labelsTreeView), 3);
        // The error comes from the background download, so the dialog is polled for instead of
        // read at once.
        TestData.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Asset not found.", shadowOf(error).getMessage().toString());
        assertFalse(labels.isFinishing());
        // A failed download writes nothing into tmp_path.
        assertEquals(0, new File(SeeYouActivity.tmp_path).list().length);
    }
}
