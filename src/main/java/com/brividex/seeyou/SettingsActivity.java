/*
 * Builds the settings screen: a list of nine categories, each with an icon and a title, plus a
 * feedback link as its footer. Picking a category either swaps that category's fragment into the
 * details frame beside the list on extra-large screens, or starts DetailsActivity, which hosts the
 * same fragment full screen. The chosen position lives in the static curCheckPosition, which the
 * list fragment sets, saves with instance state and restores, and which is reset to 0 only when
 * the activity finishes. The order of listData, the switch in showDetails and the switch in
 * DetailsActivity must stay in step. Settings are handed to SeeYou.SaveSettings whenever the
 * activity is destroyed.
 */
package com.brividex.seeyou;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.seeyou.nproxy.SeeYou;

public class SettingsActivity extends ActionBarActivity {
	/**
	 * Static so the selection outlives a recreated activity and fragment; it is an index into
	 * listData from 0 to 8, and 0 selects the first entry.
	 */
	public static int curCheckPosition = 0;
	
	/**
	 * Name of the SharedPreferences file; the cloud account screen reads and writes its account
	 * fields here too.
	 */
	public static final String PREFS = "SeeYou_Prefs";
	
	static {
		// Runs when the class is initialised, so the native library is loaded before any instance
		// of this activity exists.
		System.loadLibrary("SeeYou");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// MainSettingsFragment later searches this activity's views for R.id.details.
		setContentView(R.layout.settings);
		
    }
	
	@Override
	protected void onStart() {
		// Shows the up arrow; a tap on it reaches onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.onStart();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   // The up arrow behaves like the back key and closes this screen; the item is still passed
	   // to the superclass afterwards.
	   if(android.R.id.home == item.getItemId()) {
		   onBackPressed();
	   }
	   return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {		
		// Runs on every destroy, including one caused only by rotation, so settings are written
		// whenever this instance goes away.
		SeeYou.SaveSettings();
		
		// isFinishing is false when the activity is only being recreated, so the selection
		// survives rotation but starts again at the first entry the next time the screen is
		// opened.
		if(isFinishing())
			SettingsActivity.curCheckPosition=0;
		
		super.onDestroy();
	}
	
/**
 * Shows the category list, decides between single and dual pane, and routes every selection
 * through showDetails.
 */
public static class MainSettingsFragment extends ListFragment {
		
		/**
		 * True when details are shown beside the list rather than in a separate activity.
		 */
		boolean mDualPane;
		SettingsAdapterForCustomList adapter;
		
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        
	        final Resources r = getActivity().getResources();
	        final SettingsListData[] listData;
	        
	        // This order fixes the indices used by both switches: 0 is track colour, 1 display, 2
	        // flight parameters, and so on up to 8 for about. Adding or moving an entry means
	        // changing showDetails and DetailsActivity as well.
	        listData =	new SettingsListData[]{
	                new SettingsListData(R.drawable.brush3, r.getString(R.string.TrackColor)),
	                new SettingsListData(R.drawable.ic_menu_display, r.getString(R.string.Display)),
	                new SettingsListData(R.drawable.ic_menu_navboxes, r.getString(R.string.FlightParameters)),
	                new SettingsListData(R.drawable.ic_menu_units, r.getString(R.string.Units)),
	                new SettingsListData(R.drawable.ic_menu_colorapp, r.getString(R.string.ColorsAndAppearance)),
	                new SettingsListData(R.drawable.ic_menu_misc, r.getString(R.string.DataConnection)),
	                new SettingsListData(R.drawable.ic_menu_optimization, getString(R.string.Optimization)),
	                new SettingsListData(R.drawable.ic_menu_archive, r.getString(R.string.Files)),
	                new SettingsListData(R.drawable.ic_menu_about, r.getString(R.string.About))
	        };
	        
	        // A colour hint with all four channels at 0 is fully transparent, so the list does not
	        // paint a solid background while scrolling.
	        getListView().setCacheColorHint(Color.argb(0, 0, 0, 0));
	        
	        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	TextView footerView = (TextView)inflater.inflate(R.layout.settings_feedback_footer, null, false);
        	// Without LinkMovementMethod the link would be drawn but would not respond to taps.
        	footerView.setMovementMethod(LinkMovementMethod.getInstance());
        	footerView.setText(Html.fromHtml("<a href=\"http://www.app-vendor.example/app-feedback/\">"+getString(R.string.Feedback)+"</a>"));
        	// The footer takes the position after the last adapter item, here 9; the click
        	// listener relies on that to tell it apart from the categories.
        	getListView().addFooterView(footerView);
	        
	        // Populate list with our array of titles.
	        adapter = new SettingsAdapterForCustomList(
	                getActivity().getApplicationContext(), R.layout.settings_listview_item, listData);
	        setListAdapter(adapter);
	        
	        // Row clicks go through onItemClickListener, which drops clicks on the footer.
	        getListView().setOnItemClickListener(onItemClickListener);
	         
	        // Check to see if we have a frame in which to embed the details
	        // fragment directly in the containing UI.
	        View detailsFrame = getActivity().findViewById(R.id.details);
	        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
	        
	        // This result decides the mode: true makes selections replace the fragment in
	        // R.id.details, false makes each selection start DetailsActivity.
	        mDualPane = SeeYouActivity.isExtraLargeScreen(getActivity());
	        	        
	        // An index_to_show extra lets the caller open the screen on a given category; hasExtra
	        // ensures getExtras is not null here.
	        if(getActivity().getIntent().hasExtra("index_to_show"))
	        	curCheckPosition = getActivity().getIntent().getExtras().getInt("index_to_show", 0);
	         
	        // Saved state is read after the intent extra, so it wins: opened with index_to_show 3
	        // and rotated after choosing 5, the list comes back on 5.
	        if (savedInstanceState != null) {
	            // Restore last state for checked position.
	            curCheckPosition = savedInstanceState.getInt("curChoice", 0);
	        }
	         
	        // Only in dual pane is the current entry opened at once; in single pane nothing opens
	        // until a row is clicked, so creation never starts DetailsActivity.
	        if (mDualPane) {
	            // In dual-pane mode, the list view highlights the selected item.
	            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	            // Make sure our UI is in the correct state.
	            showDetails(curCheckPosition);
	        }
	    }
	    
	    @Override
	    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        // Saved under curChoice, the key read back in onActivityCreated.
	        outState.putInt("curChoice", curCheckPosition);
	    }
	    
