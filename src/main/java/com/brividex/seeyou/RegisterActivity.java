/*
 * Registers a cloud account on a background AsyncTask, then signs the same credentials in through
 * LoginWithTimeOut and writes the account to the "SeeYou_Prefs" preferences. Control runs from
 * onClick to the register task, then to login, then to saveUserData, each network step behind its
 * own progress dialog that cannot be cancelled. An offline sign-in still finishes with
 * RESULT_START but only passes the credentials to SeeYouActivity.saveCredentialsIfEmpty, so the
 * user ID and names are not stored. A failed registration or sign-in keeps the screen open behind
 * an error dialog.
 */
package com.brividex.seeyou;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brividex.nuilibs.Aes;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Functions;
import com.brividex.nuilibs.LoginWithTimeOut;
import com.brividex.nuilibs.Result;

/**
 * Creates a cloud account, signs it in and stores it as LoginActivity does, with the first and
 * last name. Finishes with StartActivity.RESULT_START once signed in, RESULT_SKIP on skip.
 */
public class RegisterActivity extends UpActivity implements View.OnClickListener {

    /**
     * Bound in onCreate and read only when the register button is pressed.
     */
    EditText etMail, etPass, etFirstName, etLastName;

    /**
     * Encrypts the password before saveUserData stores it.
     */
    Aes aes = new Aes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.RegisterTitle);
        setContentView(R.layout.register);

        // Looked up only after setContentView, because before it these lookups find no views.
        etMail = (EditText) findViewById(R.id.etRegisterMail);
        etPass = (EditText) findViewById(R.id.etRegisterPass);
        etFirstName = (EditText) findViewById(R.id.etRegisterFirstName);
        etLastName = (EditText) findViewById(R.id.etRegisterLastName);
    }

    @Override
    public void onClick(View v) {
        // Handles two buttons: the register button starts the network work, and the skip button
        // closes the screen without an account.
        if (v.getId() == R.id.btnRegister) {

            // A negative internetType counts as no connection, so a toast is shown and nothing is
            // sent.
            if (SeeYouActivity.internetType(this) < 0) {
                SeeYouActivity.noInternetToast(this);
                return;
            }

            // Read on the UI thread and held as finals, because the background task and the login
            // callback use them after onClick returns.
            final String mail = etMail.getText().toString();
            final String pass = etPass.getText().toString();
            final String firstName = etFirstName.getText().toString();
            final String lastName = etLastName.getText().toString();

            // An empty email or password stops the attempt without any message, as in login.
            if (mail.length() <= 0 || pass.length() <= 0) {
                return;
            }

            // The last false makes the dialog non-cancellable, so the screen cannot be left
            // mid-request. onPostExecute dismisses it on both outcomes.
            final ProgressDialog registerDialog = ProgressDialog.show(this, "", getString(R.string.RegisteringPleaseWait), false, false);

            new AsyncTask<Void, Void, Result>() {
                @Override
                protected Result doInBackground(Void... params) {
                    // Runs off the UI thread. Only mail and pass were checked, so the names may be
                    // empty strings.
                    return CloudHandler.register(RegisterActivity.this, mail, pass, firstName, lastName);
                }

                @Override
                protected void onPostExecute(Result res) {
                    registerDialog.dismiss();
                    // Registering does not sign in, so a successful result goes on to a separate
                    // sign-in with the same four values.
                    if (res.Result) {
                        login(mail, pass, firstName, lastName);
                    } else {
                        // e.g. an address that already has an account; the screen stays.
                        Functions.showErrorDialog(RegisterActivity.this, res.Errors);
                    }
                }
            }.execute();

        } else if (v.getId() == R.id.btnRegisterSkip) {
            setResult(StartActivity.RESULT_SKIP);
            finish();
        }
    }

    /**
     * Signs the new account in as LoginActivity does.
     */
    private void login(final String mail, final String pass, final String firstName, final String lastName) {
        final ProgressDialog loginDialog = ProgressDialog.show(this, "", getString(R.string.LoggingInPleaseWait), false, false);

        new LoginWithTimeOut() {

            @Override
            public void proceed(Result res, boolean offline) {

                // Dismissed only while it still shows.
                if (loginDialog.isShowing()) {
                    loginDialog.dismiss();
                }

                // Offline, the sign-in result is not checked. The screen still finishes as
                // started.
                if (offline) {
                    Toast.makeText(getApplicationContext(), getString(R.string.Offline), Toast.LENGTH_LONG).show();

                    SeeYouActivity.saveCredentialsIfEmpty(RegisterActivity.this, mail, pass);

                    setResult(StartActivity.RESULT_START);
                    finish();

                } else if (res.ValueLong > 0 && res.HttpCode < 400) {
                    // Signed in only when both tests pass. For example, ValueLong 7 with HttpCode
                    // 200 succeeds, while ValueLong 0, or HttpCode 401, falls to the error branch.
                    CloudHandler.loggedIn = true;
                    Toast.makeText(getApplicationContext(), getString(R.string.LoginSuccess), Toast.LENGTH_SHORT).show();

                    // Stored before finish, so the screen that gets RESULT_START can already read
                    // the account.
                    saveUserData(mail, pass, res.ValueLong, firstName, lastName);

                    setResult(StartActivity.RESULT_START);
                    finish();
                } else {
                    // When res.Errors is empty, the generic LoginFailed text is shown instead.
                    Functions.showErrorDialog(RegisterActivity.this, res.Errors.length() > 0 ? res.Errors : getString(R.string.LoginFailed));
                    Functions.reportEventAndErrorToBugsense(getApplicationContext(), res, "Login fail");
                    CloudHandler.loggedIn = false;
                }
            }
        }.start(this, mail, pass);
    }

    /**
     * As LoginActivity.saveUserData, plus the names that SettingsCloudAccountActivity.logOut
     * clears.
     */
    public void saveUserData(String mail, String pass, long userId, String firstName, String lastName) {
        // Uses the same preferences file and keys that the sign-in and log-out screens read and
        // clear.
        SharedPreferences prefs = getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("cloud_email", mail);
        // Only the encrypted form is stored. Aes.decrypt with the same context returns the plain
        // password, as CloudAccountTest.aesRoundTrip checks.
        edit.putString("cloud_password", aes.encrypt(pass, this));
        edit.putLong("cloud_user_id", userId);
        edit.putString("cloud_first_name", firstName);
        edit.putString("cloud_last_name", lastName);

        // commit writes synchronously, so the values are saved before the activity finishes.
        edit.commit();

        // Sets the ID in memory too, so later cloud calls in this process do not depend on
        // rereading the preferences.
        CloudHandler.user_ID = userId;
    }
}
