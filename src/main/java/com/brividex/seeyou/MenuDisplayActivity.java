/*
 * Shows DisplayFragment as the whole screen of an untitled activity and passes it a
 * "start_as_dialog" flag of true through its arguments bundle.
 */
package com.brividex.seeyou;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

public class MenuDisplayActivity extends FragmentActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar has to be turned off here, before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // On recreation the fragment manager restores the existing fragment, so one is added only
        // when there is no saved state; otherwise two copies would be shown.
        if (savedInstanceState == null) {
            // During initial setup, plug in the details fragment.
            DisplayFragment details = new DisplayFragment();
            Intent intent = new Intent();
            intent.putExtra("start_as_dialog", true);
            details.setArguments(intent.getExtras());
            
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
        }
    }
}
