/*
 * Shows six appearance settings as a list and lets the user pick each one from a single-choice
 * dialog. onActivityCreated loads the label and choice string arrays, then calls loadList.
 * loadList reads four settings groups through SeeYou.GetSettings into the static values array and
 * builds one adapter row per setting, showing the choice text at the stored index. A dialog pick
 * updates both the row text and values. onStop then calls saveList, which writes values back into
 * the same XmlSettings objects, saves each group and passes every save result to
 * SeeYouActivity.showErrorToast.
 */
package com.brividex.seeyou;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.seeyou.nproxy.SeeYou;

import java.util.ArrayList;

public class ColorsAppFragment extends Fragment {

	ListView lvColorApp;
	ColorAppAdapter adapter;
	LinearLayout llSymbols,llNavboxes, llMapTerrain, llAirspaces, llFonts, llObservZones;
	TextView tvSymbols, tvNavboxes, tvMapTerrain, tvAirspaces, tvObservZones, tvFonts;
	
	// arrays
	String[] color_app_array, sailHangParaValues, largeNormalSmallValues,mountainsValues, 
	lightDarkValues, aggressiveNormalUnobtrusiveValues;
	/**
	 * Selected choice index per row, in row order 0 to 5, matching the switch in
	 * onItemClickListener and the order used by getValuesArrayFromXml and saveList; being static,
	 * it is shared by all instances and replaced on each loadList.
	 */
	public static int[] values;
	public static int START_FOR_RES;
	
    /**
     * Settings groups read in getValuesArrayFromXml; saveList writes into these same objects, so
     * it depends on loadList having run first.
     */
    XmlSettings _symbols,_navboxes,_map, _airspaces;
	
