/*
 * Runs the app's startup, license state and flight opening, and links them to the native side. On
 * a fresh start onCreate may show the login screen and runs a quick local license check, then a
 * server check in LicenseCheckAsync; when that check ends, a pending flight path is opened, and
 * onStart opens later pending paths directly. Flights from the open screen, from a URL download or
 * from that pending path all go through openFlight, which allows one OpenFlight task at a time and
 * chooses between opening the flight and showing the demo dialog. Static fields carry this state
 * across recreations and between the background tasks and the main thread, and isActivityRunning
 * decides whether tasks may show or dismiss dialogs. A connectivity receiver with a mobile-data
 * warning, the options menu, the hand-off to the upload service, and getEnvParams and
 * ShowDialogFromCPP for the native code complete the class.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.brividex.cloud.CCloud;
import com.brividex.cloud.CJAccount;
import com.brividex.cloud.CJAsset;
import com.brividex.cloud.CStreamFile;
import com.brividex.cloud.CTrace;
import com.brividex.cloud.CWebState;
import com.brividex.cloud.cloudConstants;
import com.brividex.nuilibs.Aes;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Functions;
import com.brividex.nuilibs.Result;
import com.brividex.nuilibs.ShareChoosePlatformActivity;
import com.brividex.seeyou.nproxy.EnvParams;
import com.brividex.seeyou.nproxy.SeeYou;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SeeYouActivity extends SDLActivity
{
    /**
     * Folder ending in documents/cloudcache below the app's external files dir, set in onCreate.
     * URL downloads are written here, and flights opened with a license are copied here by file
     * name.
     */
    public static String tmp_path;

    /**
     * Read by the tasks before they show or dismiss a dialog, so that no window is touched for a
     * paused activity.
     */
    public static boolean isActivityRunning;
    public static final int ACTIVITY_REQUEST = 1;
    /**
     * When true, onCreate skips the login screen once and then clears it.
     */
    public static boolean skipPressed;
    /**
     * Set to false on each onCreate. OpenFlight copies it when it starts, to decide whether it has
     * to wait before opening.
     */
    public static boolean canOpen;
    /**
     * One pending flight path. openFlightFromIntent consumes it and sets it back to null.
     */
    public static String FLIGHT_TO_OPEN_PATH;
    /**
     * Set to 0 when an open starts and raised by one when it finishes, so after each open it is 0
     * or 1.
     */
    public static int num_flights_open;
    /**
     * Synchronized because OpenFlight adds to it on a background thread while the menu reads it on
     * the main thread. Each open clears it first, so it holds at most the flight of the latest
     * open.
     */
    public static List<String> opened_flights = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Pending mobile-data warning. It is set when a mobile connection is seen while the warning
     * can't run now, and it is consumed in onStart.
     */
    public static boolean show3gWarning;
    /**
     * False from licenseCheck until the server check's onPostExecute. onStart opens the pending
     * flight only when this is true.
     */
    static boolean license_checked;
    private MapBoxTileHandler mapBoxTileHandler;
    /**
     * Default text for triggerKill() without a message. It is read from resources in onCreate,
     * because the static method has no Context.
     */
    static String errorMessage;

    /**
     * Static so that a running task survives a recreation of the activity. onCreate shows the
     * loading dialog again while the task is still working.
     */
    static OpenFlight open_flight;
    static LicenseCheckAsync lc;
    /**
     * Shared loading dialog used by onCreate and OpenFlight. OpenFlight dismisses any old one
     * before it shows a new one, so this field holds at most one.
     */
    static ProgressDialog pd;
    /**
     * Replaced in each onCreate. Each instance can run only once; see triggerKill.
     */
    public static KillApp kill_task;
    /**
     * Static so that onDestroy can cancel it and no dialog window outlives the activity.
     */
    public static AlertDialog alertDialogDemo;

    static {
        // Loads the native library when the class is first initialized, before any instance runs
        // onCreate.
        System.loadLibrary("SeeYou");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        errorMessage = this.getString(R.string.ErrorKillingApp);
        kill_task = new KillApp();
        // getExternalFilesDir returns null when shared storage is unavailable, which becomes the
        // NullPointerException caught below. The user then gets a dialog whose OK button ends the
        // process.
        try{
            this.tmp_path = getTmpPath(this);
        }catch (NullPointerException e){
            killApp(this.getString(R.string.CantAccessStorage));
        }

        this.canOpen = false;

        // The receiver is registered here and unregistered in onDestroy, so the two calls must
        // stay paired. The current connection is pushed to CWebState right away, so the cloud
        // state is set before any broadcast arrives.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(broadcastReceiver, filter);
        CWebState.SetCurrentConnection(Functions.checkNet(this.getApplicationContext()));
        if (savedInstanceState == null) {

            CTrace.Log("SeeYouActivity(cloudapi) - onCreate - savedInstanceState==null");
            // Only a fresh start, with no saved state, re-arms the mobile-data warning: both the
            // preference that a No answer clears and the pending flag are set.
            SharedPreferences prefs = this.getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("warn_about_3g", true);
            editor.commit();
            show3gWarning = true;
            // An existing task object is kept, so an open that is still running keeps its
            // reference.
            if(open_flight==null)open_flight = new OpenFlight(this);

            if(!CloudHandler.loggedIn){
                CTrace.Log("SeeYouActivity(cloudapi) - onCreate - savedInstanceState==null - not logged in");
                // The login screen opens only when the user is logged out, some connection exists,
                // offline mode is off and no skip was just pressed. Its result returns as request
                // 21 in onActivityResult.
                if(Functions.checkNet(this)!=0){
                    CTrace.Log("SeeYouActivity(cloudapi) - onCreate - savedInstanceState==null - not logged in - have internet");
                    if(!CloudHandler.offline && !this.skipPressed){
                        CTrace.Log("SeeYouActivity(cloudapi) - onCreate - savedInstanceState==null - not logged in - do login");
                        Intent newActivity = new Intent(this, SettingsCloudAccountActivity.class);
                        newActivity.putExtra("starting.for.result", true);
                        this.startActivityForResult(newActivity, 21);
                    }
                    // Cleared whenever there is a connection, so one skip suppresses only one
                    // login prompt.
                    this.skipPressed=false;
                }
            }

            // Starts the two-stage license check. A pending flight opens only after the background
            // stage ends.
            SeeYouActivity.licenseCheck(this);

            OptimizationActivity.unsavedChanges = false;
        }else{
            CTrace.Log("SeeYouActivity(cloudapi) - onCreate");
            // The key must match the one written in onSaveInstanceState, spelling included.
            OptimizationActivity.unsavedChanges = savedInstanceState.getBoolean("unsaved_chages");
        }

        // open_flight and isWorking are static, so after a rotation or other recreation the new
        // activity sees an open still running and shows the loading dialog again.
        // OpenFlight.onPostExecute dismisses it.
        if(open_flight!=null && open_flight.isWorking){
            CTrace.Log("SeeYouActivity(cloudapi) - onCreate - flight open already in progress");
            pd = ProgressDialog.show(SeeYouActivity.this, "", this.getString(R.string.Loading) + " . . .",false,false);
        }
        fixNetworkSettingDefaultAsync();
    }

    /**
     * Once per installation, switches the cloud download settings for maps and data to "3"
     * shortly after start.
     */
    private void fixNetworkSettingDefaultAsync() {
        // Posted on the main looper with a 2000 ms delay. The flag is written only after the Cloud
        // settings are saved, so on later starts the user's own values for the two keys stay
        // untouched.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed((new Runnable() {
            public void run() {
                if(!getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE).getBoolean("key_fixed_network_settings", false)){
                    XmlSettings network = new XmlSettings(SeeYou.GetSettings("Cloud"));
                    network.setValue("DownloadMaps", "3");
                    network.setValue("DownloadData", "3");
                    network.saveSetting("Cloud");
                    //save parameter in the prefs
                    SharedPreferences.Editor editor = getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("key_fixed_network_settings", true);
                    editor.apply();
                }
            }
        }), 2000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        CTrace.Log("SeeYouActivity(cloudapi) - onSaveInstanceState");
        // Stored so that a recreated activity restores the unsaved-changes flag; a fresh start
        // resets it to false instead.
        outState.putBoolean("unsaved_chages",OptimizationActivity.unsavedChanges);
        super.onSaveInstanceState(outState);
    }

    /**
     * Computes the diagonal in inches from pixels over dpi on each axis, using float division
     * because xdpi is a float. Example: 1080x1920 at 420 dpi gives about 2.57 and 4.57 inches, and
     * sqrt(6.61+20.90) ≈ 5.24, so the result is false. 1600x2560 at 320 dpi gives 5 and 8, and
     * sqrt(89) ≈ 9.43, so the result is true. Exactly 6.0 counts as false.
     */
    public static boolean isTablet(Activity act){

        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        if(screenInches > 6.0)return true;
        else return false;
    }

    public static boolean isExtraLargeScreen(Context cntxt){
        // Masks screenLayout down to its size bits, so other flags in that field don't affect the
        // comparison.
        return ((cntxt.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    public static String getTmpPath(Context cntxt) throws NullPointerException{
        // Throws NullPointerException when getExternalFilesDir returns null, which onCreate
        // catches. The folder lies below the documents folder that getEnvParams creates.
        return cntxt.getExternalFilesDir(null).getPath()+"/documents/cloudcache";
    }

    /**
     * executing is set in onPreExecute and never reset, and an AsyncTask instance runs only once.
     * Each KillApp instance therefore shows at most one dialog, and further calls do nothing until
     * onCreate makes a new one. Before any onCreate the task is null and nothing happens.
     */
    public static void triggerKill(String error_message){
        if(kill_task!=null){
            if(!kill_task.executing)kill_task.execute(error_message);
        }
    }

    public static void triggerKill(){
        if(kill_task!=null){
            if(!kill_task.executing)kill_task.execute(errorMessage);
        }
    }

    //========================================================
    //			KILL APP
    //========================================================
    public void killApp(String msg){

        // The dialog's only action ends the process. The builder leaves it cancelable, so
        // dismissing it with back keeps the app running.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        AlertDialog alertDialog = builder.create();
        // Shown also before the activity runs (from onCreate); only a finishing activity shows none.
        if(!isFinishing())alertDialog.show();
    }

    /**
     * doInBackground only passes the first message through. The result reaches onPostExecute on
     * the main thread, where killApp builds its dialog, whichever thread called triggerKill.
     */
    class KillApp extends AsyncTask<String,Void,String>{

        public boolean executing = false;
        public KillApp(){}

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Runs synchronously inside execute(), so a second triggerKill right afterwards
            // already sees true.
            executing = true;

        }

        @Override
        protected String doInBackground(String... messages) {

            return messages[0];
        }

        @Override
        protected void onPostExecute(String message) {
            killApp(message);
            super.onPostExecute(message);
        }


    }

    /**
     * cntxt must be an Activity. The intent is only checked for null; the path comes from
     * FLIGHT_TO_OPEN_PATH. The path is cleared after openFlight returns, whether or not an open
     * started (for example when one is already running or the demo dialog appears), so each
     * pending path is tried once.
     */
    public static void openFlightFromIntent(Context cntxt){

        Intent intent = ((Activity)cntxt).getIntent();

        if(intent!=null){

            if(FLIGHT_TO_OPEN_PATH!=null){
                CTrace.Log("SeeYouActivity(cloudapi) - openFlightFromIntent - OK -> openFlight");
                // false marks the flight as not from the cloud, so without a license the demo
                // check applies.
                openFlight(cntxt,FLIGHT_TO_OPEN_PATH,false);
                FLIGHT_TO_OPEN_PATH = null;
            }
            else {
                CTrace.Log("SeeYouActivity(cloudapi) - openFlightFromIntent - path is null");
            }

        }
        else {
            CTrace.Log("SeeYouActivity(cloudapi) - openFlightFromIntent - intent is null");
        }
    }

    /**
     * Returns true only when the action may go ahead now. With no connection it shows a toast and
     * returns false. Null settings or settings shorter than 6 characters count as allowed. When
     * DownloadData is 2 or less and checkNet returns 1, a Yes/No dialog appears and false is
     * returned at once, so the caller's dialog_listener, bound to Yes, must carry out the action.
     * Example: DownloadData "3" returns true on any connection.
     */
    public static boolean isNetAllowed(Context cntxt, DialogInterface.OnClickListener dialog_listener){

        long net = Functions.checkNet(cntxt);
        if(net == 0){
            noInternetToast(cntxt);
            return false;
        }

        String xml_settings = SeeYou.GetSettings("Cloud");

        if(xml_settings!=null && xml_settings.length()>=6){
            XmlSettings cloudSettings = new XmlSettings(xml_settings);
            long downloadData = Long.parseLong(cloudSettings.getValue("DownloadData"));

            if(downloadData<=2 && net == 1){

                AlertDialog.Builder builder = new AlertDialog.Builder(cntxt);
                builder.setMessage(cntxt.getString(R.string.NoWifi))
                        .setCancelable(false)
                        .setPositiveButton(cntxt.getString(R.string.Yes), dialog_listener)
                        .setNegativeButton(cntxt.getString(R.string.No), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                // The dialog is shown only for an Activity that isn't finishing; in every other
                // case false is still returned.
                if(cntxt instanceof Activity && !((Activity)cntxt).isFinishing())alert.show();

                return false;
            }
            return true;

        }else{
            return true;
        }
    }

    /**
     * Both values are written only when no e-mail or no password is stored yet. The password is
     * stored only in its Aes-encrypted form.
     */
    public static void saveCredentialsIfEmpty(Context cntxt, String email, String pass){

        Aes aes = new Aes();

        SharedPreferences prefs = cntxt.getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
        if(prefs.getString("cloud_email", "").length()>0 && prefs.getString("cloud_password", "").length()>0)return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cloud_email", email);
        editor.putString("cloud_password", aes.encrypt(pass,cntxt));
        editor.commit();
    }

    /**
     * Called by licenseCheck on the calling thread with reallyCheck false, and by
     * LicenseCheckAsync in the background with true. When logged out, the account carries only the
     * stored id, which is 0 if none was ever saved. CloudHandler.license holds the outcome that
     * openFlight reads.
     */
    private static void licenseCheckSync(Context context, boolean reallyCheck){

        CWebState.SetCurrentConnection(Functions.checkNet(context));
        SharedPreferences prefs = context.getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
        String currentLicense = prefs.getString("cloud_license", "");
        long accountID = prefs.getLong("account_id", 0);
        CJAccount account = new CJAccount();
        if(CloudHandler.loggedIn)
            CloudHandler.getAccount(account);
        else
            account.setId(accountID);

        Result r = CloudHandler.checkLicense(account, reallyCheck, currentLicense);
        String toSave = r.ValueString;
        SharedPreferences.Editor editor = prefs.edit();
        // The returned ValueString replaces the stored license, so the next check, local or
        // server, starts from it.
        editor.putString("cloud_license", toSave);
        editor.putLong("account_id", account.getId());
        editor.commit();
        CloudHandler.license = r.Result;
        CTrace.Log("SeeYouActivity(cloudapi) - checkLicenseSync(fromServer:"+reallyCheck+") = "+CloudHandler.license);
    }

    /**
     * Clears both flags, then takes the quick local answer (reallyCheck false) so that the demo
     * state can be shown at once, and starts the server check. license_checked becomes true only
     * in LicenseCheckAsync.onPostExecute, after the pending flight was handed to
     * openFlightFromIntent.
     */
    public static void licenseCheck(Context cntxt){

        license_checked = false;
        CloudHandler.license = false;
        SeeYouActivity.licenseCheckSync(cntxt, false);
        if(OpenMainFragment.isActRunning){
            OpenMainFragment.showDemo();
        }
        lc = new LicenseCheckAsync();
        lc.execute(new Context[]{cntxt});
    }

    /**
     * Keeps the context from doInBackground for onPostExecute. That context must be an Activity,
     * because openFlightFromIntent casts it.
     */
    private static class LicenseCheckAsync extends AsyncTask<Context,Void,Void>{
        Context cntxt;
        public LicenseCheckAsync(){}
        @Override
        protected Void doInBackground(Context... contexts) {
            cntxt = contexts[0];
            SeeYouActivity.licenseCheckSync(cntxt, true);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            CTrace.Log("SeeYouActivity(cloudapi) - LicenseCheckAsync.onPostExecute -> openFlightFromIntent");
            SeeYouActivity.openFlightFromIntent(cntxt);
            if(OpenMainFragment.isActRunning){
                OpenMainFragment.showDemo();
            }
            super.onPostExecute(aVoid);
            // Set after the pending path was handled here. From now on each onStart opens a newly
            // pending path directly.
            license_checked = true;
        }
    }


    //=========================================================
    //					DOWNLOAD FLIGHT
    //=========================================================
    public static String downloadFileFromUrl(String url, String path, String defaultExtension){

        // Blocking, so it runs on DownloadFlightFromUrl's background thread. It connects, resolves
        // the file name (which opens a second connection for the Content-Disposition header),
        // removes any hidden .seeyou file with that name, then copies the body in 1 KB chunks into
        // path/name and returns that full path.
        String new_path = null;
        InputStream input = null;
        OutputStream output = null;

        UrlDownloadHelper helper = new UrlDownloadHelper();

        try{

            URL get_url = new URL(url);
            URLConnection connection = get_url.openConnection();
            connection.connect();

            input = new BufferedInputStream(connection.getInputStream());
            // Any failure returns null; a file already begun is closed and removed.
            new_path = helper.getPath(url,path,defaultExtension);
            File file = new File(new_path);
            // createNewFile returns false for an existing file, but the FileOutputStream below
            // truncates it anyway, so an old file with the same name is replaced.
            file.createNewFile();
            output = new FileOutputStream(file);

            byte[] data = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();


        }catch(Exception e){
            e.printStackTrace();
            try{if(input!=null)input.close();}catch(IOException ex){}
            try{if(output!=null)output.close();}catch(IOException ex){}
            // new_path is set whenever output exists, so this removes only a file that this call
            // opened.
            if(output!=null)new File(new_path).delete();
            new_path = null;
        }

        return new_path;
    }

    private static class UrlDownloadHelper{

        public String generateAlternativeName(String url, String defaultExtension){

            String new_name;

            try{
                String split[] = url.split("[/]");
                new_name = split[split.length-1];
            }catch(NullPointerException e){
                e.printStackTrace();
                new_name = String.valueOf(System.currentTimeMillis());
            }catch(IndexOutOfBoundsException e){
                e.printStackTrace();
                new_name = String.valueOf(System.currentTimeMillis());
            }

            String extension = "";

            if(!new_name.contains(".")){
                extension = "."+defaultExtension;
            }

            new_name += extension;

            return new_name;
        }

        /**
         * Opens a separate connection just to read this header. It returns null on any failure,
         * and getHeaderField also returns null when the header is absent; getPath treats both
         * alike.
         */
        public String getHeaderValue(String url){
            try{
                return new URL(url).openConnection().getHeaderField("Content-Disposition");
            }catch(Exception e){
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Takes the text between the first two double quotes of the header. Example: attachment;
         * filename="a.igc" starts after the first quote and ends at the next, giving a.igc. A null
         * header throws NullPointerException. A header with no quote or only one gives an end of
         * -1, so substring throws IndexOutOfBoundsException. Both cases fall back to the URL-based
         * name.
         */
        public String getPath(String url, String path, String defExt){

            String new_name;
            String header_value = getHeaderValue(url);
            try{
                int start_pos = header_value.indexOf("\"")+1;
                int end_pos = header_value.indexOf("\"", start_pos);
                new_name= header_value.substring(start_pos, end_pos);
            }
            catch(NullPointerException npe){
                new_name = generateAlternativeName(url, defExt);
                npe.printStackTrace();
            }
            catch(IndexOutOfBoundsException ioobe){
                new_name = generateAlternativeName(url, defExt);
                ioobe.printStackTrace();
            }

            tryDeleteSeeYouFile(path,new_name);
            return path+"/"+new_name;
        }

        //this method is called because when trying to open a flight that shares the name with
        // a .seeyou file that is already opened,that flight would not open
        public void tryDeleteSeeYouFile(String path, String nameOfFlight){

            // Example: path "/d" and flight "a.igc" give "/d/.a.igc.seeyou".
            File seeYouFile = new File(path+"/"+"."+nameOfFlight+".seeyou");
            if(seeYouFile.exists()){
                seeYouFile.delete();
            }
        }

    }

    /**
     * Takes its arguments in this order: URL, target folder, default extension. It is an inner
     * class so that it can open the result through the outer activity. A failed download, returned
     * as a null path, only shows a toast.
     */
    public class DownloadFlightFromUrl extends AsyncTask<String, Void, String>{

        /**
         * Its own dialog, separate from the shared static one.
         */
        ProgressDialog pd;
        Context context;

        public DownloadFlightFromUrl(Context cntxt){

            this.context = cntxt;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            this.pd = new ProgressDialog(this.context);
            this.pd.setMessage(this.context.getString(R.string.DownloadingFile));
            this.pd.setIndeterminate(false);
            this.pd.setCancelable(false);
            this.pd.show();

        }

        @Override
        protected String doInBackground(String... args) {

            return SeeYouActivity.downloadFileFromUrl(args[0], args[1], args[2]);

        }

        protected void onPostExecute(String path) {

            // While the activity is paused, the dialog is left as it is.
            if(this.pd.isShowing() && isActivityRunning)this.pd.dismiss();

            if(path==null){
                Toast.makeText(this.context, this.context.getString(R.string.ErrorDownloadingFile), Toast.LENGTH_LONG).show();
            }
            else{
                SeeYouActivity.openFlight(SeeYouActivity.this, path, false);
            }
            super.onPostExecute(path);
        }
    }

    /**
     * Turns a four-letter extension ending in x into its first three letters, keeping only the
     * text before the first dot. Examples: "track.igcx" gives "track.igc", "a.b.igcx" gives
     * "a.igc", and "track.igc" stays as it is. In a name without a dot, such as "abcx", the whole
     * name counts as the extension, so it becomes "abcx.abc". A name made only of dots splits into
     * nothing and is left alone. The same asset is changed and returned.
     */
    public static CJAsset fixExtension(CJAsset asset){

        String parts[] = asset.getName().split("[.]");
        if(parts.length>0){
            String name = parts[0];
            String ext = parts[parts.length-1];

            if(ext.length()==4 && ext.endsWith("x")){
                String new_name = name+"."+ext.substring(0,3);
                asset.setName(new_name);
            }

        }

        return asset;
    }

    /**
     * The dialog is built in every case but shown only while the activity runs. The movement
     * method is set after show(), because the message view is looked up in the shown dialog; it
     * makes the links in the HTML text clickable. The OK button only closes the dialog.
     */
    public static void showDemo(final Context cntxt){

        AlertDialog.Builder builder = new AlertDialog.Builder(cntxt);
        builder.setMessage(Html.fromHtml(cntxt.getString(R.string.UltimateDemoText)))
                .setCancelable(false)
                .setNegativeButton(cntxt.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        alertDialogDemo = builder.create();
        if(isActivityRunning){
            try{
                alertDialogDemo.show();
                ((TextView)alertDialogDemo.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * On each connectivity change the cloud connection state is updated. On a mobile connection
     * the warning task starts at once, with a 3000 ms delay, if the activity runs and no warning
     * is up. Otherwise, including when a warning is already shown, the warning is left pending for
     * onStart.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                int connection = Functions.checkNet(context);
                CWebState.SetCurrentConnection(connection);
                if(connection == cloudConstants.CONNECTIONTYPE_GSM){

                    if(isActivityRunning && !Show3GNotif.isShown){
                        (new Show3GNotif(SeeYouActivity.this)).execute(3000);
                    }
                    else{
                        SeeYouActivity.show3gWarning = true;
                    }
                }
            }
        }
    };

    /**
     * Shows a Yes/No dialog whose Yes sets DownloadMaps to 3. The static isShown keeps two from
     * running at once: it is set in onPreExecute and cleared on dismissal, on a failed show, or
     * when no dialog is needed. dialog is static so that onDestroy can cancel it.
     */
    static class Show3GNotif extends AsyncTask<Integer,Void,Boolean>{

        Context context;
        XmlSettings cloud_sett;
        int net;
        public static boolean isShown;
        public static AlertDialog dialog;
        public Show3GNotif(Context cntxt){
            this.context = cntxt;
        }

        @Override
        protected void onPreExecute() {
            this.isShown = true;
            // The connection type is taken when the task starts, not after the delay.
            this.net = Functions.checkNet(this.context);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Integer... dur) {

            SharedPreferences prefs = context.getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
            // Defaults to true, so having no stored answer means warn. The No button stores false,
            // and a fresh onCreate sets it back to true.
            boolean warn = prefs.getBoolean("warn_about_3g", true);

            // A dialog is wanted only when net is 1, the warning is on, and DownloadMaps reads 2
            // after the delay. Example: "2" returns true and "3" returns false; a non-numeric
            // value is logged and counts as true.
            if(this.net==1 && warn){

                try {
                    Thread.sleep(dur[0]);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Read in the background and kept, because the Yes handler writes back through
                // this object.
                this.cloud_sett =  new XmlSettings(SeeYou.GetSettings("Cloud"));
                try{
                    int value = Integer.parseInt(cloud_sett.getValue("DownloadMaps"));
                    if(value!=2)return false;
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }

                return true;
            }else{
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean show) {
            // Checked again because the activity may have paused during the delay.
            if(show && isActivityRunning){

                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle(this.context.getString(R.string.CanNotDownloadMaps));
                builder.setMessage(this.context.getString(R.string.WantToEnable3G));
                builder.setPositiveButton(R.string.Yes,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cloud_sett.setValue("DownloadMaps", "3");
                        cloud_sett.saveSetting("Cloud");
                        SeeYou.SaveSettings();
                    }
                });
                builder.setNegativeButton(R.string.No,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences prefs = context.getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("warn_about_3g", false);
                        // Only this button turns the warning off. Yes leaves the preference true
                        // but sets DownloadMaps to 3, so later background checks return false.
                        editor.commit();
                    }
                });
                dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal, by either button or by back, clears the guard once the
                        // dialog is up.
                        Show3GNotif.isShown = false;
                    }
                });

                try{
                	dialog.show();
                }catch(Exception e){
                	e.printStackTrace();
                	isShown = false;
                }
            }else{
                this.isShown = false;
            }
            super.onPostExecute(show);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
        // This is true from onStart on. onPause clears it, and onResume sets it again.
        isActivityRunning = true;
        if(this.license_checked){
        	CTrace.Log("SeeYouActivity(cloudapi) - onStart - license checked -> openFlightFromIntent");
            SeeYouActivity.openFlightFromIntent(this);
        }
        else {
        	CTrace.Log("SeeYouActivity(cloudapi) - onStart - license not checked, cant open flight!");
        }
        // Runs a warning left pending by onCreate or by the receiver. The flag is cleared only
        // when a task actually starts.
        if(show3gWarning && !Show3GNotif.isShown){
            (new Show3GNotif(this)).execute(3000);
            show3gWarning=false;
        }
    }

    private static void copyToCloudCache(String path) {

        // Copies by file name into tmp_path only when no file with that name is cached yet, so an
        // existing cached copy with the same name is kept. It runs on the calling thread, after
        // the open task was started.
        File flight = new File(path);
        String name = flight.getName();
        File flight_cache = new File(SeeYouActivity.tmp_path+"/"+name);
        if(!flight_cache.exists()){
            SeeYouActivity.copyFlight(flight, flight_cache);
        }
    }

    /**
     * Streams the data in 1 KB blocks, and try-with-resources closes both streams. A missing
     * source or an unwritable target is only logged.
     */
    private static void copyFlight(File ori, File new_file){

        try (InputStream in = new FileInputStream(ori);
             OutputStream out = new FileOutputStream(new_file)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A part copy would be kept as the cached flight, so it is removed.
            new_file.delete();
        }
    }

    /**
     * Opens one flight through SeeYou.Open in the background. The static isWorking makes
     * openFlight refuse a second open until onPostExecute. open is static too, so setOpen on any
     * instance changes it for the running task.
     */
    static class OpenFlight extends AsyncTask<String, Void, Void>{

        static boolean isWorking = false;
        Context context = null;
        static boolean open = false;

        OpenFlight(Context cntxt){
            this.context = cntxt;
        }

        protected void onPreExecute() {

            isWorking = true;

            // Snapshot of canOpen when the task starts. Later changes to canOpen don't reach a
            // running task; only setOpen does.
            this.open = SeeYouActivity.canOpen;

            if(SeeYouActivity.pd!=null){
                if(SeeYouActivity.pd.isShowing())SeeYouActivity.pd.dismiss();
                SeeYouActivity.pd = null;
            }

            // No dialog is shown while the activity isn't running; onCreate shows one later if the
            // task is still working.
            if(this.context!=null && SeeYouActivity.isActivityRunning)SeeYouActivity.pd = ProgressDialog.show(this.context, "", this.context.getString(R.string.Loading)+" . . .",false,false);

            // Clearing at the start keeps opened_flights to the current flight only. The menu
            // enables items and picks the upload flight from it.
            opened_flights.clear();
            num_flights_open = 0;

            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(String... path) {

            // Even when opening is allowed from the start, the task waits 2000 ms before opening.
            if(this.open){
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            else{
                // wait until opening is allowed, at most six times two seconds
                for(int cnt=0;cnt<6;cnt++){

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if(this.open)break;
                }
            }

            // Reached whether or not open became true: after six rounds, about 12 s, the flight
            // opens anyway. The path is added before SeeYou.Open, so the menu sees it once
            // onPostExecute invalidates the menu.
            opened_flights.add(path[0]);
            SeeYou.Open(path[0]);
            CTrace.Log("SeeYouActivity(cloudapi) - OpenFlight.ECECUTE - FLIGHT OPEN");

            // A freshly opened flight starts without unsaved changes.
            OptimizationActivity.unsavedChanges = false;

            return null;
        }

        protected void onPostExecute(Void result) {
            // Makes onPrepareOptionsMenu run again, so the flight items are enabled from
            // opened_flights. context must be an Activity.
            ActivityCompat.invalidateOptionsMenu((Activity) context);

            num_flights_open++;

            super.onPostExecute(result);
            // Cleared before the dialog is dismissed. From here on openFlight accepts a new path.
            isWorking = false;

            if(SeeYouActivity.pd!=null){
                if(SeeYouActivity.pd.isShowing() && isActivityRunning)SeeYouActivity.pd.dismiss();
            }
        }

        /**
         * Writes the static field, so it ends a running task's wait loop within one 2000 ms step.
         */
        public void setOpen(boolean open) {
            this.open = open;
        }
    }

    /**
     * Ignored while an open is running. With a license, the flight opens and a copy is cached.
     * Without one, a local file opens only if IsDemoAsset accepts it, while a cloud asset always
     * opens; a refused file shows the demo dialog instead.
     */
    private static void openFlight(Context cntxt, String path, boolean is_from_cloud){

        if(!OpenFlight.isWorking){

            if(CloudHandler.license){
                CTrace.Log("SeeYouActivity(cloudapi) - openFlight - have license -> OpenFlight.execute");
                open_flight = new OpenFlight(cntxt);
                open_flight.execute(path);
                // Runs on the calling thread after execute. Only the licensed branch caches a
                // copy.
                SeeYouActivity.copyToCloudCache(path);
            }
            else{
                CJAccount account = new CJAccount();
                CloudHandler.getAccount(account);
                boolean no_net = false;
                if(Functions.checkNet(cntxt)>0)no_net = true;
                CTrace.Log("SeeYouActivity(cloudapi) - openFlight - no license(check with server:"+no_net+")");
                boolean can_open = false;
                if(!is_from_cloud){
                    // The file is opened for reading only for the demo check and deleted right
                    // after it.
                    CStreamFile csf = new CStreamFile(path, cloudConstants.NFF_READ);
                    can_open = CloudHandler._cloud.IsDemoAsset(account, no_net, csf);
                    csf.delete();
                    CTrace.Log("SeeYouActivity(cloudapi) - openFlight - no license - not from cloud(open:"+can_open+")");
                }
                else can_open = true;
                if(can_open){
                    CTrace.Log("SeeYouActivity(cloudapi) - openFlight - no license -> OpenFlight.execute");
                    open_flight = new OpenFlight(cntxt);
                    open_flight.execute(path);
                }
                else {
                    CTrace.Log("SeeYouActivity(cloudapi) - openFlight - have license -> showDemo");
                    SeeYouActivity.showDemo(cntxt);
                }
            }

        }
        else {
            CTrace.Log("SeeYouActivity(cloudapi) - openFlight - already opening a flight!");
        }
    }

    @Override
    protected void onResume() {
        CTrace.Log("SeeYouActivity(cloudapi) - onResume");
        // Each activity creates its own handler; it is started on every resume and stopped in
        // onPause.
        isActivityRunning = true;
        // Created once per activity and started on each resume.
        if(mapBoxTileHandler == null) mapBoxTileHandler = new MapBoxTileHandler(this);
        mapBoxTileHandler.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        CTrace.Log("SeeYouActivity(cloudapi) - onPause");
        // Cleared before stop, so tasks that finish now leave dialogs alone.
        isActivityRunning = false;
        mapBoxTileHandler.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The static dialogs are cancelled so that their windows don't outlive this activity.
        if(alertDialogDemo!=null)alertDialogDemo.cancel();
        if(Show3GNotif.dialog!=null)Show3GNotif.dialog.cancel();

        // Only a finishing activity logs out; a recreation for a configuration change keeps the
        // login.
        if(this.isFinishing()){
            CTrace.Log("SeeYouActivity(cloudapi) - onDestroy - isFinishing");
            CloudHandler.loggedIn = false;
        }
        else{
            CTrace.Log("SeeYouActivity(cloudapi) - onDestroy");
         }

        if(pd!=null && pd.isShowing())pd.dismiss();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(broadcastReceiver);
        SeeYou.SetAppTerminating(false);

        super.onDestroy();
    }

    /**
     * Returns -1 when there is no connection or for any type other than mobile or Wi-Fi, 1 for
     * mobile and 0 for Wi-Fi. It asks ConnectivityManager directly, not Functions.checkNet.
     */
    public static int internetType(Context cntxt){

        int return_value = -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) cntxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        if(activeNetInfo!=null && activeNetInfo.isConnected()){

            if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)return_value = 1;
            else if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)return_value = 0;
        }

        return return_value;
    }

    public static void noInternetToast(Context cntxt){
        Toast.makeText(cntxt, cntxt.getString(R.string.NoInternetConnection), Toast.LENGTH_SHORT).show();
    }

    public static void showErrorToast(Context cntxt, String error_message){
        if(error_message!=null){
            Toast.makeText(cntxt, error_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike internetType, this also counts a connection that is still being set up.
     */
    public boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();

    }

    //====================================================================
    //								MENU
    //====================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Seven items are asked to show in the action bar when there is room. Each id must exist
        // in R.menu.main.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_color),MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_display),MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_open),MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_statistics),MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_optimization),MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_upload_to),MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_settings),MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    /**
     * Enables the flight dependent menu items only when a flight is open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Items are addressed by position 3, 4 and 5 in R.menu.main, not by id, so reordering the
        // menu resource changes which items this touches. The title of item 5 is rebuilt on every
        // call.
        if(this.opened_flights.size()>0){
            menu.getItem(3).setEnabled(true);
            menu.getItem(4).setEnabled(true);
        }else{
            menu.getItem(3).setEnabled(false);
            menu.getItem(4).setEnabled(false);
        }
        menu.getItem(5).setTitle(this.getString(R.string.UploadTo)+"...");
        menu.getItem(5).setEnabled(false);

        if(this.opened_flights.size()>0){
            menu.getItem(5).setEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent newActivity;

        switch(item.getItemId()){

            case R.id.menu_settings:
                newActivity = new Intent(this,SettingsActivity.class);
                startActivity(newActivity);
                return true;

            case R.id.menu_open:
                newActivity = new Intent(this,OpenActivity.class);
                startActivityForResult(newActivity,ACTIVITY_REQUEST);
                return true;

            case R.id.menu_display:
                newActivity = new Intent(this,MenuDisplayActivity.class);
                startActivity(newActivity);
                return true;

            case R.id.menu_statistics:
                newActivity = new Intent(this,StatisticsActivity.class);
                startActivity(newActivity);
                return true;

            case R.id.menu_optimization:
                newActivity = new Intent(this,OptimizationActivity.class);
                startActivity(newActivity);
                return true;

            case R.id.menu_color:
                newActivity = new Intent(this,MenuColorActivity.class);
                startActivity(newActivity);
                return true;

            case R.id.menu_upload_to:
                // First entry of opened_flights. Each open clears the list, so this is the flight
                // of the latest open. The platform choice returns as request 1707.
                ShareChoosePlatformActivity.flight_path = opened_flights.get(0);
                ShareChoosePlatformActivity.PROJECT = 2;
                newActivity = new Intent(this, ShareChoosePlatformActivity.class);
                startActivityForResult(newActivity,1707);
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    public static boolean isCloudServiceRunning(Context cntxt) {
        ActivityManager manager = (ActivityManager) cntxt.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the class name of each running service with CloudService and returns true on
        // the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CloudService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For ACTIVITY_REQUEST, RESULT_OK opens the returned location directly, while result code
        // 1 downloads the URL first and opens it afterwards.
        if(requestCode == ACTIVITY_REQUEST){

            if(resultCode == RESULT_OK){

                Uri path = data.getData();
                boolean is_from_cloud = data.getBooleanExtra("asset.is.from.cloud", false);
                if(path.getScheme().equals("http")||path.getScheme().equals("https")){
                	SeeYouActivity.openFlight(this, path.toString(), is_from_cloud);
                }
                else{
                	SeeYouActivity.openFlight(this, path.getPath(), is_from_cloud);
                }
            }
            else if(resultCode == 1){
                // A missing default extension becomes "", which leaves a trailing dot in a
                // generated name.
                String extTest = data.getExtras().getString("Download.from.url.default.extension");
                String defExt = extTest==null?"":extTest;
                (new DownloadFlightFromUrl(this)).execute(data.getData().toString(), this.tmp_path, defExt);
            }
        }

        // Request 21 is the login screen started in onCreate.
        if(requestCode == 21 && resultCode == RESULT_OK){
            if(CloudHandler.loggedIn){
                Toast.makeText(this, this.getString(R.string.LoginSuccess), Toast.LENGTH_LONG).show();
            }
        }

        // Uploads the first open flight once the platform chooser returns OK.
        if(requestCode == 1707 && resultCode == RESULT_OK){
            SeeYouActivity.uploadToCloud(this, opened_flights.get(0));
        }
    }

    /**
     * A running service gets the path added to its queue. Otherwise the path is handed over
     * through a static field, set before startService is called.
     */
    public static void uploadToCloud(Context context, String flight_to_upload){
        if(SeeYouActivity.isCloudServiceRunning(context))CloudService.addToUploadQueue(flight_to_upload);
        else{
            CloudService.flight_to_upload = flight_to_upload;
            context.startService(new Intent(context, CloudService.class));
        }
    }

    /**
     * Collects the environment parameters (folders, screen, locale, connection) for the native code.
     * @return the parameters, or null if the external storage can't be used
     */
    public static EnvParams getEnvParams(){

        EnvParams ep = new EnvParams();
        String state = Environment.getExternalStorageState();
        Locale locale = Locale.getDefault();

        boolean ok = Environment.MEDIA_MOUNTED.equals(state);
        // getContext() must return a SeeYouActivity here, because this static method reads the
        // display from it.
        DisplayMetrics metrics = new DisplayMetrics();
        ((SeeYouActivity)getContext()).getWindowManager()
                .getDefaultDisplay().getMetrics(metrics);

        ep.cloudCPtr = CCloud.getCPtr(CloudHandler._cloud);
        ep.deviceID = Functions.getDeviceID(SDLActivity.getContext());
        ep.appVersion = Functions.getAppVersionName(SDLActivity.getContext());
        ep.osVersion = Build.VERSION.RELEASE;
        // Takes the larger of the two axes, truncated by the cast: 403.4 and 409.4 give 409.
        ep.dpi = (int)Math.max(metrics.xdpi, metrics.ydpi);
        ep.connectionType = Functions.checkNet(getContext());
        // Gives for example "en-US"; with no country the result ends in a dash, as in "en-".
        ep.locale = locale.getLanguage()+"-"+locale.getCountry();
        // Diagonal in pixels, truncated: 1080x1920 gives sqrt(1166400+3686400) ≈ 2202.9, so 2202.
        ep.diagLen = (long) Math.sqrt(Math.pow(metrics.heightPixels, 2) + Math.pow(metrics.widthPixels, 2));
        if(ok){
                try{
                    // Either dir getter returns null when storage is unavailable. The resulting
                    // NullPointerException leads to the kill dialog and a null result, so callers
                    // must handle null. docFolder is the parent of the cloudcache folder in
                    // tmp_path.
                    ep.tmpFolder = getContext().getExternalCacheDir().getPath()+"/tmp";
                    ep.docFolder = getContext().getExternalFilesDir(null).getPath()+"/documents";
                    ep.cacheFolder = getContext().getExternalCacheDir().getPath();
                }catch(NullPointerException e){
                    triggerKill(getContext().getString(R.string.ErrorAccessStorage));
                    return null;
                }
                // mkdirs creates missing parents and does nothing for folders that already exist.
                new File(ep.tmpFolder).mkdirs();
                new File(ep.docFolder).mkdirs();
                new File(ep.cacheFolder).mkdirs();

        }else{
            triggerKill(getContext().getString(R.string.ErrorAccessStorage));
            return null;
        }
        return ep;
    }

    /**
     * May be called from any thread: the builder is made on the caller's thread, and show() runs
     * through runOnUiThread on the activity from getContext(), which must be an Activity. OK opens
     * linkToAdd in a viewer, or a fixed default address when the link is null or empty; Cancel
     * only closes the dialog.
     */
    public static void ShowDialogFromCPP(final String header, final String message, final String linkToAdd){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(header);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String url = linkToAdd;
                if(url == null || url.length() <= 0){
                    url = "http://www.vendor.example";
                }

                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Attempt to start an activity that can handle the Intent
                if(webIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    SDLActivity.getContext().startActivity(webIntent);
                }
                else {
                    Toast.makeText(getContext(), "App not available", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });

    }
}
