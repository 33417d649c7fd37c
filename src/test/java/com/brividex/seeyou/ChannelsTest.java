/*
 * Tests the channels screens against a file-backed test cloud built in setUp. That cloud holds one
 * own account with a flight and a competitions account, number 3, whose flight folders become the
 * channel's labels. Each test builds ChannelsActivity with Robolectric, waits until
 * ChannelsMainFragment's static lock and loading_labels flags clear, then reads the list rows
 * through the CloudFlightsData helpers. Some tests replace CloudHandler._cloud with a CCloud
 * subclass that blocks on a CountDownLatch. This holds a load in flight while the screen is
 * re-created or a node is expanded.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.brividex.cloud.CCloud;
import com.brividex.cloud.CJLabel;
import com.brividex.cloud.eChannelType;
import com.brividex.nuilibs.CloudHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Channels: ChannelsActivity with ChannelsMainFragment, a channel label's flights in ChannelAssetsActivity. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    @Before
    public void setUp() throws IOException {
        // The cloud folder is built afresh for each test, before any screen reads it.
        File cloud = TestData.newCloud();
        // Account 1 owns one flight, which is listed among the flight rows.
        TestData.igc(new File(TestData.account(cloud, 1, "ann@example.org", "secret"), "mine.igc"), "Ann", 1, 60);
        File comp = TestData.account(cloud, 3, "contest@example.org", "x");
        // Makes "Org/Contest" a channel of account 3. The tree shows only its last segment,
        // "Contest".
        CloudFlightsData.channel(cloud, 3, "Org/Contest");
        // Club gets three day folders. Once Club is expanded, they appear as the three labels
        // asserted below.
        TestData.igc(new File(comp, "Club/Day -1/p.igc"), "Pia", 1, 60);
        TestData.igc(new File(comp, "Club/Day 0/c.igc"), "Cas", 1, 60);
        TestData.igc(new File(comp, "Club/Day 1/d.igc"), "Dan", 1, 60);
        TestData.igc(new File(comp, "Open/Day 1/o.igc"), "Ola", 1, 60);
        // Points the competitions lookup at account 3, the account that owns the channel.
        System.setProperty("seeyou.cloud.competitions", "3");
        CloudFlightsData.signIn("ann@example.org", "secret");
        CloudFlightsData.wifi();
        // Downloads land in this folder, so the result URIs below are built from it.
        SeeYouActivity.tmp_path = Files.createTempDirectory("tmp").toString();
    }

    private ListView loaded(ChannelsActivity act) throws InterruptedException {
        // Both flags false means the channel list and every queued label load have finished. Waits
        // at most 5 seconds.
        TestData.waitFor(() -> !ChannelsMainFragment.lock && !ChannelsMainFragment.loading_labels, 5000);
        return (ListView) act.findViewById(R.id.channelsTreeView);
    }

    @Test
    public void channelDaysOpenTheirFlightsWhichDownload() throws Exception {
        ActivityController<ChannelsActivity> screen = Robolectric.buildActivity(ChannelsActivity.class).setup();
        ChannelsActivity act = screen.get();
        ListView tree = loaded(act);
        // Each flight row reads as "name | metadata", and each label row as its plain name.
        List<String> rows = CloudFlightsData.rows(tree);
        // the own and the public flights, then the competitions channel with its labels
        assertEquals(new HashSet<String>(Arrays.asList("mine.igc | 2026-07-15, Ann, Discus", "p.igc | 2026-07-15, Pia, Discus",
                "c.igc | 2026-07-15, Cas, Discus", "d.igc | 2026-07-15, Dan, Discus", "o.igc | 2026-07-15, Ola, Discus")),
                new HashSet<String>(rows.subList(0, 5)));
        // The five flight rows come first in no fixed order, hence the set. Then come the channel
        // and its two top labels, so row 5 is Contest and row 6 is Club.
        assertEquals(Arrays.asList("Contest", "Club", "Open"), rows.subList(5, 8));

        // Expanding row 6 inserts Club's three labels after it, which moves Open from row 7 to row
        // 10.
        CloudFlightsData.expander(tree, 6);
        assertEquals(Arrays.asList("Contest", "Club", "Cancelled", "Day 1", "Practice Day 1", "Open"),
                CloudFlightsData.rows(tree).subList(5, 11));
        // After the expansion, row 8 is "Day 1" (5 Contest, 6 Club, 7 Cancelled, 8 Day 1).
        CloudFlightsData.tap(tree, 8);
        Intent next = shadowOf(act).getNextStartedActivity();
        // Robolectric only records the started intent, so the assets screen is built from it by
        // hand.
        ChannelsActivity.ChannelAssetsActivity assets = Robolectric.buildActivity(ChannelsActivity.ChannelAssetsActivity.class, next)
                .setup().get();
        TestData.waitFor(() -> !LabelsAssetsFragment.lock, 5000);
        // The title is the label's path below the channel.
        assertEquals("Club/Day 1", assets.getTitle().toString());
        ListView lv = (ListView) assets.findViewById(R.id.lvLabelAssets);
        assertEquals(Arrays.asList("d.igc | 2026-07-15, Dan, Discus"), CloudFlightsData.rows(lv));

        CloudFlightsData.tap(lv, 0);
        // Tapping the flight downloads it, and the screen finishes once the download is done.
        TestData.waitFor(assets::isFinishing, 5000);
        Intent result = shadowOf(assets).getResultIntent();
        assertEquals(Uri.fromFile(new File(SeeYouActivity.tmp_path, "d.igc")), result.getData());
        // The extra marks the file as coming from the cloud.
        assertTrue(result.getBooleanExtra("asset.is.from.cloud", false));
        // ChannelsActivity passes it up to the Open screen
        shadowOf(act).receiveResult(next, Activity.RESULT_OK, result);
        // Given the child's RESULT_OK, ChannelsActivity finishes itself and hands on the same file
        // URI.
        assertTrue(act.isFinishing());
        assertEquals(result.getData(), shadowOf(act).getResultIntent().getData());
        // Ends this screen's lifecycle.
        screen.pause().stop().destroy();
    }

    @Test
    public void reopenedChannelsListFlightRowDownloads() throws Exception {
        ActivityController<ChannelsActivity> first = Robolectric.buildActivity(ChannelsActivity.class).setup();
        loaded(first.get());
        // The first screen is closed and destroyed while ChannelsMainFragment's static state stays
        // in place.
        first.get().onBackPressed();
        first.pause().stop().destroy();

        ChannelsActivity act = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        ListView tree = loaded(act);
        List<String> rows = CloudFlightsData.rows(tree);
        // Eight rows: five flights plus Contest, Club and Open, with nothing expanded.
        assertEquals(8, rows.size());
        // A flight row in the tree downloads directly and finishes ChannelsActivity itself, with
        // no assets screen in between.
        CloudFlightsData.tap(tree, rows.indexOf("mine.igc | 2026-07-15, Ann, Discus"));
        TestData.waitFor(act::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(Uri.fromFile(new File(SeeYouActivity.tmp_path, "mine.igc")), shadowOf(act).getResultIntent().getData());
    }

    @Test
    public void signedOutAsksForTheLoginOnce() {
        // Signed out before the screen is built, so it starts the account screen instead of
        // loading.
        CloudHandler.logout();
        ChannelsActivity act = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        assertEquals(SettingsCloudAccountActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // A second query finds nothing, which shows that the account screen was started only once.
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void secondChannelsScreenShowsItsOwnTree() throws Exception {
        // The first screen is left loaded and running.
        loaded(Robolectric.buildActivity(ChannelsActivity.class).setup().get());
        // A second instance built while the first exists still gets all eight rows.
        ListView tree = loaded(Robolectric.buildActivity(ChannelsActivity.class).setup().get());
        assertEquals(8, CloudFlightsData.rows(tree).size());
    }

    @Test
    public void rotatedWhileChannelsLoadShowsThem() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        // GetChannels waits until the latch opens, at most 10 seconds. An interrupt is swallowed
        // and the load goes on.
        CloudHandler._cloud = new CCloud() {
            @Override
            public CJLabel[] GetChannels(eChannelType type) {
                try {
                    go.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return super.GetChannels(type);
            }
        };
        CloudFlightsData.signIn("ann@example.org", "secret");
        ActivityController<ChannelsActivity> screen = Robolectric.buildActivity(ChannelsActivity.class).setup();
        // Re-created while GetChannels is still blocked, so the channel load started by the old
        // instance can only finish afterwards.
        screen.recreate();
        go.countDown();
        ListView tree = (ListView) screen.get().findViewById(R.id.channelsTreeView);
        // Waits for the re-created screen's list to get an adapter, as well as for the label loads
        // to end.
        TestData.waitFor(() -> tree.getAdapter() != null && !ChannelsMainFragment.loading_labels, 5000);
        assertEquals(8, CloudFlightsData.rows(tree).size());
    }

    @Test
    public void labelAfterADeeperOneStaysBesideItsSiblings() throws Exception {
        // Account 3's flight folder inside the cloud folder that the fresh cloud points to.
        File comp = new File(System.getProperty("seeyou.cloud.dir"), "accounts/3/flights");
        // Adds a folder deeper under Day 1, and a later sibling Race directly under Club.
        TestData.igc(new File(comp, "Club/Day 1/Heat/h.igc"), "Hal", 1, 60);
        TestData.igc(new File(comp, "Club/Race/r.igc"), "Rob", 1, 60);
        ListView tree = loaded(Robolectric.buildActivity(ChannelsActivity.class).setup().get());
        int club = CloudFlightsData.rows(tree).indexOf("Club");
        CloudFlightsData.expander(tree, club);
        // "Practice Day 1" hangs under "Club" after the deeper "Day 1/Heat"; "Race" follows it there
        List<String> rows = CloudFlightsData.rows(tree);
        // Heat stays hidden because Day 1 is not expanded, and Race follows Practice Day 1 at the
        // same depth.
        assertEquals(Arrays.asList("Club", "Cancelled", "Day 1", "Practice Day 1", "Race", "Open"), rows.subList(club, rows.size()));
    }

    @Test
    public void subChannelQueuedOnceWhenItsParentIsOpenedWhileLoading() throws Exception {
        // Adds "Final" as a sub-channel under Contest.
        CloudFlightsData.channel(new File(System.getProperty("seeyou.cloud.dir")), 3, "Org/Contest/Final");
        CountDownLatch go = new CountDownLatch(1);
        // Label loads wait on the latch, so loading_labels stays true until countDown.
        CloudHandler._cloud = new CCloud() {
            @Override
            public CJLabel[] GetChannelLabels(CJLabel channel) {
                try {
                    go.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return super.GetChannelLabels(channel);
            }
        };
        CloudFlightsData.signIn("ann@example.org", "secret");
        ChannelsActivity act = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        // Waits only for the lock, because loading_labels stays set while the labels are blocked.
        TestData.waitFor(() -> !ChannelsMainFragment.lock, 5000);
        ListView tree = (ListView) act.findViewById(R.id.channelsTreeView);
        // "Contest" loads its labels while "Final", its sub-channel, waits in the queue
        CloudFlightsData.expander(tree, CloudFlightsData.rows(tree).indexOf("Contest"));
        go.countDown();
        loaded(act);
        List<String> rows = CloudFlightsData.rows(tree);
        int fin = rows.indexOf("Final");
        // indexOf finds the first "Final", and no second "Final" follows it, so Final was loaded
        // once.
        assertEquals(Arrays.asList("Final", "Club", "Open", "Club", "Open"), rows.subList(fin, rows.size()));
    }
}
