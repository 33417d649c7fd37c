/*
 * Launch screen that leads to SeeYouActivity. onCreate loads the native library, sets up logging,
 * resets the CloudHandler login state and locks portrait on non-tablets. It then either shows a
 * news dialog or goes straight to autoLogin. autoLogin uses the email, encrypted password and user
 * ID in "SeeYou_Prefs". With no connection it continues offline; otherwise LoginWithTimeOut
 * reports to proceed, which continues on success or offline. Every way forward, including results
 * from the login and register activities, runs openFlightFromIntent. It puts the path of any
 * viewed flight file into SeeYouActivity.FLIGHT_TO_OPEN_PATH, and startSeeYou then launches the
 * main screen and finishes.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.brividex.cloud.CTrace;
import com.brividex.nuilibs.Aes;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Functions;
import com.brividex.nuilibs.LoginWithTimeOut;
import com.brividex.nuilibs.Result;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activity that is first activity shown on launch of SeeYou app.
 * It has 2 options user can do:
 * Login and Register
 */
@SuppressWarnings("unused")
public class StartActivity extends Activity implements View.OnClickListener {

    /**
     * Decrypts the stored cloud password in autoLogin.
     */
    Aes aes = new Aes();
    Button btnLog;
    Button btnReg;
    ProgressBar pbLogin;

    static {
        // Runs once when the class is loaded, so the native library is present before onCreate.
        System.loadLibrary("SeeYou");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start_page);
        Functions.setNLog("SeeYou");
        Functions.setCurlLog("SeeYou");

        CTrace.Log("StartActivity(cloudapi) - onCreate");

        if (Functions.isBugsenseEnabled())
            Fabric.with(this, new Crashlytics());

        btnLog = (Button) findViewById(R.id.btnStartLogin);
        btnReg = (Button) findViewById(R.id.btnStartRegister);
        pbLogin = (ProgressBar) findViewById(R.id.pbLoggingInStart);

        pbLogin.getIndeterminateDrawable().setColorFilter(0xff333333, android.graphics.PorterDuff.Mode.MULTIPLY);
        // The spinner stays hidden until start_login shows it.
        pbLogin.setVisibility(ProgressBar.INVISIBLE);

        // Each launch starts logged out with no user; autoLogin reloads the stored ID and only a
        // successful login sets loggedIn.
        CloudHandler.loggedIn = false;
        CloudHandler.user_ID = -1;

        // lock portrait on phones
        lockPortrait();

