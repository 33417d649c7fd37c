/*
 * Tests the label browser: the tree built by LabelsMainFragment, its expander, opening a label's
 * flights, the static sort and parent-filling helpers, the two-pane layout on xlarge screens, and
 * labels that arrive after the screen was recreated or stopped. setUp creates account 1 with
 * flights under Alps/2016/Nov, Alps-East and its root, and account 2, made the Demo channel with
 * eight flights and named by the seeyou.cloud.demo property. Tests sign in as account 1 on Wi-Fi,
 * and open() waits for the static LabelsMainFragment.lock to clear before the tree is read.
 * slowLabels swaps in a CCloud whose GetLabels blocks on a latch, so a test can change the
 * activity's state before the labels come back.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.brividex.cloud.CCloud;
import com.brividex.cloud.CJLabel;
import com.brividex.nuilibs.CloudHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse my cloud: LabelsActivity with LabelsMainFragment, and a label's assets. */
@RunWith(RobolectricTestRunner.class)
public class LabelsTest {

    @Before
    public void setUp() throws IOException {
        File cloud = TestData.newCloud();
        File mine = TestData.account(cloud, 1, "ann@example.org", "secret");
        // The folder paths give the labels Alps, Alps/2016, Alps/2016/Nov and Alps-East; c.igc at
        // the account root has no label.
        TestData.igc(new File(mine, "Alps/2016/Nov/a.igc"), "Ann", 1, 60);
        TestData.igc(new File(mine, "Alps-East/b.igc"), "Bob", 1, 60);
        TestData.igc(new File(mine, "c.igc"), "Cid", 1, 60);
        File demo = TestData.account(cloud, 2, "demo@example.org", "demo");
        CloudFlightsData.channel(cloud, 2, "Demo");
        // Eight demo flights, of which the browser lists seven.
        for (int i = 1; i <= 8; i++) TestData.igc(new File(demo, "d" + i + ".igc"), "Demo", 1, 60);
        System.setProperty("seeyou.cloud.demo", "2");
        CloudFlightsData.signIn("ann@example.org", "secret");
        CloudFlightsData.wifi();
    }

    private ListView open(LabelsActivity act) throws InterruptedException {
        // Returns the tree only after the static lock clears, waiting up to 5000 ms.
        TestData.waitFor(() -> !LabelsMainFragment.lock, 5000);
        return (ListView) act.findViewById(R.id.labelsTreeView);
    }

    @Test
    public void browseShowsLabelTreeThenOwnAndDemoFlights() throws Exception {
        LabelsActivity act = Robolectric.buildActivity(LabelsActivity.class).setup().get();
        ListView tree = open(act);
        List<String> rows = CloudFlightsData.rows(tree);
        // The top rows are All flights, the two root labels, and then a row with no text that
        // separates labels from flights.
        assertEquals(Arrays.asList("All flights", "Alps", "Alps-East", ""), rows.subList(0, 4));
        // the 3 own flights, then 7 of the 8 demo flights
        assertEquals(4 + 3 + 7, rows.size());
        // The three own flights fill rows 4 to 6 in any order.
        assertTrue(rows.subList(4, 7).contains("a.igc | 2026-07-15, Ann, Discus"));
        // Rows 7 to 13 are seven demo flights, whichever of d1 to d8 they happen to be.
        for (String r : rows.subList(7, 14)) assertTrue(r, r.matches("d[1-8]\\.igc \\| 2026-07-15, Demo, Discus"));

        // the expander opens "Alps", then "2016" nested one level deeper, and closes "Alps" again
        CloudFlightsData.expander(tree, 1);
        // With Alps open, its child 2016 is row 2; opening it shows Nov and pushes Alps-East down
        // to row 4.
        CloudFlightsData.expander(tree, 2);
        assertEquals(Arrays.asList("All flights", "Alps", "2016", "Nov", "Alps-East"), CloudFlightsData.rows(tree).subList(0, 5));
        // Closing Alps hides Nov as well as 2016, giving back exactly the first list.
        CloudFlightsData.expander(tree, 1);
        assertEquals(rows, CloudFlightsData.rows(tree));

        // a label row opens its flights in LabelAssetsActivity
        CloudFlightsData.tap(tree, 1);
        // Tapping the Alps row starts LabelAssetsActivity, and that intent is used to build the
        // screen.
        Intent next = shadowOf(act).getNextStartedActivity();
        LabelsActivity.LabelAssetsActivity assets = Robolectric.buildActivity(LabelsActivity.LabelAssetsActivity.class, next)
                .setup().get();
        TestData.waitFor(() -> !LabelsAssetsFragment.lock, 5000);
        // The label name becomes the title, and Alps lists a.igc although it sits under
        // Alps/2016/Nov.
        assertEquals("Alps", assets.getTitle().toString());
        ListView lv = (ListView) assets.findViewById(R.id.lvLabelAssets);
        assertEquals(Arrays.asList("a.igc | 2026-07-15, Ann, Discus"), CloudFlightsData.rows(lv));

        // its flight downloads, and LabelsActivity passes the result up
        SeeYouActivity.tmp_path = Files.createTempDirectory("tmp").toString();
        CloudFlightsData.tap(lv, 0);
        TestData.waitFor(assets::isFinishing, 5000);
        // The assets screen's result is passed to LabelsActivity, which finishes carrying the same
        // file Uri.
        shadowOf(act).receiveResult(next, Activity.RESULT_OK, shadowOf(assets).getResultIntent());
        assertTrue(act.isFinishing());
        assertEquals(Uri.fromFile(new File(SeeYouActivity.tmp_path, "a.igc")), shadowOf(act).getResultIntent().getData());
    }

