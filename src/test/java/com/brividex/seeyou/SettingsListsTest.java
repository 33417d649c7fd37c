package com.brividex.seeyou;

import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brividex.seeyou.nproxy.Engine;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.brividex.seeyou.SettingsTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings → Flight parameters, Units, Colors and appearance, Optimization. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsListsTest {
    static final String DEFAULT_ORDER = String.join(",", Engine.NAVBOXES);

    @Before
    public void start() {
        startApp();
    }

    static DragSortListView navboxes(ActivityController<?> d) {
        return (DragSortListView) d.get().findViewById(R.id.lvNavboxes);
    }

    /** The navboxes as shown, "Name" or "-Name" when off. */
    static String shown(DragSortListView lv) {
        NavboxesFragment.NavboxesAdapterForCustomList a = (NavboxesFragment.NavboxesAdapterForCustomList) lv.getInputAdapter();
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) r.add((a.getItem(i).enabled ? "" : "-") + a.getItem(i).uglyName);
        return String.join(",", r);
    }

    static void tap(ListView lv, int row) {
        lv.performItemClick(lv.getChildAt(row), row, row);
        idle();
    }

    @Test
    public void navboxesToggleReorderAndReset() {
        ActivityController<SettingsActivity.DetailsActivity> d = open(2);
        DragSortListView lv = navboxes(d);
        assertEquals("Time,Altitude,-GpsAltitude,VerticalSpeed,GroundSpeed,-TaskSpeed,Distance,-Heading,-GlideRatio,-EngineNoiseLevel", shown(lv));
        tap(lv, 2);
        lv.moveItem(7, 0);
        close(d);
        restartApp();
        assertEquals("Heading,Time,Altitude,GpsAltitude,VerticalSpeed,GroundSpeed,TaskSpeed,Distance,GlideRatio,EngineNoiseLevel",
                stored("Navboxes", "Order"));
        assertEquals("1", stored("Navboxes", "GpsAltitude"));

        d = open(2);
        lv = navboxes(d);
        assertEquals("-Heading,Time,Altitude,GpsAltitude,VerticalSpeed,GroundSpeed,-TaskSpeed,Distance,-GlideRatio,-EngineNoiseLevel", shown(lv));
        tap(lv, 10); // footer: reset after "are you sure"
        press(AlertDialog.BUTTON_POSITIVE);
        close(d);
        restartApp();
        assertEquals(DEFAULT_ORDER, stored("Navboxes", "Order"));
        assertEquals("0", stored("Navboxes", "GpsAltitude"));
    }

    @Test
    public void navboxOrderMissingOneIsIgnored() {
        ActivityController<SettingsActivity.DetailsActivity> d = open(2);
        DragSortListView lv = navboxes(d);
        lv.moveItem(0, 9);
        lv.removeItem(0);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("GpsAltitude", ((NavboxesFragment.NavboxesAdapterForCustomList) lv.getInputAdapter()).getItem(0).uglyName);
        close(d);
        restartApp();
        assertEquals("GpsAltitude,VerticalSpeed,GroundSpeed,TaskSpeed,Distance,Heading,GlideRatio,EngineNoiseLevel,Time",
                stored("Navboxes", "Order"));

        d = open(2);
        assertEquals("Time,Altitude,-GpsAltitude,VerticalSpeed,GroundSpeed,-TaskSpeed,Distance,-Heading,-GlideRatio,-EngineNoiseLevel", shown(navboxes(d)));
    }

    static String unitRow(ListView lv, int row) {
        return ((TextView) lv.getChildAt(row).findViewById(R.id.tvCustomUnitValue)).getText().toString();
    }

    static boolean preset(ActivityController<?> d, int id) {
        return ((RadioButton) d.get().findViewById(id)).isChecked();
    }

    @Test
    public void unitsPresetsAndCustomRoundTrip() {
        ActivityController<SettingsActivity.DetailsActivity> d = open(3);
        assertTrue(preset(d, R.id.radioButtonSettingsUnitsMetric));
        d.get().findViewById(R.id.llSettingsUnitsImperial).performClick();
        close(d);
        restartApp();
        assertEquals("mi mph mph ft kt kt DDMMSS 1", units());

        d = open(3);
        assertTrue(preset(d, R.id.radioButtonSettingsUnitsImperial));
        d.get().findViewById(R.id.llSettingsUnitsBritish).performClick();
        d.get().findViewById(R.id.llSettingsUnitsCustom).performClick();
        ListView lv = (ListView) d.get().findViewById(R.id.listViewCustomUnits);
        tap(lv, 0);
        choose(1); // nautical miles
        tap(lv, 5);
        choose(2); // decimal degrees
        assertEquals("Decimal degrees", unitRow(lv, 5));
        close(d);
        restartApp();
        assertEquals("NM kt km/h ft kt kt DDddddd 3", units());

        d = open(3);
        assertTrue(preset(d, R.id.radioButtonSettingsUnitsCustom));
        lv = (ListView) d.get().findViewById(R.id.listViewCustomUnits);
        assertEquals("Nautical miles", unitRow(lv, 0));
        assertEquals("Knots", unitRow(lv, 1));
        assertEquals("Decimal degrees", unitRow(lv, 5));
    }

    static String units() {
        StringBuilder sb = new StringBuilder();
        for (String k : new String[]{"Distance", "Speed", "TaskSpeed", "Altitude", "VerticalSpeed", "Wind", "LatLon", "Template"})
            sb.append(sb.length() > 0 ? " " : "").append(stored("Units", "Units" + k));
        return sb.toString();
    }

    @Test
    public void coloursAndAppearanceStoredOnStop() {
        ActivityController<SettingsActivity.DetailsActivity> d = open(4);
        ListView lv = (ListView) d.get().findViewById(R.id.lvColorApp);
        tap(lv, 3);
        choose(1); // dark skin
        tap(lv, 0);
        choose(2); // paraglider
        close(d);
        restartApp();
        assertEquals("1", stored("NavboxesAppearance", "Skin"));
        assertEquals("2", stored("Symbols", "Type"));

        d = open(4);
        lv = (ListView) d.get().findViewById(R.id.lvColorApp);
        assertEquals("Dark", ((TextView) lv.getChildAt(3).findViewById(R.id.tvColorAppValue)).getText().toString());
        assertEquals("Paraglider", ((TextView) lv.getChildAt(0).findViewById(R.id.tvColorAppValue)).getText().toString());
    }

    static boolean optimOn(ListView lv, int row) {
        return ((CompoundButton) lv.getChildAt(row).findViewById(R.id.cbSettingsOptimEnabled)).isChecked();
    }

    @Test
    public void optimizationGroupsStoredAsOneString() {
        ActivityController<SettingsActivity.DetailsActivity> d = open(6);
        ListView lv = (ListView) d.get().findViewById(R.id.lvSettingsOptimization);
        assertTrue(optimOn(lv, 1));
        tap(lv, 1);
        close(d);
        restartApp();
        assertEquals("Free=1|OutReturn=0|Triangle=1", stored("Optimizations", "Optimizations"));

        d = open(6);
        lv = (ListView) d.get().findViewById(R.id.lvSettingsOptimization);
        assertFalse(optimOn(lv, 1));
        tap(lv, 3); // footer: all on after "are you sure"
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(optimOn(lv, 1));
        close(d);
        assertEquals("Free=1|OutReturn=1|Triangle=1", stored("Optimizations", "Optimizations"));
    }

    @Test
    public void optimizationGroupEnabledByFirstEntryNamingIt() {
        String[] dis = "Free=0|OutReturn=1|Triangle=".split("[|]");
        assertFalse(SettingsOptimizationFragment.isOptimizationGroupEnabled(dis, "Free"));
        assertTrue(SettingsOptimizationFragment.isOptimizationGroupEnabled(dis, "OutReturn"));
        assertTrue(SettingsOptimizationFragment.isOptimizationGroupEnabled(dis, "Triangle"));
        assertTrue(SettingsOptimizationFragment.isOptimizationGroupEnabled(dis, "Absent"));
    }
}
