/*
 * Checks how a flight handed over by another app through a VIEW intent travels from StartActivity
 * to SeeYouActivity. The view helper skips sign-in and waits until the licence check is done and
 * no flight is being opened. Since the cloud's licence check always refuses, only a flight whose
 * bytes equal one of the demo account's flights opens. A local non-demo file brings up the demo
 * dialog, a content URI without storage reaches the main screen with no path, and a demo flight is
 * copied into the tmp folder and opened.
 */
package com.brividex.seeyou;

import android.content.Intent;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.brividex.seeyou.nproxy.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A flight handed over by another app: a VIEW intent to StartActivity, on to SeeYouActivity behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class ViewIntentTest {
    File cloud;

    @Before
    public void setUp() throws Exception {
        MainScreenTestData.phone(ConnectivityManager.TYPE_WIFI);
        cloud = TestData.newCloud();
        // A demo account set by an earlier test would otherwise win over cloud.properties, since
        // the system property is read first.
        System.clearProperty("seeyou.cloud.demo");
    }

    /** Hands the intent to StartActivity, skips the sign-in as a user may, and runs the SeeYouActivity it starts. */
    static SeeYouActivity view(Intent intent) throws InterruptedException {
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // The login button starts the sign-in screen; answering it with RESULT_SKIP makes
        // StartActivity go on unsigned.
        start.findViewById(R.id.btnStartLogin).performClick();
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivity(), StartActivity.RESULT_SKIP, null);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(SeeYouActivity.class.getName(), next.getComponent().getClassName());
        SeeYouActivity a = Robolectric.buildActivity(SeeYouActivity.class, next).setup().get();
        // Waits up to 6 s; both flags are statics of SeeYouActivity.
        TestData.waitFor(() -> SeeYouActivity.license_checked && !SeeYouActivity.OpenFlight.isWorking, 6000);
        return a;
    }

    @Test
    public void withoutLicenceALocalFileThatIsNoDemoShowsTheDemoDialog() throws Exception {
        // The file sits in the cloud folder but outside any account, so no demo flight matches it.
        File f = TestData.igc(new File(cloud, "mine/a.igc"), "Ann", 1, 60);
        SeeYouActivity a = view(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
        assertTrue(SeeYouActivity.alertDialogDemo.isShowing());
        assertNull(Engine.flight);
        assertTrue(SeeYouActivity.opened_flights.isEmpty());
        assertFalse(com.brividex.nuilibs.CloudHandler.license);
    }

    @Test
    public void aSharedFlightWithoutStorageGoesOnToTheMainScreenWithoutAPath() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.mail/attachment/1"))).setup().get();
        start.findViewById(R.id.btnStartLogin).performClick();
        shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivity(), StartActivity.RESULT_SKIP, null);
        assertEquals(SeeYouActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // The main screen is still started, but with no flight path set.
        assertNull(SeeYouActivity.FLIGHT_TO_OPEN_PATH);
    }

    @Test
    public void aSharedDemoFlightIsCopiedToTmpAndOpens() throws Exception {
        System.setProperty("seeyou.cloud.demo", "3");
        // A flight of account 3, which the property just named as the demo account.
        File demo = TestData.igc(new File(TestData.account(cloud, 3, "demo@example.org", "pw"), "Alps/d.igc"), "Demo", 2, 90);
        Uri uri = Uri.parse("content://com.example.mail/attachment/1");
        // The content resolver serves the demo flight's bytes for the attachment URI.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new FileInputStream(demo));
        SeeYouActivity a = view(new Intent(Intent.ACTION_VIEW, uri));
        String path = Engine.flight.path;
        assertTrue(path.startsWith(SeeYouActivity.getTmpPath(a) + "/"));
        // The copy in tmp holds exactly the bytes read from the URI.
        assertArrayEquals(Files.readAllBytes(demo.toPath()), Files.readAllBytes(new File(path).toPath()));
        assertEquals("Demo", Engine.flight.get("PLT"));
        assertEquals(path, SeeYouActivity.opened_flights.get(0));
    }
}