	    /**
	     * Kept as a field of the fragment so the listener can reach adapter and showDetails.
	     */
	    AdapterView.OnItemClickListener onItemClickListener =
	    		new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						// Ignore clicks on the footer
						if(position<adapter.getCount())
							showDetails(position);						
					}
				};

	    
	    /**
	     * Helper function to show the details of a selected item, either by
	     * displaying a fragment in-place in the current UI, or starting a
	     * whole new activity in which it is displayed.
	     */
	    void showDetails(int index) {
	        // Recorded before either branch, so onSaveInstanceState and a later recreation see the
	        // new choice in both modes.
	        curCheckPosition = index;
	        
	        if (mDualPane) {
	            // We can display everything in-place with fragments, so update
	            // the list to highlight the selected item and show the data.
	            getListView().setItemChecked(index, true);
	             
	            // Replace the details fragment with the one for the selected item.
	            switch(index)
	            {	
	            // Cases 0–8 follow the order of listData. Another index only changes the
	            // highlight and leaves the details frame as it is.
	            case 0:	            		
	            	// Each case builds its fragment with newInstance(index) and replaces whatever
	            	// sits in R.id.details, with a fade; only the fragment class differs between
	            	// cases.
	            	ColorFragment cf = ColorFragment.newInstance(index);
		             
		            // Execute a transaction, replacing any existing fragment
		            // with this one inside the frame.
		            FragmentTransaction fc = getActivity().getSupportFragmentManager().beginTransaction();
		            fc.replace(R.id.details, cf);
		            fc.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		            // commit schedules the swap on the main thread rather than running it at once.
		            fc.commit();
		            break;
	        	
	            case 1:	            		
	            	DisplayFragment df = DisplayFragment.newInstance(index);
		             
		            // Execute a transaction, replacing any existing fragment
		            // with this one inside the frame.
		            FragmentTransaction fd = getActivity().getSupportFragmentManager().beginTransaction();
		            fd.replace(R.id.details, df);
		            fd.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		            fd.commit();
		            break;
	            	
	            case 2:	            		
	            	NavboxesFragment nf = NavboxesFragment.newInstance(index);
		             
		            // Execute a transaction, replacing any existing fragment
		            // with this one inside the frame.
		            FragmentTransaction fnbox = getActivity().getSupportFragmentManager().beginTransaction();
		            fnbox.replace(R.id.details, nf);
		            fnbox.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		            fnbox.commit();
		            break;
	            	
	            case 3:	            		
	            	UnitsFragment uf = UnitsFragment.newInstance(index);
		             
		            // Execute a transaction, replacing any existing fragment
		            // with this one inside the frame.
		            FragmentTransaction fu = getActivity().getSupportFragmentManager().beginTransaction();
		            fu.replace(R.id.details, uf);
		            fu.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		            fu.commit();
		            break;
	            	
	            case 4:	            		
	            	ColorsAppFragment caf = ColorsAppFragment.newInstance(index);
		             
		            // Execute a transaction, replacing any existing fragment
		            // with this one inside the frame.
		            FragmentTransaction fca = getActivity().getSupportFragmentManager().beginTransaction();
		            fca.replace(R.id.details, caf);
		            fca.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		            fca.commit();
		            break;
	            	
	            case 5:	            		
	            	DataConFragment dcf = DataConFragment.newInstance(index);
		             
		            // Execute a transaction, replacing any existing fragment
		            // with this one inside the frame.
		            FragmentTransaction fdc = getActivity().getSupportFragmentManager().beginTransaction();
		            fdc.replace(R.id.details, dcf);
		            fdc.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		            fdc.commit();
		            break;
	            
	            case 6:	            		
	            	SettingsOptimizationFragment sof = SettingsOptimizationFragment.newInstance(index);
		             
		            // Execute a transaction, replacing any existing fragment
		            // with this one inside the frame.
		            FragmentTransaction fso = getActivity().getSupportFragmentManager().beginTransaction();
		            fso.replace(R.id.details, sof);
		            fso.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		            fso.commit();
		            break;	
	            	
	            case 7:	            		
	            	FilesFragment ff = FilesFragment.newInstance(index);
		             
		            // Execute a transaction, replacing any existing fragment
		            // with this one inside the frame.
		            FragmentTransaction ffi = getActivity().getSupportFragmentManager().beginTransaction();
		            ffi.replace(R.id.details, ff);
		            ffi.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		            ffi.commit();
		            break;
	            	
	            
	            case 8:	            		
	            	AboutFragment af = AboutFragment.newInstance(index);
		             
		            // Execute a transaction, replacing any existing fragment
		            // with this one inside the frame.
		            FragmentTransaction fa = getActivity().getSupportFragmentManager().beginTransaction();
		            fa.replace(R.id.details, af);
		            fa.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		            fa.commit();
		            break;

	            }
	            
	            
	        } else {
	            // Otherwise we need to launch a new activity to display
	            // the details fragment of the selected item.
	            Intent intent = new Intent();
	            // DetailsActivity receives the position as the index extra and picks the same
	            // fragment class with its own switch.
	            intent.setClass(getActivity(), DetailsActivity.class);
	            intent.putExtra("index", index);
	            startActivity(intent);
	        }
	    }
	    
	}

	/**
	 * Keeps a row's child views once they are found, so a recycled row skips findViewById.
	 */
	static class SettingsListDataHolder
	{
		TextView tvTitle;
		ImageView icon;
	}
	
	/**
	 * Fills each list row with the title and icon of the SettingsListData at that position.
	 */
	public static class SettingsAdapterForCustomList extends ArrayAdapter<SettingsListData>
	{
		Context context;
		int layoutResourceId;
		
		/**
		 * The same array handed to the superclass; getView reads from it directly by position.
		 */
		SettingsListData data[] = null;
		
		public SettingsAdapterForCustomList(Context context, int layoutResourceId, SettingsListData[] data)
		{
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}
		
		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			// convertView is a recycled row from the ListView, or null when a new row has to be
			// built.
			View row = convertView;
			SettingsListDataHolder holder = null;
			
			if(row == null)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				row = inflater.inflate(R.layout.settings_listview_item, null);	
						
				holder = new SettingsListDataHolder();
				holder.tvTitle = (TextView)row.findViewById(R.id.textViewSettingName);
				holder.icon=(ImageView)row.findViewById(R.id.imageViewSettingIcon);
				// The holder is stored as the row's tag so a later reuse of this row can fetch its
				// views.
				row.setTag(holder);
			}
			else
			{
				holder = (SettingsListDataHolder)row.getTag();				
			}
					
			// position runs from 0 to data.length - 1; the ListView handles the footer itself and
			// never asks this adapter for it.
			SettingsListData item = data[position];
			holder.tvTitle.setText(item.title);
			holder.icon.setImageResource(item.icon);
			
			return row;			
		}
	}
	
	/**
	 * Single-pane host that shows one settings category full screen, chosen by the index extra.
	 */
	public static class DetailsActivity extends ActionBarActivity {

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        // Get the current index from the bundle.
	        int index = getIntent().getExtras().getInt("index", 0);
	        
	        // After recreation the fragment manager restores the fragment added earlier, so adding
	        // only on first creation avoids two copies stacked in the content view.
	        if (savedInstanceState == null) {
	            // During initial setup, plug in the details fragment.
		            switch(index)
		            {	
		            // Indices match the listData order in MainSettingsFragment; an index outside 0
		            // to 8 adds no fragment and leaves the screen empty.
		            case 0:	            		
		            	ColorFragment cf = new ColorFragment();		             
		                // The fragment receives all of the intent's extras as its arguments, index
		                // included.
		                cf.setArguments(getIntent().getExtras());	                 
		                // Added straight into android.R.id.content, so the activity needs no
		                // layout of its own.
		                getSupportFragmentManager().beginTransaction().add(android.R.id.content, cf).commit();
		                break;
		    	
		            case 1:	            		
		            	DisplayFragment df = new DisplayFragment();		             
		                df.setArguments(getIntent().getExtras());	                 
		                getSupportFragmentManager().beginTransaction().add(android.R.id.content, df).commit();
		                break;
		    	
		            case 2:	            		
		            	NavboxesFragment nf = new NavboxesFragment();		             
		                nf.setArguments(getIntent().getExtras());	                 
		                getSupportFragmentManager().beginTransaction().add(android.R.id.content, nf).commit();
		                break;
		    	
		            case 3:	            		
		            	UnitsFragment uf = new UnitsFragment();		             
		                uf.setArguments(getIntent().getExtras());	                 
		                getSupportFragmentManager().beginTransaction().add(android.R.id.content, uf).commit();
		                break;
		    	
		            case 4:	            		
		            	ColorsAppFragment caf = new ColorsAppFragment();		             
		                caf.setArguments(getIntent().getExtras());	                 
		                getSupportFragmentManager().beginTransaction().add(android.R.id.content, caf).commit();
		                break;
		    	
		            case 5:	            		
		            	DataConFragment dcf = new DataConFragment();		             
		                dcf.setArguments(getIntent().getExtras());	                 
		                getSupportFragmentManager().beginTransaction().add(android.R.id.content, dcf).commit();
		                break;
		                
		            case 6:	            		
		            	SettingsOptimizationFragment sof = new SettingsOptimizationFragment();		             
		                sof.setArguments(getIntent().getExtras());	                 
		                getSupportFragmentManager().beginTransaction().add(android.R.id.content, sof).commit();
		                break;	
		                
		            case 7:	            		
		            	FilesFragment ff = new FilesFragment();		             
		                ff.setArguments(getIntent().getExtras());	                 
		                getSupportFragmentManager().beginTransaction().add(android.R.id.content, ff).commit();
		                break;
		    	
		    	
		            case 8:	            		
		            	AboutFragment af = new AboutFragment();		             
		                af.setArguments(getIntent().getExtras());	                 
		                getSupportFragmentManager().beginTransaction().add(android.R.id.content, af).commit();
		                break;
	                
		            }
	        }
	    }
	    
	    @Override
		protected void onStart() {
			// Same up-arrow handling as the outer activity; home returns to the list.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			super.onStart();
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		   if(android.R.id.home == item.getItemId()) {
			   onBackPressed();
		   }
		   return super.onOptionsItemSelected(item);
		}
	}
	
}