	public static ColorsAppFragment newInstance(int index) {
        ColorsAppFragment f = new ColorsAppFragment();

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

		getActivity().setTitle(R.string.ColorsAndAppearance);
		return inflater.inflate(R.layout.settings_color_app, container, false);
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// The list is looked up through the activity, which works because the layout inflated in
    	// onCreateView is attached by the time onActivityCreated runs.
    	lvColorApp=(ListView)getActivity().findViewById(R.id.lvColorApp);
    	
    	// These arrays must be filled before loadList, because it indexes them directly with the
    	// stored values.
    	color_app_array=getActivity().getResources().getStringArray(R.array.color_app_items);
    	sailHangParaValues = getResources().getStringArray(R.array.sail_hang_para);
    	largeNormalSmallValues=getResources().getStringArray(R.array.large_normal_small);
    	lightDarkValues=getResources().getStringArray(R.array.light_dark);
    	mountainsValues=getResources().getStringArray(R.array.mountains_osm);
    	aggressiveNormalUnobtrusiveValues=getResources().getStringArray(R.array.aggressive_normal_unobtrusive);
    	
    	loadList();
    	
    }
    
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			// The row position is the index into both values and color_app_array; rows 1 and 2
			// share the large/normal/small choices, and any position outside 0 to 5 does nothing.
			switch(index){
			  case 0: openChoiceDialog(color_app_array[index], sailHangParaValues, index); break;
			  case 1: openChoiceDialog(color_app_array[index], largeNormalSmallValues, index); break;
			  case 2: openChoiceDialog(color_app_array[index], largeNormalSmallValues, index); break;
			  case 3: openChoiceDialog(color_app_array[index], lightDarkValues, index); break;
			  case 4: openChoiceDialog(color_app_array[index], mountainsValues, index); break;
			  case 5: openChoiceDialog(color_app_array[index], aggressiveNormalUnobtrusiveValues, index); break;
			}
		}
	};
    
	private void openChoiceDialog(final String title, final String[] array, final int index){
		AlertDialog.Builder choiceDialogBuilder = new AlertDialog.Builder(getActivity());
		choiceDialogBuilder.setTitle(title);
		// values[index] preselects the current choice; for example, picking the second entry in
		// row 3 sets the row text to lightDarkValues[1] and values[3] to 1, which saveList later
		// stores.
		choiceDialogBuilder.setSingleChoiceItems(array, values[index], new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	    	  adapter.getItem(index).value=array[which];
	    	  adapter.notifyDataSetChanged();
	    	  values[index]=which;
	    	  dialog.dismiss();
	      }
	    });
		choiceDialogBuilder.create().show();
	}
	
	/**
	 * One list row: the setting's label and the text of its current choice; the dialog changes
	 * value in place on the object the adapter holds.
	 */
	public class ColorAppData{
		public ColorAppData(){
			
		}
		public ColorAppData(String name, String value){
			this.name=name;
			this.value=value;
		}
		public String name;
		public String value;
	}
	
	/**
	 * Caches the row's two TextViews in the view tag, so recycled rows skip findViewById.
	 */
	static class ColorAppDataHolder{
		TextView tvName;
		TextView tvValue;
	}
	
	public class ColorAppAdapter extends ArrayAdapter<ColorAppData> {

		int layoutResourceId;
		Context context;
		ArrayList<ColorAppData> data = null;
		
		public ColorAppAdapter(Context context, int layoutResourceId,
				ArrayList<ColorAppData> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    View view = convertView;
		    ColorAppDataHolder holder = null;
		    // A null convertView means no recycled row is available, so a new one is inflated and
		    // its holder attached; otherwise the holder stored earlier is reused.
		    if(view==null){
		        LayoutInflater inflater=LayoutInflater.from(context);
		        view=inflater.inflate(R.layout.settings_color_app_list_item, null);
		        
		        holder =new ColorAppDataHolder();
		        holder.tvName=(TextView)view.findViewById(R.id.tvColorAppName);
		        holder.tvValue=(TextView)view.findViewById(R.id.tvColorAppValue);
		        view.setTag(holder);
		    }else{
		        holder=(ColorAppDataHolder)view.getTag();
		    }
		    // data is the same list handed to ArrayAdapter, so adapter.getItem(index) in the
		    // dialog returns the object read here.
		    ColorAppData item = data.get(position);
		    holder.tvName.setText(item.name);
		    holder.tvValue.setText(item.value);
		    return view;
		}
		
	}
    
	  
	 /**
	  * Each stored value is parsed with Integer.parseInt, so a non-numeric value throws
	  * NumberFormatException; groups map as Symbols Type and Size to 0 and 1, NavboxesAppearance
	  * Size and Skin to 2 and 3, MapTerrain ColorScheme to 4 and Airspaces Visibility to 5.
	  */
	 private void getValuesArrayFromXml(){
	  	_symbols = new XmlSettings(SeeYou.GetSettings("Symbols"));
	  	_navboxes = new XmlSettings(SeeYou.GetSettings("NavboxesAppearance"));
	  	_map = new XmlSettings(SeeYou.GetSettings("MapTerrain"));
	  	_airspaces=new XmlSettings(SeeYou.GetSettings("Airspaces"));
	  	
	  	values=new int[6];
	  	values[0]=Integer.parseInt(_symbols.getValue("Type"));
	  	values[1]=Integer.parseInt(_symbols.getValue("Size"));
	  	values[2]=Integer.parseInt(_navboxes.getValue("Size"));
		values[3]=Integer.parseInt(_navboxes.getValue("Skin"));
		values[4]=Integer.parseInt(_map.getValue("ColorScheme"));
	  	values[5]=Integer.parseInt(_airspaces.getValue("Visibility"));
	 }
    
    private void loadList(){
    	getValuesArrayFromXml();
    	ArrayList<ColorAppData> items=new ArrayList<ColorAppData>();
    	// Each stored index is used directly as an array position, so a value outside a choice
    	// array's length throws ArrayIndexOutOfBoundsException.
    	items.add(new ColorAppData(color_app_array[0], sailHangParaValues[values[0]]));
    	items.add(new ColorAppData(color_app_array[1], largeNormalSmallValues[values[1]]));
    	items.add(new ColorAppData(color_app_array[2], largeNormalSmallValues[values[2]]));
    	items.add(new ColorAppData(color_app_array[3], lightDarkValues[values[3]]));
    	items.add(new ColorAppData(color_app_array[4], mountainsValues[values[4]]));
    	items.add(new ColorAppData(color_app_array[5], aggressiveNormalUnobtrusiveValues[values[5]]));
    	adapter=new ColorAppAdapter(getActivity(), R.layout.settings_color_app_list_item, items);
    	lvColorApp.setAdapter(adapter);
    	lvColorApp.setOnItemClickListener(onItemClickListener);
    }
    
    private void saveList(){
    	// All six values are written back whether or not they changed, then each of the four
    	// groups is saved under the same name it was read from.
    	_symbols.setValue("Type", String.valueOf(values[0]));
    	_symbols.setValue("Size", String.valueOf(values[1]));
    	_navboxes.setValue("Size", String.valueOf(values[2]));
    	_navboxes.setValue("Skin", String.valueOf(values[3]));
    	_map.setValue("ColorScheme", String.valueOf(values[4]));
    	_airspaces.setValue("Visibility", String.valueOf(values[5]));
    	
    	SeeYouActivity.showErrorToast(getActivity(), _map.saveSetting("MapTerrain"));
    	SeeYouActivity.showErrorToast(getActivity(), _symbols.saveSetting("Symbols"));
    	SeeYouActivity.showErrorToast(getActivity(), _navboxes.saveSetting("NavboxesAppearance"));
    	SeeYouActivity.showErrorToast(getActivity(), _airspaces.saveSetting("Airspaces"));
    	
    }
    
    @Override
	public void onStop() {
		super.onStop();
		// Saving in onStop stores the choices whenever the fragment leaves the screen.
		saveList();
	}
    
}
