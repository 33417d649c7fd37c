/*
 * Lists the optimizations the native SeeYou layer reports for the first opened flight, and lets
 * the user apply one to the flight's task or restore the default task. On start, LoadOptims reads
 * and parses the list off the UI thread and hands it to OptimAdapter. CalculateOptimizations then
 * fetches optimization data from the server or the cache, asks the native layer for each row's
 * result and animates each row as it is filled in. Any running calculation is stopped and awaited
 * before a reload or an apply, which WaitToFinishCalc and its subclasses do. The static calculate
 * task, isActivityRunning and unsavedChanges outlive a single instance, so a restart finds the
 * earlier task.
 */
package com.brividex.seeyou;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.brividex.cloud.CJAsset;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Functions;
import com.brividex.seeyou.nproxy.SeeYou;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class OptimizationActivity extends ActionBarActivity {

	/**
	 * Created anew by each LoadOptims run over list, so its items are the same objects that
	 * CalculateOptimizations fills in.
	 */
	OptimAdapter adapter;
	
	/**
	 * Parsed rows, separators included, set by LoadOptims; the click handler treats any position
	 * at or past its size as the footer.
	 */
	ArrayList<Optimization> list;
	ListView lvOptim;
	
	/**
	 * Static, so it outlives the activity being finished and reopened. It is true after an
	 * optimization was applied and false after the default task was restored, and it decides
	 * whether the restore footer is added.
	 */
	public static boolean unsavedChanges = false;
	LinearLayout footer;
	
	/**
	 * indicates if activity is running or other action (like switch orientation) causes start/stop of it. 
	 */
	static boolean isActivityRunning = false;
	
	/**
	 * Static, so a later instance's onStart can stop and await a task started by an earlier one.
	 * It stays set after the task ends, so once a non-empty list has loaded, every later start
	 * goes through FinishAndStartNewCalc.
	 */
	static CalculateOptimizations calculate;
	
	/**
	 * The loading dialog last shown, dismissed at destroy so that its window does not leak.
	 */
	ProgressDialog loadingDialog;
	
	public OptimizationActivity() {
		
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer sits after all list rows; with 4 rows, for example, position 4 is the
			// footer. Empty name and caption make ApplyOptimization restore the default task.
			if (position >= list.size()){ // clicked on the footer
				new ApplyOptimization("", "").execute();
				return;
			}
			
			Optimization opt = (Optimization) parent.getItemAtPosition(position);
			
			if (!opt.isSeparator) {
				// Only rows whose calculation reached STATE_OK can be applied; every other state
				// gets a toast instead.
				if (opt.state == XmlOptimizations.STATE_OK)
					new ApplyOptimization(opt.name, opt.caption).execute();
				else {
					Toast.makeText(OptimizationActivity.this, getString(R.string.SelectOtherOptimization), Toast.LENGTH_LONG).show();
				}
			
				// Logged for every non-separator click, whether or not it was applied.
				Answers.getInstance().logCustom(new CustomEvent("Optimization selected")); 
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);  
		setContentView(R.layout.optimization);
				
		lvOptim = (ListView) findViewById(R.id.lvOptimization);		
    	lvOptim.setOnItemClickListener(onItemClickListener);
    	    	
    	final LayoutInflater factory = getLayoutInflater();
    	footer = (LinearLayout)factory.inflate(R.layout.optimization_list_footer, null);
    	
    	// Restores the static flag from saved state, which matters when the process was killed and
    	// statics were reset.
    	if (savedInstanceState != null)
    		unsavedChanges = savedInstanceState.getBoolean("unsaved_chages");
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {		
		// The key must match the one read in onCreate.
		outState.putBoolean("unsaved_chages", unsavedChanges);	
		super.onSaveInstanceState(outState);
	}
	
	private Animation animationLeftIn(){
		// Slides the row in from one parent width to the left, over 400 ms.
		Animation animLeftIn = new TranslateAnimation( 
				   Animation.RELATIVE_TO_PARENT, -1.0f, 
				   Animation.RELATIVE_TO_PARENT, 0f, 
				   Animation.RELATIVE_TO_PARENT, 0f,
				   Animation.RELATIVE_TO_PARENT, 0f
				   );
		animLeftIn.setDuration(400);
		animLeftIn.setInterpolator(new AccelerateInterpolator());
		return animLeftIn;
	}
	
	private Animation animationRightOut(){
		// Slides the row out one parent width to the right in 200 ms. That is the same time
		// CalculateOptimizations sleeps between its two progress updates, so the slide-out ends
		// before the slide-in starts.
		Animation animRightOut = new TranslateAnimation( 
				   Animation.RELATIVE_TO_PARENT, 0f, 
				   Animation.RELATIVE_TO_PARENT, 1.0f, 
				   Animation.RELATIVE_TO_PARENT, 0f,
				   Animation.RELATIVE_TO_PARENT, 0f
				   );
		animRightOut.setDuration(200);
		animRightOut.setInterpolator(new AccelerateInterpolator());
		return animRightOut;
	}
	
    @Override
	protected void onStart() {
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.onStart();
    	// Set before any task starts, so the loading dialog and the enable-optimizations dialog
    	// may show.
    	isActivityRunning = true;
		// A leftover task from an earlier start is stopped and awaited before reloading, so only
		// one calculation writes rows at a time.
		if (calculate != null)
			new FinishAndStartNewCalc().execute();
		else
			new LoadOptims().execute();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // Home acts as back; the returned value still comes from the superclass.
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	isActivityRunning = false;
    	// Only sets the stop flag: the task may still be in its current row, and calculate stays
    	// set for the next onStart.
    	if (calculate != null)
    	calculate.stop();
    }	
   
    @Override
    protected void onDestroy() {
    	if (loadingDialog != null && loadingDialog.isShowing())
    		loadingDialog.dismiss();
    	super.onDestroy();
    }
    
    private void addFooter(){
    	lvOptim.addFooterView(footer);
    }
    
    private void showEnableOptimsDialog(){

    	// Not cancelable, so the user must pick Settings or Cancel. Cancel also finishes this
    	// activity, since there is nothing to list.
    	android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
    	builder.setMessage(getString(R.string.PleaseEnableMinOneOptim))
    	       .setCancelable(false)
    	       .setPositiveButton(getString(R.string.Settings), new DialogInterface.OnClickListener() {
    	           public void onClick(final DialogInterface dialog, final int id) {
    	        	   
    	        	   Intent intent;
    				   // Extra-large screens open the settings list at entry 6 directly. Others
    				   // open the details screen for entry 6 and mark it as started from here.
    				   if (SeeYouActivity.isExtraLargeScreen(getApplicationContext())){
    					   intent = new Intent(OptimizationActivity.this, SettingsActivity.class);
	    				   intent.putExtra("index_to_show", 6);
	    				}
					   else{
						   intent = new Intent(OptimizationActivity.this, SettingsActivity.DetailsActivity.class);
	    				   intent.putExtra("index", 6);
	    				   intent.putExtra("started_from_optimization_act", true);
					   }
					   	    				   
	    				startActivity(intent);	 
    	           }
    	       })
    	       .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
    	           public void onClick(final DialogInterface dialog, final int id) {
    	                dialog.cancel();
    	                finish();
    	           }
    	       });
    	android.app.AlertDialog alert = builder.create();
    	       	
    	// Built in every case but shown only while the activity is started, since LoadOptims may
    	// finish after onStop.
    	if (isActivityRunning)        	
    		alert.show();
    }
    
    static { System.loadLibrary("SeeYou"); } 
    
    /**
     * Attempts to read server's flight optimizations data. If fail then read from local cache.
     * @return optimizations XML for current flight or {@code null} if fail
     * */
    private String tryGetOptimizationsXmlFromServerOrCache(){
    	String xml = null;
    	 //if the last downloaded asset belongs to the opened flight, refresh its metadata from the server
		CJAsset asset = new CJAsset();
		// Only the most recently downloaded asset is refreshed from the server, and only when its
		// path matches the first opened flight; opened_flights must not be empty.
		if (LastAssetDownloaded.asset != null && LastAssetDownloaded.path.equals(SeeYouActivity.opened_flights.get(0))){
			asset = LastAssetDownloaded.asset;
			// asset2 refers to the same object as asset, so the copy below writes the value back
			// onto that one object.
			CJAsset asset2 = LastAssetDownloaded.asset;
			String filename = Functions.getCloudFilePath(new File(LastAssetDownloaded.path));
			
			// Needs both a successful extended-metadata call and flight metadata; otherwise xml
			// stays null and the cache is read.
			if (CloudHandler.getMetadataExtended(asset).Result && asset.GetMetaFlight() != null){
				xml = asset.GetMetaFlight().getOptimizations();
				
				asset2.GetMetaFlight().setOptimizations(asset.GetMetaFlight().getOptimizations());
				
				// update optimizations data in the cache
				CloudHandler.metadataToCache(CloudHandler.user_ID, asset2, LastAssetDownloaded.detail, filename);
			}
		}
		
		// then load data from the cache
		if (xml == null){
			// Reached when there was no matching asset or the server step gave nothing; returns
			// null if the cache also lacks flight metadata.
			File file = new File(SeeYouActivity.opened_flights.get(0));
			asset = new CJAsset();
			if (CloudHandler.getMetadataFromCache(asset, true, file).Result){
				if (asset.GetMetaFlight() != null)
					xml = asset.GetMetaFlight().getOptimizations();
			}
		}		

		return xml;
    }
  
    /**
     * The stop flag is set from the UI thread and checked at the top of each loop pass, so a stop
     * takes effect at the next row.
     */
    class CalculateOptimizations extends AsyncTask<Void, Integer, Void>{ 
    	
    	private boolean stop;
    	
    	@Override
		protected void onPreExecute() {
    		stop = false;
			super.onPreExecute();
		}
    	
		@Override
		protected Void doInBackground(Void... params) {
			// Hands server or cached data to the native layer before the per-row queries below; a
			// null or empty result skips that call.
			String xml = tryGetOptimizationsXmlFromServerOrCache();
			if (xml != null && xml.length() > 0)
				SeeYou.SetFlightOptimizations(xml);
			
			// Separator rows are skipped and keep their parsed data.
			for (int i = 0; i < list.size(); i++){
				if (stop) break;
				if (list.get(i).isSeparator) continue;
				
				// Each row's result comes from the native layer by name and is parsed into a fresh
				// Optimization, whose fields are copied onto the row item below.
				String opt_xml = SeeYou.GetFlightOptimization(list.get(i).name, (int)XmlOptimizations.index);
				
				final XmlOptimizations xmlOptims = new XmlOptimizations();
				
				final Optimization opt = xmlOptims.getOptimization(opt_xml);
								
				// Taken from the adapter so the update lands on the object getView renders; it is
				// the same element as list.get(i).
				final Optimization item = adapter.getItem(i);
				// Written on the UI thread, where getView reads the item and makeNicerData writes
				// it, before the progress update below rebinds the row.
				runOnUiThread(new Runnable() { public void run() {
					item.name = opt.name;
					item.caption = opt.caption;
					item.distance = opt.distance;
					item.speed = opt.speed;
					item.triangle_caption = opt.triangle_caption;
					item.triangle_distance = opt.triangle_distance;
					item.state = opt.state;
				}});
					
				// The first update rebinds row i and slides it out, the pause lets that 200 ms
				// animation finish, and the second update slides it back in, so each non-separator
				// row adds at least 200 ms.
				publishProgress(new Integer[]{i, 0});	
				sleep(200);
				publishProgress(new Integer[]{i, 1});	
			}			
			return null;
		}		
		
		private void sleep(long msec){
			try {
				Thread.sleep(msec);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Called on the UI thread by onStop and WaitToFinishCalc.
		 */
		public void stop(){
			stop = true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// After a stop, updates still queued are dropped.
			if (!stop){
				if (values[1] > 0)
					updateView(values[0], true);
				else
					updateView(values[0], false);
			}
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Rebinds all rows, so rows that were off screen during the calculation show their new
			// values.
			if (!stop)
				adapter.notifyDataSetChanged();
			
			super.onPostExecute(result);
		}
		
    }
	
	/**
	 * The list's children are only its visible rows, so the child index is the position minus the
	 * first visible position; for example, row 5 with row 3 at the top is child 2.
	 */
	private void updateView(int index, boolean animationIn){
        View v = lvOptim.getChildAt(index - 
                lvOptim.getFirstVisiblePosition());
    	
        // the row is not visible
        if (v == null)
        	return;
        
        Animation ani;
        if (animationIn){
			ani = animationLeftIn();
			v.startAnimation(ani);
		} else {
			// Passing the existing row as convertView refills it in place with the item's new
			// values before it slides out.
			v = adapter.getView(index, v, lvOptim);
			ani = animationRightOut();
			v.startAnimation(ani);
		}    	
	}
	
	/**
	 * Shows a loading dialog only while the activity is started, then parses the native list and
	 * starts the calculation.
	 */
	class LoadOptims extends AsyncTask<Void, Void, ArrayList<Optimization>>{
		ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			if (isActivityRunning)
			pd = loadingDialog = ProgressDialog.show(OptimizationActivity.this, "", getString(R.string.Loading)+" . . .", false, false);
			super.onPreExecute();
		}
		
		@Override
		protected ArrayList<Optimization> doInBackground(Void... params) {		
			String xml_raw = SeeYou.GetFlightOptimizations(false);
			return new XmlOptimizations().getOptimizations(xml_raw);
		}

		@Override
		protected void onPostExecute(ArrayList<Optimization> result) {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			
			list = result;
			adapter = new OptimAdapter(OptimizationActivity.this, R.layout.optimization_list_item, list);
			
			// The footer goes in before setAdapter, once: older ListView versions reject footers
			// added after an adapter is set, and a reload after a restart keeps the one added.
			if (unsavedChanges && lvOptim.getFooterViewsCount() == 0)
				addFooter();
			lvOptim.setAdapter(adapter);
						
			// An empty list means no optimization is enabled, so the user is sent to settings
			// instead of starting a calculation.
			if (list.size() > 0){
				calculate = new CalculateOptimizations();
				calculate.execute();
			} else
				showEnableOptimsDialog();
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Used by onStart: waits for the old calculation, then starts the reload before the superclass
	 * dismisses its dialog.
	 */
	class FinishAndStartNewCalc extends WaitToFinishCalc{

		@Override
		protected void onPostExecute(Void result) {			
			new LoadOptims().execute();
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Stops the shared calculate task and blocks in the background until it returns, with a
	 * loading dialog meanwhile; calculate must be non-null when it starts. Subclasses add what
	 * runs after the wait.
	 */
	public class WaitToFinishCalc extends AsyncTask<Void, Void, Void>{
		ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			calculate.stop();
			if (isActivityRunning)
			pd = loadingDialog = ProgressDialog.show(OptimizationActivity.this, "", getString(R.string.Loading)+" . . .", false, false);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Since the stop flag is already set, this returns once the row in progress,
				// including its 200 ms pause, is done.
				calculate.get();
			} catch (InterruptedException e) {
				// Both exceptions are only logged, and the wait ends either way.
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Waits for the calculation, then applies the named optimization to the flight's task through
	 * the native layer; an empty name restores the default task.
	 */
	public class ApplyOptimization extends WaitToFinishCalc{
		String name = "", caption = "";

		public ApplyOptimization(String name, String caption) {
			super();
			this.name = name;
			this.caption = caption;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The wait comes first, so the calculation is done before the task is changed.
			super.doInBackground(params);
			
			SeeYou.FlightOptimizationToTask(name);			

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			String msg = "";
			
			// An empty name is the footer's restore action, so there is nothing left to undo and
			// the next load adds no footer.
			if (name.equals("")){
				unsavedChanges = false;
				msg = getString(R.string.FligthRestoredToDefaultTask);
			} else {
				unsavedChanges = true;
				msg = getString(R.string.OptimizedWith) + ": " + caption;
			}
			
			Toast.makeText(OptimizationActivity.this, msg, Toast.LENGTH_LONG).show();
			
			// The activity closes after either action.
			finish();						
			super.onPostExecute(result);
		}
	}		
	
	/**
	 * Binds each Optimization to one of three layouts inside the same row view.
	 */
	public class OptimAdapter extends ArrayAdapter<Optimization>{

		Context context;
		int layoutResourceId;
		ArrayList<Optimization> data = null;
		public OptimAdapter(Context context, int resource,
				ArrayList<Optimization> objects) {
			super(context, resource, objects);
			layoutResourceId = resource;
			this.context = context;
			data = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View row = convertView;
			OptimDataHolder holder = null;			
		
			// New rows look up their views once and keep them in an OptimDataHolder tag; recycled
			// rows reuse that tag.
			if(row == null) {
				final LayoutInflater factory = LayoutInflater.from(context);
	    		row = factory.inflate(R.layout.optimization_list_item, null);
				holder = new OptimDataHolder();
				holder.llItem = (LinearLayout)row.findViewById(R.id.llOptimItem);
				holder.tvName = (TextView)row.findViewById(R.id.tvOptimName);
				holder.tvDistance = (TextView)row.findViewById(R.id.tvOptimDistance);	
				holder.tvSpeed = (TextView)row.findViewById(R.id.tvOptimSpeed);	
				
				holder.llSeparator = (LinearLayout)row.findViewById(R.id.llOptimSeparator);
				holder.tvSepName = (TextView)row.findViewById(R.id.tvOptimSepName);
				
				holder.llOLC = (LinearLayout)row.findViewById(R.id.llOptimOLC);
				holder.tvOLCName = (TextView)row.findViewById(R.id.tvOptimOLC_Name);
				holder.tvOLCDistance = (TextView)row.findViewById(R.id.tvOptimOLC_Distance);
				holder.tvOLCSpeed = (TextView)row.findViewById(R.id.tvOptimOLC_Speed);
				holder.tvOLC_T_Name = (TextView)row.findViewById(R.id.tvOptimOLC_T_Name);
				holder.tvOLC_T_Distance = (TextView)row.findViewById(R.id.tvOptimOLC_T_Distance);
				
				row.setTag(holder);		
			
			} else {
				holder = (OptimDataHolder)row.getTag();				
			}
			
			// makeNicerData changes the stored item, so placeholder texts stay in it until
			// CalculateOptimizations copies real values over.
			Optimization opt = makeNicerData(data.get(position));  
			// All three sections are hidden first, because a recycled row may still show the one
			// from its previous item.
			holder.llItem.setVisibility(View.GONE);
			holder.llOLC.setVisibility(View.GONE);
			holder.llSeparator.setVisibility(View.GONE);
			
			String speed = "";
			// For example, a speed of 85 is shown as (85); a null or empty speed leaves the field
			// blank.
			if (opt.speed != null && opt.speed.length() > 0)
				speed = "(" + opt.speed+")";
			
			if (opt.isSeparator){
				holder.llSeparator.setVisibility(View.VISIBLE);
				holder.tvSepName.setText(opt.caption);
			} else if (opt.triangle_distance != null && !opt.triangle_distance.equals("") ){
				holder.llOLC.setVisibility(View.VISIBLE);
				holder.tvOLCName.setText(opt.caption);
				holder.tvOLCDistance.setText(opt.distance);
				holder.tvOLC_T_Name.setText(opt.triangle_caption);
				holder.tvOLC_T_Distance.setText(opt.triangle_distance);
				holder.tvOLCSpeed.setText(speed);
			} else {
				holder.llItem.setVisibility(View.VISIBLE);
				holder.tvName.setText(opt.caption);
				holder.tvDistance.setText(opt.distance);			
				holder.tvSpeed.setText(speed);
			}
			
			return row;
		}	
	}		
	
	/**
	 * Fills display defaults in place. A null or empty caption falls back to the name, and the
	 * distance is replaced by a calculating message for STATE_UNKNOWN or a select-other message
	 * for STATE_NONE; other states keep their distance.
	 */
	private Optimization makeNicerData(Optimization opt){
		
		if (opt.caption == null || opt.caption.equals(""))
			opt.caption = opt.name;
		
		if (opt.state == XmlOptimizations.STATE_UNKNOWN)
			opt.distance = getString(R.string.Calculating) + "...";
		else if (opt.state == XmlOptimizations.STATE_NONE)
			opt.distance = getString(R.string.SelectOtherOptimization);
		
		return opt;
	}
	
	/**
	 * View references of one row, kept in its tag so getView skips findViewById on reuse.
	 */
	static class OptimDataHolder{
		LinearLayout llItem; 
		TextView tvName, tvDistance, tvSpeed;
		
		LinearLayout llOLC;
		TextView tvOLCName, tvOLCDistance, tvOLCSpeed, tvOLC_T_Name, tvOLC_T_Distance;
		
		LinearLayout llSeparator;
		TextView	 tvSepName;
	}

}
