/*
 * Tests the statistics screen, opened from the main screen's menu for a generated IGC flight, by
 * reading the rows its lists show through StatisticsTestData.rows and shown. Each test starts from
 * openStatistics, which writes the flight, opens it in a new main screen and waits until
 * StatisticsFragment's static loading flag is clear and the general list has an adapter. Tests
 * that need control over timing reopen the screen with AsyncTask work queued in a
 * PausedExecutorService. They step that work by hand and run the main looper in between, because a
 * finished load posts back to the main thread.
 */
package com.brividex.seeyou;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TimeZone;

import static com.brividex.seeyou.StatisticsTestData.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {

    ActivityController<StatisticsActivity> controller;
    StatisticsActivity st;

    /** 5 right-hand circles climbing 360 m, then 10 minutes gliding east at 30 m/s losing 1 m/s. */
    @Before
    public void openStatistics() throws Exception {
        TestData.newCloud();
        // Five turns of 36 one-second fixes, climbing 2 m each, gain 360 m. 600 s at 30 m/s while
        // sinking 1 m/s gives an L/D of 30. With 60 s on the ground at each end, the file spans
        // 900 s from 10:00:00.
        File igc = TestData.igc(new File(RuntimeEnvironment.getApplication().getCacheDir(), "f.igc"), "Ann Pilot", 5, 600);
        controller = StatisticsTestData.menu(StatisticsTestData.open(igc, false), R.id.menu_statistics, StatisticsActivity.class);
        st = controller.get();
        // Waits up to 5 s until the load is done and the general list has an adapter to read rows
        // from.
        TestData.waitFor(() -> !StatisticsFragment.loading && StatisticsTestData.loaded(st, R.id.lvGeneralStatistics), 5000);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Opens the statistics of the flight again, its loads held in the returned executor. */
    private PausedExecutorService reopenHeld(File igc) throws Exception {
        // Ends the instance built in setup, so only the new one is on screen.
        close();
        SeeYouActivity main = StatisticsTestData.open(igc, false);
        PausedExecutorService background = new PausedExecutorService();
        // Must come before the menu click, so the loads the new activity starts wait in this
        // executor instead of running.
        ShadowPausedAsyncTask.overrideExecutor(background);
        controller = StatisticsTestData.menu(main, R.id.menu_statistics, StatisticsActivity.class);
        st = controller.get();
        return background;
    }

    private static void drain(PausedExecutorService background) {
        // A finished load posts its result to the main looper, which can queue more background
        // work. So the looper and the executor alternate until a pass runs nothing.
        do shadowOf(Looper.getMainLooper()).idle(); while (background.runAll() > 0);
    }

    private String list(int id) {
        return rows((ListView) st.findViewById(id));
    }

    @Test
    public void showsGeneralDataFlightStatisticsAndSummaries() {
        String general = list(R.id.lvGeneralStatistics);
        assertTrue(general, general.contains("Pilot|Ann Pilot\n"));
        assertTrue(general, general.contains("Glider type (Class)|Discus (Standard)\n"));
        assertTrue(general, general.contains("Registration (Competition number)|D-1234 (XY)\n"));
        // Takeoff shows at the generator's 500 m ground altitude. The duration pattern accepts
        // 00:13 or 00:14, less than the 15 minutes the file spans.
        assertTrue(general, general.matches("(?s).*Takeoff\\|\\S+ .*at 500 m\n.*Duration\\|00:1[34]:\\d\\d\n.*"));
        // 360 m is the climb from the five turns.
        assertTrue(list(R.id.lvFlightStatistics).startsWith("Maximum altitude gained|360 m\n"));
        String circling = list(R.id.elvCircling), straight = list(R.id.elvStraight);
        assertTrue(circling, circling.contains("Thermals: |1\n"));
        // 30 is the 30 m/s ground speed divided by the 1 m/s sink.
        assertTrue(straight, straight.contains("Mean L/D: |30\n"));
        // no task: the task part is hidden and the Task tab greyed
        assertEquals(View.GONE, st.findViewById(R.id.llStatStatTaskPart).getVisibility());
        TextView task = (TextView) st.findViewById(R.id.tvStatTabTask);
        assertFalse(task.isEnabled());
        assertEquals(Color.GRAY, task.getCurrentTextColor());
    }

    @Test
    public void anUnfinishedTaskShowsNoTimesAndTheFlightDateIsTheUtcDay() throws Exception {
        // Sets a default zone west of UTC; the date row must still show the day from the HFDTE
        // header.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        File igc = TestData.igc(new File(st.getCacheDir(), "task.igc"), "Ann Pilot", 1, 60);
        // Inserts a task declaration after the date header, with dashes where the declaration time
        // goes and points at 46°N and 47°N.
        String text = new String(Files.readAllBytes(igc.toPath())).replace("HFDTE150726\n",
                "HFDTE150726\nC150726------150726000102Task\nC4600000N01400000EStart\nC4700000N01400000ETurn\n");
        Files.write(igc.toPath(), text.getBytes());
        close();
        controller = StatisticsTestData.menu(StatisticsTestData.open(igc, false), R.id.menu_statistics, StatisticsActivity.class);
        st = controller.get();
        TestData.waitFor(() -> !StatisticsFragment.loading && StatisticsTestData.loaded(st, R.id.lvGeneralStatistics), 5000);
        assertTrue(list(R.id.lvGeneralStatistics).contains("Date of flight|7/15/26\n"));
        // The dashed declaration time leaves the date-and-time row blank.
        assertTrue(list(R.id.lvTaskGeneral).startsWith("Declaration date and time:|  \n"));
        ExpandableListView points = (ExpandableListView) st.findViewById(R.id.elvTaskGeneral);
        // Child 3 of point group 1 is a time row, shown blank for this unfinished task.
        assertEquals("Time| ", StatisticsTestData.shown(points.getExpandableListAdapter().getChildView(1, 3, false, null, points)));
    }

    @Test
    public void phasesSplitCirclingFromStraightAndSort() throws Exception {
        st.findViewById(R.id.tvStatTabPhases).performClick();
        TestData.waitFor(() -> !PhasesFragment.loading && StatisticsTestData.loaded(st, R.id.elvPhases), 5000);
        assertEquals("Phases", st.getTitle().toString());
        ExpandableListView phases = (ExpandableListView) st.findViewById(R.id.elvPhases);
        String byTime = rows(phases);
        // A short straight row may come before the turns. The 30 m/s glide shows as 108 km/h,
        // which the 1\d\d.\d pattern matches.
        assertTrue(byTime, byTime.matches("(?s)(Straight\\|.*\n)?Circling - Right\\|1\\.\\d m/s\nStraight\\|1\\d\\d\\.\\d km/h @ 30\n"));
        // Index of the circling group: with the optional leading straight row there are 3 rows and
        // c is 1; otherwise there are 2 and c is 0.
        int c = byTime.split("\n").length - 2;
        String child = "";
        // Reads 11 child rows. The 5 × 36 s of circling give a duration of 00:03:xx and a height
        // difference in the 300s of metres.
        for (int i = 0; i < 11; i++) child += StatisticsTestData.shown(phases.getExpandableListAdapter().getChildView(c, i, false, null, phases)) + "\n";
        assertTrue(child, child.matches("(?s).*Duration: \\|00:03:\\d\\d\n.*Height difference: \\|3\\d\\d m\n.*"));

        // sort by height difference: descending first, then ascending
        ExpandableListView sortBy = (ExpandableListView) st.findViewById(R.id.elvSortBy);
        sortBy.expandGroup(0);
        // Flat position 2 of the expanded list is its third entry; the first sort by a new key is
        // descending.
        sortBy.performItemClick(null, 2, 0); // the group, then "Start time", "Height difference"
        TestData.waitFor(() -> !PhasesFragment.loading, 5000);
        assertTrue(rows(phases).startsWith("Circling - Right|344 m\n"));
        assertTrue(rows(phases).endsWith("Straight|-584 m\n"));
        ((ExpandableListView) st.findViewById(R.id.elvSortType)).performItemClick(null, 0, 0);
        // Clicking position 0 of the sort-type list switches to ascending and triggers another
        // load.
        TestData.waitFor(() -> !PhasesFragment.loading, 5000);
        assertTrue(rows(phases).startsWith("Straight|-584 m\n"));
        assertEquals("Ascending", StatisticsTestData.shown(((ExpandableListView) st.findViewById(R.id.elvSortType)).getChildAt(0)));
    }

    @Test
    public void turningTheScreenWhileTheStatisticsLoadShowsThemOnTheNewOne() throws Exception {
        // Reopens the setup file with its loads held, so the loading dialog is still up when the
        // screen turns.
        PausedExecutorService background = reopenHeld(new File(st.getCacheDir(), "f.igc"));
        Dialog loading = ShadowDialog.getLatestDialog();
        // recreate acts as a rotation: the old activity's loading dialog is dismissed and a new
        // instance is built.
        controller.recreate();
        assertFalse(loading.isShowing());
        // The field must point at the new instance before the results arrive, so the rows are read
        // from the live screen.
        st = controller.get();
        drain(background);
        assertTrue(list(R.id.lvGeneralStatistics).contains("Pilot|Ann Pilot\n"));
    }

    @Test
    public void leavingEachTabWhileItLoads() throws Exception {
        File igc = new File(st.getCacheDir(), "f.igc");
        try (Writer w = new FileWriter(igc, true)) {
            // Appends a task from the takeoff point at 14.0°E to a goal 0.1° east on the same
            // parallel, about 7.7 km at 46°N, within the 18 km glide.
            w.write("C150726090000150726000102Goal flight\nC4600000N01400000EStart\nC4600000N01410000EGoal\n");
        }
        PausedExecutorService background = reopenHeld(igc);
        // Runs only the flight statistics load, leaving each tab's load to be started by its
        // click.
        background.runNext(); // the flight's statistics
        for (int tab : new int[] {R.id.tvStatTabTask, R.id.tvTaskTabPhases, R.id.tvPhaTabTask}) {
            shadowOf(Looper.getMainLooper()).idle();
            st.findViewById(tab).performClick(); // the tab shown fades out, then its load runs
            // One second of looper time lets the old tab's fade finish, so the next runNext runs
            // the new tab's load.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            background.runNext();
        }
        drain(background);
        assertFalse(StatisticsFragment.loading || StatisticsTaskFragment.loading || PhasesFragment.loading);
        // The task list starts with the declared task name and then its distance row.
        assertTrue(rows((ListView) st.findViewById(R.id.elvTaskAndLegs)).startsWith("Goal flight\nDistance|"));
    }

    @Test
    public void backIsIgnoredWhileATabLoads() throws Exception {
        st.findViewById(R.id.tvStatTabPhases).performClick();
        // Runs the tab change now, so PhasesFragment has started and set its loading flag before
        // back is pressed.
        st.getSupportFragmentManager().executePendingTransactions();
        assertTrue(PhasesFragment.loading);
        st.onBackPressed();
        // Back is ignored while the phases load runs; once it ends, the same back press finishes
        // the activity.
        assertFalse(st.isFinishing());
        TestData.waitFor(() -> !PhasesFragment.loading, 5000);
        st.onBackPressed();
        assertTrue(st.isFinishing());
    }
}
