/*
 * Drives the sign-in flow through real activities under Robolectric, against a cloud folder
 * holding one account. setUp seeds that folder and clears the static login and skip flags. Each
 * test builds StartActivity, opens Login or Register from its buttons through open, types into the
 * fields and clicks, then checks which screen starts next, CloudHandler's static state and the
 * account written to the SeeYou_Prefs preferences. Cloud replies arrive from background work, so
 * tests poll with TestData.waitFor while the main looper runs. back then hands a finished screen's
 * result code to the start screen, which decides where to go on.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.brividex.nuilibs.Aes;
import com.brividex.nuilibs.CloudHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, Login and Register, run through StartActivity as a user does, against the in-process cloud. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The current test's temporary cloud folder; the registration test reads the new account file
     * from it.
     */
    File cloud;

    @Before
    public void setUp() throws Exception {
        // Each test gets an empty cloud folder, so an account registered in one test never exists
        // in the next.
        cloud = TestData.newCloud();
        // Seeds account 7; registering afterwards yields the next id, 8, as the register test
        // asserts.
        TestData.account(cloud, 7, "ann@example.org", "secret");
        // CloudHandler's login state and SeeYouActivity.skipPressed are static and survive from
        // test to test in the same JVM, so both are reset here.
        CloudHandler.logout();
        SeeYouActivity.skipPressed = false;
        // 43 is the value the start screen stores once it has shown its news, as StartActivityTest
        // asserts. With it stored, no news dialog holds up the start screen; the upgrade test
        // lowers it to 42.
        prefs().edit().putInt("news.version", 43).commit();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
    }

    /** Stores an account as a sign-in does (password encrypted). */
    static void storeAccount(String mail, String pass, long id) {
        // Stores the account the way a sign-in does: the password goes through Aes.encrypt with
        // the application context, so tests read it back with decrypt.
        prefs().edit().putString("cloud_email", mail)
                .putString("cloud_password", new Aes().encrypt(pass, RuntimeEnvironment.getApplication()))
                .putLong("cloud_user_id", id).commit();
    }

    static void noConnection() {
        // Clearing the active network makes the app see no connection; tests call this before the
        // start or click they check.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    static String next(Activity a) {
        // getNextStartedActivity removes the intent it returns, so a later call sees only later
        // starts; null means nothing has been started yet.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * setup runs create, start and resume, so the start screen's onCreate checks (news, stored
     * account) have already run when this returns.
     */
    StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Clicks `button` on the start screen and starts the screen it asks for. */
    <T extends Activity> T open(StartActivity start, int button, Class<T> cls, int request) {
        start.findViewById(button).performClick();
        // The start screen launches Login and Register for a result. The intent and its request
        // code (1222 for Login, 1333 for Register here) are checked before the screen is built
        // from that same intent.
        ShadowActivity.IntentForResult i = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(cls.getName(), i.intent.getComponent().getClassName());
        assertEquals(request, i.requestCode);
        return Robolectric.buildActivity(cls, i.intent).setup().get();
    }

    /** Hands the finished screen's result back to the start screen. */
    static void back(StartActivity start, Activity screen) {
        // Robolectric matches the screen's starting intent to the start screen's earlier
        // startActivityForResult to find the request code. It then delivers the result code the
        // finished screen set, with no data intent.
        shadowOf(start).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
    }

    /** Waits for the sign-in's progress dialog to go; the cloud's error then shows in a dialog. */
    static void assertCloudError(String message) throws InterruptedException {
        // The sign-in shows a ProgressDialog while the cloud answers. Once the latest dialog is
        // something else (waiting up to 10 s), it must be the error AlertDialog carrying the
        // cloud's message.
        TestData.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(message, shadowOf(error).getMessage().toString());
    }

    static void waitFinished(Activity a) throws InterruptedException {
        // Sign-in and registration finish their screen from background work, so this polls for up
        // to 10 s; the assert after it fails the test if time ran out.
        TestData.waitFor(a::isFinishing, 10000);
        assertTrue(a.isFinishing());
    }

    @Test
    public void newsOnUpgradeThenStoredAccountSignsIn() throws Exception {
        // 42 is below the stored 43, so the start screen treats this run as an upgrade and shows
        // the news first.
        prefs().edit().putInt("news.version", 42).commit();
        storeAccount("ann@example.org", "secret", 7);
        StartActivity start = start();
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(news.isShowing());
        // While the news dialog is open, the start screen has neither signed in nor started the
        // main screen.
        assertNull(next(start));

        // Dismissing the news lets the start screen go on with the stored account: it signs in as
        // user 7, starts SeeYouActivity and finishes itself.
        news.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.waitFor(() -> CloudHandler.loggedIn, 10000);
        assertTrue(CloudHandler.loggedIn);
        assertEquals(7, CloudHandler.user_ID);
        assertEquals(SeeYouActivity.class.getName(), next(start));
        assertTrue(start.isFinishing());
    }

    @Test
    public void withoutConnectionStartGoesOnOffline() {
        storeAccount("ann@example.org", "secret", 7);
        // Called after storing the account but before the start screen is built, so its onCreate
        // sees no network.
        noConnection();
        StartActivity start = start();
        assertEquals(SeeYouActivity.class.getName(), next(start));
        // Without a network, the start screen goes straight on to the main screen and does not
        // sign in.
        assertFalse(CloudHandler.loggedIn);
    }

    @Test
    public void noAnswerInTimeStartGoesOnOffline() {
        storeAccount("ann@example.org", "secret", 7);
        int timeout = com.brividex.nuilibs.LoginWithTimeOut.TIMEOUT;
        // TIMEOUT is static, so zero makes the stored-account sign-in time out at once. The old
        // value is restored in finally because later tests share the field.
        com.brividex.nuilibs.LoginWithTimeOut.TIMEOUT = 0;
        try {
            StartActivity start = start();
            // Runs the posted timeout handling, which shows the Offline toast, sets
            // CloudHandler.offline and starts the main screen.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(start.getString(R.string.Offline), ShadowToast.getTextOfLatestToast());
            assertEquals(SeeYouActivity.class.getName(), next(start));
            assertTrue(CloudHandler.offline);
            assertFalse(CloudHandler.loggedIn);
        } finally {
            com.brividex.nuilibs.LoginWithTimeOut.TIMEOUT = timeout;
        }
    }

    @Test
    public void loginStoresAccountAndStartGoesOn() throws Exception {
        StartActivity start = start();
        assertNull(next(start));
        LoginActivity login = open(start, R.id.btnStartLogin, LoginActivity.class, 1222);
        // The mail is typed in a different case from the seeded account and still signs in; the
        // stored mail keeps the case as typed.
        type(login, R.id.editText_start_login_mail, "ANN@example.org");
        type(login, R.id.editText_start_login_pass, "secret");
        login.findViewById(R.id.buttonLogIn).performClick();
        waitFinished(login);

        // RESULT_START tells the start screen to go on to the main screen once the result is
        // handed back.
        assertEquals(StartActivity.RESULT_START, shadowOf(login).getResultCode());
        assertTrue(CloudHandler.loggedIn);
        assertEquals(7, CloudHandler.user_ID);
        assertEquals(7, prefs().getLong("cloud_user_id", -1));
        assertEquals("ANN@example.org", prefs().getString("cloud_email", ""));
        String stored = prefs().getString("cloud_password", "");
        // The stored password is not the plain text, yet it decrypts back to it.
        assertNotEquals("secret", stored);
        assertEquals("secret", new Aes().decrypt(stored, login));

        // The start screen starts SeeYouActivity only after the result arrives.
        back(start, login);
        assertEquals(SeeYouActivity.class.getName(), next(start));
    }

    @Test
    public void wrongPasswordShowsCloudErrorAndStays() throws Exception {
        LoginActivity login = open(start(), R.id.btnStartLogin, LoginActivity.class, 1222);
        type(login, R.id.editText_start_login_mail, "ann@example.org");
        type(login, R.id.editText_start_login_pass, "wrong");
        login.findViewById(R.id.buttonLogIn).performClick();
        // The cloud rejects the password, the screen stays open and nothing is stored, so the mail
        // preference keeps its default.
        assertCloudError("Wrong email or password.");
        assertFalse(login.isFinishing());
        assertFalse(CloudHandler.loggedIn);
        assertEquals("", prefs().getString("cloud_email", ""));
    }

    @Test
    public void offlineLoginKeepsTheStoredAccount() {
        LoginActivity login = open(start(), R.id.btnStartLogin, LoginActivity.class, 1222);
        // The account is stored after the login screen opens and before the click, as an earlier
        // sign-in would have left it.
        storeAccount("ann@example.org", "secret", 7);
        type(login, R.id.editText_start_login_mail, "ann@example.org");
        type(login, R.id.editText_start_login_pass, "mistyped");
        int timeout = com.brividex.nuilibs.LoginWithTimeOut.TIMEOUT;
        // With a zero timeout the login cannot reach the cloud in time, so it goes on offline.
        com.brividex.nuilibs.LoginWithTimeOut.TIMEOUT = 0;
        try {
            login.findViewById(R.id.buttonLogIn).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } finally {
            com.brividex.nuilibs.LoginWithTimeOut.TIMEOUT = timeout;
        }
        assertTrue(login.isFinishing());
        // Going on offline finishes the screen but keeps the stored account's password; the
        // mistyped one is not written.
        assertEquals("secret", new Aes().decrypt(prefs().getString("cloud_password", ""), login));
    }

    @Test
    public void emptyFieldDoesNothing() {
        LoginActivity login = open(start(), R.id.btnStartLogin, LoginActivity.class, 1222);
        type(login, R.id.editText_start_login_mail, "ann@example.org");
        // The password field is left empty: the click shows no dialog or toast, and the screen
        // stays.
        login.findViewById(R.id.buttonLogIn).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginWithoutConnectionShowsToast() {
        LoginActivity login = open(start(), R.id.btnStartLogin, LoginActivity.class, 1222);
        noConnection();
        type(login, R.id.editText_start_login_mail, "ann@example.org");
        type(login, R.id.editText_start_login_pass, "secret");
        login.findViewById(R.id.buttonLogIn).performClick();
        // Without a network, the login shows only a toast and no progress dialog appears.
        assertEquals(login.getString(R.string.NoInternetConnection), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginSkipGoesOn() {
        StartActivity start = start();
        LoginActivity login = open(start, R.id.btnStartLogin, LoginActivity.class, 1222);
        login.findViewById(R.id.buttonLogin_skip).performClick();
        assertTrue(login.isFinishing());
        // RESULT_SKIP sends the start screen on without signing in. Handing it back sets the
        // static skipPressed flag that setUp clears.
        assertEquals(StartActivity.RESULT_SKIP, shadowOf(login).getResultCode());
        back(start, login);
        assertTrue(SeeYouActivity.skipPressed);
        assertEquals(SeeYouActivity.class.getName(), next(start));
        assertFalse(CloudHandler.loggedIn);
    }

    @Test
    public void registerCreatesSignsInAndStoresAccount() throws Exception {
        StartActivity start = start();
        RegisterActivity reg = open(start, R.id.btnStartRegister, RegisterActivity.class, 1333);
        type(reg, R.id.etRegisterMail, "bob@example.org");
        type(reg, R.id.etRegisterPass, "pw2");
        type(reg, R.id.etRegisterFirstName, "Bob");
        type(reg, R.id.etRegisterLastName, "Glider");
        reg.findViewById(R.id.btnRegister).performClick();
        waitFinished(reg);

        assertEquals(StartActivity.RESULT_START, shadowOf(reg).getResultCode());
        Properties acc = new Properties();
        // The in-process cloud writes each account to accounts/<id>/account.properties; the new
        // one gets id 8, one above the seeded 7.
        try (java.io.FileReader r = new java.io.FileReader(new File(cloud, "accounts/8/account.properties"))) {
            acc.load(r);
        }
        assertEquals("bob@example.org", acc.getProperty("email"));
        assertEquals("Bob", acc.getProperty("firstName"));
        assertEquals("Glider", acc.getProperty("lastName"));
        assertTrue(CloudHandler.loggedIn);
        assertEquals(8, CloudHandler.user_ID);
        assertEquals(8, prefs().getLong("cloud_user_id", -1));
        assertEquals("bob@example.org", prefs().getString("cloud_email", ""));
        assertEquals("pw2", new Aes().decrypt(prefs().getString("cloud_password", ""), reg));
        // Registration also stores the typed first and last names in the preferences.
        assertEquals("Bob", prefs().getString("cloud_first_name", ""));
        assertEquals("Glider", prefs().getString("cloud_last_name", ""));

        back(start, reg);
        assertEquals(SeeYouActivity.class.getName(), next(start));
    }

    @Test
    public void registerTakenAddressShowsCloudError() throws Exception {
        RegisterActivity reg = open(start(), R.id.btnStartRegister, RegisterActivity.class, 1333);
        // This address differs from the seeded one only in case and is still rejected as taken,
        // and no accounts/8 folder is created.
        type(reg, R.id.etRegisterMail, "Ann@example.org");
        type(reg, R.id.etRegisterPass, "other");
        reg.findViewById(R.id.btnRegister).performClick();
        assertCloudError("An account with this email already exists.");
        assertFalse(reg.isFinishing());
        assertFalse(new File(cloud, "accounts/8").exists());
        assertFalse(CloudHandler.loggedIn);
    }

    @Test
    public void registerSkipGoesOn() {
        StartActivity start = start();
        RegisterActivity reg = open(start, R.id.btnStartRegister, RegisterActivity.class, 1333);
        // Skip on the register screen returns RESULT_SKIP, just as it does on the login screen.
        reg.findViewById(R.id.btnRegisterSkip).performClick();
        assertEquals(StartActivity.RESULT_SKIP, shadowOf(reg).getResultCode());
        back(start, reg);
        assertEquals(SeeYouActivity.class.getName(), next(start));
    }
}
