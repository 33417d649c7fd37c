/*
 * Lists four sources a file can be opened from (device, cloud, cloud cache and URL) and opens the
 * chosen one. On extra-large screens the choice is shown in place by swapping a fragment into
 * flOpenAs. Otherwise FilesOpenActivity is started for a result, and on RESULT_OK the result is
 * passed up and the host activity finishes. The cloud row first goes through
 * SeeYouActivity.isNetAllowed, whose dialog callback stores DownloadData = "3" and retries.
 * dualPane, lvOpen and curPosition are static, so every instance shares them.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.seeyou.nproxy.SeeYou;

import java.util.ArrayList;

public class FilesAddMainFragment extends Fragment {
	public static boolean dualPane;
	static ListView lvOpen;
	/**
	 * Last chosen source index, saved as "curChoice" so that a recreated fragment restores it.
	 */
	public static int curPosition=0;
	
	public static FilesAddMainFragment newInstance(){
		FilesAddMainFragment f = new FilesAddMainFragment();
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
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

		getActivity().setTitle(R.string.Open);
		return inflater.inflate(R.layout.files_open_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		lvOpen = (ListView)getActivity().findViewById(R.id.lvFilesOpenMain);
		// A transparent cache hint stops the list from painting a solid background behind rows
		// while scrolling.
		lvOpen.setCacheColorHint(Color.argb(0, 0, 0, 0));
		View openAsframe = getActivity().findViewById(R.id.flOpenAs);
		dualPane = openAsframe != null && openAsframe.getVisibility() == View.VISIBLE;
	    
		dualPane = SeeYouActivity.isExtraLargeScreen(getActivity());
		
	    
		if (savedInstanceState != null) {
			curPosition = savedInstanceState.getInt("curChoice", 0);
		}

		// The current choice is shown automatically only on first creation in dual pane. Because
		// curPosition is static, it may still hold an earlier instance's choice. After recreation
		// no transaction is made here.
		if (savedInstanceState==null){
	    	if (dualPane){
	    		lvOpen.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		        // Make sure our UI is in the correct state.
		        showDetails(curPosition);
			}
	    }

		loadMainList();
	}
	
	/**
	 * Binds each row's name and greys it out when disabled. Taps on enabled rows go to showDetails
	 * with the row position, which is also the source index.
	 */
	public class OpenMainAdapter extends ArrayAdapter<OpenMainData> { 

		Context context; 
		int layoutResourceId;    
		ArrayList<OpenMainData> data = null; 

		public OpenMainAdapter(Context context, int layoutResourceId, ArrayList<OpenMainData> data) { 
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId; 
			this.context = context; 
			this.data = data; 
		} 

		@Override 
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView; 
			OpenMainDataHolder holder = null;
			final OpenMainData item = data.get(position);
			
			if(convertView == null) { 
				LayoutInflater inflater = LayoutInflater.from(context); 
				row = inflater.inflate(R.layout.open_main_list_item, null); 

				holder = new OpenMainDataHolder(); 
				
				holder.tvName = (TextView)row.findViewById(R.id.tvOpenMainName); 
				holder.llClick = (LinearLayout)row.findViewById(R.id.llOpenMainElement); 

				row.setTag(holder); 
			} else { 
				holder = (OpenMainDataHolder)row.getTag();  
			} 

			holder.tvName.setText(item.name);
			
			if (item.enabled)
				holder.tvName.setTextColor(getResources().getColor(R.color.White));
			else
				holder.tvName.setTextColor(getResources().getColor(R.color.DkGray));
			
			holder.llClick.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.enabled)
						showDetails(position);
				}
			});
			
			return row; 
		}
	}

	class OpenMainDataHolder { 
		public TextView tvName;
		public LinearLayout llClick;  
	}
	
	class OpenMainData { 
		public String name;
		public boolean enabled;  

		public OpenMainData(String name, boolean enabled) { 
			this.name = name; 
			this.enabled = enabled; 
		} 
	}
	
	/**
	 * Runs when the user accepts the network prompt. It stores "3" under DownloadData, saves the
	 * Cloud block, closes the dialog and retries the cloud row.
	 */
	DialogInterface.OnClickListener onNetAllowedListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {			
			XmlSettings cloud = new XmlSettings(SeeYou.GetSettings("Cloud"));
			cloud.setValue("DownloadData","3");
			cloud.saveSetting("Cloud");
			
			dialog.cancel();
			showDetails(1);
		}
	};
	
	/**
	 * The row order defines the indexes showDetails switches on: 0 device, 1 cloud, 2 cloud cache,
	 * 3 URL.
	 */
	private void loadMainList(){
		ArrayList<OpenMainData> data = new ArrayList<FilesAddMainFragment.OpenMainData>();

		// The device row is enabled only with mounted external storage. It is always listed, so
		// each row's position is the index showDetails expects.
		String tabphone= getString(R.string.From)+" "+getString(R.string.Phone);
		
		// Only the wording differs between phone and tablet.
		if (SeeYouActivity.isTablet(getActivity()))
			tabphone = getString(R.string.From)+" "+getString(R.string.Tablet);
		
		data.add(new OpenMainData(tabphone,Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)));
		
		data.add(new OpenMainData(getString(R.string.From)+" "+getString(R.string.Cloud),true));
		data.add(new OpenMainData(getString(R.string.From)+" "+getString(R.string.CloudCache),true));
		data.add(new OpenMainData(getString(R.string.From)+" "+getString(R.string.URL),true));
		
		OpenMainAdapter adapter = new OpenMainAdapter(
				getActivity(), R.layout.open_main_list_item,
				data);
		lvOpen.setAdapter(adapter);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curChoice", curPosition);
	}
	
	/**
	 * The index is recorded first, so it is saved even when the cloud check blocks. netAvailable
	 * comes from isNetAllowed only for index 1 and stays true for every other index. In dual pane
	 * the row is checked even when no cloud fragment follows. Indexes 0 and 2 both use
	 * FilesOpenLocalFragment, told apart by the index passed in, and any index above 3 changes
	 * only the highlight.
	 */
	void showDetails(int index){
		curPosition = index;
		boolean netAvailable = true;
		
		if (index == 1)
			netAvailable = SeeYouActivity.isNetAllowed(getActivity(),onNetAllowedListener);
		
	    if (dualPane) {
	        // We can display everything in-place with fragments, so update
	        // the list to highlight the selected item and show the data.
	        lvOpen.setItemChecked(index, true);
	        
	        if (index == 0){
	        	FilesOpenLocalFragment fragment = FilesOpenLocalFragment.newInstance(index);
	        	// replace swaps out whichever source fragment was in flOpenAs, and commit
	        	// schedules the swap rather than running it at once.
	        	FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
				t.replace(R.id.flOpenAs, fragment);						
				t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				t.commit();				
	        }
	        else
	        if (index == 1){
	        	if (netAvailable){
		        	FilesOpenCloudFragment fragment = FilesOpenCloudFragment.newInstance(index);
		        	FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
					t.replace(R.id.flOpenAs, fragment);						
					t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					t.commit();
	        	}
	        } 
	        else
	        if (index == 2){
	        	FilesOpenLocalFragment fragment = FilesOpenLocalFragment.newInstance(index);
	        	FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
				t.replace(R.id.flOpenAs, fragment);						
				t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				t.commit();
	        }	   
	        else
	        if (index == 3){
	        	FilesOpenUrlFragment fragment = FilesOpenUrlFragment.newInstance(index);
	        	FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
				t.replace(R.id.flOpenAs, fragment);						
				t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				t.commit();
	        }	   
	    }
	    else if (netAvailable){
	        // Otherwise launch a new activity that shows the selected source.
	        Intent intent = new Intent();
	        intent.setClass(getActivity(),FilesAddActivity.FilesOpenActivity.class);
	        intent.putExtra("index", index);
	        // Request code 1 is the one onActivityResult checks for.
	        startActivityForResult(intent,1);
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from request 1 is forwarded: the host activity takes the same
		// data as its own result and closes. Other results leave this list open.
		if (requestCode==1 && resultCode==Activity.RESULT_OK){
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
