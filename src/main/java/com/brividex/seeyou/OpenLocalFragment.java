/*
 * Browses and picks IGC flight files. It lists either a storage folder (index 5) or the cloud
 * cache folder (index 4) when CloudHandler.license is set, and a single demo file from the temp
 * folder otherwise. getFiles collects visible subfolders and .IGC files, loadLocal or
 * loadCloudCache wrap them as LocalAsset rows, and LocalAssetsAdapter draws each row with an
 * optional metadata line. Tapping a folder lists that folder, while tapping a file returns it to
 * the calling activity as a VIEW intent and closes. A file row's share icon starts
 * ShareChoosePlatformActivity, and its result under request code 1707 uploads the flight to the
 * cloud. tmp_path has to be set before any loader runs.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brividex.cloud.CJAsset;
import com.brividex.nuilibs.CloudHandler;
import com.brividex.nuilibs.Functions;
import com.brividex.nuilibs.ShareChoosePlatformActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class OpenLocalFragment extends Fragment {
	
	TextView tvNoFlights;
	ListView lvLocal;
    /**
     * Temp folder; it holds demo.igc and is the folder listed as the cloud cache.
     */
    String tmp_path;
    
    public static OpenLocalFragment newInstance(int index) {
        OpenLocalFragment f = new OpenLocalFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

    public int getShownIndex() {
        // Returns 0 when no "index" argument was supplied.
        return getArguments().getInt("index", 0);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container there is nowhere to show the view, so none is created.
		if (container == null)
			return null;

		return inflater.inflate(R.layout.open_local, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		lvLocal = (ListView) getActivity().findViewById(R.id.lvOpenLocal);
		tvNoFlights = (TextView) getActivity().findViewById(R.id.tvNoFlightsFound);
		
		// A NullPointerException here means storage could not be reached: the screen closes and
		// nothing is loaded.
		try{
        	tmp_path = SeeYouActivity.getTmpPath(getActivity());
        }catch(NullPointerException ex){
        	Toast.makeText(getActivity(), getString(R.string.CantAccessStorage), Toast.LENGTH_LONG).show();
			getActivity().finish();
			return;
        }
        
        // The index picks the mode. Any index other than 4 or 5 with a license loads nothing, so
        // the list stays empty.
        if (CloudHandler.license){
    		if (getShownIndex() == 5){
    			// 5 = open local
    			loadLocal(new File(DataConFragment.getDefFlFolder(getActivity())));
    				
    		}else if (getShownIndex() == 4){
    			// 4 = cloud cache
    			loadCloudCache();
    		}
    	}else{
    		loadDemo();
    	}
        
        // Set after loading, but the listener is in place before the user can tap a row.
        lvLocal.setOnItemClickListener(onItemClickListener);
	}
	
	private void loadDemo(){
		getActivity().setTitle(getString(R.string.Open));
		// The array always has one slot; the adapter is used only when the demo file exists.
		LocalAsset[] lItems = new LocalAsset[1];
		File demoFile = new File(tmp_path + "/demo.igc");
		
		if (demoFile.exists()){
			lItems[0] = new LocalAsset(demoFile.getName(), demoFile, null, false);
			LocalAssetsAdapter adapter = new LocalAssetsAdapter(getActivity(), R.layout.open_local_list_item, lItems);
			lvLocal.setAdapter(adapter);
		}else{
			lvLocal.setAdapter(null);
		}
	}
	
	private void loadCloudCache(){
		getActivity().setTitle(getString(R.string.CloudCache));
		lvLocal.setAdapter(null);
		
		// getFiles returns null for an unreadable or empty folder, and that null is what turns on
		// the "no flights" label.
		ArrayList<File> files = getFiles(new File(tmp_path));
		ArrayList<LocalAsset> elements = new ArrayList<LocalAsset>();
		
		if (files != null){
			for (int i = 0; i < files.size(); i++){
				
				File f = files.get(i);
				
				if (f.canRead()){
					LocalAsset asset = new LocalAsset(f.getName(), f, getMetaDataStringFromCache(f), false);
					// Only plain files are kept from the cache; subfolders are skipped.
					if (!f.isDirectory()){
						asset.isDir = false;	
						elements.add(asset);
					}
					
				}
			}
			
			setEmpty(false);
		}else{
			setEmpty(true);
		}
		
		// sort flights in descending date order
		Collections.sort(elements, new Comparator<LocalAsset>() {
			public int compare(LocalAsset a, LocalAsset b){
				return new Date(b.file.lastModified()).compareTo(new Date(a.file.lastModified()));
			}
		});
		
		LocalAssetsAdapter adapter = new LocalAssetsAdapter(getActivity(), R.layout.open_local_list_item, listToArray(elements));
		lvLocal.setAdapter(adapter);
	}
	
	/**
	 * Returns the display string only when a cached cloud file exists for this file, the cache
	 * read succeeds and it holds flight metadata; otherwise it returns null, and the row shows
	 * just the name.
	 */
	private String getMetaDataStringFromCache(File file){
		if (!file.isDirectory()){
			if (new File(Functions.getCloudFilePath(file)).exists()){
				CJAsset metadata = new CJAsset();
				
				if (CloudHandler.getMetadataFromCache(metadata, false, file).Result){
					if (metadata.GetMetaFlight() != null){
						return LabelsAssetsFragment.getMetadataString(getActivity(), metadata.GetMetaFlight());
					}
				}
				
			}
		}

		return null;
	
	}
	
	protected void openItem(File f){
		// The chosen file goes back to the caller as a VIEW intent whose data is the file URI; the
		// activity then finishes.
		getActivity().setResult(Activity.RESULT_OK, new Intent("android.intent.action.VIEW", Uri.fromFile(f)));
	    getActivity().finish();
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> lv, View view, int which, long id){
			
			LocalAsset flight = (LocalAsset) lv.getItemAtPosition(which);
			// The "../" entry holds a directory, so tapping it also goes through loadLocal and
			// moves up one level.
			if (flight.file.isDirectory()){
				loadLocal(flight.file);
			}else{
				openItem(flight.file);
			}
			
			
		}
	};
	
	public void loadLocal(File folder){
		lvLocal.setAdapter(null);
		// The title shows the current folder path.
		getActivity().setTitle(folder.getPath());
		
		ArrayList<File> files = getFiles(folder);
		ArrayList<LocalAsset> elements = new ArrayList<LocalAsset>();
		String root_path = Environment.getExternalStorageDirectory().getPath();
		
		// Add "../"
		if (!folder.getPath().equals(root_path)){
			if (folder.getPath().equals(root_path)){
				elements.add(new LocalAsset("../", folder, null, true));
			}else{
				elements.add(new LocalAsset("../", folder.getParentFile(), null, true));
			}
		}
		
		if (files != null){
			for (int i = 0; i < files.size(); i++){
				
				File f = files.get(i);
				
				if (f.canRead()){
					LocalAsset asset = new LocalAsset(f.getName(), f, getMetaDataStringFromCache(f), false);
					// isDir controls whether the row is drawn as a folder or as a shareable file.
					if (f.isDirectory()){
						asset.isDir = true;	
					}else{
						asset.isDir = false;
					}
					elements.add(asset);
				}
			}
			
			setEmpty(false);
		}else{
			setEmpty(true);
		}
		
		LocalAssetsAdapter adapter = new LocalAssetsAdapter(getActivity(), R.layout.open_local_list_item, listToArray(elements));
		lvLocal.setAdapter(adapter);
	}
	
	/**
	 * Visible subfolders come first, then .IGC files, each group sorted by
	 * FolderPickerActivity.sortFiles. Names starting with '.' are skipped as hidden.
	 */
	private ArrayList<File> getFiles(File currentPath){
		ArrayList<File> folders = new ArrayList<File>();
		ArrayList<File> flights = new ArrayList<File>();
		
		File[] children = currentPath.listFiles();
		// A folder that cannot be listed gives null, which callers treat as empty.
		if (children == null)
			return null;
		for(File current: children){
			if (current.isDirectory() && (current.getName().charAt(0) != '.')){
				folders.add(current);
			}
		}

		String[] supportedFileExtensions = {".IGC"};
		File[] files = currentPath.listFiles(new FilePickerFilter(supportedFileExtensions));
		
		for(File file : files){
			flights.add(file);
		}

		FolderPickerActivity.sortFiles(folders);
		FolderPickerActivity.sortFiles(flights);
		
		ArrayList<File> result = new ArrayList<File>();
		result.addAll(folders);
		result.addAll(flights);
		
		// An empty result is returned as null so callers have a single "empty" case.
		if (result.size() == 0)
			return null;
		
		return result;
	}
	
	/**
	 * Copies the list into an array because LocalAssetsAdapter takes an array.
	 */
	private LocalAsset[] listToArray(ArrayList<LocalAsset> elements){
		LocalAsset[] array = new LocalAsset[elements.size()];
		
		for (int i = 0; i < elements.size(); i++){
			array[i] = elements.get(i); 
		}
		
		return array;
	}
	
	private void setEmpty(boolean is_empty){
		if (is_empty){
			tvNoFlights.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE hides the label but keeps its space in the layout.
			tvNoFlights.setVisibility(View.INVISIBLE);
		}
	}
	
	class LocalAsset{
		String name;
		String metadata;
		File file;
		boolean isDir;
		
		public LocalAsset(String name, File file, String metadata, boolean isDir){
			this.name = name;
			this.file = file;
			this.isDir = isDir;
			this.metadata = metadata;
		}
		
		/**
		 * The name is the text ArrayAdapter uses for the item by default.
		 */
		public String toString(){
			return name;
		}
	}
	
	static class LocalDataHolder{
		TextView tvName;
		TextView tvMDName;
		TextView tvMDMetadata;
		ImageView ivIcon;
		ImageView ivShare;
		LinearLayout llMD;
	}
	
	public class LocalAssetsAdapter extends ArrayAdapter<LocalAsset>{
		Context context;
		int layoutResourceId;
		LocalAsset data[] = null;
		
		public LocalAssetsAdapter(Context context, int layoutResourceId, LocalAsset[] data){
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent){
	  		View row = convertView;
	  		LocalDataHolder holder = null;
	  		
	  		if (row == null){
	  			LayoutInflater inflater = LayoutInflater.from(context);
	  			row = inflater.inflate(R.layout.open_local_list_item, null);
	  			
	  			holder = new LocalDataHolder();
	  			holder.tvName = (TextView) row.findViewById(R.id.tvOpenLocalFileName);
	  			holder.ivIcon = (ImageView) row.findViewById(R.id.ivOpenLocalIcon);
	  			holder.ivShare = (ImageView) row.findViewById(R.id.ivOpenLocalShareIcon);
	  			holder.llMD = (LinearLayout) row.findViewById(R.id.llLocalFileWithMetadata);
	  			holder.tvMDName = (TextView) row.findViewById(R.id.tvLocalFileNameWithMD);
	  			holder.tvMDMetadata = (TextView) row.findViewById(R.id.tvLocalFileMetadataWithMD);
	  			
	  			row.setTag(holder);
	  		}else{
	  			holder = (LocalDataHolder)row.getTag();
	  		}
	  		
	  		// Rows are recycled, so all three optional views are hidden first and then shown again
	  		// only for this asset.
	  		final LocalAsset asset = data[position];
	  		
	  		holder.ivShare.setVisibility(View.GONE);
	  		holder.llMD.setVisibility(View.GONE);
	  		holder.tvName.setVisibility(View.GONE);
	  		
	  		// Folders show only the name and the archive icon, with no share button.
	  		if (asset.isDir){
	  			holder.tvName.setVisibility(View.VISIBLE);
	  			holder.tvName.setText(asset.name);
		  		holder.ivIcon.setImageResource(R.drawable.ic_menu_archive);
	  		}else{
	  			holder.ivIcon.setImageResource(R.drawable.ic_menu_file);
	  			
	  			holder.ivShare.setVisibility(View.VISIBLE);
	  			
	  			holder.ivShare.setOnClickListener(new View.OnClickListener() {
	  				public void onClick(View view) {
	  					// The flight is handed over through static fields before the share screen
	  					// starts.
	  					ShareChoosePlatformActivity.flight_path = asset.file.getPath();
	  					ShareChoosePlatformActivity.PROJECT = 2;
	  					// Started from the fragment, so the result comes back to this fragment's
	  					// onActivityResult under request code 1707.
	  					startActivityForResult(new Intent(getActivity(), ShareChoosePlatformActivity.class), 1707);
	  				}
	  			});
	  			// Without metadata only the plain name is shown; with metadata the name and the
	  			// metadata appear in the two-line layout.
	  			if (asset.metadata == null){
	  				holder.tvName.setVisibility(View.VISIBLE);
		  			holder.tvName.setText(asset.name);
	  			}else{
	  				holder.llMD.setVisibility(View.VISIBLE);
		  			holder.tvMDName.setText(asset.name);
		  			holder.tvMDMetadata.setText(asset.metadata);
	  			}
	  		}
	  		
	  		return row;
	  	}
	}
	
	@Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode){
			case 1707:
				// On success the path sent back by the share screen is uploaded; a cancelled share
				// does nothing.
				if (resultCode == Activity.RESULT_OK){
					String flight_path = data.getStringExtra("flight_path_to_upload_cloud");
					
					SeeYouActivity.uploadToCloud(getActivity(), flight_path);
					
				}
				break;
		}
		 
	}
	
	
	
}
