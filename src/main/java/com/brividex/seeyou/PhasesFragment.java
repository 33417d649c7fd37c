/*
 * Shows the phases of a flight, read from the statistics XML, as an expandable list, with two
 * small expandable lists above it that pick the sort field and the ascending/descending order. On
 * first creation loadSorting builds the two sort adapters and then a LoadPhases task runs. The
 * task parses and sorts the phases off the UI thread, turns them into group and child rows, and
 * then installs the result adapter and resizes the lists. Both sort choices live only in the group
 * value of each sort adapter, so those adapters must exist before any load starts. Each sort
 * change resets or toggles that state and starts a fresh load.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.brividex.nuilibs.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhasesFragment extends Fragment {
	
	/**
	 * Cached in onActivityCreated; the background task and the sort code use it for strings and
	 * contexts.
	 */
	Activity activity;
	
	/**
	 * Static, so these views and the adapters below outlive a single fragment instance.
	 */
	static ExpandableListView elvPhases, elvSortBy, elvSortType;
	
	/**
	 * Option labels whose indices double as column indices. Index a labels child row a, and
	 * indices 1 and 6 to 10 are the sort choices.
	 */
	static String[] phases_texts;
	
	LoadPhases loadTask;

	static PhasesExListAdapter sortByAdapter, sortTypeAdapter, adapter;
	
	/**
	 * Set true from onPreExecute until onPostExecute finishes, including when the fragment is no
	 * longer attached.
	 */
	public static boolean loading;
	int sortIndex = 1; //0 phase, 1 start_time, 2 end_time, 3 duration
	
	LinearLayout llTabs;
	
	TextView tvTabStat, tvTabTask;
	
	static ScrollView svPhases;
	
	/**
	 * Decides which container the tabs replace and whether the statistics tab is shown.
	 */
	static boolean dualPane;
	
	public static PhasesFragment newInstance() {
		return new PhasesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (container == null) {
			return null;
		}
		
		getActivity().setTitle(R.string.Phases);
		
		return inflater.inflate(R.layout.statistics_phases, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		dualPane = StatisticsActivity.isDualPane(getActivity());
		
		phases_texts = getResources().getStringArray(R.array.phases_array);
		
		activity = getActivity();
		
		tvTabStat = (TextView) activity.findViewById(R.id.tvPhaTabStatistics);
		tvTabTask = (TextView) activity.findViewById(R.id.tvPhaTabTask);
		
		llTabs = (LinearLayout) activity.findViewById(R.id.llPhasesTabs);
		
		elvPhases = (ExpandableListView) activity.findViewById(R.id.elvPhases);
		svPhases = (ScrollView) activity.findViewById(R.id.scrollViewPhases);
		
		elvSortBy = (ExpandableListView) activity.findViewById(R.id.elvSortBy);
		elvSortType = (ExpandableListView) activity.findViewById(R.id.elvSortType);
		
		elvPhases.setOnGroupCollapseListener(onGroupCollapseListener);
		elvSortBy.setOnGroupCollapseListener(onGroupCollapseListener);
		elvSortType.setOnGroupCollapseListener(onGroupCollapseListener);
		elvPhases.setOnGroupExpandListener(onGroupExpandListener);
		elvSortBy.setOnGroupExpandListener(onGroupExpandListener);
		elvSortType.setOnGroupExpandListener(onGroupExpandListener);
		elvSortBy.setOnChildClickListener(onSortByChildClickListener);
		elvSortType.setOnGroupClickListener(onSortTypeGroupClickListener);
		
		tvTabStat.setOnClickListener(onTabListener);
		tvTabTask.setOnClickListener(onTabListener);
		
		// The statistics tab is hidden in dual-pane mode and shown otherwise.
		enableTabs(!dualPane);
		
		// Data is built and loaded only on first creation; a recreated fragment does not rebuild
		// the sort adapters or start a load here.
		if (savedInstanceState == null) {
			loadSorting();
			new LoadPhases().execute();
			
			Answers.getInstance().logCustom(new CustomEvent("Phases page"));
		}
	}
	
	/**
	 * Copies the picked option's label into the group header, because sortPhases later reads the
	 * sort field back from that header text.
	 */
	ExpandableListView.OnChildClickListener onSortByChildClickListener = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			((PhasesData) sortByAdapter.getGroup(groupPosition)).value = ((PhasesData) sortByAdapter.getChild(groupPosition, childPosition)).value;
			sortByAdapter.notifyDataSetChanged();
			
			// Resets the order for the new field before reloading, so the load uses the matching
			// default.
			setDefaultSortType();
			
			new LoadPhases().execute();
			
			elvSortBy.collapseGroup(groupPosition);
			return false;
		}
	};
	
	/**
	 * The sort-type list has one group with no children, so a group click works as a toggle.
	 */
	ExpandableListView.OnGroupClickListener onSortTypeGroupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			setAscDesc(groupPosition);
			
			new LoadPhases().execute();
			
			// Returning false lets the list also run its default handling of the group click.
			return false;
		}
	};
	
	/**
	 * Start time defaults to ascending; every other field defaults to descending, e.g. picking
	 * phases_texts[7] sets Descending.
	 */
	private void setDefaultSortType() {
		PhasesData sort_by = (PhasesData) sortByAdapter.getGroup(0);
		PhasesData sort_type = (PhasesData) sortTypeAdapter.getGroup(0);
		
		if (sort_by.value.equals(phases_texts[1])) {
			//Start by oldest
			sort_type.value = getString(R.string.Ascending);
		} else {
			sort_type.value = getString(R.string.Descending); 
		}
		
		sortTypeAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Flips the group's label between the two strings; any value other than Ascending becomes
	 * Ascending.
	 */
	private void setAscDesc(int group) {
		PhasesData data = (PhasesData) sortTypeAdapter.getGroup(group);
		
		String value = data.value.equals(getString(R.string.Ascending)) ? getString(R.string.Descending) : getString(R.string.Ascending);
		data.value = value;
		
		sortTypeAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Called after every expand, collapse and load, because each changes how many rows the lists
	 * show.
	 */
	private void setHeight() {
		Functions.setListViewHeightBasedOnChildren(elvPhases);
		Functions.setListViewHeightBasedOnChildren(elvSortBy);
		Functions.setListViewHeightBasedOnChildren(elvSortType);
	}
	
	private void setLvHeights() {
		setHeight();
		
		// Posted so the scroll runs after the height changes just requested are laid out.
		svPhases.post(new Runnable() {

			@Override
			public void run() {
				svPhases.scrollTo(0, svPhases.getTop());
			}
		});
	}
	
	ExpandableListView.OnGroupCollapseListener onGroupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
		
		@Override
		public void onGroupCollapse(int groupPosition) {
			setHeight();
		}
	};
	
	ExpandableListView.OnGroupExpandListener onGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		
		@Override
		public void onGroupExpand(int groupPosition) {
			setHeight();
		}
	};
	
	/**
	 * The header starts at phases_texts[1], which setDefaultSortType pairs with Ascending. The six
	 * children are the only sort choices offered.
	 */
	private void loadSortBy() {
		PhasesData[] header = {
				new PhasesData(getString(R.string.SortBy), phases_texts[1])
		};
		
		PhasesData[][] child = {
				{
					new PhasesData("", phases_texts[1]),
					new PhasesData("", phases_texts[6]),
					new PhasesData("", phases_texts[7]),
					new PhasesData("", phases_texts[8]),
					new PhasesData("", phases_texts[9]),
					new PhasesData("", phases_texts[10])
				}
		};
		
		sortByAdapter = new PhasesExListAdapter(activity, header, child, false);
		elvSortBy.setAdapter(sortByAdapter);
	}
	
	private void loadSortType() {
		PhasesData[] header = {
				new PhasesData("", getString(R.string.Ascending))
		};
		
		PhasesData[][] child = {
			{
			}
		};
		
		// A single group with an empty child array: nothing expands beneath it.
		sortTypeAdapter = new PhasesExListAdapter(activity, header, child, false);
		elvSortType.setAdapter(sortTypeAdapter);
	}
	
	/**
	 * Order matters: setDefaultSortType reads group 0 of both adapters, so both must be set first.
	 */
	private void loadSorting() {
		loadSortBy();
		loadSortType();
		setDefaultSortType();
	}
	
	View.OnClickListener onTabListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentTransaction trans;
			// Dual-pane and single-pane layouts use different containers for the replaced
			// fragment.
			int cont = dualPane ? R.id.flStatistics : R.id.flStatMain;
			
			switch (v.getId()) {
			case R.id.tvPhaTabStatistics:
				StatisticsActivity.selected_tab = StatisticsActivity.TAB_STAT;
				trans = getActivity().getSupportFragmentManager().beginTransaction();
				trans.replace(cont, StatisticsActivity.f_statistics);
				
				trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			    trans.commit();
				break;
			case R.id.tvPhaTabTask:
				StatisticsActivity.selected_tab = StatisticsActivity.TAB_TASK;
				trans = getActivity().getSupportFragmentManager().beginTransaction();
				trans.replace(cont, StatisticsActivity.f_task);
			
				trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			    trans.commit();
				break;
			}
		}
	};
	
	private void enableTabs(boolean enable) {
		if (enable) {
			tvTabStat.setVisibility(View.VISIBLE);
		} else {
			tvTabStat.setVisibility(View.GONE);
		}
		
		// The task tab stays visible but is greyed and unclickable while the activity marks tasks
		// disabled.
		if (StatisticsActivity.disableTask) {
			tvTabTask.setEnabled(false);
			tvTabTask.setTextColor(Color.GRAY);
		} else {
			tvTabTask.setTextColor(Color.WHITE);
			tvTabTask.setEnabled(true);
		}
	}
	
	/**
	 * Builds an 11-column string row per phase, in the same index order as phases_texts. It also
	 * appends one header entry per phase to headers, showing the column selected by sort.
	 */
	private ArrayList<String[]> toStringArrayList(ArrayList<Phase> list, int sort, ArrayList<PhasesData> headers) {
		ArrayList<String[]> values = new ArrayList<String[]>();
		
		for (int i = 0; i < list.size(); i++) {
			// Times go through the activity's locale formatter and the duration through hhmmss;
			// the other columns are the phase's string fields as stored.
			String[] p = new String[] {
				list.get(i).phase_d, //0
				StatisticsActivity.isoToLocaleTime(activity, list.get(i).begin_d),
				StatisticsActivity.isoToLocaleTime(activity, list.get(i).end_d),
				StatisticsActivity.hhmmss(list.get(i).duration_d),
				list.get(i).start_alt_d, //4
				list.get(i).end_alt_d,
				list.get(i).dh_d,
				list.get(i).a_vario_d,
				list.get(i).a_gsp_d,
				list.get(i).dis_done_d, //9
				list.get(i).l_d_d
			};
			
			values.add(p);
			
			// With sort 1 the header value depends on the phase kind: height difference for tow or
			// engine, average vario for circling, and ground speed with glide ratio for straight.
			// A phase matching none of these adds no entry to headers.
			switch (sort) {
			case 1:
				if (list.get(i).phase_d.contains(XmlPhases.TOW) || list.get(i).phase_d.contains(XmlPhases.ENGINE)) {
					headers.add(new PhasesData(list.get(i).phase_d, list.get(i).dh_d));
				} else if (list.get(i).phase_d.contains(XmlPhases.CIRCLING)) {
					headers.add(new PhasesData(list.get(i).phase_d, list.get(i).a_vario_d));
				} else if (list.get(i).phase_d.contains(XmlPhases.STRAIGHT)) {
					headers.add(new PhasesData(list.get(i).phase_d, list.get(i).a_gsp_d + " @ " + list.get(i).l_d_d));
				}
				break;
			default:
				// For sort 7, the header value is p[7], the average vario string, matching the
				// numeric field the comparator used.
				headers.add(new PhasesData(list.get(i).phase_d, p[sort]));
				break;
			}
		}
		
		return values;
	}
	
	/**
	 * Returns the resolved index, which is used both to pick header values and to label headers.
	 */
	private int sortPhases(ArrayList<Phase> phases) {
		String sort_by = ((PhasesData) sortByAdapter.getGroup(0)).value;
		String sort_type = ((PhasesData) sortTypeAdapter.getGroup(0)).value;
		
		// Recovers the option index by matching the shown label against phases_texts. If nothing
		// matches, sortIndex keeps its previous value, which starts at 1.
		for (int i = 0; i < phases_texts.length; i++) {
			if (sort_by.equals(phases_texts[i]))  {
				sortIndex = i;
				break;
			}
		}
		
		// For index 1 the comparator always returns 0. Collections.sort is stable, so the parsed
		// order is kept; descending then simply reverses it.
		Collections.sort(phases, new Comparator<Phase>() {
		    @Override
			public int compare(Phase leftSide, Phase rightSide) {
		        switch (sortIndex) {
				case 1:
					return 0;
				case 6:
					return Double.compare(leftSide.dh, rightSide.dh);
				case 7:
					return Double.compare(leftSide.a_vario, rightSide.a_vario);
				case 8:
					return Double.compare(leftSide.a_gsp, rightSide.a_gsp);
				case 9:
					return Double.compare(leftSide.dis_done, rightSide.dis_done);
				case 10:
					return Double.compare(leftSide.l_d, rightSide.l_d);
				// Any other index leaves every pair equal, so the order is unchanged.
				default:
					break;
				}
				
		    	return 0;
		    }
		});
		
		//If desc then reverse the list
		if (sort_type.equals(activity.getString(R.string.Descending))) {
			// ArrayList.clone is shallow, so the same Phase objects are re-added back to front;
			// [a, b, c] becomes [c, b, a].
			ArrayList<Phase> sorted = (ArrayList<Phase>) phases.clone();
			phases.clear();
			
			for (int i = sorted.size() - 1; i >= 0; i--) {
				phases.add(sorted.get(i));
			}
		}
		
		return sortIndex;
		
	}
	
	/**
	 * Each sort change starts a new instance. The head and child arrays are filled in the
	 * background and read in onPostExecute.
	 */
	private class LoadPhases extends AsyncTask<Void, Void, Boolean> {

		PhasesData[] head;
		PhasesData[][] child;
		
		RelativeLayout rlPb;
		
		@Override 
	    protected void onPreExecute() {
			loading = true;
			
	        super.onPreExecute();
	        
	        // The progress overlay stays visible until onPostExecute hides it, and it is hidden
	        // only when the views are updated.
	        rlPb = (RelativeLayout) getActivity().findViewById(R.id.rlStatPhaPb);
	        
	        rlPb.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// A null or empty result returns false, and onPostExecute then clears the list by
			// setting a null adapter.
			ArrayList<Phase> phases = new XmlPhases(activity, StatisticsActivity.statisticsXml, "flight", 0).getPhases();
			
			if (phases != null && phases.size() > 0) {
				head = new PhasesData[phases.size()];
				// Eleven children per phase, one for each column built by toStringArrayList.
				child = new PhasesData[phases.size()][11];
				
				// Sorting happens before conversion, so headers and rows are built in the sorted
				// order.
				int sort = sortPhases(phases);
				
				ArrayList<PhasesData> headers = new ArrayList<PhasesData>();
				
				ArrayList<String[]> list = toStringArrayList(phases, sort, headers);
				
				for (int i = 0; i < list.size(); i++) {
					String[] p = list.get(i);
					
					if (headers.get(i) == null) {
						head[i] = new PhasesData(phases_texts[sort], p[sort]);
					} else {
						head[i] = headers.get(i);
					}
					
					for (int a = 0; a < p.length; a++) {
						// Each child row pairs a label with its value, e.g. column 3 pairs
						// phases_texts[3] with the duration formatted by hhmmss.
						child[i][a] = new PhasesData(phases_texts[a] + ": ", p[a]);
					}
				}
				
				return true;
			}
			
			return false;
		}
		
		@Override 
	    protected void onPostExecute(Boolean result) {
	        // Views are only touched while the statistics activity is running and this fragment is
	        // attached to it. loading is reset either way, so the flag never stays set after the
	        // task ends.
	        if (StatisticsActivity.act_running && isAdded()) {
	        	if (result) {
		        	// Uses the phase-specific layouts; the two sort adapters use the generic
		        	// statistics ones.
		        	adapter = new PhasesExListAdapter(getActivity(), head, child, true);
	        	} else {
	        		adapter = null;
	        	}
	        	
	        	elvPhases.setAdapter(adapter);
	        	
	        	setLvHeights();
	        	
	        	rlPb.setVisibility(View.GONE);
	        }
	        
	        loading = false;
	        
	        super.onPostExecute(result);
	    }
		
	}
	
	/**
	 * Shared by the result list and both sort lists. Group and child arrays are used as given, and
	 * changing a PhasesData value and calling notifyDataSetChanged updates the shown text.
	 */
	public class PhasesExListAdapter extends BaseExpandableListAdapter {

		Context context;
		PhasesData[] group;
		PhasesData[][] child;
		boolean usePhasesLayouts;
		
		public PhasesExListAdapter(Context context, PhasesData[] group, PhasesData[][] child, boolean usePhasesLayouts) {
			this.context = context;
			this.group = group;
			this.child = child;
			this.usePhasesLayouts = usePhasesLayouts;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return child[groupPosition][childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return child[groupPosition].length;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			PhasesData data = (PhasesData) getChild(groupPosition, childPosition);
			
			// Views are inflated only when none is offered for reuse; a reused view just gets new
			// text.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if (usePhasesLayouts) {
					// Both layout choices must contain the same two TextView ids looked up below.
					convertView = inflater.inflate(R.layout.phases_child_element, null);
				} else {
					convertView = inflater.inflate(R.layout.statistics_child_element, null);
				}
			}
			
			TextView title = (TextView) convertView.findViewById(R.id.tvStatisticsChildTitle);
			TextView value = (TextView) convertView.findViewById(R.id.tvStatisticsChildValue);
			
			title.setText(data.name);
			value.setText(data.value);
			
			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return group[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return group.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions, which hasStableIds reports as stable.
			return groupPosition;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			PhasesData data = (PhasesData) getGroup(groupPosition);
			
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				if (usePhasesLayouts) {
					convertView = inflater.inflate(R.layout.phases_group_element, null);
				} else {
					convertView = inflater.inflate(R.layout.statistics_group_element, null);
				}
			}

			TextView title = (TextView) convertView.findViewById(R.id.tvStatisticsGroupTitle);
			TextView value = (TextView) convertView.findViewById(R.id.tvStatisticsGroupValue);
			
			title.setText(data.name);
			value.setText(data.value);

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
	
	/**
	 * A mutable label and value pair. In the sort adapters the group value holds the current
	 * selection.
	 */
	public class PhasesData {
		public String name;
		public String value;
		
		public PhasesData(String name, String value){
			this.name = name;
			this.value = value;
		}
	}

}
