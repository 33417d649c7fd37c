package com.brividex.seeyou;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Result;
import com.brividex.seeyou.nproxy.Engine;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the main screen and open tests: a phone with its storage mounted, the connection, a sign-in. */
public class MainScreenTestData {

    /** Storage mounted, connected by `type` (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE), no engine running yet. */
    public static void phone(int type) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        connect(type);
        Engine.env = null;
        Engine.flight = null;
        SeeYouActivity.opened_flights.clear();
        SeeYouActivity.Show3GNotif.isShown = false;
        SeeYouActivity.Show3GNotif.dialog = null;
    }

    public static void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Signs in to the in-process cloud as LoginActivity does. */
    public static void signIn(String email, String password) {
        Result r = CloudHandler.login(email, password);
        CloudHandler.loggedIn = r.Result;
        CloudHandler.user_ID = r.ValueLong;
    }
}
