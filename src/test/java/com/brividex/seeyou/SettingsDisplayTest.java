package com.brividex.seeyou;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.brividex.seeyou.SettingsTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings → Track colour and Display, the menu's Color and Display dialogs and the graph dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsDisplayTest {

    @Before
    public void start() {
        startApp();
    }

    static boolean checked(ListView lv, int row, int id) {
        return ((android.widget.CompoundButton) lv.getChildAt(row).findViewById(id)).isChecked();
    }

    @Test
    public void trackColourStoresColoringTypeAndFixedColour() {
        ActivityController<SettingsActivity.DetailsActivity> d = open(0);
        ListView lv = (ListView) d.get().findViewById(R.id.listViewTrackColor);
        assertTrue(checked(lv, 2, R.id.radioColorEnabled)); // default: altitude
        lv.performItemClick(lv.getChildAt(5), 5, 5);
        lv.performItemClick(lv.getChildAt(1), 1, 1); // multiple flights: greyed, not taken
        close(d);
        restartApp();
        assertEquals("5", stored("Track", "ColoringType"));

        d = open(0);
        lv = (ListView) d.get().findViewById(R.id.listViewTrackColor);
        assertTrue(checked(lv, 5, R.id.radioColorEnabled));
        lv.performItemClick(lv.getChildAt(0), 0, 0); // Fixed: the colour picker
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, hue.getMeasuredHeight() / 6f, 0)); // hue 300: magenta
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(" (FF00FF)", ((TextView) lv.getChildAt(0).findViewById(R.id.textViewColorColor)).getText().toString());
        close(d);
        restartApp();
        assertEquals("0", stored("Track", "ColoringType"));
        assertEquals(String.valueOf(0xFF00FFFFL), stored("Track", "CustomColor"));
    }

    @Test
    public void menuColourDialogClosesOnPickAndSaves() {
        ActivityController<MenuColorActivity> c = Robolectric.buildActivity(MenuColorActivity.class).setup();
        ListView lv = (ListView) c.get().findViewById(R.id.listViewTrackColor);
        lv.performItemClick(lv.getChildAt(4), 4, 4);
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        restartApp();
        assertEquals("4", stored("Track", "ColoringType"));
    }

    @Test
    public void displayRowsToggleAndGraphRowOpensGraphDialog() {
        ActivityController<SettingsActivity.DetailsActivity> d = open(1);
        ListView lv = (ListView) d.get().findViewById(R.id.listViewDisplay);
        assertEquals(7, lv.getAdapter().getCount());
        lv.getChildAt(4).performClick(); // satellite maps on
        lv.getChildAt(0).findViewById(R.id.cbDisplayElementEnabled).performClick(); // flight parameters off
        assertEquals("Altitude", ((TextView) lv.getChildAt(6).findViewById(R.id.tvDisplayGraphData)).getText().toString());
        lv.getChildAt(6).performClick();
        assertEquals(GraphDialogActivity.class.getName(), shadowOf(d.get()).getNextStartedActivity().getComponent().getClassName());
        close(d);
        restartApp();
        assertEquals("1", stored("Display", "SatelliteMaps"));
        assertEquals("0", stored("Display", "FlightParameters"));
        assertEquals("1", stored("Display", "Graph"));

        d = open(1);
        lv = (ListView) d.get().findViewById(R.id.listViewDisplay);
        assertTrue(checked(lv, 4, R.id.cbDisplayElementEnabled));
        assertFalse(checked(lv, 0, R.id.cbDisplayElementEnabled));
    }

    @Test
    public void graphDialogOkStoresOneGraphCancelDoesNot() {
        ActivityController<GraphDialogActivity> g = Robolectric.buildActivity(GraphDialogActivity.class).setup();
        ListView lv = (ListView) g.get().findViewById(R.id.lvGraphDialog);
        lv.getChildAt(2).performClick(); // vertical speed
        g.get().findViewById(R.id.buttonGraphOk).performClick();
        assertTrue(g.get().isFinishing());
        g = Robolectric.buildActivity(GraphDialogActivity.class).setup();
        lv = (ListView) g.get().findViewById(R.id.lvGraphDialog);
        assertTrue(checked(lv, 2, R.id.rbGraphItem));
        assertFalse(checked(lv, 0, R.id.rbGraphItem));
        lv.getChildAt(4).performClick();
        g.get().findViewById(R.id.buttonGraphCancel).performClick();

        ActivityController<SettingsActivity.DetailsActivity> d = open(1);
        lv = (ListView) d.get().findViewById(R.id.listViewDisplay);
        assertEquals(d.get().getString(R.string.VerticalSpeed),
                ((TextView) lv.getChildAt(6).findViewById(R.id.tvDisplayGraphData)).getText().toString());
        close(d);
        restartApp();
        assertEquals("1", stored("Graph", "VerticalSpeed"));
        assertEquals("0", stored("Graph", "Altitude"));
        assertEquals("0", stored("Graph", "GroundSpeed"));
    }

    @Test
    public void menuDisplayDialogOkStoresCancelDoesNot() {
        ActivityController<MenuDisplayActivity> c = Robolectric.buildActivity(MenuDisplayActivity.class).setup();
        ListView lv = (ListView) c.get().findViewById(R.id.listViewDisplay);
        lv.getChildAt(1).performClick(); // waypoints off
        c.get().findViewById(R.id.buttonDisplayCancel).performClick();
        finish(c);
        c = Robolectric.buildActivity(MenuDisplayActivity.class).setup();
        lv = (ListView) c.get().findViewById(R.id.listViewDisplay);
        assertTrue(checked(lv, 1, R.id.cbDisplayElementEnabled));
        lv.getChildAt(2).performClick(); // airspace off
        c.get().findViewById(R.id.buttonDisplayOk).performClick();
        finish(c);
        restartApp();
        assertEquals("1", stored("Display", "Waypoints"));
        assertEquals("0", stored("Display", "Airspace"));
    }
}
