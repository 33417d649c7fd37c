/*
 * Lets the user browse external storage from its root and pick a folder, returning that folder's
 * path as the activity result. The list shows non-hidden subfolders, then .IGC files, each group
 * sorted by name; only folder rows respond to taps. currentFolder is the shared state: list taps
 * and the Up button change it and call listContent, and the select button returns it. listData
 * holds the File behind each row, in the same order as the adapter's array, so a row position maps
 * straight back to its File.
 */
package com.brividex.seeyou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderPickerActivity extends ActionBarActivity {
	
	ListView listView;
	Button btnSelectFolder, buttonUp;

	File currentFolder;
	List<File> listData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_picker);	
		
		// Add a listener to the Up button
		buttonUp = (Button)findViewById(R.id.buttonUp);
		buttonUp.setOnClickListener(backButtonOnClickListener);

		// Register a click listener
		listView = (ListView)findViewById(R.id.listViewFileChooser); 
		listView.setOnItemClickListener(onListItemListener);
		
		btnSelectFolder = (Button)findViewById(R.id.btnSelectDefFolder);
		btnSelectFolder.setOnClickListener(selectFolderListener);

		// Track the current folder
		currentFolder = new File(Environment.getExternalStorageDirectory() + "/");

		// Make sure we can read files
		if (currentFolder.canRead() == false) {
			// An unreadable root ends the activity at once with RESULT_CANCELED, and listData
			// stays null.
			Toast.makeText(FolderPickerActivity.this, getResources().getString(R.string.ErrorReadingSD), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		} else {
			listData = new ArrayList<File>();
			listContent();
			Toast.makeText(FolderPickerActivity.this, getResources().getString(R.string.PleaseSelectFolder), Toast.LENGTH_LONG).show();
		}
		

	}
	
	/**
	 * Enables the home arrow, which onOptionsItemSelected treats as back.
	 */
	@Override
	protected void onStart() {
		// Add certain functionality to the ActionBar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.onStart();
	}

	/**
	 * The home arrow acts as back. That path sets no result, so the caller gets RESULT_CANCELED,
	 * the Activity default.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/* Handles home ActionBar button click */
		if (android.R.id.home == item.getItemId()) 
			onBackPressed();
		
		return super.onOptionsItemSelected(item);
	}
	
	View.OnClickListener selectFolderListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {
			// Return the folder the user selected. The only way to "select" the current folder.
			Intent intent = new Intent();
			// Callers must read the path under this exact key.
			intent.putExtra("default.fligts.folder.path", currentFolder.getPath());
			setResult(RESULT_OK, intent);
			finish();
	   }
	};

	AdapterView.OnItemClickListener onListItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Depends on listData being in the same order as the adapter array built in
			// listContent.
			File newFile = listData.get(position);

			// Taps on file rows are ignored.
			if(newFile.isDirectory()){
				currentFolder = new File(newFile.getPath());
				listContent();
			}
		}
	};

	View.OnClickListener backButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Go up one level unless already at the storage root
			String root = Environment.getExternalStorageDirectory().getPath();
			// currentFolder starts as the root plus "/", which java.io.File normalizes away, so
			// this comparison matches at the root and the tap does nothing there. Browsing can
			// only go down from the root, so any other currentFolder has a parent.
			if (!currentFolder.getPath().equals(root)){
				currentFolder =  new File(currentFolder.getParent());
				listContent();
			}
		}
	};

	/**
	 * Rebuilds listData and the adapter for currentFolder; a folder whose listing fails shows as
	 * empty.
	 */
	private void listContent() {
		setTitle(currentFolder.getPath());
		ArrayList<File> listDir = new ArrayList<File>();
		ArrayList<File> listFile = new ArrayList<File>();
		listView.setAdapter(null);

		// Clear the file list
		listData.clear();
		// listFiles returns null for a folder it cannot list, and the for-each then throws
		// NullPointerException; the catch turns that into an empty list instead of a crash.
		try {
			for (File child : currentFolder.listFiles()){
					if (child.isDirectory()){
						if ((child.getName().charAt(0) != '.')){
							listDir.add(child);
						}
					}
				}
			
			String[] filterStrings = new String[] { ".IGC" };
			// Filter by allowed file types
			File[] fileList = currentFolder.listFiles(new FilePickerFilter(filterStrings));
			for (File child : fileList){
				listFile.add(child);
				}
		} catch (NullPointerException e) {
			listDir.clear();
			listFile.clear();
		}
	
		// Sort files
		sortFiles(listDir);
		sortFiles(listFile);
		
		
		// Add folders and files to list
		listData.addAll(listDir);
		listData.addAll(listFile);

		// Reduces each File to its name and a folder flag for the adapter; index i here matches
		// index i in listData.
		FilePickerListData[] list = new FilePickerListData[listData.size()];
		for (int i = 0; i<listData.size(); i++){
			File fl = listData.get(i);
			if (fl.isDirectory()){
				list[i] = new FilePickerListData(fl.getName(), true);
			}
			else {
				list[i] = new FilePickerListData(fl.getName(), false);
			}
		}
		
		FilePickerAdapterForCustomList adapter = new FilePickerAdapterForCustomList(this,
				R.layout.filepicker_listview_item, list);
		listView.setAdapter(adapter);
	}
	
	// Sorts a file array alphabetically
	public static void sortFiles(ArrayList<File> listData) {
		// Sorts in place by name ignoring case, so "b.igc", "A.igc", "C.igc" becomes A, b, C.
		// FilesOpenLocalFragment also uses this for its folder and file lists.
		Collections.sort(listData, new Comparator<File>(){
			public int compare(File o1, File o2) {
				return o1.getName().compareToIgnoreCase(o2.getName());
			}
		});
	}
	
	public class FilePickerAdapterForCustomList extends ArrayAdapter<FilePickerListData>{

		Context context;     
		int layoutResourceId;
		FilePickerListData [] data = null;

		public FilePickerAdapterForCustomList(Context context, int layoutResourceId, FilePickerListData[] objects) {
			super(context, layoutResourceId, objects);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = objects;
		}

	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
		   View row = convertView;
		   FilePickerListDataHolder holder = null;

		   if (row == null){
			   LayoutInflater inflater = LayoutInflater.from(context);
			   // Inflates the fixed row layout without a parent; the holder in the tag saves the
			   // view lookups on recycled rows.
			   row = inflater.inflate(R.layout.filepicker_listview_item, null);

			   holder = new FilePickerListDataHolder();
			   holder.tvName = (TextView)row.findViewById(R.id.tvOpenLocalFileName);
			   holder.ivIcon = (ImageView)row.findViewById(R.id.ivOpenLocalIcon);

			   row.setTag(holder);
		   }else {
			   holder = (FilePickerListDataHolder)row.getTag();
		   }

		   FilePickerListData obj = data[position];
		   holder.tvName.setText(obj.name);
		   if (obj.isDir)
			   holder.ivIcon.setImageResource(R.drawable.ic_menu_archive);
		   else 
			   holder.ivIcon.setImageResource(R.drawable.ic_menu_file);

		   return row;
	   }
	}

	static class FilePickerListDataHolder {
		TextView tvName;
		ImageView ivIcon;
	}
	
	/**
	 * Row model: the displayed name and whether the folder icon is used.
	 */
	public class FilePickerListData {
		public String name;
		public boolean isDir;
		
		public FilePickerListData() { }
		
		public FilePickerListData(String name, boolean isDir){
			super();
			this.name = name;
			this.isDir = isDir;
		}
		
	}
}
