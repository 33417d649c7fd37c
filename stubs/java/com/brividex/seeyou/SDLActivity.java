// Stand-in for SDL's activity, the host of the native map renderer, which is not rebuilt: it shows a
// plain placeholder where the map would be drawn and starts the engine stand-in (nproxy.Engine),
// which then lets flights open.
package com.brividex.seeyou;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.brividex.seeyou.nproxy.Engine;

public class SDLActivity extends ActionBarActivity {

    private static SDLActivity mSingleton;

    /** The running instance. */
    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;

        TextView map = new TextView(this);
        map.setText("Map");
        map.setGravity(Gravity.CENTER);
        map.setBackgroundColor(0xFF6F8F6F);
        setContentView(map);

        // The engine starts once the map is there, after the subclass's onCreate has run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (Engine.init()) {
                    SeeYouActivity.canOpen = true;
                    if (SeeYouActivity.open_flight != null) SeeYouActivity.open_flight.setOpen(true);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine ends with the activity that hosts it; the next one starts it again.
        if (isFinishing()) Engine.env = null;
    }
}
