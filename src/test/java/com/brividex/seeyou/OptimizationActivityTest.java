/*
 * Drives OptimizationActivity over generated flights. StatisticsTestData.open loads an IGC into
 * the main screen, menu() starts the optimization screen, and tests wait until the list adapter is
 * set and no non-separator row has state 0. Two tests replace AsyncTask's executor with a
 * PausedExecutorService to step the background calculation and its dialogs by hand. Others check
 * what picking a row or the restore footer does to the flight's task, as seen by the Statistics
 * screen and SeeYou.GetFlightStatistics, and how settings and a cloud-side .optimizations file
 * change the list.
 */
package com.brividex.seeyou;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.brividex.cloud.CCloud;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.seeyou.nproxy.SeeYou;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;

import static com.brividex.seeyou.StatisticsTestData.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptimizationActivityTest {

    SeeYouActivity main;
    /**
     * Null means no screen is open; close() uses that, and a test that destroys the screen itself
     * sets it back to null.
     */
    ActivityController<OptimizationActivity> controller;
    OptimizationActivity op;
    /**
     * Its adapter stays null until the screen has built its list, so tests poll on it.
     */
    ListView lv;

    /** Opens the flight and the Optimization screen, and waits for its list. */
    private void open(File igc, boolean fromCloud) throws Exception {
        main = StatisticsTestData.open(igc, fromCloud);
        optimization();
    }

    private void optimization() throws Exception {
        controller = StatisticsTestData.menu(main, R.id.menu_optimization, OptimizationActivity.class);
        op = controller.get();
        lv = (ListView) op.findViewById(R.id.lvOptimization);
        // Waits only for the list to exist; the rows may still be calculating, which is why tests
        // that need results also wait on calculated().
        TestData.waitFor(() -> lv.getAdapter() != null, 5000);
    }

    /**
     * Makes a fresh cloud and writes the flight to the cache dir; flight(5, 600) gives the 18.0 km
     * free distance asserted below.
     */
    private File flight(int climbTurns, int straightS) throws Exception {
        TestData.newCloud();
        return TestData.igc(new File(RuntimeEnvironment.getApplication().getCacheDir(), "f.igc"), "Ann Pilot", climbTurns, straightS);
    }

    private boolean calculated() {
        // Group separators have no result, so they are skipped; any other row still at state 0
        // means it is not finished.
        for (int i = 0; i < op.list.size(); i++) if (!op.list.get(i).isSeparator && op.list.get(i).state == 0) return false;
        return true;
    }

    private int row(String name) {
        // Matches the internal name, such as FreeDistance, not the caption; separators are skipped
        // and an unknown name fails the test.
        for (int i = 0; i < op.list.size(); i++) if (op.list.get(i).name.equals(name) && !op.list.get(i).isSeparator) return i;
        throw new AssertionError(name);
    }

    @After
    public void close() {
        // Steps through the lifecycle in order so the screen ends destroyed before the next test.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    @Test
    public void eachOptimizationIsCalculatedInTurn() throws Exception {
        main = StatisticsTestData.open(flight(5, 600), false);
        PausedExecutorService background = new PausedExecutorService();
        // From here on, AsyncTasks queue on this executor and run only when runNext or runAll is
        // called.
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = StatisticsTestData.menu(main, R.id.menu_optimization, OptimizationActivity.class);
        op = controller.get();
        lv = (ListView) op.findViewById(R.id.lvOptimization);
        while (lv.getAdapter() == null && background.runNext()) shadowOf(Looper.getMainLooper()).idle(); // the list
        // Rows are joined with a newline, and a row's columns with '|'.
        String first = rows(lv);
        assertTrue(first, first.startsWith("Free distance\n"));
        // Group headers show only a caption; every result row is still "Calculating..." because
        // the calculation task has not run yet.
        assertTrue(first, first.endsWith("Free distance via a turnpoint|Calculating...\nOut and return\nOut and return|Calculating...\n"
                + "Triangle\nTriangle|Calculating...\nFAI triangle|Calculating...\n"));
        background.runAll(); // the calculation
        // Delivers the finished results that the background tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        String done = rows(lv);
        assertFalse(done, done.contains("Calculating"));
        // the glide: 600 s east at 30 m/s from the takeoff point
        assertTrue(done, done.contains("Free distance|18.0 km|(8"));
        // (?s) lets .* cross newlines, so this matches an Out and return row anywhere in the list.
        assertTrue(done, done.matches("(?s).*\nOut and return\\|\\d+\\.\\d km\\|\\(\\d+\\.\\d km/h\\)\n.*"));
    }

    @Test
    public void appliedOptimizationIsTheTaskUntilRestored() throws Exception {
        File igc = flight(5, 600);
        // Opened in append mode, so the records go after the flight's fixes.
        try (Writer w = new FileWriter(igc, true)) { // declared: 10' east along the glide
            w.write("C150726090000150726000102Goal flight\nC4600000N01400000EStart\nC4600000N01410000EGoal\n");
        }
        open(igc, false);
        TestData.waitFor(this::calculated, 8000);
        shadowOf(lv).performItemClick(row("FreeDistance"));
        TestData.waitFor(op::isFinishing, 5000);
        // Picking a row finishes the screen and reports the choice in a toast.
        assertEquals("Optimized with: Free distance", ShadowToast.getTextOfLatestToast());
        // The optimization screen is torn down before Statistics opens; close() also clears
        // controller for the later optimization() call.
        close();

        ActivityController<StatisticsActivity> sc = StatisticsTestData.menu(main, R.id.menu_statistics, StatisticsActivity.class);
        StatisticsActivity st = sc.get();
        // Waits on the fragment's static loading flag and on the list being filled, since both
        // load in the background.
        TestData.waitFor(() -> !StatisticsFragment.loading && StatisticsTestData.loaded(st, R.id.lvGeneralStatistics), 5000);
        // The Task tab is enabled because the flight now has a task.
        assertTrue(st.findViewById(R.id.tvStatTabTask).isEnabled());
        assertTrue(rows((ListView) st.findViewById(R.id.lvTaskGeneral)).contains("Type:|Free distance\n"));
        st.findViewById(R.id.tvStatTabTask).performClick();
        TestData.waitFor(() -> !StatisticsTaskFragment.loading && StatisticsTestData.loaded(st, R.id.elvTaskAndLegs), 5000);
        String task = rows((ListView) st.findViewById(R.id.elvTaskAndLegs));
        assertTrue(task, task.startsWith("Free distance\nDistance|18.0 km\n"));
        assertTrue(task, task.contains("\nLeg 1: Start - Finish\n"));
        sc.pause().stop().destroy();

        // the footer restores the declared task (none here)
        optimization();
        // Exactly one footer; since there is no header, its list position is op.list.size().
        assertEquals(1, lv.getFooterViewsCount());
        shadowOf(lv).performItemClick(op.list.size());
        TestData.waitFor(op::isFinishing, 5000);
        assertEquals("Flight restored to the declared task", ShadowToast.getTextOfLatestToast());
        // Reads the task back from the engine: the description and distance now come from the
        // appended declaration.
        XmlStatistics declared = new XmlStatistics(SeeYou.GetFlightStatistics(), "task", 0);
        assertEquals("Goal flight", declared.getValue("description", 0));
        assertEquals("12.9 km", declared.getAttribute("task_distance", "display", 0));
    }

    @Test
    public void comingBackKeepsOneRestoreFooter() throws Exception {
        main = StatisticsTestData.open(flight(5, 600), false);
        // Static, so it is reset in finally to keep it from leaking into later tests.
        OptimizationActivity.unsavedChanges = true;
        try {
            optimization();
            TestData.waitFor(this::calculated, 8000);
            ArrayList<Optimization> first = op.list;
            // Stop and restart make the screen build a new list; the wait below needs that new
            // list object, not the old one.
            controller.pause().stop(); // home, and back
            controller.restart().resume();
            TestData.waitFor(() -> op.list != first && calculated(), 8000);
            // The footer is still one after coming back, not one per list build.
            assertEquals(1, lv.getFooterViewsCount());
        } finally {
            OptimizationActivity.unsavedChanges = false;
        }
    }

    @Test
    public void theLoadingDialogGoesWhenTheScreenStopsOrCloses() throws Exception {
        main = StatisticsTestData.open(flight(5, 600), false);
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = StatisticsTestData.menu(main, R.id.menu_optimization, OptimizationActivity.class);
        // The dialog shown while the list loads.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        controller.pause().stop(); // home while it loads
        // Each step can queue more work, so it alternates looper idling and task runs until a pass
        // runs no task.
        do shadowOf(Looper.getMainLooper()).idle(); while (background.runAll() > 0);
        assertFalse(loading.isShowing());
        controller.restart(); // back: it waits for the calculation under a new dialog
        Dialog waiting = ShadowDialog.getLatestDialog();
        // On restart a new dialog is shown, not the old one reopened.
        assertTrue(waiting != loading && waiting.isShowing());
        controller.stop().destroy(); // turned meanwhile
        // Stop and destroy while the calculation is queued dismiss the waiting dialog too.
        assertFalse(waiting.isShowing());
        controller = null;
        // Drains the remaining tasks so none of them run during the next test.
        do shadowOf(Looper.getMainLooper()).idle(); while (background.runAll() > 0);
    }

    @Test
    public void anOptimizationTheFlightHasNotAsksForAnother() throws Exception {
        // No climb turns: the flight is a straight glide, so the FAI triangle has no result.
        open(flight(0, 600), false); // straight: no FAI triangle
        TestData.waitFor(this::calculated, 8000);
        assertTrue(rows(lv).endsWith("FAI triangle|Select another optimization\n"));
        shadowOf(lv).performItemClick(row("FaiTriangle"));
        assertEquals("Select another optimization", ShadowToast.getTextOfLatestToast());
        // The tap only shows a toast; the screen stays open.
        assertFalse(op.isFinishing());
    }

    @Test
    public void withEveryGroupDisabledTheDialogLeadsToSettings() throws Exception {
        main = StatisticsTestData.open(flight(5, 600), false);
        XmlSettings s = new XmlSettings(SeeYou.GetSettings("Optimizations"));
        s.setValue("Optimizations", "Free=0|OutReturn=0|Triangle=0");
        // All three groups are turned off in the engine's saved settings before the screen opens.
        s.saveSetting("Optimizations");
        try {
            optimization();
            TestData.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Please enable at least one optimization group in the settings.", shadowOf(d).getMessage().toString());
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = StatisticsTestData.started(SettingsActivity.DetailsActivity.class);
            assertEquals(6, next.getIntExtra("index", 0));
            assertTrue(next.getBooleanExtra("started_from_optimization_act", false));
            // No group is enabled, so the list stays empty.
            assertEquals(0, op.list.size());
        } finally {
            // Clears the saved value again so later tests get the default groups.
            s.setValue("Optimizations", "");
            s.saveSetting("Optimizations");
        }
    }

    @Test
    public void optimizationsFromTheCloudComeFirst() throws Exception {
        File cloud = TestData.newCloud();
        File there = TestData.igc(new File(TestData.account(cloud, 1, "a@b.c", "pw"), "Alps/f.igc"), "Ann Pilot", 5, 600);
        // A hidden file named after the flight, next to it in the cloud folder, holding a stored
        // Free distance result.
        try (Writer w = new FileWriter(new File(there.getParent(), ".f.igc.optimizations"))) {
            w.write("<optimizations><index>100</index><optimization_group name=\"Free\" caption=\"Free distance\">"
                    + "<optimization name=\"FreeDistance\" caption=\"Free distance\" state=\"1\" distance_display=\"321.0 km\""
                    + " optimization_speed_display=\"90.0 km/h\"/></optimization_group></optimizations>");
        }
        // downloaded as Browse my cloud does it
        LastAssetDownloaded.asset = CCloud.GetAsset(there);
        // The one-element arrays are out parameters for a code and an error text.
        LastAssetDownloaded.detail = CloudHandler._cloud.GetFileDetails(LastAssetDownloaded.asset, new int[1], new String[1]).GetFileDetail(0);
        File here = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "tmp/f.igc");
        here.getParentFile().mkdirs();
        // Downloaded through a .part path to the final path, as the cloud browser does.
        assertTrue(CloudHandler.downloadFile(LastAssetDownloaded.detail, here.getPath(), here.getPath() + ".part", null).Result);
        // Set with asset and detail so that opening the flight as from the cloud finds the stored
        // results.
        LastAssetDownloaded.path = here.getPath();
        open(here, true);
        TestData.waitFor(this::calculated, 8000);
        // The stored 321.0 km result is shown instead of a calculated one for that row.
        assertTrue(rows(lv).contains("Free distance|321.0 km|(90.0 km/h)\n"));
        // Rows not in the stored file are still calculated from the flight.
        assertTrue(rows(lv).contains("Free distance via a turnpoint|18.2 km"));
    }
}
