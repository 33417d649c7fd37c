/*
 * Shows and edits data-connection settings: the cloud account email, the download policy for maps
 * and for data, the default flights folder, and clearing cached containers. The two download
 * policies live in the "Cloud" XmlSettings group as 2 or 3 and appear as indices 0 and 1 of
 * downloadTypes. The account and folder come from the "SeeYou_Prefs" SharedPreferences.
 * onActivityCreated wires views and click handlers, and loadPrefs in onResume refreshes the
 * displayed values. Changes are saved at once through savePrefs or SharedPreferences, and the
 * folder choice arrives from FolderPickerActivity through onActivityResult.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brividex.seeyou.nproxy.SeeYou;

public class DataConFragment extends Fragment {

	public static final int START_REQUEST_DEF_FOLDER = 0;
	/**
	 * Default flights folder is the external storage root path, computed when the class is loaded.
	 */
	public static final String DEFAULT_DEFAULT_FLIGHTS_FOLDER = Environment.getExternalStorageDirectory().getPath();
	
	public static final String KEY_DOWNLOAD_MAPS = "DownloadMaps";
	public static final String KEY_DOWNLOAD_DATA = "DownloadData";
    /**
     * Under the which+2 mapping, stored value 3 corresponds to index 1, WifiOrDataplan.
     */
    public static final String DEFAULT_WIFI_OR_DATAPLAN = "3";
	    
    XmlSettings _cloud;
    String[] downloadTypes;
	
	LinearLayout llAccount, llDwnldMaps, llDwnldData, llDefFolder, llClearCache;
	TextView tvAccount, tvDwnldMaps, tvDwnldData, tvDefFolderData;
	
	public static DataConFragment newInstance(int index) {
        DataConFragment f = new DataConFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    public int getShownIndex() {
        return getArguments().getInt("index", 0);
    }
    
    @Override
   	public View onCreateView(LayoutInflater inflater, ViewGroup container,
   			Bundle savedInstanceState) {
   		if (container == null) {
   			// We have different layouts, and in one of them this
   			// fragment's containing frame doesn't exist.  The fragment
   			// may still be created from its saved state, but there is
   			// no reason to try to create its view hierarchy because it
   			// won't be displayed.
   			return null;
   		}

   		getActivity().setTitle(R.string.DataConnection);
   		return inflater.inflate(R.layout.settings_data_connection, container, false);
   	}
       
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
   	super.onActivityCreated(savedInstanceState);
   	// _cloud and downloadTypes are set here because loadPrefs in onResume reads both, and onResume
   	// runs after onActivityCreated.
   	_cloud = new XmlSettings(SeeYou.GetSettings("Cloud"));
   	
   	Resources res=getActivity().getResources();
   	
   	// The order of this array defines the mapping: index 0 WifiOnly is stored as 2, and index 1
   	// WifiOrDataplan is stored as 3.
   	downloadTypes=new String[2];
   	downloadTypes[0]=res.getString(R.string.WifiOnly);
   	downloadTypes[1]=res.getString(R.string.WifiOrDataplan);
   	
   	llAccount=(LinearLayout)getActivity().findViewById(R.id.llSettingsCloudAccount);
   	llDwnldMaps=(LinearLayout)getActivity().findViewById(R.id.llSettingsCloudDwnldMaps);
   	llDwnldData=(LinearLayout)getActivity().findViewById(R.id.llSettingsCloudDownloadData);
   	llDefFolder=(LinearLayout)getActivity().findViewById(R.id.llSettingsFlightsFolder);
   	
   	tvAccount=(TextView)getActivity().findViewById(R.id.textViewSettingsCloudAccount);
   	tvDwnldMaps=(TextView)getActivity().findViewById(R.id.TextViewSettingsCloudDwnldMaps);
   	tvDwnldData=(TextView)getActivity().findViewById(R.id.TextViewSettingsCloudDwnldData);
   	tvDefFolderData=(TextView)getActivity().findViewById(R.id.tvDefaultFligtsData);
   	
   	llClearCache=(LinearLayout)getActivity().findViewById(R.id.llClearCache);
   	
   	llClearCache.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			clearAppData();
		}
	});
   	
   	llAccount.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent settingsAccount = new Intent(getActivity().getApplicationContext(), SettingsCloudAccountActivity.class);
			// Started with startActivity and the "starting.for.result" extra set to false, so no
			// result comes back to this fragment.
			settingsAccount.putExtra("starting.for.result", false);
			startActivity(settingsAccount);
		}
	});
   	
   	llDwnldMaps.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setTitle(getString(R.string.DownloadMaps));
			adb.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// Subtracting 2 turns the stored value into the checked index; for example, stored 3
			// checks WifiOrDataplan.
			adb.setSingleChoiceItems(downloadTypes, Integer.parseInt(_cloud.getValue(KEY_DOWNLOAD_MAPS))-2, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					// which+2 converts the index back to the stored form; the group is saved
					// immediately rather than in a lifecycle callback.
					_cloud.setValue(KEY_DOWNLOAD_MAPS, String.valueOf(which+2));
					savePrefs();
					tvDwnldMaps.setText(downloadTypes[which]);
					
					// Only the maps choice sets warn_about_3g to true, and it does so on every
					// pick, even if the choice did not change.
					SharedPreferences sp=getActivity().getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor e=sp.edit();
		        	e.putBoolean("warn_about_3g", true);
		        	e.commit();
					
					dialog.dismiss();
				}
			});
			adb.create().show();
		}
	});
   	
   	llDwnldData.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			
			adb.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			// Same 2-based mapping as the maps dialog, applied to KEY_DOWNLOAD_DATA.
			adb.setSingleChoiceItems(downloadTypes, Integer.parseInt(_cloud.getValue(KEY_DOWNLOAD_DATA))-2, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					_cloud.setValue(KEY_DOWNLOAD_DATA, String.valueOf(which+2));
					savePrefs();
					tvDwnldData.setText(downloadTypes[which]);
					dialog.dismiss();
				}
			});
			adb.create().show();
		}
	});
   	
   	llDefFolder.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent folderPickerIntent=new Intent(getActivity(), FolderPickerActivity.class);
	   		// The picked folder is handled in onActivityResult under START_REQUEST_DEF_FOLDER.
	   		startActivityForResult(folderPickerIntent, START_REQUEST_DEF_FOLDER);
		}
	});
     
   }
   
   private void clearAppData(){
   	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
   	// setCancelable(false) means the dialog can only be closed with Yes or No; only Yes calls
   	// SeeYou.DeleteContainers.
   	builder.setMessage(getString(R.string.AreYouSure) + "?")
   	       .setCancelable(false)
   	       .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
   	           public void onClick(DialogInterface dialog, int id) {
   	        	   SeeYou.DeleteContainers();
   	               dialog.cancel();
   	           }
   	       })
   	       .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
   	           public void onClick(DialogInterface dialog, int id) {
   	                dialog.cancel();
   	           }
   	       });
   	builder.create().show();
   }
   
   private void loadPrefs(){
   	SharedPreferences sp=this.getActivity().getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
   	String account=sp.getString("cloud_email", "");
   	tvAccount.setText(account);
   	tvDefFolderData.setText(getDefFlFolder(getActivity()));
   	
   	int downloadMaps=Integer.parseInt(_cloud.getValue(KEY_DOWNLOAD_MAPS));
   	int downloadData=Integer.parseInt(_cloud.getValue(KEY_DOWNLOAD_DATA));
   	
   	// A stored value below 2 is raised to 2 and saved, so downloadMaps-2 below is not negative;
   	// for example, stored 0 becomes 2 and shows WifiOnly.
   	if(downloadMaps<2){
   		_cloud.setValue(KEY_DOWNLOAD_MAPS, String.valueOf(2));
   		savePrefs();
   		downloadMaps=2;
   	}
   	
   	if(downloadData<2){
   		_cloud.setValue(KEY_DOWNLOAD_DATA, String.valueOf(2));
   		savePrefs();
   		downloadData=2;
   	}
   	
   	tvDwnldMaps.setText(downloadTypes[downloadMaps-2]);
   	tvDwnldData.setText(downloadTypes[downloadData-2]);
   }
   
   /**
    * Static so other classes can read the folder with any Context; it falls back to the external
    * storage root when no folder has been saved.
    */
   public static String getDefFlFolder(Context ctx){
   	SharedPreferences sp=ctx.getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
   	String defFlFolder=sp.getString("default_flights_folder", DEFAULT_DEFAULT_FLIGHTS_FOLDER);
   	return defFlFolder;
   }
   
   @Override
   public void onResume() {
   	super.onResume();
   	
   	loadPrefs();
   }
   
   
   private void savePrefs(){
  	SeeYouActivity.showErrorToast(getActivity(), _cloud.saveSetting("Cloud"));
   }
   
   @Override
	public void onActivityResult(int requestCode, int resultCode, 
	        Intent resultIntent) {
		// Only a RESULT_OK reply to the folder request is used: the path extra updates both the
		// label and the "default_flights_folder" preference, and commit writes it synchronously.
		if(requestCode==START_REQUEST_DEF_FOLDER){
			if (resultCode == Activity.RESULT_OK) {
				String defFlFolder=resultIntent.getExtras().getString("default.fligts.folder.path");
				tvDefFolderData.setText(defFlFolder);
				SharedPreferences sp=getActivity().getSharedPreferences("SeeYou_Prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor e=sp.edit();
	        	e.putString("default_flights_folder", defFlFolder);
	        	e.commit();
			}
		}
		// super is called for every request code, including ones handled above.
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}
   	
    
}
