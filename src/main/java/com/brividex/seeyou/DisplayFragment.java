/*
 * Shows a seven-row checklist of display layers read from the native "Display" settings block and
 * writes each toggle back into that block. onActivityCreated binds the views and parses the
 * settings into _display. onResume then builds listData from it and fills the graph row's summary
 * from the separate "Graph" block, so onActivityCreated must run first. Tapping a checkbox or a
 * plain row flips that row's flag and its matching key through switchCBvalue, while tapping the
 * graph row opens GraphDialogActivity instead. As a standalone screen, changes are written through
 * saveSetting on each pause; as a dialog, they are written when OK is pressed.
 */
package com.brividex.seeyou;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brividex.seeyou.nproxy.SeeYou;

import java.util.ArrayList;

public class DisplayFragment extends Fragment {
	/**
	 * Parsed "Display" settings that hold the live values: switchCBvalue edits them and savePrefs
	 * writes them back.
	 */
	XmlSettings _display;
	/**
	 * "Graph" settings, re-read on every resume and used only to build the graph row's summary
	 * text.
	 */
	XmlSettings _graph;
	
	ListView lvDisplay;
	boolean asDialog;
	DisplayAdapterForCustomList adapter;
	/**
	 * One entry per display layer. The index is the position that switchCBvalue maps to a settings
	 * key, so the order here, in loadPrefs and in the switch must stay the same.
	 */
	DisplayListData listData[] = new DisplayListData[7];
	Button btnCancel,btnOk;
	LinearLayout llDialog;
	
