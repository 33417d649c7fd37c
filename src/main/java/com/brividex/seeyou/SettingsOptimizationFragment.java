/*
 * Shows a checklist of flight-optimization groups and stores which ones are enabled.
 * onActivityCreated finds the list, adds a footer row and calls loadOptims. loadOptims builds one
 * Optims per optimization_group element from SeeYou and takes each enabled flag from the stored
 * "Optimizations" string. Tapping a row toggles its flag, and tapping the footer re-enables every
 * row after a confirmation. onPause writes the flags back as "name=1|name=0", and also calls
 * SeeYou.SaveSettings when the activity was started with a true "started_from_optimization_act"
 * extra.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brividex.nuilibs.XmlFunctions;
import com.brividex.seeyou.nproxy.SeeYou;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingsOptimizationFragment extends Fragment {
    /**
     * Created in loadOptims and written back by saveList, so it stays null until onActivityCreated
     * has run.
     */
    XmlSettings _optims;

    /**
     * The index goes into the arguments bundle so it survives fragment recreation; getShownIndex
     * reads it back and gives 0 when the key is absent.
     */
    public static SettingsOptimizationFragment newInstance(int index) {
        SettingsOptimizationFragment f = new SettingsOptimizationFragment();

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
            // No containing frame, so there is no view hierarchy to create.
            return null;
        }
        
        getActivity().setTitle(R.string.Optimization);

        View v = inflater.inflate(R.layout.settings_optimization, container, false);
        return v;
    }

    ListView lvOptims;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// This looks the list up in the activity's hierarchy, which works because by
    	// onActivityCreated the view from onCreateView is attached.
    	lvOptims = (ListView)getActivity().findViewById(R.id.lvSettingsOptimization);
    	lvOptims.setOnItemClickListener(onItemClickListener);
    	
    	LinearLayout ll = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.settings_optimization_listview_footer, null);
    	// The footer is added before loadOptims calls setAdapter, the order older ListView
    	// versions require.
    	lvOptims.addFooterView(ll);
    	
    	loadOptims();
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The footer sits after the last item, so its position equals getCount(): with 4
			// groups, positions 0–3 are rows and 4 is the footer.
			if (position >= adapter.getCount()) {
				// footer clicked - ask to restore defaults
				setDefaults();
			} else {
				// check/uncheck
				Optims o = adapter.getItem(position);
				// getView sets each checkbox only from Optims.enabled, so the toggle shows after
				// notifyDataSetChanged.
				o.enabled = !o.enabled;
				
				listData.get(position).enabled = o.enabled;
				
				adapter.notifyDataSetChanged();				
			}				
		}
		
	};

	private void setDefaults() {
		//ask yes/no
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Because the dialog is not cancelable, only Yes or No closes it.
		builder.setMessage(getString(R.string.AreYouSure) + "?")
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					//put defaults back
					for (int i = 0; i < adapter.getCount(); i++) {
						Optims o = adapter.getItem(i);
						o.enabled = true;
					}
					
					adapter.notifyDataSetChanged();
				}
			})
		       .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}

    ArrayList<Optims> listData;
	OptimsAdapter adapter;
	
	private void saveList() {
		StringBuilder sb = new StringBuilder("");
		// Builds pipe-joined entries with no trailing divider; group A enabled and B disabled give
		// "A=1|B=0", the format loadOptims splits again.
		for (int i = 0; i < adapter.getCount(); i++) {
			Optims o = adapter.getItem(i);
			int enabled = o.enabled ? 1 : 0;
			String divider = "|";
			if (i == adapter.getCount() - 1) {
				divider = "";
			}
			sb.append(o.name + "=" + String.valueOf(enabled) + divider);
		}
		
		_optims.setValue("Optimizations", sb.toString());
	}
	
	@Override
	public void onPause() {
		// Saving before super.onPause writes the edits each time the fragment leaves the
		// foreground.
		save();
		
		super.onPause();
	}
	
	private void save() {
		saveList();
		
		SeeYouActivity.showErrorToast(getActivity(), _optims.saveSetting("Optimizations"));
		
		// The extra must be present and true; only then are the settings also saved through
		// SeeYou.SaveSettings.
		if (getActivity().getIntent().hasExtra("started_from_optimization_act") 
				&& getActivity().getIntent().getExtras().getBoolean("started_from_optimization_act")) {
			SeeYou.SaveSettings();
		}		
	}

	private void loadOptims() {
		String res = SeeYou.GetSettings("Optimizations");
		_optims = new XmlSettings(res);
		
		// The "[|]" class is needed because a bare "|" regex matches the empty string. An empty
		// stored value yields [""], which matches no group, so every group starts enabled.
		String[] entries = _optims.getValue("Optimizations").split("[|]");
		
		listData = new ArrayList<Optims>();
		// One row per optimization_group element, in document order. Its name is the key in the
		// stored string and its caption is the shown text.
		NodeList optimGroups = XmlFunctions.XMLfromString(SeeYou.GetFlightOptimizationGroups()).getElementsByTagName("optimization_group");
		for (int i = 0; i < optimGroups.getLength(); i++) {
			Node optGroup = optimGroups.item(i);
			
			Optims o = new Optims();
			o.name = XmlOptimizations.getAttribute(optGroup, "name", i);
			o.caption = XmlOptimizations.getAttribute(optGroup, "caption", i);
			o.enabled = isOptimizationGroupEnabled(entries, o.name);
			
			listData.add(o);
		}
		
		
		// The adapter wraps listData itself, so adapter.getItem(i) and listData.get(i) are the
		// same object.
		adapter = new OptimsAdapter(getActivity(), R.layout.settings_optimization_listview_item, listData);
		lvOptims.setAdapter(adapter);
	}
	
	/**
	 * Checks if given optimization group is enabled
	 * @param entries	String array expected in format OPTIMIZATIONGROUP_NAME=[0|1]. Array is created with string.split("[|]") 
	 * @param name	Group name to check
	 * @return		value of the first matching NAME=VALUE entry; true if there is none
	 */
	public static boolean isOptimizationGroupEnabled(String[] entries, String name) {
		if (entries != null) {
			for (int j = 0; j < entries.length; j++) {
				// Only an entry named exactly name matches, so "Alt" does not match "Alt2=0".
				// Entries are tried in array order and the first usable one decides.
				if (entries[j].startsWith(name + "=")) {
					// An entry needs exactly two parts. "A=1" gives true and "A=0" gives false.
					// "A=" splits to just ["A"] and "A=1=2" to three parts, so both are skipped
					// and a later entry or the final true decides.
					String[] parts = entries[j].split("[=]");
					if (parts.length == 2) {
						return parts[1].equals("1");
					}
				}
			}
		}
		
		return true;
	}

	/**
	 * A row model: name is the storage key, caption is displayed, and enabled changes on clicks
	 * and on restore.
	 */
	class Optims {
		String name, caption;
		boolean enabled;
		
		public Optims() {}
		public Optims(String name, String caption, boolean enabled) {
			this.name = name;
			this.caption = caption;
			this.enabled = enabled;
		}
	}
	
	/**
	 * Kept in each row's tag so the child views are looked up only once per row view.
	 */
	static class OptimDataHolder {
		TextView tvName;
		CheckBox cbEnabled;
	}
	
	public class OptimsAdapter extends ArrayAdapter<Optims> {

		Context context;
		int layoutResourceId;
		ArrayList<Optims> data = null;
		
		public OptimsAdapter(Context context, int layoutResourceId, ArrayList<Optims> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OptimDataHolder holder = null;
			
			// A new row is inflated and its holder cached; a recycled row reuses the holder from
			// its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.settings_optimization_listview_item, null);
				
				holder = new OptimDataHolder();
				holder.tvName = (TextView)convertView.findViewById(R.id.tvSettingsOptimName);
				holder.cbEnabled = (CheckBox)convertView.findViewById(R.id.cbSettingsOptimEnabled);
				
				convertView.setTag(holder);
			} else {
				holder = (OptimDataHolder)convertView.getTag();
			}
			
			Optims data = this.data.get(position);
			holder.tvName.setText(data.caption);
			// The checkbox is set on every bind because a recycled row still shows its previous
			// item's state.
			holder.cbEnabled.setChecked(data.enabled);
			
			return convertView;
		}
		
	}
}
