/*
 * Shows the unit settings screen: four preset rows that behave as one radio group, and a list of
 * six quantity rows that can be edited only when the custom preset is chosen. onActivityCreated
 * reads the "Units" settings into an XmlSettings tree, builds Units and loads it from that tree,
 * then builds the rows and adapter before it selects the stored preset. That order is required
 * because selecting a preset refreshes the adapter. Preset clicks and list dialogs write straight
 * into the static fields of Units, and onPause serializes them back into the tree and saves it.
 */
package com.brividex.seeyou;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brividex.nuilibs.Functions;
import com.brividex.seeyou.nproxy.SeeYou;

public class UnitsFragment extends Fragment {
	//Variables
		UnitsAdapterForCustomList adapter;
		XmlSettings _units;
		Units units;
		LinearLayout llMetric, llImperial, llBritish, llCustom;
		RadioButton rbMetric, rbImperial, rbBritish, rbCustom;
		ListView lvUnits;
		ScrollView sv;
		/**
		 * Set by getUnitNames and read when a dialog choice is made; they hold the current index
		 * and the short names of the quantity whose dialog is open.
		 */
		static int curSelected;
		static String[] short_names;
		/**
		 * Six display rows in list order; the adapter holds this same array, so setValues replaces
		 * its elements and a notifyDataSetChanged call shows them.
		 */
		public static final UnitsListData[] unitRows = new UnitsListData[6];


	/**
	 * Create a new instance of UnitsFragment, providing "index"
	 * as an argument.
	 */
	public static UnitsFragment newInstance(int index) {
	    UnitsFragment f = new UnitsFragment();

	    // Supply index input as an argument.
	    Bundle args = new Bundle();
	    args.putInt("index", index);
	    f.setArguments(args);

	    return f;
	}