	/**
	 * The arguments carry only "index", so "start_as_dialog" reads as false in onActivityCreated
	 * unless a caller adds it to this bundle.
	 */
	public static DisplayFragment newInstance(int index){
		DisplayFragment f = new DisplayFragment();
		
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
		
		if (container == null) {
	        // We have different layouts, and in one of them this
	        // fragment's containing frame doesn't exist.  The fragment
	        // may still be created from its saved state, but there is
	        // no reason to try to create its view hierarchy because it
	        // isn't displayed.  Note this isn't needed -- we could just
	        // run the code below, where we would create and return the
	        // view hierarchy; it would just never be used.
	        return null;
	    }
		
		getActivity().setTitle(R.string.Display);
		return inflater.inflate(R.layout.settings_display, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
			
		// Views are looked up in the activity rather than in this fragment's own view, so these
		// ids must be unique across the activity's whole layout.
		lvDisplay = (ListView)getActivity().findViewById(R.id.listViewDisplay);
		btnCancel = (Button)getActivity().findViewById(R.id.buttonDisplayCancel);
		btnOk = (Button)getActivity().findViewById(R.id.buttonDisplayOk);
		llDialog = (LinearLayout)getActivity().findViewById(R.id.rlAsDialog);
		
		// In dialog mode the OK/Cancel bar is shown. Otherwise it is removed and onPause saves
		// instead.
		asDialog = getArguments().getBoolean("start_as_dialog",false);
		
		if (asDialog){
			llDialog.setVisibility(View.VISIBLE);
		} else {
			llDialog.setVisibility(View.GONE);
		}
		
		btnOk.setOnClickListener(onOkClick);
		btnCancel.setOnClickListener(onCancelClick);
		
		// Must be parsed here, before onResume's loadPrefs reads it.
		_display = new XmlSettings(SeeYou.GetSettings("Display"));
	}
	View.OnClickListener onOkClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// savePrefs runs first. Finishing then also triggers onPause, which in dialog mode
			// calls SeeYou.SaveSettings.
			savePrefs();
			getActivity().finish();
		}
	};
	
	View.OnClickListener onCancelClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Cancel finishes without calling savePrefs.
			getActivity().finish();
		}
	};
	
	/**
	 * A flag is on unless the stored value's first character is '0', so any other leading
	 * character counts as enabled. An empty value makes charAt(0) throw. Only the last row is
	 * flagged as the graph row.
	 */
	private void loadPrefs(){	
		listData[0] = new DisplayListData(getString(R.string.FlightParameters),"",(_display.getValue("FlightParameters").charAt(0)=='0'?false:true),false);
		listData[1] = new DisplayListData(getString(R.string.Waypoints),"",(_display.getValue("Waypoints").charAt(0)=='0'?false:true),false);
		listData[2] = new DisplayListData(getString(R.string.Airspace),"",(_display.getValue("Airspace").charAt(0)=='0'?false:true),false);
		listData[3] = new DisplayListData(getString(R.string.VectorMaps),"",(_display.getValue("VectorMaps").charAt(0)=='0'?false:true),false);
		listData[4] = new DisplayListData(getString(R.string.SatelliteMaps),"",(_display.getValue("SatelliteMaps").charAt(0)=='0'?false:true),false);
		listData[5] = new DisplayListData(getString(R.string.Task),"",(_display.getValue("Task").charAt(0)=='0'?false:true),false);
		listData[6] = new DisplayListData(getString(R.string.Graph),"",(_display.getValue("Graph").charAt(0)=='0'?false:true),true);
		
		// The adapter keeps this array by reference, so later edits to listData entries appear
		// after notifyDataSetChanged.
		adapter = new DisplayAdapterForCustomList(
				getActivity().getApplicationContext(), R.layout.settings_display_listview_item,
				listData);
			
		lvDisplay.setAdapter(adapter);
	}
	
	/**
	 * saveSetting returns a message that is handed to showErrorToast, which decides what to show.
	 */
	private void savePrefs(){
		String res = _display.saveSetting("Display");
		SeeYouActivity.showErrorToast(getActivity(), res);
	}
	
	/**
	 * Unlike the display flags, a graph series counts as selected only when its first character is
	 * exactly '1'. Names come from R.array.graph_items by fixed position, so that array must hold
	 * at least seven entries in this key order.
	 */
	private void listGraphTypes(){
		_graph = new XmlSettings(SeeYou.GetSettings("Graph"));
		String [] items = getActivity().getResources().getStringArray(R.array.graph_items);
		
		ArrayList<String> selected_items = new ArrayList<String>(); 
		if (_graph.getValue("Altitude").charAt(0)=='1')
			selected_items.add(items[0]);
		if (_graph.getValue("GpsAltitude").charAt(0)=='1')
			selected_items.add(items[1]);
		if (_graph.getValue("VerticalSpeed").charAt(0)=='1')
			selected_items.add(items[2]);
		if (_graph.getValue("TaskSpeed").charAt(0)=='1')
			selected_items.add(items[3]);
		if (_graph.getValue("GroundSpeed").charAt(0)=='1')
			selected_items.add(items[4]);
		if (_graph.getValue("EngineNoiseLevel").charAt(0)=='1')
			selected_items.add(items[5]);
		if (_graph.getValue("MeansOfPropulsion").charAt(0)=='1')
			selected_items.add(items[6]);
	
		// Joins the names with " + ". For example, with Altitude and GroundSpeed selected the
		// label is items[0] + " + " + items[4]. With nothing selected the label stays empty.
		String graph_lbl = "";
		int counter = 0;
		
		for (int i=0;i<selected_items.size();i++){
			if (counter > 0)
				graph_lbl += " + ";
			graph_lbl += selected_items.get(i);
			counter++;
		}
		
		// the graph row (index 6) is the one that shows this summary
		listData[6].data = graph_lbl;
		
		// Needs adapter and listData[6], which loadPrefs creates, so it must be called after
		// loadPrefs.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Row model: enabled mirrors the checkbox, and data is shown only on the graph row.
	 */
	public class DisplayListData{
		public String title;
		public String data;  
		public boolean enabled;
		public boolean isGraph;
		
		public DisplayListData() { 
			
		} 
		public DisplayListData(String title, String data, boolean enabled, boolean isGraph) { 
			this.title = title; 
			this.data = data;  
			this.enabled = enabled; 
			this.isGraph = isGraph;
		} 
	} 
	
	@Override
	public void onResume() {
		super.onResume();
	
		// Rebuilding on every resume picks up graph choices made in GraphDialogActivity.
		loadPrefs();
		listGraphTypes();
	}

	/**
	 * Child views of a recycled row, cached in the row's tag.
	 */
	static class DisplayListDataHolder {
		TextView tvTitle;
		TextView tvGTitle;
		TextView tvGData;
		RelativeLayout rlItem;
		public LinearLayout llIsGraph;
		CheckBox cbEnabled;
	} 

	/**
	 * Draws each row either as a plain title or, for the graph row, as a title plus summary. Click
	 * listeners are set again on every bind because rows are recycled.
	 */
	public class DisplayAdapterForCustomList extends ArrayAdapter<DisplayListData> { 

		Context context; 
		int layoutResourceId;    
		DisplayListData data[] = null; 

		public DisplayAdapterForCustomList(Context context, int layoutResourceId, DisplayListData[] data) { 
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId; 
			this.context = context; 
			this.data = data; 
		} 

		@Override 
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView; 
			DisplayListDataHolder holder = null; 

			if(convertView == null) { 
				LayoutInflater inflater = LayoutInflater.from(context); 
				row = inflater.inflate(R.layout.settings_display_listview_item, null); 

				holder = new DisplayListDataHolder(); 
				holder.tvTitle = (TextView)row.findViewById(R.id.textViewDisplayTitle); 
				holder.tvGTitle = (TextView)row.findViewById(R.id.tvDisplayGraphName); 
				holder.tvGData = (TextView)row.findViewById(R.id.tvDisplayGraphData);
				holder.cbEnabled = (CheckBox)row.findViewById(R.id.cbDisplayElementEnabled); 
				
				holder.llIsGraph = (LinearLayout)row.findViewById(R.id.llGraphItem); 
				holder.rlItem = (RelativeLayout)row.findViewById(R.id.rlDisplayListElement);
				
				row.setTag(holder); 
			} else { 
				holder = (DisplayListDataHolder)row.getTag();  
			} 
			
			DisplayListData dldata = data[position];
			
			// Both branches set both visibilities, because a recycled row may last have shown the
			// other kind.
			if (dldata.isGraph){
				holder.llIsGraph.setVisibility(View.VISIBLE);
				holder.tvTitle.setVisibility(View.INVISIBLE);
				holder.tvGTitle.setText(dldata.title);
				holder.tvGData.setText(dldata.data);
			} else {
				holder.llIsGraph.setVisibility(View.INVISIBLE);
				holder.tvTitle.setVisibility(View.VISIBLE);
				holder.tvTitle.setText(dldata.title);
			}
			
			holder.cbEnabled.setChecked(dldata.enabled);
			holder.cbEnabled.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// The position is resolved at click time from the row view rather than
					// captured, so it matches whichever item the recycled row currently shows.
					View parent = (View)v.getParent();
					int pos = lvDisplay.getPositionForView(parent);
					
					switchCBvalue(pos);
				}
			});
			holder.rlItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = lvDisplay.getPositionForView(v);
					DisplayListData item = adapter.getItem(pos);
					
					// The graph row opens a separate activity, and its choices are read back by
					// listGraphTypes on the next resume.
					if (item.isGraph){
						startActivity(new Intent(getActivity(), GraphDialogActivity.class));
					} else {
						switchCBvalue(pos);
					}
				}
			});
			
			return row; 
		} 
	}
	
	/**
	 * Flips the in-memory flag, redraws, then stores "1" or "0" under the key for that position.
	 * For example, tapping row 2 while it is on stores Airspace = "0".
	 */
	private void switchCBvalue(int position){
		DisplayListData item = adapter.getItem(position);
		item.enabled = !item.enabled;
		
		adapter.notifyDataSetChanged();
		
		String enabled = (item.enabled ? "1" : "0");
		
		switch (position) {
		case 0:
			_display.setValue("FlightParameters", enabled);
			break;
		case 1:
			_display.setValue("Waypoints", enabled);
			break;
		case 2:
			_display.setValue("Airspace", enabled);
			break;
		case 3:
			_display.setValue("VectorMaps", enabled);
			break;
		case 4:
			_display.setValue("SatelliteMaps", enabled);
			break;
		case 5:
			_display.setValue("Task", enabled);
			break;
		case 6:
			_display.setValue("Graph", enabled);
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Standalone mode writes the Display block on every pause. Dialog mode leaves that to the
		// OK button and only calls SeeYou.SaveSettings.
		if (!asDialog)
			savePrefs();
		else 
			SeeYou.SaveSettings();
	}
		
}