        //Check first run. If saved news version is older than 43, display news
        checkFirstRun();
    }

    private void checkFirstRun() {
        int currentVersionNumber;
        try {
            currentVersionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the news check is skipped and no version is stored.
            autoLogin();
            return;
        }
        SharedPreferences sp = this.getSharedPreferences("SeeYou_Prefs", MODE_PRIVATE);
        int savedVersionNumber = sp.getInt("news.version", 0);
        // A stored "news.version" below 43, including the default 0, shows the news and defers
        // autoLogin to its button. The current versionCode is stored either way, so the next
        // launch compares against it.
        if (savedVersionNumber < 43) {
            showNews();
        } else {
            autoLogin();
        }
        sp = this.getSharedPreferences("SeeYou_Prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("news.version", currentVersionNumber);
        editor.commit();
    }

    private void showNews() {
        //show news
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.News_Seeyou143);
        // This is the dialog's only button; dismissing it any other way skips autoLogin and leaves
        // the start buttons.
        builder.setPositiveButton(R.string.Great, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                autoLogin();
            }
        });
        builder.create().show();
    }

    private void lockPortrait() {
        if (!SeeYouActivity.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void autoLogin() {
        SharedPreferences sp = getSharedPreferences("SeeYou_Prefs", MODE_PRIVATE);
        String email = sp.getString("cloud_email", "");
        String encryptedPass = sp.getString("cloud_password", "");
        String password = aes.decrypt(encryptedPass, this);
        CloudHandler.user_ID = sp.getLong("cloud_user_id", -1l);

        CTrace.Log("StartActivity(cloudapi) - autoLogin");
        // Auto-login needs a non-empty email, a non-empty decrypted password and a positive user
        // ID; otherwise nothing happens and the user picks a button.
        if (email != null && password != null && email.length() > 0 && password.length() > 0 && CloudHandler.user_ID > 0) {
            // A negative internetType means no connection, so login is skipped and SeeYou opens
            // offline.
            if (SeeYouActivity.internetType(this) < 0) {
                // no internet - nothing to do, start SeeYou
                CTrace.Log("StartActivity(cloudapi) - autoLogin - no internet -> openFlightFromIntent");
                openFlightFromIntent();
            } else {
                CTrace.Log("StartActivity(cloudapi) - autoLogin - have internet -> start_login");
                start_login(email, password);
            }
        }
    }

    private String getFileNameFromAttachment(Intent openFlight) {
        // Fallback name from the current time in milliseconds, used if the provider gives no
        // usable display name.
        String result = "tmpFile-" + System.currentTimeMillis() + ".igc";
        Cursor returnCursor = null;
        try {
            returnCursor = getContentResolver().query(openFlight.getData(), null, null, null, null);

            returnCursor.moveToFirst();
            int columnIdx = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (columnIdx >= 0) {
                String fname = returnCursor.getString(columnIdx);
                if (fname != null) {
                    // getName drops any directory part, so "a/b/x.igc" becomes "x.igc"; empty
                    // names, "." and ".." keep the generated name.
                    String baseName = new File(fname).getName();
                    if (baseName.length() > 0 && !baseName.equals(".") && !baseName.equals("..")) {
                        result = baseName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (returnCursor != null) returnCursor.close();
        }
        return result;
    }

    private void tryDownloadContentDataToFile(String tmpFileName) {
        try {
            InputStream is;
            is = getContentResolver().openInputStream(getIntent().getData());

            OutputStream out = null;
            try {
                // Creates the temp directory before the output file is opened.
                new File(tmpFileName).getParentFile().mkdirs();
                out = new FileOutputStream(new File(tmpFileName));

                byte[] buf = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read returns -1 at end of stream.
                while ((len = is.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (out != null)
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(this, "File not found", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (SecurityException se) {
            Toast.makeText(this, "No permission to open flight", Toast.LENGTH_LONG).show();
            se.printStackTrace();
        }
    }

    //resource is local file - fine, nothing to do but send
    //resource is content/.. (file shared from other app)
    //do downloadContentDataToFile

    private void openFlightFromIntent() {
        Intent openFlight = getIntent();
        // Only an ACTION_VIEW intent carries a flight; any other launch opens the main screen with
        // a fresh intent.
        if (openFlight != null && Intent.ACTION_VIEW.equals(openFlight.getAction())) {
            Uri fileUri = openFlight.getData();
            String path = null;
            if (fileUri != null) {
                path = fileUri.getPath();
                // A file URI's path is used directly; a content URI is first copied into the temp
                // directory and that copy's path is used.
                if (getIntent().getScheme().equals("content")) {
                    CTrace.Log("StartActivity(cloudapi) - openFlightFromIntent - data is attachment - download it");
                    String name = getFileNameFromAttachment(openFlight);
                    try {
                        path = SeeYouActivity.getTmpPath(this) + "/" + name;
                        tryDownloadContentDataToFile(path);
                    } catch (NullPointerException e) {
                        // Storage can't be reached: no path is passed on, and SeeYouActivity
                        // reports the storage.
                        path = null;
                    }
                }
                // The path reaches SeeYouActivity through this static field, not through the
                // intent extras.
                SeeYouActivity.FLIGHT_TO_OPEN_PATH = path;
                CTrace.Log("StartActivity(cloudapi) - openFlightFromIntent - OK - startSeeYou");
            } else {
                CTrace.Log("StartActivity(cloudapi) - openFlightFromIntent - data is null -> startSeeYou");
            }
            // The incoming intent is reused with a new target, so its action and data go on to
            // SeeYouActivity.
            openFlight.setClass(this, SeeYouActivity.class);
            startSeeYou(openFlight);
        } else {
            CTrace.Log("StartActivity(cloudapi) - openFlightFromIntent - no intent -> startSeeYou");
            startSeeYou(null);
        }
    }

    /**
     * A null intent is replaced by a plain one for SeeYouActivity.
     */
    private void startSeeYou(Intent openFlight) {
        if (openFlight == null) {
            CTrace.Log("StartActivity(cloudapi) - startSeeYou - intent is null");
            openFlight = new Intent(this, SeeYouActivity.class);
        }
        try {
            CTrace.Log("StartActivity(cloudapi) - startSeeYou - OK");
            startActivity(openFlight);
            // Finishing removes this screen, so going back from SeeYouActivity does not return
            // here; on SecurityException it stays open with an error.
            finish();
        } catch (SecurityException se) {
            se.printStackTrace();
            Functions.showErrorDialog(this, "Permission denied. Can't open Flight");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStartLogin:
                Intent loginActivity = new Intent(this, LoginActivity.class);
                // The request codes 1222 and 1333 are the ones onActivityResult matches.
                startActivityForResult(loginActivity, 1222);
                break;
            case R.id.btnStartRegister:
                Intent registerActivity = new Intent(this, RegisterActivity.class);
                startActivityForResult(registerActivity, 1333);
                break;
        }
    }

    /**
     * Result codes from LoginActivity and RegisterActivity; either one continues to SeeYou, and
     * RESULT_SKIP also sets skipPressed.
     */
    public static final int RESULT_START = 5;
    public static final int RESULT_SKIP = 6;

    public void start_login(String email, String pass) {
        // The buttons stay disabled during the attempt, and every branch of proceed enables them
        // again.
        btnReg.setEnabled(false);
        btnLog.setEnabled(false);
        Toast.makeText(getApplicationContext(), getString(R.string.LoggingInPleaseWait), Toast.LENGTH_SHORT).show();
        pbLogin.setVisibility(ProgressBar.VISIBLE);

        LoginWithTimeOut loginTask = new LoginWithTimeOut() {
            @Override
            public void proceed(Result res, boolean useOfflineData) {
                // Offline use continues to SeeYou. A positive ValueLong with HttpCode below 400 is
                // a success that saves the ID and continues. Any other result shows an error and
                // stays on this screen.
                if (useOfflineData) {
                    CTrace.Log("StartActivity(cloudapi) - start_login - working offline -> openFlightFromIntent");
                    // no internet - nothing to do, start SeeYou
                    Toast.makeText(getApplicationContext(), getString(R.string.Offline), Toast.LENGTH_LONG).show();
                    openFlightFromIntent();
                } else if (res.ValueLong > 0) {
                    if (res.HttpCode >= 400) { // login fail
                        CTrace.Log("StartActivity(cloudapi) - start_login - Login failed 1");
                        Functions.showErrorDialog(StartActivity.this, res.Errors);
                        Functions.reportEventAndErrorToBugsense(getApplicationContext(), res, "Login fail");
                    } else {
                        CTrace.Log("StartActivity(cloudapi) - start_login - Login success -> openFlightFromIntent");
                        CloudHandler.loggedIn = true;
                        Toast.makeText(getApplicationContext(), getString(R.string.LoginSuccess), Toast.LENGTH_SHORT).show();
                        saveUserId(res.ValueLong);
                        openFlightFromIntent();
                    }
                } else {
                    CTrace.Log("StartActivity(cloudapi) - start_login - Login failed 2");
                    Toast.makeText(getApplicationContext(), getString(R.string.LoginFailed), Toast.LENGTH_LONG).show();
                    Functions.reportEventAndErrorToBugsense(getApplicationContext(), res, "Login fail");
                    CloudHandler.loggedIn = false;
                }
                pbLogin.setVisibility(ProgressBar.INVISIBLE);
                btnReg.setEnabled(true);
                btnLog.setEnabled(true);
            }

        };

        // The login starts with this activity as context, and its outcome arrives in proceed.
        loginTask.start(this, email, pass);
    }

    /**
     * Storing the ID lets autoLogin use it on the next launch; the static copy serves the current
     * session.
     */
    public void saveUserId(long user_ID) {

        SharedPreferences sp = this.getSharedPreferences("SeeYou_Prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("cloud_user_id", user_ID);
        editor.commit();

        CloudHandler.user_ID = user_ID;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1222 || requestCode == 1333) {
            // Set for any result of these two requests, so a result such as RESULT_CANCELED clears
            // it and does not continue.
            SeeYouActivity.skipPressed = (resultCode == RESULT_SKIP);
            if (resultCode == RESULT_SKIP || resultCode == RESULT_START) {
                openFlightFromIntent(); //proceed to start SeeYou
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
