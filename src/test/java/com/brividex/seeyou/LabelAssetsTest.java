/*
 * Exercises the paged flight list of a single label, opened as LabelsActivity.LabelAssetsActivity
 * with an empty filter, the All flights title and private scope. setUp makes a fresh cloud with an
 * empty account and signs in on Wi-Fi, and each test writes its own flights with set modification
 * times. LabelsAssetsFragment.lock is a static flag that is true while a page loads, and each test
 * waits on it before reading rows. The tests cover paging, deleting a flight from its row, and
 * Back being held back while a page is loading.
 */
package com.brividex.seeyou;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.brividex.cloud.eAssetScope;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A label's flights: LabelsAssetsFragment in LabelsActivity.LabelAssetsActivity. */
@RunWith(RobolectricTestRunner.class)
public class LabelAssetsTest {
    /**
     * The account's folder; flight() writes its files here.
     */
    File flights;

    @Before
    public void setUp() throws IOException {
        File cloud = TestData.newCloud();
        flights = TestData.account(cloud, 1, "ann@example.org", "secret");
        CloudFlightsData.signIn("ann@example.org", "secret");
        CloudFlightsData.wifi();
    }

    private File flight(String name, long age) throws IOException {
        File f = TestData.igc(new File(flights, name), "Ann", 1, 60);
        // The modification time is age seconds before a fixed base, so a smaller age means a newer
        // file: f00 with age 0 is newer than f24 with age 24, and new.igc with age -10 is newer
        // than both.
        f.setLastModified(1_500_000_000_000L - age * 1000);
        return f;
    }

    private LabelsActivity.LabelAssetsActivity start() {
        // An empty label.filter and label.id list every private flight of the account under the
        // All flights title.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LabelsActivity.LabelAssetsActivity.class)
                .putExtra("label.filter", "").putExtra("label.id", "").putExtra("label.label", "All flights")
                .putExtra("asset.visibility", eAssetScope.atPrivate.swigValue());
        return Robolectric.buildActivity(LabelsActivity.LabelAssetsActivity.class, i).setup().get();
    }

    @Test
    public void pagesLoadNearTheEndAndStopAtAShortPage() throws Exception {
        // Writes 25 flights, f00 (newest) to f24 (oldest); the newest comes first in the list.
        for (int i = 0; i < 25; i++) flight(String.format("f%02d.igc", i), i);
        ListView lv = (ListView) start().findViewById(R.id.lvLabelAssets);
        TestData.waitFor(() -> !LabelsAssetsFragment.lock, 5000);
        List<String> rows = CloudFlightsData.rows(lv);
        // The first page holds 20 rows.
        assertEquals(20, rows.size());
        assertEquals("f00.igc | 2026-07-15, Ann, Discus", rows.get(0));

        // Selecting the last row of the first page asks for the next page; the wait also needs
        // more than 21 items because lock may still read false before that load starts.
        lv.setSelection(19);
        TestData.waitFor(() -> lv.getAdapter().getCount() > 21 && !LabelsAssetsFragment.lock, 5000);
        rows = CloudFlightsData.rows(lv);
        // The second page brings only 5 rows, fewer than a full 20, and row 24 is f24, the oldest.
        assertEquals(25, rows.size());
        assertEquals("f24.igc | 2026-07-15, Ann, Discus", rows.get(24));

        // the short page was the last: a flight added now is not asked for
        flight("new.igc", -10);
        // new.igc would sort first, but after the short page no further load starts: the wait
        // gives up to 500 ms for lock to rise, and the count stays at 25.
        lv.setSelection(24);
        TestData.waitFor(() -> LabelsAssetsFragment.lock, 500);
        assertEquals(25, CloudFlightsData.rows(lv).size());
    }

    @Test
    public void deleteDropsTheRowAndTheCloudFlight() throws Exception {
        File a = flight("a.igc", 1), b = flight("b.igc", 2);
        ListView lv = (ListView) start().findViewById(R.id.lvLabelAssets);
        TestData.waitFor(() -> !LabelsAssetsFragment.lock, 5000);

        // Row 0 is a.igc, the newer file; its delete icon asks for confirmation before anything is
        // removed.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.ivLabelAssetDelete).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row disappears only after the cloud call returns, so the row count is polled.
        TestData.waitFor(() -> CloudFlightsData.rows(lv).size() == 1, 5000);
        assertEquals(1, CloudFlightsData.rows(lv).size());
        assertTrue(CloudFlightsData.rows(lv).get(0).startsWith("b.igc"));
        // Only a.igc is removed from the account folder; b.igc remains.
        assertFalse(a.exists());
        assertTrue(b.exists());
    }

    @Test
    public void backIsIgnoredWhileAPageLoads() throws Exception {
        flight("a.igc", 1);
        List<Runnable> held = new ArrayList<Runnable>();
        // Each AsyncTask is collected in held instead of run, so the first page load starts but
        // never ends and lock stays true.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        LabelsActivity.LabelAssetsActivity act = start();
        assertTrue(LabelsAssetsFragment.lock);
        // Back during the load leaves the activity open.
        act.onBackPressed();
        assertFalse(act.isFinishing());

        ShadowPausedAsyncTask.overrideExecutor(null);
        // Restores the normal executor and runs the held load on its own thread, so lock clears
        // when the load ends.
        new Thread(held.get(0)).start();
        TestData.waitFor(() -> !LabelsAssetsFragment.lock, 5000);
        assertEquals(1, CloudFlightsData.rows((ListView) act.findViewById(R.id.lvLabelAssets)).size());
        // With the page loaded, Back now finishes the screen.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }
}