    @Test
    public void rowTapOpensLabelAndOnlyTheExpanderToggles() throws Exception {
        LabelsActivity act = Robolectric.buildActivity(LabelsActivity.class).setup().get();
        ListView tree = open(act);
        // The row count before any label is expanded.
        int shown = tree.getAdapter().getCount();

        CloudFlightsData.expander(tree, 1);
        // Expanding Alps adds exactly one row, 2016, and starts no activity.
        assertEquals(shown + 1, tree.getAdapter().getCount());
        assertNull(shadowOf(act).getNextStartedActivity());

        // a tap on the row of a label with children opens it and leaves it as it is
        CloudFlightsData.tap(tree, 1);
        // The expanded state survives a row tap.
        assertEquals(shown + 1, tree.getAdapter().getCount());
        assertEquals("Alps", shadowOf(act).getNextStartedActivity().getStringExtra("label.label"));

        // "All flights" opens the whole private list without a label filter
        CloudFlightsData.tap(tree, 0);
        assertEquals("", shadowOf(act).getNextStartedActivity().getStringExtra("label.filter"));
    }

    @Test
    public void labelTreeAddsMissingParentsAndSortsChildrenAfterTheirParent() {
        ArrayList<CJLabel> labels = new ArrayList<CJLabel>();
        for (String s : new String[] {"Alps-East", "Alps/2016/Nov"}) {
            // Two labels in reverse of tree order, both with id 7, and no entry for Alps or
            // Alps/2016.
            CJLabel l = new CJLabel();
            l.setLabel(s);
            l.setId(7);
            labels.add(l);
        }
        LabelsMainFragment.sortList(labels);
        // checkParents adds the missing Alps and Alps/2016 with id -1, and the second sortList
        // puts each child after its parent; plain string order would not give this result, since
        // '-' sorts before '/' and Alps-East would come before Alps/2016.
        labels = LabelsMainFragment.checkParents(labels);
        LabelsMainFragment.sortList(labels);
        List<String> names = new ArrayList<String>();
        for (CJLabel l : labels) names.add(l.getLabel() + "=" + l.getId());
        assertEquals(Arrays.asList("Alps=-1", "Alps/2016=-1", "Alps/2016/Nov=7", "Alps-East=7"), names);
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void dualPaneShowsAllFlightsBesideTheLabels() throws Exception {
        LabelsActivity act = Robolectric.buildActivity(LabelsActivity.class).setup().get();
        ListView tree = open(act);
        // The two fragments load separately, so both static locks are waited on.
        TestData.waitFor(() -> !LabelsAssetsFragment.lock, 5000);
        // In two-pane mode the tree holds only All flights and the labels, with no flight rows or
        // text-free row, while the right pane lists the three own flights.
        assertEquals(Arrays.asList("All flights", "Alps", "Alps-East"), CloudFlightsData.rows(tree));
        assertTrue(act.getSupportFragmentManager().findFragmentById(R.id.flLabelAssets) instanceof LabelsAssetsFragment);
        assertEquals(3, CloudFlightsData.rows((ListView) act.findViewById(R.id.lvLabelAssets)).size());
    }

    /** Signs in to a cloud whose label list waits for the returned latch. */
    private CountDownLatch slowLabels() {
        CountDownLatch go = new CountDownLatch(1);
        CloudHandler._cloud = new CCloud() {
            @Override
            public CJLabel[] GetLabels() {
                try {
                    // Waits up to 10 s for countDown; an interrupt only ends the wait early, and
                    // the normal label list is still returned.
                    go.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return super.GetLabels();
            }
        };
        CloudFlightsData.signIn("ann@example.org", "secret");
        return go;
    }

    @Test
    public void rotatedWhileLabelsLoadShowsThem() throws Exception {
        CountDownLatch go = slowLabels();
        ActivityController<LabelsActivity> screen = Robolectric.buildActivity(LabelsActivity.class).setup();
        // The activity is recreated while GetLabels is still blocked, so the labels return after
        // the first instance is gone and must still reach the new instance's tree.
        screen.recreate();
        go.countDown();
        ListView tree = (ListView) screen.get().findViewById(R.id.labelsTreeView);
        // The recreated tree gets an adapter only once the labels arrive.
        TestData.waitFor(() -> tree.getAdapter() != null, 5000);
        assertEquals(Arrays.asList("All flights", "Alps", "Alps-East", ""), CloudFlightsData.rows(tree).subList(0, 4));
    }

    @Test
    public void labelsLoadedWhileAwayShowOnReturn() throws Exception {
        CountDownLatch go = slowLabels();
        ActivityController<LabelsActivity> screen = Robolectric.buildActivity(LabelsActivity.class).setup();
        // The screen is stopped before the labels return, and lock clears while it is away.
        screen.pause().stop();
        go.countDown();
        TestData.waitFor(() -> !LabelsMainFragment.lock, 5000);
        screen.restart().resume();
        // After restart and resume the progress overlay rlLabelsMainPb is hidden and the tree is
        // filled.
        assertEquals(View.GONE, screen.get().findViewById(R.id.rlLabelsMainPb).getVisibility());
        assertEquals("All flights", CloudFlightsData.rows(open(screen.get())).get(0));
    }
}
