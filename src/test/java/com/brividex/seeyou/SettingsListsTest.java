/*
 * Checks the Flight parameters (navboxes), Units, Colors and appearance and Optimization screens
 * by changing them, closing, restarting and reading back stored values. Navbox state is stored as
 * an Order list of names plus per-name flags such as GpsAltitude. shown renders a screen back as a
 * comma list with "-" for disabled entries, so a whole screen compares against one string. Units
 * are read as eight stored keys joined by spaces. The optimization tests also call
 * SettingsOptimizationFragment.isOptimizationGroupEnabled directly to pin down how "Name=value"
 * entries are read.
 */
package com.brividex.seeyou;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.seeyou.nproxy.SeeYou;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static com.brividex.seeyou.SettingsTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings → Flight parameters, Units, Colors and appearance, Optimization. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsListsTest {
    /**
     * The ten navboxes in their default order, where a leading "-" marks one shown as disabled.
     */
    static final String DEFAULT = "Time,Altitude,-GpsAltitude,VerticalSpeed,GroundSpeed,-TaskSpeed,Distance,-Heading,-GlideRatio,-EngineNoiseLevel";

    @Before
    public void start() {
        startApp();
    }

    static DragSortListView navboxes(ActivityController<?> d) {
        return (DragSortListView) d.get().findViewById(R.id.lvNavboxes);
    }

    /** The navboxes as listed, "-Name" when off. */
    static String shown(DragSortListView lv) {
        StringBuilder sb = new StringBuilder();
        // getInputAdapter gives the adapter without the footer, so only the ten navboxes are
        // counted.
        for (int i = 0; i < lv.getInputAdapter().getCount(); i++) {
            NavboxesFragment.NavboxesListData n = (NavboxesFragment.NavboxesListData) lv.getInputAdapter().getItem(i);
            sb.append(i > 0 ? "," : "").append(n.enabled ? "" : "-").append(n.uglyName);
        }
        return sb.toString();
    }

    @Test
    public void navboxesToggleReorderAndReset() {
        var d = open(2);
        DragSortListView lv = navboxes(d);
        assertEquals(DEFAULT, shown(lv));
        // Row 2 is GpsAltitude, and this tap switches it on.
        tap(lv, 2);
        // moveItem(7, 0) lifts Heading from position 7 to the front, pushing Time through Distance
        // down one place.
        lv.moveItem(7, 0);
        close(d);
        restartApp();
        // Order holds names only, with no "-". Enabled states are stored separately, as the
        // GpsAltitude check below shows.
        assertEquals("Heading,Time,Altitude,GpsAltitude,VerticalSpeed,GroundSpeed,TaskSpeed,Distance,GlideRatio,EngineNoiseLevel",
                stored("Navboxes", "Order"));
        assertEquals("1", stored("Navboxes", "GpsAltitude"));

        d = open(2);
        lv = navboxes(d);
        // Heading keeps its disabled state in its new place, and GpsAltitude now shows as enabled.
        assertEquals("-Heading,Time,Altitude,GpsAltitude,VerticalSpeed,GroundSpeed,-TaskSpeed,Distance,-GlideRatio,-EngineNoiseLevel", shown(lv));
        tap(lv, 10); // footer: reset after "are you sure"
        press(AlertDialog.BUTTON_POSITIVE);
        // Reset restores both the order and the disabled flags.
        assertEquals(DEFAULT, shown(lv));
        close(d);
        restartApp();
        // The stored Order after a reset is DEFAULT with its dashes removed.
        assertEquals(DEFAULT.replace("-", ""), stored("Navboxes", "Order"));
    }

    @Test
    public void navboxOrderMissingOneIsIgnored() {
        var d = open(2);
        DragSortListView lv = navboxes(d);
        // Time moves to the end, then removeItem(0) drops Altitude, which is now at the front,
        // leaving nine names.
        lv.moveItem(0, 9);
        lv.removeItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the remove animation
        close(d);
        restartApp();
        // The stored order is the DEFAULT order shifted by one, with Time last and Altitude
        // absent.
        assertEquals("GpsAltitude,VerticalSpeed,GroundSpeed,TaskSpeed,Distance,Heading,GlideRatio,EngineNoiseLevel,Time",
                stored("Navboxes", "Order"));
        // An Order that lacks one of the ten names is not applied, and the screen falls back to
        // DEFAULT.
        assertEquals(DEFAULT, shown(navboxes(open(2))));
    }

    static String units() {
        StringBuilder sb = new StringBuilder();
        // Eight keys are read in this fixed order, each stored under "Units" plus the key and
        // joined by single spaces.
        for (String k : new String[]{"Distance", "Speed", "TaskSpeed", "Altitude", "VerticalSpeed", "Wind", "LatLon", "Template"})
            sb.append(sb.length() > 0 ? " " : "").append(stored("Units", "Units" + k));
        return sb.toString();
    }

    static boolean checked(ActivityController<?> d, int id) {
        return ((CompoundButton) d.get().findViewById(id)).isChecked();
    }

    static String unitRow(ListView lv, int row) {
        return ((TextView) lv.getChildAt(row).findViewById(R.id.tvCustomUnitValue)).getText().toString();
    }

    @Test
    public void unitsPresetsAndCustomRoundTrip() {
        var d = open(3);
        // Metric is the selected preset at first.
        assertTrue(checked(d, R.id.radioButtonSettingsUnitsMetric));
        d.get().findViewById(R.id.llSettingsUnitsImperial).performClick();
        close(d);
        restartApp();
        // Picking Imperial stores these eight values.
        assertEquals("mi mph mph ft kt kt DDMMSS 1", units());

        d = open(3);
        assertTrue(checked(d, R.id.radioButtonSettingsUnitsImperial));
        d.get().findViewById(R.id.llSettingsUnitsBritish).performClick();
        // British is picked first, then Custom, whose list rows are edited next.
        d.get().findViewById(R.id.llSettingsUnitsCustom).performClick();
        ListView lv = (ListView) d.get().findViewById(R.id.listViewCustomUnits);
        tap(lv, 0);
        choose(1); // nautical miles
        tap(lv, 5);
        choose(2); // decimal degrees
        assertEquals("Decimal degrees", unitRow(lv, 5));
        close(d);
        restartApp();
        // Distance NM and LatLon DDddddd come from the two custom picks.
        assertEquals("NM kt km/h ft kt kt DDddddd 3", units());

        d = open(3);
        assertTrue(checked(d, R.id.radioButtonSettingsUnitsCustom));
        lv = (ListView) d.get().findViewById(R.id.listViewCustomUnits);
        // Row 1 shows Knots, which matches the stored kt for Speed.
        assertEquals("Nautical miles Knots Decimal degrees", unitRow(lv, 0) + " " + unitRow(lv, 1) + " " + unitRow(lv, 5));
    }

    @Test
    public void coloursAndAppearanceStoredOnStop() {
        var d = open(4);
        ListView lv = (ListView) d.get().findViewById(R.id.lvColorApp);
        // Row 3 is the skin and row 0 the symbol type, and each choose index lands as the stored
        // value, 1 and 2.
        tap(lv, 3);
        choose(1); // dark skin
        tap(lv, 0);
        choose(2); // paraglider
        close(d);
        restartApp();
        assertEquals("1 2", stored("NavboxesAppearance", "Skin") + " " + stored("Symbols", "Type"));

        lv = (ListView) open(4).get().findViewById(R.id.lvColorApp);
        // After the restart, the skin row's value text reads Dark.
        assertEquals("Dark", ((TextView) lv.getChildAt(3).findViewById(R.id.tvColorAppValue)).getText().toString());
    }

    static boolean optimOn(ListView lv, int row) {
        return ((CompoundButton) lv.getChildAt(row).findViewById(R.id.cbSettingsOptimEnabled)).isChecked();
    }

    @Test
    public void optimizationGroupsStoredAsOneString() {
        var d = open(6);
        ListView lv = (ListView) d.get().findViewById(R.id.lvSettingsOptimization);
        // Row 1 starts enabled, and one tap clears it, which is stored as OutReturn=0.
        assertTrue(optimOn(lv, 1));
        tap(lv, 1);
        close(d);
        restartApp();
        // All groups are saved in one "|"-joined string of Name=0 or Name=1 entries.
        assertEquals("Free=1|OutReturn=0|Triangle=1", stored("Optimizations", "Optimizations"));

        d = open(6);
        lv = (ListView) d.get().findViewById(R.id.lvSettingsOptimization);
        assertFalse(optimOn(lv, 1));
        tap(lv, 3); // footer: all on after "are you sure"
        press(AlertDialog.BUTTON_POSITIVE);
        close(d);
        // This is read without a restart, right after close.
        assertEquals("Free=1|OutReturn=1|Triangle=1", stored("Optimizations", "Optimizations"));
    }

    @Test
    public void optimizationGroupTakesOnlyItsOwnEntry() {
        XmlSettings x = new XmlSettings(SeeYou.GetSettings("Optimizations"));
        // FreeFlight=0 comes first and shares the prefix Free, yet row 0 must still read as
        // enabled from Free=1.
        x.setValue("Optimizations", "FreeFlight=0|Free=1|OutReturn=1|Triangle=1");
        x.saveSetting("Optimizations");
        var d = open(6);
        assertTrue(optimOn((ListView) d.get().findViewById(R.id.lvSettingsOptimization), 0));
        close(d);
        // Rewriting keeps only the three groups the screen knows, and FreeFlight is dropped.
        assertEquals("Free=1|OutReturn=1|Triangle=1", stored("Optimizations", "Optimizations"));
    }

    @Test
    public void optimizationGroupOnUnlessItsEntrySaysOtherwise() {
        // Splitting on a literal "|" gives three entries, the last of which has an empty value.
        String[] dis = "Free=0|OutReturn=1|Triangle=".split("[|]");
        assertFalse(SettingsOptimizationFragment.isOptimizationGroupEnabled(dis, "Free"));
        assertTrue(SettingsOptimizationFragment.isOptimizationGroupEnabled(dis, "OutReturn"));
        assertTrue(SettingsOptimizationFragment.isOptimizationGroupEnabled(dis, "Triangle")); // no value: skipped
        // A group with no entry at all counts as enabled.
        assertTrue(SettingsOptimizationFragment.isOptimizationGroupEnabled(dis, "Absent"));
    }
}
