/*
 * Drives SearchActivity against the in-process cloud. setUp creates an account folder, signs in by
 * setting CloudHandler fields directly and prepares tmp_path, and search(n) writes n flights and
 * waits for the first search. Rows are read by laying the list out on a 480×20000 frame, so each
 * row gets a child view, and joining each row's visible TextViews. Taps, typed text and removal of
 * a selected facet all go through that list, and the static flags of SearchMainFragment
 * (isLoading, isAnimating, canLoadMore, items) are how tests wait for the background worker. The
 * last tests replace CloudHandler._cloud or hold the main looper to check that results still
 * arrive after rotation and on the UI thread.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.cloud.CCloud;
import com.brividex.cloud.CJsonFacetArray;
import com.brividex.cloud.CJsonSearchResult;
import com.brividex.cloud.eAssetScope;
import com.brividex.nuilibs.CloudHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Find my flight: SearchActivity started while signed in to the in-process cloud (behind the licence gate). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Flight i gets PILOTS[i % 5], so with 10 flights each pilot has 2.
     */
    static final String[] PILOTS = {"Ann", "Bob", "Cid", "Dan", "Eve"};
    File flights;
    SearchActivity act;
    ListView lv;

    @Before
    public void setUp() throws Exception {
        File cloud = TestData.newCloud();
        // The returned folder is the account's flights root; flights written under it are what the
        // search finds.
        flights = TestData.account(cloud, 7, "ann@example.org", "secret");
        // Clears any sign-in from an earlier test before signing in again.
        CloudHandler.logout();
        CloudHandler.user_ID = CloudHandler.login("ann@example.org", "secret").ValueLong;
        CloudHandler.loggedIn = true;
        // tmp_path is static and normally set by the main screen, which these tests never build.
        SeeYouActivity.tmp_path = SeeYouActivity.getTmpPath(RuntimeEnvironment.getApplication());
        new File(SeeYouActivity.tmp_path).mkdirs();
    }

    /** n flights f0..f(n-1), pilots in turn from PILOTS, even ones under label Alps, odd ones under Home. */
    void search(int n) throws Exception {
        for (int i = 0; i < n; i++)
            TestData.igc(new File(flights, (i % 2 == 0 ? "Alps/f" : "Home/f") + i + ".igc"), PILOTS[i % 5], 1, 60);
        act = Robolectric.buildActivity(SearchActivity.class).setup().get();
        lv = (ListView) act.findViewById(R.id.lvSearch);
        waitSearch();
    }

    static void waitSearch() throws InterruptedException {
        // isLoading is static and set by the fragment's worker, so the test thread polls it for up
        // to 10 s.
        TestData.waitFor(() -> !SearchMainFragment.isLoading, 10000);
    }

    /** Each row's shown texts joined by " / ", as the list lays them out on a tall screen; the header is left out. */
    List<String> rows() {
        // A frame tall enough that every row of these lists is laid out as a child, not only the
        // first screenful.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 20000);
        List<String> r = new ArrayList<>();
        // Child 0 is the header; rows whose texts are all hidden are dropped.
        for (int i = 1; i < lv.getChildCount(); i++) {
            String t = texts(lv.getChildAt(i));
            if (t.length() > 0) r.add(t);
        }
        return r;
    }

    static String texts(View v) {
        // A hidden or gone view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        String r = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                // The separator goes only between two non-empty parts, so hidden children leave no
                // stray " / ".
                r += r.length() > 0 && t.length() > 0 ? " / " + t : t;
            }
        return r;
    }

    /** Taps the row showing text. */
    View tap(String text) {
        // +1 turns a rows() index into a child index by skipping the header; this holds only while
        // no blank row comes before the text.
        int pos = rows().indexOf(text) + 1;
        assertTrue(text + " in " + rows(), pos > 0);
        // The child index is used as the position, which matches while the list is laid out from
        // its first row.
        lv.performItemClick(lv.getChildAt(pos), pos, 0);
        return lv.getChildAt(pos);
    }

    void type(String text) throws InterruptedException {
        EditText et = (EditText) act.findViewById(R.id.etSearchSearch);
        et.setText(text);
        // Sends Done as the keyboard would, which starts the search.
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitSearch();
    }

    long assets(List<String> rows) {
        // Flight rows show the file name, then details after " / ".
        return rows.stream().filter(r -> r.contains(".igc /")).count();
    }

    @Test
    public void findMyFlightByTextAndOpenIt() throws Exception {
        search(10);
        List<String> r = rows();
        // Only three pilot facets are shown, then "More...".
        assertEquals(Arrays.asList("Label", "Alps (5)", "Home (5)", "Pilot", "Ann (2)", "Bob (2)", "Cid (2)", "More...",
                "Search results (10)"), r.subList(0, 9));
        assertEquals(10, assets(r));

        tap("More...");
        TestData.waitFor(() -> !SearchMainFragment.isAnimating, 10000);
        assertEquals(Arrays.asList("Pilot", "Ann (2)", "Bob (2)", "Cid (2)", "Dan (2)", "Eve (2)", "Less..."),
                rows().subList(3, 10));

        type("f3");
        r = rows();
        // The typed text shows as a selected facet of its own, and only f3 matches.
        assertEquals(Arrays.asList("Selected", "f3 / Search text", "Search results (1)", "f3.igc / 2026-07-15, Dan, Discus"), r);

        tap("f3.igc / 2026-07-15, Dan, Discus");
        TestData.waitFor(act::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        Intent data = shadowOf(act).getResultIntent();
        // The result marks the flight as coming from the cloud, and the file it names exists
        // locally.
        assertTrue(data.getBooleanExtra("asset.is.from.cloud", false));
        assertEquals("f3.igc", new File(data.getData().getPath()).getName());
        assertTrue(new File(data.getData().getPath()).isFile());
    }

    @Test
    public void facetNarrowsResultsWithItsCountAndRemovingItWidensThemAgain() throws Exception {
        search(10);
        // Bob is PILOTS[1], so f1 and f6 match: f1 is under Home and f6 under Alps.
        tap("Bob (2)");
        waitSearch();
        List<String> r = rows();
        assertEquals(Arrays.asList("Selected", "Bob / Pilot", "Label", "Alps (1)", "Home (1)", "Search results (2)"),
                r.subList(0, 6));
        assertTrue(r.containsAll(Arrays.asList("f1.igc / 2026-07-15, Bob, Discus", "f6.igc / 2026-07-15, Bob, Discus")));
        assertEquals(2, assets(r));

        // Child 2 is the "Bob / Pilot" row, after the header and "Selected".
        lv.getChildAt(2).findViewById(R.id.ivSearchDeleteSelected).performClick();
        // Runs the main-looper tasks due within 2 simulated seconds before waiting on the worker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitSearch();
        r = rows();
        assertEquals("Label", r.get(0));
        assertTrue(r.contains("Search results (10)"));
        assertEquals(10, assets(r));
    }

    @Test
    public void pagingStopsAtAShortPage() throws Exception {
        search(25);
        // With 25 flights, the first page is not the last.
        assertTrue(SearchMainFragment.canLoadMore);
        // Selecting the last row makes the list ask for the next page.
        lv.setSelection(lv.getCount() - 1);
        TestData.waitFor(() -> !SearchMainFragment.canLoadMore, 10000);
        waitSearch();
        // Stays false after the last page, which is shorter than the page size, so no further page
        // is requested.
        assertFalse(SearchMainFragment.canLoadMore);
        List<String> r = rows();
        assertEquals(25, assets(r));
        assertTrue(r.contains("Search results (25)"));
        assertTrue(r.contains("f0.igc / 2026-07-15, Ann, Discus"));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void extraLargeScreenShowsResultsBesideAndOpensOne() throws Exception {
        search(3);
        ListView results = (ListView) act.findViewById(R.id.lvSearchResults);
        assertEquals("Search results (3)", ((TextView) act.findViewById(R.id.tvSearchResultsCount)).getText().toString());
        assertEquals(3, results.getAdapter().getCount());
        // Facets only: on this layout no result rows are in lvSearch.
        assertEquals(Arrays.asList("Label", "Alps (2)", "Home (1)", "Pilot", "Ann (1)", "Bob (1)", "Cid (1)"), rows());

        results.performItemClick(null, 0, 0);
        TestData.waitFor(act::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
    }

    @Test
    public void noMatchShowsTheEmptyRow() throws Exception {
        search(3);
        type("nothing like it");
        assertEquals(Arrays.asList("Selected", "nothing like it / Search text", "Search results (0)", "No flights found"), rows());
    }

    @Test
    public void cloudErrorShowsItsDialog() throws Exception {
        search(3);
        // Signs out of the cloud underneath CloudHandler, which still counts as signed in, so the
        // next search fails with 401.
        CloudHandler._cloud.Logout();
        type("f1");
        TestData.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(msg, msg.contains("Code: 401") && msg.contains("Not signed in."));
    }

    /** Holds the main looper while the worker changes the rows (at most 2 s), then lays the list out on a new frame. */
    void layoutWhileWorkerRuns() throws InterruptedException {
        int n = SearchMainFragment.items.size();
        // Waits up to 40 × 50 ms = 2 s for the worker to change items, with the main looper held
        // by this thread the whole time.
        for (int i = 0; i < 40 && SearchMainFragment.items.size() == n; i++) Thread.sleep(50);
        // A different height from rows(), so this is a new frame laid out against the changed
        // rows.
        lv.layout(0, 0, 480, 20001);
    }

    @Test
    public void moreResultsJoinTheListOnTheUiThread() throws Exception {
        search(25);
        rows(); // the last row asks for more
        layoutWhileWorkerRuns();
        waitSearch();
        // All 25 flights show once the added rows are in place.
        assertEquals(25, assets(rows()));
    }

    @Test
    public void expanderChangesTheRowsOnTheUiThread() throws Exception {
        search(10);
        tap("More...");
        layoutWhileWorkerRuns();
        TestData.waitFor(() -> !SearchMainFragment.isAnimating, 10000);
        // The expanded pilot facets are in place after the worker and the animation are done.
        assertEquals(Arrays.asList("Pilot", "Ann (2)", "Bob (2)", "Cid (2)", "Dan (2)", "Eve (2)", "Less..."), rows().subList(3, 10));
    }

    @Test
    public void signedOutAsksForTheLoginOnce() {
        CloudHandler.logout();
        act = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals(SettingsCloudAccountActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // The login screen is started exactly once.
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void rotatedWhileSearchingShowsTheResults() throws Exception {
        TestData.igc(new File(flights, "Alps/f0.igc"), "Ann", 1, 60);
        CountDownLatch go = new CountDownLatch(1);
        // Search blocks until the latch opens, so the search is still running when the screen is
        // recreated.
        CloudHandler._cloud = new CCloud() {
            @Override
            public CJsonSearchResult Search(eAssetScope scope, String text, int skip, int count, CJsonFacetArray selected, int[] code, String[] err) {
                try {
                    // Capped at 10 s, so a test that never opens the latch still finishes.
                    go.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return super.Search(scope, text, skip, count, selected, code, err);
            }
        };
        // Signs in again through the replaced cloud object.
        CloudHandler.login("ann@example.org", "secret");
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class).setup();
        // Recreated while the first search is blocked, as on a rotation.
        screen.recreate();
        // Only now can the search finish; its results have to reach the recreated screen.
        go.countDown();
        // Read from the new activity, not the one that started the search.
        lv = (ListView) screen.get().findViewById(R.id.lvSearch);
        TestData.waitFor(() -> lv.getAdapter() != null, 10000);
        assertTrue(rows().contains("Search results (1)"));
    }
}
