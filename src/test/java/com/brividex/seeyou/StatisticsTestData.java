package com.brividex.seeyou;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.nuilibs.CloudHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** For the tests of "Statistics, phases and optimization": a flight opened in the main screen, its menu, what lists show. */
public class StatisticsTestData {

    /** Starts the main screen and opens the flight as it does with the Open screen's result (behind the licence gate). */
    public static SeeYouActivity open(File igc, boolean fromCloud) throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SeeYouActivity main = Robolectric.buildActivity(SeeYouActivity.class).setup().get();
        TestData.waitFor(() -> SeeYouActivity.canOpen, 3000);
        CloudHandler.license = true;
        main.onActivityResult(SeeYouActivity.ACTIVITY_REQUEST, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(igc)).putExtra("asset.is.from.cloud", fromCloud));
        TestData.waitFor(() -> !SeeYouActivity.OpenFlight.isWorking, 6000);
        return main;
    }

    /** Picks the menu item on the main screen and starts the activity it asks for (destroy it when done, as the phone does). */
    public static <T extends Activity> ActivityController<T> menu(SeeYouActivity main, int item, Class<T> cls) {
        shadowOf(main).clickMenuItem(item);
        return Robolectric.buildActivity(cls, started(cls)).setup();
    }

    /** The last started activity of that class (those started before it are passed over). */
    public static Intent started(Class<?> cls) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!i.getComponent().getClassName().equals(cls.getName())) i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i;
    }

    /** Whether the activity shows the list with its adapter set. */
    public static boolean loaded(Activity a, int id) {
        View v = a.findViewById(id);
        return v instanceof ListView && ((ListView) v).getAdapter() != null;
    }

    /** The visible texts of a view, joined by "|". */
    public static String shown(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = shown(((ViewGroup) v).getChildAt(i));
                if (!s.isEmpty()) sb.append(sb.length() > 0 ? "|" : "").append(s);
            }
        return sb.toString();
    }

    /** One line per row of the list (the group rows of an expandable list). */
    public static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        if (lv instanceof ExpandableListView) {
            ExpandableListAdapter a = ((ExpandableListView) lv).getExpandableListAdapter();
            for (int i = 0; a != null && i < a.getGroupCount(); i++) sb.append(shown(a.getGroupView(i, false, null, lv))).append('\n');
        } else {
            ListAdapter a = lv.getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) sb.append(shown(a.getView(i, null, lv))).append('\n');
        }
        return sb.toString();
    }
}
