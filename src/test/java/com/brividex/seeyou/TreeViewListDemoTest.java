/*
 * Drives the tree list demo screen under Robolectric and checks its visible rows. It covers row
 * taps versus expander taps, opening every node, keeping the opened tree across an activity
 * recreate, collapsing it again, and the toast from a row description click. It also checks
 * rebuilding from saved state after the static label list is emptied. The two helpers read the
 * adapter's row views: indentation tells whether a row is open, and the expander image's
 * visibility tells whether it can open.
 */
package com.brividex.seeyou;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import pl.polidea.treeview.R;
import pl.polidea.treeview.demo.TreeViewListDemo;

import static org.junit.Assert.assertEquals;

/** The tree list demo: pl.polidea.treeview.demo.TreeViewListDemo. */
@RunWith(RobolectricTestRunner.class)
public class TreeViewListDemoTest {

    /**
     * A row counts as open when the row after it is indented further, e.g. padding 0 then 20; the
     * last row never counts as open.
     */
    private static boolean expanded(ListView lv, int i) {
        return i + 1 < lv.getAdapter().getCount()
                && lv.getAdapter().getView(i + 1, null, lv).getPaddingLeft() > lv.getAdapter().getView(i, null, lv).getPaddingLeft();
    }

    private static boolean hasExpander(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv).findViewById(R.id.treeview_list_item_image).getVisibility() == View.VISIBLE;
    }

    @Test
    public void expandersOpenAndCloseEveryNodeAndARowTapToasts() {
        ActivityController<TreeViewListDemo> demo = Robolectric.buildActivity(TreeViewListDemo.class).setup();
        ListView lv = (ListView) demo.get().findViewById(R.id.testTreeView);
        assertEquals(Arrays.asList("Label0", "Label1", "Label11", "Label12", "Label13", "Label24", "Label25", "Label28", "Label31"),
                CloudFlightsData.rows(lv));

        // a row tap does not open a node; only its expander does
        CloudFlightsData.tap(lv, 1);
        assertEquals(9, lv.getAdapter().getCount());
        // The bound is re-read on each pass, so rows added by an expander are visited too;
        // children follow their parent, so one forward pass opens the whole tree.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (hasExpander(lv, i) && !expanded(lv, i)) CloudFlightsData.expander(lv, i);
        assertEquals(33, lv.getAdapter().getCount());
        assertEquals("Label22", CloudFlightsData.rows(lv).get(22));

        // the opened tree survives a restart of the screen
        demo.recreate();
        // recreate() builds a new activity instance, so the list must be looked up again.
        lv = (ListView) demo.get().findViewById(R.id.testTreeView);
        assertEquals(33, lv.getAdapter().getCount());

        // Walking backward means a collapse only removes rows after i, so the indices still to
        // visit stay valid and children close before their parents.
        for (int i = lv.getAdapter().getCount() - 1; i >= 0; i--)
            if (hasExpander(lv, i) && expanded(lv, i)) CloudFlightsData.expander(lv, i);
        assertEquals(9, lv.getAdapter().getCount());

        lv.getAdapter().getView(2, null, lv).findViewById(R.id.demo_list_item_description).performClick();
        assertEquals("Open assets id: Label11", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScreenRestoredAfterTheProcessDiedShowsTheTree() throws Exception {
        Bundle state = new Bundle();
        Robolectric.buildActivity(TreeViewListDemo.class).setup().saveInstanceState(state);
        // a new process starts with the static label list empty
        java.lang.reflect.Field labels = TreeViewListDemo.class.getDeclaredField("labels");
        labels.setAccessible(true);
        ((List<?>) labels.get(null)).clear();

        ListView lv = (ListView) Robolectric.buildActivity(TreeViewListDemo.class).setup(state).get().findViewById(R.id.testTreeView);
        assertEquals(9, lv.getAdapter().getCount());
        assertEquals("Label11", CloudFlightsData.rows(lv).get(2));
    }
}
