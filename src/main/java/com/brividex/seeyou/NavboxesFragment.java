/*
 * Lets the user choose which navboxes are enabled and in what order they appear, using a drag-sort
 * list whose rows come from four parallel string and int resource arrays. onActivityCreated builds
 * the default list from those arrays. onResume then reorders it from the "Order" value stored in
 * the "Navboxes" settings, and onPause writes the enabled flags and the order back. The adapter
 * and the listeners all work on the single `list` instance. Dragging reorders a row, the remove
 * gesture deletes one, tapping toggles its enabled flag, and the footer row resets to the defaults
 * after the user confirms.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.DragSortListView.DropListener;
import com.mobeta.android.dslv.DragSortListView.RemoveListener;
import com.brividex.seeyou.nproxy.SeeYou;

import java.util.ArrayList;

public class NavboxesFragment extends Fragment 
{
	/**
	 * Settings object loaded from the "Navboxes" group; loadList reads from it and saveList writes
	 * to it.
	 */
	XmlSettings _navboxes;
	NavboxesAdapterForCustomList adapter;
	DragSortListView lvNavBoxes;
	/**
	 * Backing list shared with the adapter, so changes made through the adapter and through this
	 * list are the same changes.
	 */
	private ArrayList<NavboxesListData> list = new ArrayList<NavboxesListData>();	
	/**
	 * The four arrays are parallel: index i in each one describes the same navbox. loadDefaultList
	 * fills them, and loadList relies on them being filled first.
	 */
	private String[] arrayNames;
	private String[] arrayUglyNames;
	private String[] arrayShNames;
	private int[] arrayEnabled;
	
	public static NavboxesFragment newInstance(int index) {
		NavboxesFragment f = new NavboxesFragment();
		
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Without a container there is nowhere to show the view, so none is created.
		if (container == null)
			return null;
		getActivity().setTitle(R.string.FlightParameters);
		
		return inflater.inflate(R.layout.settings_navboxes, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// The layout was inflated into the activity, so the view is looked up through the
		// activity.
		lvNavBoxes = (DragSortListView) getActivity().findViewById(R.id.lvNavboxes);
		_navboxes = new XmlSettings(SeeYou.GetSettings("Navboxes"));
		
		lvNavBoxes.setDropListener(onDrop);
		lvNavBoxes.setRemoveListener(onRemove);
	    lvNavBoxes.setOnItemClickListener(onItemClick);
	    LinearLayout footer = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.settings_navboxes_listview_footer, null);
	    // The footer is added before setAdapter because older ListView versions reject footers
	    // added after an adapter is set.
	    lvNavBoxes.addFooterView(footer);
	    
		// Fills the list with defaults and loads the arrays that the later loadList call in
		// onResume needs.
		loadDefaultList();
		adapter = new NavboxesAdapterForCustomList(getActivity(), R.layout.settings_navboxes_listview_item, list);
		lvNavBoxes.setAdapter(adapter);
	}

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() 
	{
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        {
        	// 'Reset Sort' button at the end of the list 
        	if (adapter == null || adapter.getCount() <= position){
        		resetSort();
        		return;
        	}
        	NavboxesListData d = adapter.getItem(position);
            // Flips the item's enabled flag; notifyDataSetChanged then redraws the checkbox and
            // the text colours.
            boolean newVal = !d.enabled;
            d.enabled = newVal;
            adapter.notifyDataSetChanged();
            list.get(position).enabled = newVal;
        }
    };
    
    private DropListener onDrop =
            new DropListener() {
                @Override
                public void drop(int from, int to) {
                        	// Moves an item by removing it and inserting it at the target index.
                        	// The adapter edits the shared list, so saveList sees the new order.
                        	NavboxesListData item = adapter.getItem(from);
                        	adapter.remove(item);
                        	adapter.insert(item, to);
                        	adapter.notifyDataSetChanged();
                }
            };
        
    private RemoveListener onRemove = 
    		new RemoveListener() {
    			public void remove(int which) {
    					// Deletes the row from the shared list, so saveList no longer writes that
    					// navbox's flag or its name in "Order".
    					adapter.remove(adapter.getItem(which));
    					adapter.notifyDataSetChanged();
    			}
    			
    		};
    
	private void resetSort()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.AreYouSure)+"?")
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // Rebuilds the shared list in place from the resource defaults. Nothing is
		        	   // stored until saveList runs in onPause.
		        	   loadDefaultList();
		        	   adapter.notifyDataSetChanged();
		           }

		           
		       })
		       .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    private void loadDefaultList()
    {
    	// Clears the list in place rather than replacing it, so the adapter keeps pointing at the
    	// same instance.
    	list.clear();
	    arrayNames = getResources().getStringArray(R.array.navboxess);
	    arrayUglyNames = getResources().getStringArray(R.array.ugly_navboxes);
	    arrayShNames = getResources().getStringArray(R.array.short_navboxes);
	    arrayEnabled = getResources().getIntArray(R.array.enabled_navboxes);
	    
	    // The other three arrays need at least as many entries as arrayNames. An enabled_navboxes
	    // value of 1 means enabled, and any other value means disabled.
	    for (int i = 0; i < arrayNames.length; i++){
	    	list.add(new NavboxesListData(arrayNames[i], arrayUglyNames[i], arrayShNames[i], arrayEnabled[i] == 1));
	    }
    }
    
    /**
     * One row: title is the full name shown, uglyName is the settings key and the token stored in
     * "Order", and shName is the short label shown.
     */
    public class NavboxesListData
    {
        public NavboxesListData() {}
        
        public NavboxesListData(String title, String uglyName, String shName, boolean enabled) {
                this.title = title;		// full name
                this.uglyName = uglyName;
                this.shName = shName;
                this.enabled = enabled;
        }
        
        public String title;
        public String uglyName;
        public String shName;
        public boolean enabled;
    }
    
   /**
    * Caches a row's views in the row's tag so recycled rows skip findViewById.
    */
   static class NavboxesListDataHolder 
   {
       TextView title;
       TextView tvShName;
       CheckBox enabled;
   }
    
   public class NavboxesAdapterForCustomList extends ArrayAdapter<NavboxesListData> 
   {
       Context context; 
       int layoutResourceId;   
       ArrayList<NavboxesListData> data = null;
       
       public NavboxesAdapterForCustomList(Context context, int layoutResourceId, ArrayList<NavboxesListData> data) {
           super(context, layoutResourceId, data);
           this.layoutResourceId = layoutResourceId;
           this.context = context;
           this.data = data;
       }
       
		@Override
	    public View getView(int position, View convertView, ViewGroup parent){
	  		View row = convertView;
	  		NavboxesListDataHolder holder = null;
	  		
	  		if (row == null){
	  			LayoutInflater inflater = LayoutInflater.from(context);
	  			row = inflater.inflate(R.layout.settings_navboxes_listview_item, null);
	  			
	  			holder = new NavboxesListDataHolder();
	  			holder.title = (TextView) row.findViewById(R.id.tvNavboxName);
	  			holder.tvShName = (TextView) row.findViewById(R.id.tvNavboxShort);
	  			holder.enabled = (CheckBox) row.findViewById(R.id.cbNavboxEnabled);
	  			
	  			row.setTag(holder);
	  		}else{
	  			holder = (NavboxesListDataHolder)row.getTag();
	  		}
	  		
	  		// Reads from `data`, which is the same list the adapter was built with.
	  		NavboxesListData item = data.get(position);
	  		
	  		holder.title.setText(item.title);
	  		holder.tvShName.setText(item.shName);
	  		holder.enabled.setChecked(item.enabled);
	  		// Enabled rows get a white title and a light-blue short name; disabled rows get gray
	  		// and dark gray.
	  		if (item.enabled){
	  			holder.title.setTextColor(Color.WHITE);
	  			holder.tvShName.setTextColor(getResources().getColor(R.color.LightLight_Blue));
	  		}else{
	  			holder.title.setTextColor(Color.GRAY);
	  			holder.tvShName.setTextColor(Color.DKGRAY);
	  		}
	  		
	  		return row;
	  	}
   }
   
    private void saveList()
    {
    	// Nothing is saved if the adapter was never created.
    	if (adapter == null)
    		return;
    	
    	StringBuilder order_list = new StringBuilder("");
    	
    	// For each item, the uglyName key is stored as "1" or "0". The names are also joined with
    	// commas in list order, so three items x, y and z give "x,y,z".
    	for (int i = 0; i < adapter.getCount(); i++){
    		NavboxesListData d = adapter.getItem(i);
    		String uglyName = d.uglyName;
    		_navboxes.setValue(uglyName, d.enabled ? "1" : "0");
    		order_list.append(uglyName);
    		
    		if (i < adapter.getCount() - 1){
    			order_list.append(",");
    		}
    	}
    	
    	_navboxes.setValue("Order", order_list.toString());
    	
    	// saveSetting's result is passed to showErrorToast so that a failed save can be reported.
    	SeeYouActivity.showErrorToast(getActivity(), _navboxes.saveSetting("Navboxes"));
    }
    
    private void loadList()
    {
    	// Splits the stored order on commas; the result has one token per saved navbox.
    	String[] order_list = _navboxes.getValue("Order").split("[,]");
    	
    	// An order with fewer tokens than there are default navboxes is not applied.
    	if (order_list.length < arrayNames.length)
    		return; // stored order is incomplete; keep the current list
    	
    	list.clear();
    	
    	// For each stored token in order, the matching default entry is found by uglyName and
    	// added. With a stored order "b,a" and default keys a and b, the list becomes b then a. A
    	// navbox is enabled unless its stored value is exactly "0".
    	for (int i = 0; i < arrayNames.length; i++){
    		for (int j = 0; j < arrayNames.length; j++){
    			if (order_list[i].equals(arrayUglyNames[j])){
    				list.add(new NavboxesListData(arrayNames[j], arrayUglyNames[j], arrayShNames[j], !_navboxes.getValue(arrayUglyNames[j]).equals("0")));
    				break;
    			}
    		}
    	}
    	
    	// The list was changed directly, so the adapter has to be told to redraw.
    	adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// Runs after onActivityCreated, so the arrays and the adapter already exist.
    	loadList();
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	// Storing the state on every pause means reorders, toggles and resets made in this screen
    	// are kept.
    	saveList();
    }
}
