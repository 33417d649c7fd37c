/*
 * Drives the track-colour, display and graph screens under Robolectric and checks what each choice
 * writes to settings. Most tests change rows, close the screen, call restartApp and only then read
 * stored values, so a choice counts only if it survives the round trip. Some then reopen the
 * screen to check that the rows are rebuilt from what was stored. The two menu activities and
 * GraphDialogActivity are built directly, and the tests confirm that a pick or OK saves while
 * Cancel does not.
 */
package com.brividex.seeyou;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.brividex.seeyou.SettingsTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings → Track colour and Display, the menu's Color and Display dialogs, the graph dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsDisplayTest {

    @Before
    public void start() {
        startApp();
    }

    /**
     * Reads the check state of the view with this id inside the row-th laid-out child. getChildAt
     * counts the child views now on screen, not adapter positions, so row matches a list position
     * only while the list is unscrolled.
     */
    static boolean checked(ListView lv, int row, int id) {
        return ((CompoundButton) lv.getChildAt(row).findViewById(id)).isChecked();
    }

    /**
     * Uses the same child lookup as checked, but returns the text of the view instead.
     */
    static String rowText(ListView lv, int row, int id) {
        return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void trackColourStoresColoringTypeAndFixedColour() {
        // open(0) gives the screen that holds listViewTrackColor, and its rows are read through
        // getChildAt.
        var d = open(0);
        ListView lv = (ListView) d.get().findViewById(R.id.listViewTrackColor);
        assertTrue(checked(lv, 2, R.id.radioColorEnabled)); // default: altitude
        // Row 5 is selected here and later expected back as the stored ColoringType "5", so the
        // stored value is the row's position.
        tap(lv, 5);
        tap(lv, 1); // multiple flights: greyed, not taken
        close(d);
        restartApp();
        // Reading "5" rather than "1" shows that the tap on the greyed row did not replace the
        // earlier choice.
        assertEquals("5", stored("Track", "ColoringType"));

        d = open(0);
        lv = (ListView) d.get().findViewById(R.id.listViewTrackColor);
        assertTrue(checked(lv, 5, R.id.radioColorEnabled));
        tap(lv, 0); // Fixed: the colour picker
        // The Fixed row opens an ambilwarna picker as the latest AlertDialog, and its hue bar is
        // touched at x=1, one sixth of the way down its measured height.
        View hue = ShadowAlertDialog.getLatestAlertDialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, hue.getMeasuredHeight() / 6f, 0)); // hue 300
        // The positive button accepts the picked colour, and the row then shows it as hex in
        // brackets.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(" (FF00FF)", rowText(lv, 0, R.id.textViewColorColor));
        close(d);
        restartApp();
        assertEquals("0", stored("Track", "ColoringType"));
        // CustomColor is compared with the long 0xFF00FFFF, which is the shown FF00FF followed by
        // FF. As a long it prints 4278255615, where an int literal would print a negative number.
        assertEquals(String.valueOf(0xFF00FFFFL), stored("Track", "CustomColor"));
    }

    @Test
    public void menuColourDialogClosesOnPickAndSaves() {
        var c = Robolectric.buildActivity(MenuColorActivity.class).setup();
        // Tapping row 4 alone is expected to finish the menu activity, with no OK button involved.
        tap((ListView) c.get().findViewById(R.id.listViewTrackColor), 4);
        assertTrue(c.get().isFinishing());
        finish(c);
        restartApp();
        // Reading "4" after the restart shows that the pick was saved before the activity
        // finished.
        assertEquals("4", stored("Track", "ColoringType"));
    }

    @Test
    public void displayRowsToggleAndGraphRowOpensGraphDialog() {
        var d = open(1);
        ListView lv = (ListView) d.get().findViewById(R.id.listViewDisplay);
        // Seven rows are expected, and rows 0, 4 and 6 are the ones exercised here.
        assertEquals(7, lv.getCount());
        lv.getChildAt(4).performClick(); // satellite maps on
        // This click goes to the checkbox inside row 0 rather than to the row itself, so both
        // paths must toggle the setting.
        lv.getChildAt(0).findViewById(R.id.cbDisplayElementEnabled).performClick(); // flight parameters off
        assertEquals("Altitude", rowText(lv, 6, R.id.tvDisplayGraphData));
        // Clicking the graph row is expected to start GraphDialogActivity, which is read from the
        // shadow's queue of started activities.
        lv.getChildAt(6).performClick();
        assertEquals(GraphDialogActivity.class.getName(), shadowOf(d.get()).getNextStartedActivity().getComponent().getClassName());
        close(d);
        restartApp();
        // Graph is expected to read 1 even though its row was clicked, and the two toggled rows
        // read 1 and 0.
        assertEquals("1 0 1", stored("Display", "SatelliteMaps") + " " + stored("Display", "FlightParameters") + " " + stored("Display", "Graph"));

        // The screen is reopened without a close, because these checks only read the restored
        // check boxes.
        lv = (ListView) open(1).get().findViewById(R.id.listViewDisplay);
        assertTrue(checked(lv, 4, R.id.cbDisplayElementEnabled));
        assertFalse(checked(lv, 0, R.id.cbDisplayElementEnabled));
    }

    @Test
    public void graphDialogOkStoresOneGraphCancelDoesNot() {
        // GraphDialogActivity is built on its own, with no Display screen behind it.
        GraphDialogActivity g = Robolectric.buildActivity(GraphDialogActivity.class).setup().get();
        ListView lv = (ListView) g.findViewById(R.id.lvGraphDialog);
        lv.getChildAt(2).performClick(); // vertical speed
        g.findViewById(R.id.buttonGraphOk).performClick();
        // OK is expected to finish the dialog once the choice is stored.
        assertTrue(g.isFinishing());
        g = Robolectric.buildActivity(GraphDialogActivity.class).setup().get();
        lv = (ListView) g.findViewById(R.id.lvGraphDialog);
        // On reopening, row 2 is the only one checked and row 0, the default Altitude, is cleared,
        // so a single graph is kept.
        assertTrue(checked(lv, 2, R.id.rbGraphItem));
        assertFalse(checked(lv, 0, R.id.rbGraphItem));
        // Row 4 is picked and then cancelled, so the stored graph must stay vertical speed.
        lv.getChildAt(4).performClick();
        g.findViewById(R.id.buttonGraphCancel).performClick();

        var d = open(1);
        lv = (ListView) d.get().findViewById(R.id.listViewDisplay);
        // The Display screen's graph row reflects the stored graph, compared through the app's own
        // string resource.
        assertEquals(d.get().getString(R.string.VerticalSpeed), rowText(lv, 6, R.id.tvDisplayGraphData));
        close(d);
        restartApp();
        // After the restart only VerticalSpeed reads 1, while Altitude and GroundSpeed read 0.
        assertEquals("1 0 0", stored("Graph", "VerticalSpeed") + " " + stored("Graph", "Altitude") + " " + stored("Graph", "GroundSpeed"));
    }

    @Test
    public void menuDisplayDialogOkStoresCancelDoesNot() {
        var c = Robolectric.buildActivity(MenuDisplayActivity.class).setup();
        ((ListView) c.get().findViewById(R.id.listViewDisplay)).getChildAt(1).performClick(); // waypoints off
        // Cancel must discard the click on row 1.
        c.get().findViewById(R.id.buttonDisplayCancel).performClick();
        finish(c);
        c = Robolectric.buildActivity(MenuDisplayActivity.class).setup();
        ListView lv = (ListView) c.get().findViewById(R.id.listViewDisplay);
        // Row 1 is still checked on a fresh activity, which proves that Cancel stored nothing.
        assertTrue(checked(lv, 1, R.id.cbDisplayElementEnabled));
        lv.getChildAt(2).performClick(); // airspace off
        c.get().findViewById(R.id.buttonDisplayOk).performClick();
        finish(c);
        restartApp();
        // The result "1 0" means waypoints kept their value from the cancelled try and airspace
        // was turned off by the OK press.
        assertEquals("1 0", stored("Display", "Waypoints") + " " + stored("Display", "Airspace"));
    }
}
