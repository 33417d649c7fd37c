/*
 * Shows and edits the settings group fetched from SeeYou under "Files". It holds a checkbox for
 * the "CloudAirspaces" value and a list of custom file paths stored as one "|"-joined
 * "CustomFiles" string. onActivityCreated builds the views, splits the stored string into
 * custom_files_list, and wires the footer row to start FilesAddActivity for a result. A picked
 * path comes back through onActivityResult, and the delete icon in a row removes one; after each
 * change the adapter is replaced with a fresh array copy of custom_files_list. onStop joins the
 * adapter's titles back into the string and saves the group, so list edits are persisted only when
 * the fragment stops.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.seeyou.nproxy.SeeYou;

import java.io.File;
import java.util.ArrayList;

public class FilesFragment extends Fragment {

	/**
	 * Holds the "Files" settings group; loadPrefs and readCustomFiles read it, and the checkbox
	 * handler and saveCustomFiles write to it.
	 */
	XmlSettings _files;
	LinearLayout llAutoLoadAS;
	CheckBox cbAutoLoadAS;
	ListView lvCustomFiles;
	FilesAdapterForCustomList adapter;
	/**
	 * The custom paths as edited on screen; adapters only get array snapshots of it from
	 * fromListToArray, so each change must be followed by building a new adapter.
	 */
	ArrayList<FilesListData> custom_files_list = new ArrayList<FilesFragment.FilesListData>();
	/**
	 * Request code given to startActivityForResult for FilesAddActivity and checked again in
	 * onActivityResult.
	 */
	public final static int REQUEST_SELECT_FILE = 11; 
	public static FilesFragment newInstance(int index) {
		FilesFragment f = new FilesFragment();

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
		// With no container there is nowhere to attach the layout, so no view is built and the
		// title is left unchanged.
		if (container == null) {
			return null;
		}
		
		getActivity().setTitle(R.string.Files);

		return inflater.inflate(R.layout.settings_files, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_files = new XmlSettings(SeeYou.GetSettings("Files"));
		cbAutoLoadAS = (CheckBox) getActivity().findViewById(
				R.id.checkBoxSettingsFilesAutoloadAS);
		llAutoLoadAS = (LinearLayout) getActivity().findViewById(
				R.id.llSettingsFilesAutoloadAS);
		lvCustomFiles = (ListView) getActivity().findViewById(
				R.id.listViewCustomFiles);

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflate the footer layout
		View footerView = inflater.inflate(
				R.layout.settings_files_listview_footer, null, false);

		// The footer is the row that opens the file picker, and it is added before setAdapter.
		lvCustomFiles.addFooterView(footerView);

		// Gives the list an adapter before readCustomFiles runs; readCustomFiles replaces it only
		// when stored entries exist.
		adapter = new FilesAdapterForCustomList(getActivity()
				.getApplicationContext(),
				R.layout.settings_files_listview_item, fromListToArray());
		lvCustomFiles.setAdapter(adapter);

		readCustomFiles();
		loadPrefs();

		llAutoLoadAS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping anywhere on the row toggles the checkbox, and the new state is stored at
				// once as "1" or "0".
				boolean val = cbAutoLoadAS.isChecked();
				cbAutoLoadAS.setChecked(!val);
				_files.setValue("CloudAirspaces",
						cbAutoLoadAS.isChecked() ? "1" : "0");
			}
		});

		lvCustomFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only the footer (past the last item) opens the file picker
				if (adapter == null || adapter.getCount() <= position) {
					Intent i = new Intent(getActivity()
							.getApplicationContext(),
							FilesAddActivity.class);
					startActivityForResult(i, REQUEST_SELECT_FILE);
				}

			}
		});

	}

	private void loadPrefs() {

		// Any stored value other than "0" checks the box, so "1" shows as checked.
		cbAutoLoadAS.setChecked(!_files.getValue("CloudAirspaces").equals("0"));
	}

	@Override
	public void onStop() {
		// Saving before super.onStop writes the list edits made while the fragment was shown.
		saveCustomFiles();
		super.onStop();
	}

	private void readCustomFiles() {
		// Detached first so the ListView does not draw rows while custom_files_list is cleared and
		// refilled.
		lvCustomFiles.setAdapter(null);
		custom_files_list.clear();
		String customFiles = _files.getValue("CustomFiles");
		if (customFiles.length() > 0) {
			// The regex "[|]" matches a literal bar, so "/a/x.cup|/b/y.txt" yields two entries.
			String[] entries = customFiles.split("[|]");

			for (int i = 0; i < entries.length; i++) {
				custom_files_list.add(new FilesListData(entries[i]));
			}
			adapter = new FilesAdapterForCustomList(getActivity()
					.getApplicationContext(),
					R.layout.settings_files_listview_item, fromListToArray());
			lvCustomFiles.setAdapter(adapter);
		}
	}

	/**
	 * Inverse of readCustomFiles: titles are read from the adapter and joined with "|" only
	 * between items, so entries "/a/x.cup" and "/b/y.txt" give "/a/x.cup|/b/y.txt".
	 */
	private void saveCustomFiles() {
		StringBuilder sb = new StringBuilder("");
		if (adapter != null) {
			int index = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				FilesListData fld = adapter.getItem(i);
				if (index > 0)
					sb.append("|");

				sb.append(fld.title);
				index++;
			}
			_files.setValue("CustomFiles", sb.toString());
			// The return value of saveSetting is passed to showErrorToast.
			SeeYouActivity.showErrorToast(getActivity(),
					_files.saveSetting("Files"));
		}

	}

	/**
	 * ArrayAdapter is built from a fixed array here, so each call makes a new snapshot of
	 * custom_files_list.
	 */
	private FilesListData[] fromListToArray() {
		FilesListData[] arr = new FilesListData[custom_files_list.size()];
		for (int i = 0; i < custom_files_list.size(); i++) {
			arr[i] = custom_files_list.get(i);
		}
		return arr;
	}

	/**
	 * One custom file; title holds the full stored path, not just the file name.
	 */
	public class FilesListData {

		public String title;

		public FilesListData() {

		}

		public FilesListData(String title) {
			this.title = title;
		}

	}

	/**
	 * Draws rows from the array it was built with; the delete icon edits custom_files_list and
	 * swaps in a new adapter instead of changing this one.
	 */
	public class FilesAdapterForCustomList extends ArrayAdapter<FilesListData> {

		Context context;
		int layoutResourceId;
		FilesListData data[] = null;

		public FilesAdapterForCustomList(Context context,
				int layoutResourceId, FilesListData[] data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(final int position, View row, ViewGroup parent) {
			FilesListDataHolder holder = null;

			// Rows are recycled: a row is inflated and its views cached in a holder tag only when
			// no row is passed in.
			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				row = inflater.inflate(R.layout.settings_files_listview_item,
						null);

				holder = new FilesListDataHolder();
				holder.tvTitle = (TextView) row
						.findViewById(R.id.textViewFilesTitle);

				holder.ivDelete = (ImageView) row
						.findViewById(R.id.ivFilesDeleteFromList);

				row.setTag(holder);
			} else {
				holder = (FilesListDataHolder) row.getTag();
			}

			FilesListData parameter = data[position];
			// Only the last path segment is shown, so "/a/x.cup" appears as "x.cup".
			holder.tvTitle.setText(new File(parameter.title).getName());

			// The listener is set again on every bind because a recycled row may have shown
			// another position.
			holder.ivDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							getActivity());

					dialog.setTitle(getString(R.string.AreYouSure) + "?");

					dialog.setPositiveButton(R.string.Yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// position indexes both this adapter's array and
									// custom_files_list, which line up because the array was
									// copied from the list.
									custom_files_list.remove(position);
									adapter = new FilesAdapterForCustomList(
											getActivity(),
											R.layout.settings_files_listview_item,
											fromListToArray());
									lvCustomFiles.setAdapter(adapter);

									dialog.dismiss();
								}
							});

					dialog.setNegativeButton(R.string.No,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									dialog.dismiss();
								}
							});

					dialog.create().show();
				}
			});

			return row;
		}
	}

	/**
	 * Caches a row's views so that recycled rows skip findViewById.
	 */
	static class FilesListDataHolder {

		TextView tvTitle;
		ImageView ivDelete;

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SELECT_FILE && resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			// The chosen path arrives under the extra "file.selected.for.add".
			String filePath = extras.getString("file.selected.for.add");
			// Duplicates are rejected by exact string match on the full path.
			if (!isAlreadyAdded(filePath)) {
				lvCustomFiles.setAdapter(null);
				custom_files_list.add(new FilesListData(filePath));
				adapter = new FilesAdapterForCustomList(getActivity()
						.getApplicationContext(),
						R.layout.settings_files_listview_item, fromListToArray());
				lvCustomFiles.setAdapter(adapter);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isAlreadyAdded(String filePath) {
		for (int i = 0; i < custom_files_list.size(); i++) {
			if (custom_files_list.get(i).title.equals(filePath)) {
				return true;
			}
		}
		return false;
	}
}
