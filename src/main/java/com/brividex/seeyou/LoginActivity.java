/*
 * Login screen for the cloud account. It fills the fields from saved preferences, decrypting the
 * stored password. On login it checks connectivity and input, then shows a progress dialog while
 * LoginWithTimeOut runs. The proceed callback handles the offline, success, server-error and
 * failure outcomes. Success marks the session as logged in and saves the email, the encrypted
 * password and the user id.
 */
package com.brividex.seeyou;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brividex.nuilibs.Aes;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Functions;
import com.brividex.nuilibs.LoginWithTimeOut;
import com.brividex.nuilibs.Result;

/**
 * Login screen. Finishes with StartActivity.RESULT_START after a successful or offline login, and
 * with RESULT_SKIP on skip.
 */
public class LoginActivity extends ActionBarActivity implements View.OnClickListener {

    EditText etMail, etPass;
    Button btnLogin;
    
    /**
     * The same instance decrypts the password in onResume and encrypts it in saveUserData.
     */
    Aes aes = new Aes();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        etMail = (EditText) findViewById(R.id.editText_start_login_mail);
        etPass = (EditText) findViewById(R.id.editText_start_login_pass);
        btnLogin = (Button) findViewById(R.id.buttonLogIn);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs on every resume, so the fields are reset to the stored values each time the screen
        // returns.
        SharedPreferences prefs = getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
        
        String mail = prefs.getString("cloud_email", "");
        String pass = prefs.getString("cloud_password", "");
        
        etMail.setText(mail);
        // The password is stored encrypted, so it is decrypted before being shown.
        pass = aes.decrypt(pass, this);
        etPass.setText(pass);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonLogIn) {
            
            int internetType = SeeYouActivity.internetType(this);
            
            // A negative connection type counts as no connection, and the login is not attempted.
            if (internetType < 0) {
                SeeYouActivity.noInternetToast(this);
                return;
            }
            
            final String mail = etMail.getText().toString();
            final String pass = etPass.getText().toString();
            
            if (mail == null || pass == null) {
                return;
            }
            
            // An empty email or password is ignored silently, with no message shown.
            if (mail.length() <= 0 || pass.length() <= 0) {
                return;
            }
            
            // Created with cancelable false, so the user cannot dismiss it. The callback dismisses
            // it.
            final ProgressDialog loginDialog = ProgressDialog.show(this, "", getString(R.string.LoggingInPleaseWait), false, false);
            
            // proceed receives the result or an offline flag. The progress dialog is closed before
            // any branch runs.
            new LoginWithTimeOut() {
                
                @Override
                public void proceed(Result res, boolean offline) {
                    
                    if (loginDialog != null && loginDialog.isShowing()) {
                        loginDialog.dismiss();
                    }
                    
                    // When offline, credentials are saved only if none are stored yet, and the
                    // screen closes with RESULT_START just as after a successful login.
                    if (offline) {
                        
                        Toast.makeText(getApplicationContext(), getString(R.string.Offline), Toast.LENGTH_LONG).show();

                        SeeYouActivity.saveCredentialsIfEmpty(LoginActivity.this, mail, pass);
                        
                        setResult(StartActivity.RESULT_START);
                        finish();
                        
                    } else if (res.ValueLong > 0) {
                        // A positive ValueLong is taken as the user id. An HTTP code of 400 or
                        // more still counts as failure and shows the server's errors.
                        if (res.HttpCode >= 400) {
                            Functions.showErrorDialog(LoginActivity.this, res.Errors);
                            Functions.reportEventAndErrorToBugsense(getApplicationContext(), res, "Login fail");
                        } else {
                            
                            CloudHandler.loggedIn = true;
                            Toast.makeText(getApplicationContext(), getString(R.string.LoginSuccess), Toast.LENGTH_SHORT).show();
                            
                            saveUserData(mail, pass, res.ValueLong);
                            
                            setResult(StartActivity.RESULT_START);
                            finish();
                        }
                    } else {
                        // Any other outcome shows a failure toast, reports the result and clears
                        // the logged-in flag.
                        Toast.makeText(getApplicationContext(), getString(R.string.LoginFailed), Toast.LENGTH_LONG).show();
                        Functions.reportEventAndErrorToBugsense(getApplicationContext(), res, "Login fail");
                        CloudHandler.loggedIn = false;
                    }
                }
            }.start(this, mail, pass);

        } else if (v.getId() == R.id.buttonLogin_skip) {
            // Skipping closes the screen without trying to log in.
            setResult(StartActivity.RESULT_SKIP);
            finish();
        }
    }

    public void saveUserData(String mail, String pass, long userId) {
        SharedPreferences prefs = getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        
        edit.putString("cloud_email", mail);
        edit.putString("cloud_password", aes.encrypt(pass, this));
        edit.putLong("cloud_user_id", userId);
        
        // commit writes the preferences synchronously before the in-memory user id is updated.
        edit.commit();

        // Keep the runtime user id in sync with the saved one
        CloudHandler.user_ID = userId;
}
    
    @Override
    protected void onStart() {
        // Shows the up arrow; onOptionsItemSelected handles it as back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        super.onStart();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
