/*
 * Tests SettingsCloudAccountActivity against a test cloud holding one account, ID 7. SignInTest's
 * helpers store the credentials and read back the preferences. setUp signs out and clears
 * SeeYouActivity.license_checked, so each test starts signed out with the licence unchecked.
 * account builds the screen with the "starting.for.result" extra. That extra decides whether the
 * screen signs in by itself and which result code it finishes with. Sign-in completes
 * asynchronously, so tests poll with TestData.waitFor before asserting.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.brividex.nuilibs.Aes;
import com.brividex.nuilibs.CloudHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.brividex.seeyou.SignInTest.assertCloudError;
import static com.brividex.seeyou.SignInTest.prefs;
import static com.brividex.seeyou.SignInTest.storeAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cloud account screen, the licence check after a sign-in, and the stored password's encryption. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

    @Before
    public void setUp() throws Exception {
        File cloud = TestData.newCloud();
        TestData.account(cloud, 7, "ann@example.org", "secret");
        CloudHandler.logout();
        SeeYouActivity.license_checked = false;
    }

    static SettingsCloudAccountActivity account(boolean forResult) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsCloudAccountActivity.class)
                .putExtra("starting.for.result", forResult);
        // setup drives the screen to resumed, so its fields already hold the stored values.
        return Robolectric.buildActivity(SettingsCloudAccountActivity.class, i).setup().get();
    }

    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStoredAccountAndOkSignsInWithLicenceStillRefused() throws Exception {
        // Stores the account as a saved sign-in would, with the password encrypted.
        storeAccount("ann@example.org", "secret", 7);
        // Set to true beforehand, to show that the licence check resets it.
        CloudHandler.license = true;
        SettingsCloudAccountActivity a = account(false);
        assertEquals("ann@example.org", text(a, R.id.editTextSettingsCloudAccountEmail));
        // The password field shows the decrypted stored password.
        assertEquals("secret", text(a, R.id.editTextSettingsCloudAccountPassword));
        assertFalse(a.isFinishing());

        a.findViewById(R.id.buttonSettingsCloudAccountOk).performClick();
        // license_checked is set only after the sign-in and the licence check. Waits up to 10
        // seconds.
        TestData.waitFor(() -> SeeYouActivity.license_checked, 10000);
        assertTrue(a.isFinishing());
        // Not started for result, so the screen finishes with RESULT_CANCELED even after a
        // successful sign-in.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(CloudHandler.loggedIn);
        assertEquals(7, CloudHandler.user_ID);
        assertTrue(SeeYouActivity.license_checked);
        // A refused licence leaves license false and an empty "cloud_license", while "account_id"
        // still records 7.
        assertFalse(CloudHandler.license);
        assertEquals(7, prefs().getLong("account_id", 0));
        assertEquals("", prefs().getString("cloud_license", "x"));
    }

    @Test
    public void startedForResultSignsInByItself() throws Exception {
        storeAccount("ann@example.org", "secret", 7);
        SettingsCloudAccountActivity a = account(true);
        // Started for result with an account stored, the screen signs in with no click.
        TestData.waitFor(a::isFinishing, 10000);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(CloudHandler.loggedIn);
        assertEquals(7, CloudHandler.user_ID);
    }

    @Test
    public void wrongStoredPasswordShowsCloudErrorAndStays() throws Exception {
        // The stored "old" does not match the cloud's password for this account.
        storeAccount("ann@example.org", "old", 7);
        SettingsCloudAccountActivity a = account(false);
        a.findViewById(R.id.buttonSettingsCloudAccountOk).performClick();
        assertCloudError("Wrong email or password.");
        assertFalse(a.isFinishing());
        assertFalse(CloudHandler.loggedIn);
        // -1 is the signed-out user ID.
        assertEquals(-1, CloudHandler.user_ID);
    }

    @Test
    public void logoutClearsEveryCloudKey() throws Exception {
        storeAccount("ann@example.org", "secret", 7);
        // Fills every cloud key, so the test can check that logout clears each one.
        prefs().edit().putString("cloud_first_name", "Ann").putString("cloud_last_name", "Pilot")
                .putString("cloud_license", "lic").putLong("account_id", 7).commit();
        // Sets up a real signed-in state, taking the ID from the login result.
        CloudHandler.user_ID = CloudHandler.login("ann@example.org", "secret").ValueLong;
        CloudHandler.loggedIn = true;

        SettingsCloudAccountActivity a = account(false);
        a.findViewById(R.id.buttonSettingsCloudAccountLogout).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // The default "x" would come back for a removed key, so "" shows each key was overwritten
        // with an empty string.
        for (String k : new String[]{"cloud_email", "cloud_password", "cloud_first_name", "cloud_last_name", "cloud_license"})
            assertEquals(k, "", prefs().getString(k, "x"));
        assertEquals(-1, prefs().getLong("cloud_user_id", 0));
        // The defaults differ from the expected values, so a key that was removed instead of reset
        // would fail.
        assertEquals(0, prefs().getLong("account_id", 1));
        assertFalse(CloudHandler.loggedIn);
        assertEquals(-1, CloudHandler.user_ID);
        // Logout also drops the cached labels.
        assertNull(CloudHandler.getLabels());
    }

    @Test
    public void cancelClosesWithResultOfHowItWasStarted() {
        // With nothing stored, the for-result screen stays open instead of signing in.
        SettingsCloudAccountActivity a = account(true);
        assertFalse(a.isFinishing());
        a.findViewById(R.id.buttonSettingsCloudAccountCancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertFalse(CloudHandler.loggedIn);
    }

    @Test
    public void aesRoundTrip() {
        Aes aes = new Aes();
        android.content.Context c = RuntimeEnvironment.getApplication();
        String e = aes.encrypt("pässwörd 1", c);
        // The encrypted text differs from the input and contains no part of it. Non-ASCII
        // characters come back intact.
        assertNotEquals("pässwörd 1", e);
        assertFalse(e.contains("pässwörd"));
        assertEquals("pässwörd 1", aes.decrypt(e, c));
        // An empty input decrypts to an empty string without failing.
        assertEquals("", aes.decrypt("", c));
    }
}