	public int getShownIndex() {
	    // Defaults to 0 when the argument bundle has no "index" entry.
	    return getArguments().getInt("index", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
	    if (container == null) {
	        // No containing frame, so there is no view hierarchy to create.
	        return null;
	    }

	    getActivity().setTitle(R.string.Units);  
	    View v = inflater.inflate(R.layout.settings_units, container, false);
	    return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
    	//Linear Layouts
		llMetric = (LinearLayout) getActivity().findViewById(R.id.llSettingsUnitsMetric); 
		llImperial = (LinearLayout) getActivity().findViewById(R.id.llSettingsUnitsImperial); 
		llBritish = (LinearLayout) getActivity().findViewById(R.id.llSettingsUnitsBritish); 
		llCustom = (LinearLayout) getActivity().findViewById(R.id.llSettingsUnitsCustom); 
		//RadioButtons
		rbMetric = (RadioButton) getActivity().findViewById(R.id.radioButtonSettingsUnitsMetric); 
		rbImperial = (RadioButton) getActivity().findViewById(R.id.radioButtonSettingsUnitsImperial); 
		rbBritish = (RadioButton) getActivity().findViewById(R.id.rbSettingsUnitsBritish);
		rbCustom = (RadioButton) getActivity().findViewById(R.id.radioButtonSettingsUnitsCustom); 
		//ListView&Adapter
		lvUnits = (ListView) getActivity().findViewById(R.id.listViewCustomUnits);  
		sv = (ScrollView) getActivity().findViewById(R.id.scrollViewCustomUnits);  
	    	
		// The settings tree is kept in _units so that saveUnits later writes into the same tree.
		_units = new XmlSettings(SeeYou.GetSettings("Units"));
		units 	= new Units(getActivity().getApplicationContext()); //Initialize Units
		loadUnits(); //initialize Data from xml settings file

		loadPrefs();
		// For presets 0 to 2 this re-applies the preset, overwriting the loaded per-quantity
		// indices with its fixed values. For 3 the loaded indices are kept, and any other stored
		// value changes nothing. It must follow loadPrefs because it uses the adapter.
		selectRadioBtn(Units.selectedPreset);    	
		Functions.setListViewHeightBasedOnChildren(lvUnits);
		// Posted to the UI thread's queue, so the scroll runs after this method returns and after
		// the list height set above is in place.
		sv.post(new Runnable() {
            @Override
            public void run() {
            	sv.scrollTo(0, sv.getTop()); //to make ScrollView on top of the elements
            }
		});
			
		// Each preset row's layout takes the click and passes its preset number, standing in for a
		// tap on the radio button itself.
		llMetric.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				selectRadioBtn(0);						
			}
		});
		llImperial.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				selectRadioBtn(1);						
			}
		});
		llBritish.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				selectRadioBtn(2);						
			}
		});
		llCustom.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				selectRadioBtn(3);						
			}
		});
	}

	
	//Events
    private void selectRadioBtn(int btn) //just to emulate RadioGroup behavior, as it inherits from layout it doesn't.  
    {
    	// The checks are set before the preset and updatePrefs, because setValues reads rbCustom
    	// to decide whether rows look enabled. Presets 0 to 2 apply their unit values and lock the
    	// list; 3 keeps the current values and unlocks it.
    	if(btn == 0)
    	{
    		rbMetric.setChecked(true);
    		rbImperial.setChecked(false);
    		rbBritish.setChecked(false);
    		rbCustom.setChecked(false);
    		units.setToMetric();
    		updatePrefs();
    		enableListView(false); //disable ListView
    	}
    	else if(btn == 1)
    	{
    		rbMetric.setChecked(false);
    		rbImperial.setChecked(true);
    		rbBritish.setChecked(false);
    		rbCustom.setChecked(false);
    		units.setToImperial();
    		updatePrefs();
    		enableListView(false); //disable ListView
    	}
    	else if(btn == 2)
    	{
    		rbMetric.setChecked(false);
    		rbImperial.setChecked(false);
    		rbBritish.setChecked(true);
    		rbCustom.setChecked(false);
    		units.setToBritish();
    		updatePrefs();
    		enableListView(false); //disable ListView
    	}
    	else if(btn == 3)
    	{
    		rbMetric.setChecked(false);
    		rbImperial.setChecked(false);
    		rbBritish.setChecked(false);
    		rbCustom.setChecked(true);
    		// Custom skips updatePrefs, since enableListView rebuilds the rows itself.
    		units.setToCustom();
    		enableListView(true); //enable ListView
    	}
    }
	
	
	/**
	 * Rebuilds the rows with the current enabled state, then attaches or removes the click
	 * listener, so rows open a dialog only in custom mode.
	 */
	private void enableListView(boolean isEnabled)
	{
		setValues();		
		if(isEnabled)
			lvUnits.setOnItemClickListener(onItemClickListener);		
		else
			lvUnits.setOnItemClickListener(null);

		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Opens a single-choice dialog for the clicked row, listing the quantity's full unit names
	 * with the current one pre-checked.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
	
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int index, long itemId) {
        	// This also sets short_names and curSelected, which are used below. A row index
        	// above 5 yields null names.
        	final String[] unitNames = getUnitNames(index);
        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        	builder.setTitle(unitRows[index].name);
        	builder.setNegativeButton(getString(R.string.Cancel), //Add a cancel button
        			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();							
						}
        	});
        	//Add radio buttons for each value
        	builder.setSingleChoiceItems(unitNames, curSelected, new DialogInterface.OnClickListener() {
        	    @Override
        	    public void onClick(DialogInterface dialog, int which) {
        	    	UnitsListData row = adapter.getItem(index);
        	    	row.value = unitNames[which];
        	    	row.shValue = short_names[which];	        	    	
        	    	adapter.notifyDataSetChanged();
        	    	saveSelection(index,which);   	    	
        	        dialog.dismiss();        	        
        	    }
        	});
        	AlertDialog dialog = builder.create();
        	dialog.show();
        }                
	};
	
	
	/**
	 * Maps a list row to a quantity: 0 distance, 1 speed, 2 task speed, 3 altitude, 4 vertical
	 * speed, 5 latitude/longitude; wind has no row.
	 */
	private String[] getUnitNames(int order)
	{
		String[] names = null;
		switch(order)
		{
		case 0:
			names = Units.DISTANCE_names;
			short_names = Units.DISTANCE_short_names;
			curSelected = Units.DISTANCE_selected;
			break;
		case 1:
			names = Units.SPEED_names;
			short_names = Units.SPEED_short_names;
			curSelected = Units.SPEED_selected;
			break;
		case 2:
			names = Units.TASKSPEED_names;
			short_names = Units.TASKSPEED_short_names;
			curSelected = Units.TASKSPEED_selected;
			break;
		case 3:
			names = Units.ALTITUDE_names;
			short_names = Units.ALTITUDE_short_names;
			curSelected = Units.ALTITUDE_selected;
			break;
		case 4:
			names = Units.VERSPEED_names;
			short_names = Units.VERSPEED_short_names;
			curSelected = Units.VERSPEED_selected;
			break;
		case 5:
			names = Units.LALO_names;
			short_names = Units.LALO_short_names;
			curSelected = Units.LALO_selected;
			break;
		}
		return names;
	}
	
	/**
	 * Uses the same row-to-quantity order as getUnitNames; the static index written here is what
	 * setToXml later saves.
	 */
	private void saveSelection(int order,int value)
	{
		switch(order)
		{
		case 0:
			Units.DISTANCE_selected = value;
			break;
		case 1:
			Units.SPEED_selected = value;
			break;
		case 2:
			Units.TASKSPEED_selected = value;
			break;
		case 3:
			Units.ALTITUDE_selected = value;
			break;
		case 4:
			Units.VERSPEED_selected = value;
			break;
		case 5:
			Units.LALO_selected = value;
			break;
		}
	}
	
	private void setValues()
	{
		// Enablement follows the check state of the Custom radio button at the moment of the call.
		final boolean isEnabled = rbCustom.isChecked();
		// Row labels are fixed English text, and the row order here must match getUnitNames and
		// saveSelection.
		unitRows[0] 	= new UnitsListData("Distance", 		units.getDistanceName(), 	units.getDistanceNameShort(), 	isEnabled);
		unitRows[1] 	= new UnitsListData("Speed", 			units.getSpeedName(), 		units.getSpeedNameShort(), 		isEnabled);
		unitRows[2] 	= new UnitsListData("Task speed", 		units.getTaskSpeedName(), 	units.getTaskSpeedNameShort(), 	isEnabled);
		unitRows[3] 	= new UnitsListData("Altitude", 		units.getAltitudeName(), 	units.getAltitudeNameShort(), 	isEnabled);
		unitRows[4] 	= new UnitsListData("Vertical speed", 	units.getVerSpeedName(), 	units.getVerSpeedNameShort(), 	isEnabled);
		unitRows[5] 	= new UnitsListData("Latitude/Longitude",units.getLALOName(), 		units.getLALONameShort(), 		isEnabled);
	}
	
	private void updatePrefs()
	{
		// Called after a preset changes the indices, so the list shows the new names.
		setValues();		
		adapter.notifyDataSetChanged();
	}

	private void loadPrefs() {
		setValues();		

		// The adapter is created only here; later refreshes replace elements of unitRows and
		// notify it instead of creating a new adapter.
		adapter = new UnitsAdapterForCustomList(getActivity(), R.layout.settings_units_custom_listview_item, unitRows);
		lvUnits.setAdapter(adapter);
		// The listener is attached whatever the preset; selectRadioBtn, called next, removes it
		// unless Custom is chosen.
		lvUnits.setOnItemClickListener(onItemClickListener);
	}
	
    @Override
    public void onPause() 
    {
    	// Saving on every pause keeps changes without an explicit save action.
    	super.onPause();
    	saveUnits();
    }
    
    public void saveUnits()
    {
    	units.setToXml(_units);
    	// The result of saveSetting is passed to showErrorToast to report the outcome of writing
    	// the "Units" settings.
    	SeeYouActivity.showErrorToast(getActivity(), _units.saveSetting("Units"));
    }
    
    public void loadUnits()
    {
    	units.getFromXml(_units);
    }
    
    /**
     * One list row: the quantity label, its full and short unit names, and whether it is drawn as
     * editable.
     */
    public class UnitsListData {
        public String name;
        public String value;
        public String shValue;
        public boolean enabled;

        public UnitsListData() {

        }

        public UnitsListData(String name, String value, String shValue, boolean enabled) {
            this.name = name;
            this.value = value;
            this.shValue = shValue;
            this.enabled = enabled;
        }
    }
    
    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class UnitsListDataHolder
	{
    	TextView tvName;
		TextView tvValue;
		TextView tvShValue;
		ImageView ivExp;
	}
    
    public class UnitsAdapterForCustomList extends ArrayAdapter<UnitsListData> {

        Context context;
        int layoutResourceId;
        UnitsListData data[] = null;

        public UnitsAdapterForCustomList(Context context, int resourceId, UnitsListData[] data) {
            super(context, resourceId, data);

            this.layoutResourceId = resourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is a recycled row when it is non-null; a new row and holder are created
            // only when none is offered.
            View row = convertView;
            UnitsListDataHolder holder;

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.settings_units_custom_listview_item, null);

                holder = new UnitsListDataHolder();
                holder.tvName = (TextView) row.findViewById(R.id.tvCustomUnitName);
                holder.tvValue = (TextView) row.findViewById(R.id.tvCustomUnitValue);
                holder.tvShValue = (TextView) row.findViewById(R.id.tvCustomUnitShortValue);
                holder.ivExp = (ImageView) row.findViewById(R.id.imageViewCustomUnitsExpander);

                row.setTag(holder);
            } else {
                holder = (UnitsListDataHolder) row.getTag();
            }

            UnitsListData info = data[position];
                       
            holder.tvName.setText(info.name);

            holder.tvValue.setText(info.value);

            //SET short value format in UI
            String res="("+info.shValue+")";
            // The short name is shown in parentheses, so a short value x appears as (x).
            holder.tvShValue.setText(res);

            //set colors for enabled data
            if (info.enabled) {
            	// Enabled rows use white and light blue with an opaque expander icon; disabled
            	// rows are grey, with the icon at alpha 70 of 255.
            	holder.tvName.setTextColor(Color.WHITE);
                holder.tvValue.setTextColor(getResources().getColor(R.color.LightLight_Blue));
                holder.tvShValue.setTextColor(getResources().getColor(R.color.LightLight_Blue));
                holder.ivExp.setAlpha(255);
            } else {
            	holder.tvName.setTextColor(Color.GRAY);
                holder.tvValue.setTextColor(Color.DKGRAY);
                holder.tvShValue.setTextColor(Color.DKGRAY);
                holder.ivExp.setAlpha(70);
            }

            return row;
        }
    }
 
}
