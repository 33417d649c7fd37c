/*
 * Checks that the start screen shows its news dialog on the first run and stores the news version,
 * so a second start shows none.
 */
package com.brividex.seeyou;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void newsShowsOnFirstRunOnly() {
        StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(news);
        assertTrue(news.isShowing());
        assertEquals(first.getString(R.string.News_Seeyou143), shadowOf(news).getMessage().toString());
        // The shown news is recorded as 43; the preferences persist across both starts within this
        // test.
        assertEquals(43, first.getSharedPreferences("SeeYou_Prefs", 0).getInt("news.version", 0));

        // Clears the remembered latest dialog, so the null below proves the second start opened no
        // dialog.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(StartActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
