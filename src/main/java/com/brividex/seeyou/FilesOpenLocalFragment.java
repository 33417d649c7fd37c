/*
 * Shows a tappable list of folders and .CUP/.CUB/.CUPX files and returns the chosen file's path as
 * the host activity's result. The "index" argument picks the source. With 2 it lists only the
 * files in the temporary folder named by FilesAddActivity; any other value browses from the
 * default flights folder. getFiles builds the sorted entries, loadLocal or loadCloudCache wraps
 * them as LocalAsset rows for LocalAssetsAdapter, and the item listener either reloads with a
 * tapped folder or ends the activity through selectFile. Both load methods need the views that
 * onActivityCreated looks up.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FilesOpenLocalFragment extends Fragment {

	ListView lvLocal;
	TextView tvNoFlights;
	
	/**
	 * Keeps the source selector in the arguments bundle so it survives fragment re-creation;
	 * getShownIndex reads it back with 0 as the default.
	 */
	public static FilesOpenLocalFragment newInstance(int index) {
		FilesOpenLocalFragment f = new FilesOpenLocalFragment();

        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }
	
	public int getShownIndex() {
        return getArguments().getInt("index", 0);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        // With no parent container there is nothing to attach to, so no view is built.
	        if (container == null) {
	            return null;
	        }

	        return inflater.inflate(R.layout.open_local, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These views are found through the activity, not the fragment's own view, so both ids
		// must be in the activity's current view hierarchy.
		lvLocal = (ListView)getActivity().findViewById(R.id.lvOpenLocal);
		tvNoFlights = (TextView)getActivity().findViewById(R.id.tvNoFlightsFound);
		
		if (getShownIndex() == 2)
			loadCloudCache();
		else
			loadLocal(new File(DataConFragment.getDefFlFolder(getActivity())));
		
		lvLocal.setOnItemClickListener(onItemClickListener);
	}
	
	/**
	 * Lists only plain files from the temporary folder. Folders are skipped and no "../" row is
	 * added, so the user cannot browse from here.
	 */
	private void loadCloudCache(){
		getActivity().setTitle(getString(R.string.CloudCache));
		lvLocal.setAdapter(null);
		ArrayList<File> entries = getFiles(new File(FilesAddActivity.tmp_path));
		ArrayList<LocalAsset> lst = new ArrayList<LocalAsset>();
		// getFiles returns null both for a folder it cannot list and for one with no matching
		// entries, and either case shows the "no flights" text.
		if (entries!=null){
			for (int index = 0; index < entries.size(); index++) {
					File file = entries.get(index); 
					// Entries the app cannot read are dropped without notice.
					if (file.canRead()){
						LocalAsset obj = new LocalAsset(file.getName(), file, false);
						if (file.isDirectory())
							continue; // Only files are listed from the cache
						else if (!file.isDirectory()) {
							obj.isDir = false;
							lst.add(obj);
						}
					}
			}
			setEmpty(false);
		}
		else
		{
			setEmpty(true);
		}

		LocalAssetsAdapter adapter = new LocalAssetsAdapter(getActivity(),
				R.layout.filepicker_listview_item, listToArray(lst));
		lvLocal.setAdapter(adapter);
	}
	
	/**
	 * Ends the host activity with RESULT_OK and the chosen path under the "file.selected.for.add"
	 * extra, which is the key a caller must read.
	 */
	protected void selectFile(File selectedFile) {
	        // Add the file the user wants to add.
		
			Intent intent = new Intent();
			intent.putExtra("file.selected.for.add", selectedFile.getPath());
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		}
	
	/**
	 * "../" rows hold a folder, so a tap on them takes the folder branch and reloads the list
	 * instead of returning a file.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LocalAsset obj =(LocalAsset) parent.getItemAtPosition(position);
			if(obj.file.isDirectory())
				loadLocal(obj.file); //open folder			
			else 
				//Select file and close fragment
				selectFile(obj.file);
			}		
	};
 	
	/**
	 * Rebuilds the list for the given folder: an optional "../" row, then sorted subfolders, then
	 * sorted matching files. Each row gets the folder or file icon from isDir, and the title shows
	 * the full path.
	 */
	public void loadLocal(File file){
		lvLocal.setAdapter(null);
		getActivity().setTitle(file.getPath());
		ArrayList<File> entries = getFiles(file);
		ArrayList<LocalAsset> lst = new ArrayList<LocalAsset>();
		
		// Add Return button `../`
		String root = Environment.getExternalStorageDirectory().getPath();
		// At the storage root the "../" row points back at the root itself, so tapping it just
		// reloads the root. In a deeper folder it points at the parent, so /sdcard/Flights gives
		// /sdcard.
		if (!file.getName().equals(root))
			if (file.getPath().equals(root))
				lst.add(new LocalAsset("../", file, true));
			else
				lst.add(new LocalAsset("../", file.getParentFile(), true));
		
		// Fill list with Folders and Files 
		if (entries!=null){
			for (int index = 0; index < entries.size(); index++) {
					File obj = entries.get(index); 
					if (obj.canRead()){
						LocalAsset newobj = new LocalAsset(obj.getName(), obj, false);
						if (obj.isDirectory())
							newobj.isDir = true;
						else if (!obj.isDirectory())
							newobj.isDir = false;
						
						lst.add(newobj);
					}
			}
			setEmpty(false);
		}
		else
		{
			// The "../" row is still added when nothing matches, so the user can leave an empty
			// folder.
			setEmpty(true);
		}
			
			LocalAssetsAdapter adapter = new LocalAssetsAdapter(getActivity(),
					R.layout.filepicker_listview_item, listToArray(lst));
			lvLocal.setAdapter(adapter);
	}

	/**
	 * Returns non-hidden subfolders followed by files accepted by FilePickerFilter for the three
	 * extensions, with each group sorted by name ignoring case, e.g. [Alps, maps, a.cup, B.CUB].
	 * It returns null, not an empty list, when listFiles fails or nothing qualifies, so callers
	 * must check for null.
	 */
	private ArrayList<File> getFiles(File file){
		ArrayList<File> listDir = new ArrayList<File>();
		ArrayList<File> listFile = new ArrayList<File>();
		ArrayList<File> entries = new ArrayList<File>();
		File[] files = file.listFiles();
		
		if (files==null)
			return null;
		
		for (File child : files){
				if (child.isDirectory()){
					// A name starting with a dot marks a hidden folder, which is left out.
					if ((child.getName().charAt(0) != '.')){
						listDir.add(child);
					}
				}
			}
		
		// Filter by allowed file types
		String[] filterStrings = new String[] { ".CUP", ".CUB", ".CUPX" };
		File[] fileList = file.listFiles(new FilePickerFilter(filterStrings));
		for (File child : fileList){
			listFile.add(child);
			}
	
		// Sort files
		FolderPickerActivity.sortFiles(listDir);
		FolderPickerActivity.sortFiles(listFile);
		
		// Add folders and files to list
		entries.clear();
		// Folders always come before files, whatever their names.
		entries.addAll(listDir);
		entries.addAll(listFile);
		if (entries.size()==0)
			return null;
		else
			return entries;
	}
	
	/**
	 * Copies the rows into the array form the ArrayAdapter constructor takes. An empty list gives
	 * an empty array and so an empty list view.
	 */
	private LocalAsset [] listToArray(ArrayList<LocalAsset> lst){
		LocalAsset []assets = new LocalAsset[lst.size()];
		for(int index = 0; index < lst.size(); index ++){
			assets[index] = lst.get(index);
		}
		return assets;
	}
	
	/**
	 * View holder kept in each row's tag so recycled rows skip the findViewById lookups.
	 */
	static class LocalDataHolder {
		TextView tvName;
		ImageView ivIcon;
	}
	
	/**
	 * One list row: the label shown, the File it opens, and whether it gets the folder icon.
	 * toString returns the label.
	 */
	class LocalAsset {
		public String name;
		public File file;
		public boolean isDir;
		
		public LocalAsset(String name, File file, boolean isDir){
			super();
			this.name = name;
			this.file = file;
			this.isDir = isDir;
		}
		
		public String toString(){
			return name;
		}
	}
	
	public class LocalAssetsAdapter extends ArrayAdapter<LocalAsset>{

		Context context;     
		int layoutResourceId;
		LocalAsset [] data = null;

		public LocalAssetsAdapter(Context context, int layoutResourceId, LocalAsset[] objects) {
			super(context, layoutResourceId, objects);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = objects;
		}

	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
		   View row = convertView;
		   LocalDataHolder holder = null;

		   if (row == null){
			   LayoutInflater inflater = LayoutInflater.from(context);
			   // A row is inflated only when there is none to recycle; otherwise its holder comes
			   // back from the tag.
			   row = inflater.inflate(R.layout.filepicker_listview_item, null);

			   holder = new LocalDataHolder();
			   holder.tvName = (TextView)row.findViewById(R.id.tvOpenLocalFileName);
			   holder.ivIcon = (ImageView)row.findViewById(R.id.ivOpenLocalIcon);

			   row.setTag(holder);
		   }else {
			   holder = (LocalDataHolder)row.getTag();
		   }

		   // Indexes the same array that was passed to the constructor, so position maps straight
		   // to a row.
		   LocalAsset obj = data[position];
		   holder.tvName.setText(obj.name);
		   if (obj.isDir)
			   holder.ivIcon.setImageResource(R.drawable.ic_menu_archive);
		   else 
			   holder.ivIcon.setImageResource(R.drawable.ic_menu_file);
		   
		   return row;
	   }
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the text's space in the layout while it is hidden.
	 */
	private void setEmpty(boolean empty){
		if (empty)
			tvNoFlights.setVisibility(View.VISIBLE);
		else
			tvNoFlights.setVisibility(View.INVISIBLE);
	}
}
