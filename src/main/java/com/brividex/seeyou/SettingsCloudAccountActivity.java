/*
 * Lets the user log in to or out of a cloud account. The form is filled from preferences, with the
 * stored password decrypted on load; when the screen is started for a result and a user id is
 * saved, login runs at once. LoginWithTimeOut carries out the login, and its callback saves the
 * credentials on success, updates CloudHandler's static state and closes the screen, while a
 * failure keeps it open. Logout clears the stored account fields.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.brividex.nuilibs.Aes;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Functions;
import com.brividex.nuilibs.LoginWithTimeOut;
import com.brividex.nuilibs.Result;

public class SettingsCloudAccountActivity extends Activity implements View.OnClickListener {
	EditText etMail;
	EditText etPass;
	/**
	 * Decides both whether auto login runs and which result code is sent back.
	 */
	boolean withResults = false;
	Aes aes = new Aes();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.settings_account);
		
		etMail  = (EditText)findViewById(R.id.editTextSettingsCloudAccountEmail);
		etPass=(EditText)findViewById(R.id.editTextSettingsCloudAccountPassword);
		
		SharedPreferences preferences = getSharedPreferences(SettingsActivity.PREFS, 0);
		
		etMail.setText(preferences.getString("cloud_email", ""));
		String encryptedPass = preferences.getString("cloud_password", "");
		// saveUserData stores the password encrypted, so it is decrypted before it reaches the
		// field.
		etPass.setText(aes.decrypt(encryptedPass,this));
		
		// -1 means no saved account; logOut writes -1 as well.
		final long user_id = preferences.getLong("cloud_user_id", -1);
				
		// getExtras is used without a null check, so the launching intent must carry extras; the
		// flag itself defaults to false.
		withResults = getIntent().getExtras().getBoolean("starting.for.result", false);
		
		tryAutoLogin(user_id);
		
	}
	
	private void tryAutoLogin(long user_id)
	{
		// if we were asked for result, e.g. login and if cloud_user_id is set, then perform automatic login procedure
		if(withResults && user_id>0)
		{
			//do login
			login();
		}
	}
	
	private void login()
	{		
		// A negative internetType means no connection, which only shows a toast.
		if(SeeYouActivity.internetType(this)>=0)
		{
			final String mail = etMail.getText().toString();
			final String pass = etPass.getText().toString();
			
			// An empty email or password returns without any message.
			if(mail.equals("")||pass.equals(""))
				return;
			
			do_login(mail, pass);

		}
		else
		{
			
			SeeYouActivity.noInternetToast(this);
		}
	}
	
	private void do_login(final String mail, final String pass)
	{
		// show loader - it is hidden when the login finishes
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.LoggingInPleaseWait), false, false);
		
		// Cleared before the request so a failed login leaves the app logged out.
		CloudHandler.loggedIn = false;
		CloudHandler.user_ID = -1;
		
		LoginWithTimeOut loginTask = new LoginWithTimeOut() {
			@Override
			public void proceed(Result res, boolean isOfflineWorkMode) {
				// In offline work mode the credentials are stored only if none exist, and the
				// screen still closes.
				if(isOfflineWorkMode)
				{
					// Show a toast
					SeeYouActivity.saveCredentialsIfEmpty(SettingsCloudAccountActivity.this,mail, pass);
					Toast.makeText(SettingsCloudAccountActivity.this.getApplicationContext(),
					   		SettingsCloudAccountActivity.this.getString(R.string.Offline),
							Toast.LENGTH_LONG).show();
						
					SeeYouActivity.licenseCheck(SettingsCloudAccountActivity.this);
				}
				else 
				{
					// On Login success
					if(res.ValueLong>0)
					{
						// Check for auth error
						if(res.HttpCode>=400)
						{
							Functions.showErrorDialog(SettingsCloudAccountActivity.this, res.Errors);
							Functions.reportEventAndErrorToBugsense(SettingsCloudAccountActivity.this.getApplicationContext(), res, "Login fail");
						} else {
	
							// Show a toast
							Toast.makeText(SettingsCloudAccountActivity.this.getApplicationContext(),
									SettingsCloudAccountActivity.this.getString(R.string.LoginSuccess) ,
									Toast.LENGTH_SHORT).show();
							
							saveUserData(mail, pass, res.ValueLong);
							
							CloudHandler.loggedIn = true;
							SeeYouActivity.licenseCheck(SettingsCloudAccountActivity.this);
						}
					}
					// On Login fail
					else
					{
						// Show a toast
						Toast.makeText(SettingsCloudAccountActivity.this.getApplicationContext(),
								SettingsCloudAccountActivity.this.getString(R.string.LoginFailed) ,
								Toast.LENGTH_LONG).show();
						
						Functions.reportEventAndErrorToBugsense(SettingsCloudAccountActivity.this.getApplicationContext(), res, "Login fail");
					}
				}
				
				// Hide the loader
				if(progressDialog.isShowing())
		    	{
		    		// dismiss may throw if the window is already gone; the exception is only
		    		// printed.
		    		try{progressDialog.dismiss();}catch(Exception ex){ex.printStackTrace();}
		    	}
				
				// A failed login keeps the screen open with its error.
				if(isOfflineWorkMode || CloudHandler.loggedIn) finishWithRes();
			}
		};
		
	    loginTask.start(SettingsCloudAccountActivity.this, mail, pass);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.buttonSettingsCloudAccountOk:
				login();
			break;
			
			case R.id.buttonSettingsCloudAccountCancel:
				finishWithRes();
			break;
			
			case R.id.buttonSettingsCloudAccountLogout:

				// clear values
				logOut();
				finishWithRes();
			break;
		}
	}

	private void logOut() {
		SharedPreferences preferences = getSharedPreferences(SettingsActivity.PREFS, 0);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString("cloud_email", "");
    	editor.putString("cloud_password", "");
    	editor.putString("cloud_first_name", "");
    	editor.putString("cloud_last_name", "");
    	// -1 matches the default read in onCreate, so no auto login follows.
    	editor.putLong("cloud_user_id", -1);
    	editor.putString("cloud_license", "");
    	editor.putLong("account_id", 0);
    	editor.commit();
    	
    	CloudHandler.logout();
	}
	
	private void finishWithRes()
	{
		// The code depends only on how the screen was started, not on the login outcome: with
		// withResults set, even Cancel returns RESULT_OK.
		if(withResults)
			setResult(RESULT_OK);
		else	
			setResult(RESULT_CANCELED);
		
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void saveUserData(String mail, String pass, long user_ID)
	{
		SharedPreferences preferences = getSharedPreferences(SettingsActivity.PREFS, 0);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString("cloud_email", mail);
    	editor.putString("cloud_password", aes.encrypt(pass,this));
    	editor.putLong("cloud_user_id", user_ID);
    	editor.commit();
    	
    	// Sets the id that do_login reset to -1 before the request.
    	CloudHandler.user_ID = user_ID;
	}
}
