/*
 * Checks the map tile count every 10 seconds while started. When satellite maps are on and the
 * native tile count is zero, it shows an OK alert on a running SeeYouActivity if
 * CloudHandler.license is false. timerRunnable reposts itself after each check. start queues the
 * first check one interval ahead, and stop removes it. dialogAlreadyShown is static, so after any
 * instance shows the alert no instance shows it again until stop clears the flag.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.brividex.nuilibs.CloudHandler;
import com.brividex.seeyou.nproxy.SeeYou;

public class MapBoxTileHandler {

    /**
     * Shared by all instances. It is set only when the alert is actually shown.
     */
    private static boolean dialogAlreadyShown = false;

    private final int TIME_INTERVAL_MS = 10000;
    /**
     * Posts to the looper of the thread that constructs this object.
     */
    private Handler timerHandler = new Handler();
    private Activity activity;

    private AlertDialog alertDialog = null;

    public MapBoxTileHandler(Activity activity) {
        this.activity = activity;
    }

    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            checkMapBoxTiles();

            // Reposting after each check keeps the checks going until stop removes the runnable.
            timerHandler.postDelayed(this, TIME_INTERVAL_MS);
        } // end run()
    };

    private void checkMapBoxTiles() {

        boolean mapbox_enabled = SeeYou.GetMapsSetToSattelite();

        if (mapbox_enabled) {
            long tiles_left = SeeYou.GetTileCount();

            if (tiles_left == 0) {
                if (dialogAlreadyShown == false) {

                    // Any earlier alert is dismissed before a new one is built.
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }

                    if (activity instanceof SeeYouActivity) {
                        SeeYouActivity a = (SeeYouActivity) activity;
                        // The alert needs a running SeeYouActivity and no license. With any other
                        // activity, nothing is shown.
                        if (a.isActivityRunning && CloudHandler.license == false) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            builder.setMessage(R.string.MapboxTilesBurned)
                                    .setCancelable(false)
                                    .setPositiveButton(activity.getResources()
                                                    .getString(R.string.OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                        int id) {

                                                    dialog.dismiss();

                                                }
                                            });

                            alertDialog = builder.create();

                            // If show throws, the flag stays false and a later tick tries again.
                            try {
                                alertDialog.show();

                                dialogAlreadyShown = true;
                            } catch (Exception e) {
                                dialogAlreadyShown = false;
                            }

                        } // end if--this activity is running
                    } // end if this activity is of the correct subtype
                } // end if dialog wasn't already shown
            } // end if
            // Logged on every tick while satellite maps are on, whatever the count.
            Log.i("SeeYou-Mapbox", "Tiles left: " + tiles_left );
        } // end if presently on MapBox layer
    } // end checkMapBoxTiles()

    public void start() {

        // The first check comes one interval after start, not at once.
        timerHandler.postDelayed(timerRunnable, TIME_INTERVAL_MS);
    }

    public void stop() {

        timerHandler.removeCallbacks(timerRunnable);
        // The flag is cleared only if the alert is still showing, so an alert the user already
        // dismissed still counts as shown.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();

            dialogAlreadyShown = false;
        }
    }

}// end class
