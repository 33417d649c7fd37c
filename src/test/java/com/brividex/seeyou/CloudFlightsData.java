package com.brividex.seeyou;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Result;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the cloud flights tests (browse, label assets, download, channels, tree list). */
public class CloudFlightsData {

    /** Signs in to the in-process cloud as LoginActivity does: the cloud's answer, then loggedIn and the user id. */
    public static void signIn(String email, String password) {
        Result r = CloudHandler.login(email, password);
        CloudHandler.loggedIn = r.Result;
        CloudHandler.user_ID = r.ValueLong;
    }

    /** A Wi-Fi connection, on which cloud lists open without the mobile-data question. */
    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Makes the account a featured channel with that name. */
    public static void channel(File cloud, long id, String name) throws IOException {
        try (Writer w = new FileWriter(new File(cloud, "accounts/" + id + "/account.properties"), true)) {
            w.write("channel=" + name + "\n");
        }
    }

    /** The shown texts of the list's rows (a row's texts joined by " | "; "" for a row without text). */
    public static List<String> rows(ListView lv) {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (row.getVisibility() == View.VISIBLE) r.add(texts(row, new StringBuilder()).toString());
        }
        return r;
    }

    private static StringBuilder texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return sb;
        if (v instanceof TextView) sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        return sb;
    }

    /** Taps the row at position. */
    public static void tap(ListView lv, int position) {
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
    }

    /** Taps the expander image of the tree row at position. */
    public static void expander(ListView lv, int position) {
        lv.getAdapter().getView(position, null, lv).findViewById(pl.polidea.treeview.R.id.treeview_list_item_image).performClick();
    }
}
