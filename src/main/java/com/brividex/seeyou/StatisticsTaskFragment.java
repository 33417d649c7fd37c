/*
 * Shows the task and each leg's flight statistics as an expandable list built from
 * StatisticsActivity's statistics XML. On a fresh start onActivityCreated runs LoadTask, whose
 * background step calls loadTasks; loadTasks fills index-aligned group and child lists through
 * setDescription, setCircling and setStraight. onPostExecute then installs the adapter and calls
 * setLVHeight, which fixes the list's height to the sum of its measured rows; the expand and
 * collapse listeners call it again whenever the row count changes. The static loading flag is true
 * from onPreExecute until the end of onPostExecute. Tab labels swap this fragment for the
 * statistics or phases fragment that StatisticsActivity holds.
 */
package com.brividex.seeyou;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brividex.nuilibs.Functions;

import java.util.ArrayList;

public class StatisticsTaskFragment extends Fragment {

	boolean dualPane;
	ScrollView sv;
	/**
	 * Static, so it is shared by every instance; onPostExecute clears it even when it leaves the
	 * views untouched.
	 */
	public static boolean loading = false;	
	
	public static StatisticsTaskFragment newInstance(){
		return new StatisticsTaskFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			// No containing frame, so there is no view hierarchy to create.
			return null;
		}
		
		getActivity().setTitle(R.string.TaskStatistics);

		return inflater.inflate(R.layout.statistics_task, container, false);
	}
	
	LinearLayout llTabs;
	TextView tvTabStat, tvTabPhases;
	ExpandableListView elvTasks;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Decides both whether the statistics tab is shown and which container the tab clicks
		// replace.
		dualPane = StatisticsActivity.isDualPane(getActivity());
		
		llTabs = (LinearLayout)getActivity().findViewById(R.id.llTaskTabs);
		
		tvTabStat = (TextView)getActivity().findViewById(R.id.tvTaskTabStatistics);
		tvTabPhases = (TextView)getActivity().findViewById(R.id.tvTaskTabPhases);
		
		elvTasks = (ExpandableListView)getActivity().findViewById(R.id.elvTaskAndLegs);
		
		sv = (ScrollView)getActivity().findViewById(R.id.scrollViewTasks);
		
		elvTasks.setOnGroupCollapseListener(onGroupCollapseListener);
		elvTasks.setOnGroupExpandListener(onGroupExpandListener);
		elvTasks.setGroupIndicator(null);
				
		tvTabStat.setOnClickListener(onTabListener);
		tvTabPhases.setOnClickListener(onTabListener);

		
		// In dual pane only the statistics tab is hidden; the phases tab stays clickable.
		enableTabs(!dualPane);

		
		// A restored instance starts no load, so this fragment sets no adapter on the list in that
		// case.
		if(savedInstanceState == null){
			new LoadTask().execute();
		}
	}

	/**
	 * Collapsing a group removes its child rows, so the fixed list height has to be recomputed.
	 */
	OnGroupCollapseListener onGroupCollapseListener = new OnGroupCollapseListener() {
		
		@Override
		public void onGroupCollapse(int groupPosition) {
			setLVHeight(elvTasks);
			
		}
	};
	
	OnGroupExpandListener onGroupExpandListener = new OnGroupExpandListener() {
		
		@Override
		public void onGroupExpand(int groupPosition) {
			setLVHeight(elvTasks);
			
		}
	};
	
	/**
	 * Sums the natural height of every row in the flat adapter, plus one divider between each pair
	 * of rows, and sets that as the list's height. For example, three rows of 40 px with a 2 px
	 * divider give 40*3 + 2*2 = 124 px. For an ExpandableListView, getAdapter returns the
	 * flattened view of visible groups and expanded children, so the sum follows the current
	 * expansion.
	 */
	private void setLVHeight(ListView lv) {
        ListAdapter listAdapter = lv.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so measuring here never
            // disturbs rows already on screen.
            View listItem = listAdapter.getView(i, null, lv);
            // WRAP_CONTENT layout params are set so that measure(0, 0), an unspecified measure,
            // yields the row's natural size.
            listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // The cast works for every row because both groups and children are stored as
            // TaskData.
            TaskData td = (TaskData)listAdapter.getItem(i);
            if(td.type == TaskData.SEPARATOR_YELLOW){
            	TextView tv = (TextView)listItem.findViewById(R.id.tvSeparatorYellow);

            	if(tv != null){
            		// Separator text may wrap, so count the rows it takes at screen width
            		Display display = getActivity().getWindowManager().getDefaultDisplay();
            		int width = display.getWidth();
            		int numberOfRows;
            		tv.measure(0, 0);
            		int rowHeight = tv.getMeasuredHeight();
            		String text = tv.getText().toString();
            		Paint paint = tv.getPaint();
            		float textWidth = paint.measureText(text,0, text.length());
            		
            		// Integer division plus one estimates the wrapped line count. For example, a
            		// text width of 1500 px on a 720 px display gives (int)(2.08) + 1 = 3 rows, so
            		// three times the single-row height is added.
            		numberOfRows = (int)(textWidth / width) + 1;
            		totalHeight += (rowHeight*numberOfRows);
            		
            	}
            	else{
            		listItem.measure(0, 0);
            		totalHeight += listItem.getMeasuredHeight();
            	}
            }
            else{
            	listItem.measure(0, 0);
            	totalHeight += listItem.getMeasuredHeight();
            }
        }
 
        ViewGroup.LayoutParams params = lv.getLayoutParams();
        params.height = totalHeight + (lv.getDividerHeight() * (listAdapter.getCount() - 1));
        lv.setLayoutParams(params);
    }
	
	/**
	 * Builds the adapter off the main thread; onPreExecute and onPostExecute run on the main
	 * thread, where the views are touched.
	 */
	class LoadTask extends AsyncTask<Void, Void, Void>{
		TaskExListAdapter tasks_adapter;
		RelativeLayout rlPb;
		
		@Override
		protected void onPreExecute() {
			loading = true;
			
			// Kept in a field so that onPostExecute can hide the same progress overlay.
			rlPb = (RelativeLayout)getActivity().findViewById(R.id.rlStatTaskPb);
			rlPb.setVisibility(View.VISIBLE);
			
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			
			// Any NullPointerException during the build, or the IllegalStateException of a
			// fragment detached meanwhile, is turned into a null adapter, which onPostExecute
			// reports with an error dialog.
			try{
				tasks_adapter = loadTasks();
			} catch (NullPointerException | IllegalStateException e){
				tasks_adapter = null;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Views are touched only while the activity is still running and this fragment is
			// attached to it. The loading flag is cleared in either case.
			if(StatisticsActivity.act_running && isAdded()){
				// A null adapter here clears any rows already in the list before the error dialog
				// is shown.
				elvTasks.setAdapter(tasks_adapter);	
				
				if(tasks_adapter == null){
					Functions.showErrorDialog(getActivity(), "Error getting resources.\nPlease try again.\nYou can report a bug through the feedback form in " +
				  "SeeYou->Settings");
				}
				
				// The height is set before the scroll is posted, so the scroll runs after the
				// layout pass that applies the new height.
				setLVHeight(elvTasks);
				sv.post(new Runnable() {
					
					@Override
					public void run() {
						// Scrolls by the ScrollView's own top offset within its parent.
						sv.scrollTo(0,sv.getTop());
					}
				});
				
				// The progress overlay is hidden only inside this branch; a detached fragment
				// leaves it as it is.
				rlPb.setVisibility(View.GONE);
			}
			
			loading = false;
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Toggles only the statistics tab; the phases tab is never hidden here.
	 */
	private void enableTabs(boolean enable){
		if(enable)
			tvTabStat.setVisibility(View.VISIBLE);
		else
			tvTabStat.setVisibility(View.GONE);
	}
	
	/**
	 * Adds an empty child list so that children stays index-aligned with the group list. Every
	 * non-expandable row needs one.
	 */
	private void addEmptyChildren(ArrayList<ArrayList<TaskData>> children){
		children.add(new ArrayList<TaskData>());
	}
	
	/**
	 * Appends a yellow title row and six DATA rows, each paired with an empty child list. Start
	 * and finish rows read as the converted time, the At string and the display altitude. When the
	 * element is absent, nothing is added, so the group and child lists stay aligned.
	 */
	private void setDescription(XmlStatistics xml, ArrayList<TaskData> groups, ArrayList<ArrayList<TaskData>> children){
		if(xml.element == null)
			return;

		groups.add(new TaskData(xml.getValue("description", 0), "", TaskData.SEPARATOR_YELLOW));
		addEmptyChildren(children);
		
		groups.add(new TaskData(getString(R.string.Distance), xml.getAttribute("distance", "display", 0), TaskData.DATA));
		addEmptyChildren(children);
		String start_t = xml.getValue("start_time", 0);
		start_t = StatisticsActivity.isoToLocaleTime(getActivity(), start_t);
		groups.add(new TaskData(getString(R.string.Start), start_t + " " + getString(R.string.At) + " " + xml.getAttribute("start_altitude", "display", 0), TaskData.DATA));
		addEmptyChildren(children);
		String fin_t = xml.getValue("finish_time", 0);
		fin_t = StatisticsActivity.isoToLocaleTime(getActivity(), fin_t);
		groups.add(new TaskData(getString(R.string.Finish), fin_t + " " + getString(R.string.At) + " " + xml.getAttribute("finish_altitude", "display", 0), TaskData.DATA));
		addEmptyChildren(children);
		String dur = xml.getValue("duration", 0);
		dur = StatisticsActivity.hhmmss(dur);
		groups.add(new TaskData(getString(R.string.Duration), dur, TaskData.DATA));
		addEmptyChildren(children);
		groups.add(new TaskData(getString(R.string.Speed), xml.getAttribute("speed", "display", 0), TaskData.DATA));
		addEmptyChildren(children);
		groups.add(new TaskData(getString(R.string.XCSpeed), xml.getAttribute("xc_speed", "display", 0), TaskData.DATA));
		addEmptyChildren(children);
	}
	
	/**
	 * Appends a separator, then five groups, then exactly five child lists, one per group_attributes
	 * entry. The group and child counts must match.
	 */
	private void setCircling(XmlStatistics xmlCircling, ArrayList<TaskData> groups, ArrayList<ArrayList<TaskData>> children){
		if(xmlCircling.element == null)
			return;

		// Both arrays come from resources; at least five group labels and four child labels are
		// needed, or the indexing below throws.
		String[] group_table = getActivity().getResources().getStringArray(R.array.circling_head_array);
		String[] child_table = getActivity().getResources().getStringArray(R.array.circling_array);
		String[] group_attributes = {"duration", "vario_display", "alt_gain_display", "alt_loss_display",
				"thermals"};
		
		groups.add(new TaskData(getString(R.string.Circling), "", TaskData.SEPARATOR_LINE));
		// The separator gets its own empty child list before the five groups, so the child list
		// added for group i lines up with it.
		addEmptyChildren(children);
		
		String min_time = xmlCircling.getValue("min_circling_duration", 0);
		
		// Index 0 of each mode attribute holds the totals, and indexes 1 to 4 hold the per-child
		// values. The duration row shows hhmmss(duration) followed by the rounded percent in
		// parentheses.
		groups.add(new TaskData(group_table[0] + ": ", StatisticsActivity.hhmmss(xmlCircling.getAttribute("mode", group_attributes[0], 0)) + " (" + StatisticsActivity.round(xmlCircling.getAttribute("mode", "duration_percent", 0)) + "%)" , TaskData.GROUP));		
		groups.add(new TaskData(group_table[1] + ": ", xmlCircling.getAttribute("mode", group_attributes[1], 0), TaskData.GROUP));
		groups.add(new TaskData(group_table[2] + ": ", xmlCircling.getAttribute("mode", group_attributes[2], 0), TaskData.GROUP));
		groups.add(new TaskData(group_table[3] + ": ", xmlCircling.getAttribute("mode", group_attributes[3], 0), TaskData.GROUP));
		groups.add(new TaskData(group_table[4] + ": ", xmlCircling.getAttribute("mode", group_attributes[4], 0), TaskData.GROUP));
		
		// Child lists are added in the same order as the groups above, one per attribute.
		for(int i = 0; i < group_attributes.length; i++){
			ArrayList<TaskData> groupChildren = new ArrayList<TaskData>();
			String attribute = group_attributes[i];
			for(int j = 0; j < 4; j++){
				String label = child_table[j] + ": ";

				// The fourth child label carries the minimum circling time; for example, a
				// min_time of "20" gives the label plus " (<20s): ".
				if(j == 3){
					label = child_table[j] + " (<" + min_time + "s): ";
				}
				// The duration group's children use the same duration-and-percent format as the
				// group itself.
				if(i == 0){
					String dur = StatisticsActivity.hhmmss(xmlCircling.getAttribute("mode", attribute, j+1));
					String percent = StatisticsActivity.round(xmlCircling.getAttribute("mode", "duration_percent", j+1));
					groupChildren.add(new TaskData(label, dur + " (" + percent + "%)", TaskData.CHILD));
				}
				else
					groupChildren.add(new TaskData(label, xmlCircling.getAttribute("mode", attribute, j+1), TaskData.CHILD));
			}
			children.add(groupChildren);
		}
	}
	
	/**
	 * Appends a separator and seven straight-flight groups, each showing the total from mode index
	 * 0. Groups with children get two rows, taken from mode indexes 1 and 2 with the labels in
	 * child_table.
	 */
	private void setStraight(XmlStatistics xmlStraight, ArrayList<TaskData> groups, ArrayList<ArrayList<TaskData>> children){
		if(xmlStraight.element == null)
			return;

		// At least seven group labels and two child labels must be present for the indexing below.
		String[] group_table = getActivity().getResources().getStringArray(R.array.straight_head_array);
		String[] child_table = getActivity().getResources().getStringArray(R.array.straight_array);
		String[] group_attributes = {"duration", "distance_done_display", "altitude_difference_display", 
				"average_ground_speed_display", "glides", "average_glide_display",
				"mean_l_over_d_display"};
		
		groups.add(new TaskData(getString(R.string.Straight), "", TaskData.SEPARATOR_LINE));
		addEmptyChildren(children);
		
		groups.add(new TaskData(group_table[0] + ": ", StatisticsActivity.hhmmss(xmlStraight.getAttribute("mode", group_attributes[0], 0)) + " (" + StatisticsActivity.round(xmlStraight.getAttribute("mode", "duration_percent", 0)) + "%)" , TaskData.GROUP));		
		groups.add(new TaskData(group_table[1] + ": ", xmlStraight.getAttribute("mode", group_attributes[1], 0), TaskData.GROUP));
		groups.add(new TaskData(group_table[2] + ": ", xmlStraight.getAttribute("mode", group_attributes[2], 0), TaskData.GROUP));
		groups.add(new TaskData(group_table[3] + ": ", xmlStraight.getAttribute("mode", group_attributes[3], 0), TaskData.GROUP));
		groups.add(new TaskData(group_table[4] + ": ", xmlStraight.getAttribute("mode", group_attributes[4], 0), TaskData.GROUP));
		groups.add(new TaskData(group_table[5] + ": ", xmlStraight.getAttribute("mode", group_attributes[5], 0), TaskData.GROUP));
		groups.add(new TaskData(group_table[6] + ": ", xmlStraight.getAttribute("mode", group_attributes[6], 0), TaskData.GROUP));

		for(int i = 0; i < group_attributes.length; i++){
			ArrayList<TaskData> groupChildren = new ArrayList<TaskData>();
			String attribute = group_attributes[i];
			// The duration group again combines hhmmss and the rounded percent for each child.
			for(int j = 0; j < 2; j++){
				String label = child_table[j] + ": ";

				if(i == 0){
					String dur = StatisticsActivity.hhmmss(xmlStraight.getAttribute("mode", attribute, j+1));
					String percent = StatisticsActivity.round(xmlStraight.getAttribute("mode", "duration_percent", j+1));
					groupChildren.add(new TaskData(label, dur + " (" + percent + "%)", TaskData.CHILD));
				}
				else
					groupChildren.add(new TaskData(label, xmlStraight.getAttribute("mode", attribute, j+1), TaskData.CHILD));
			}
			// Groups 4 and 5 have no further nodes
			if(i == 4 || i == 5)
				addEmptyChildren(children);
			else
				children.add(groupChildren);
		}
	}
	
	/**
	 * Runs on the background thread. It builds rows for the whole task first, then for each leg in
	 * document order, each through the same three setters, and returns null when the statistics
	 * element has no outer XML; LoadTask reports that null as an error.
	 */
	private TaskExListAdapter loadTasks(){
		ArrayList<TaskData> groups = new ArrayList<TaskData>();
		ArrayList<ArrayList<TaskData>> children = new ArrayList<ArrayList<TaskData>>();
		
		// Element 0 named "statistics" is read from the activity's static XML string; its outer
		// XML is the source for the task-level circling and straight sections.
		XmlStatistics xml = new XmlStatistics(StatisticsActivity.statisticsXml, "statistics", 0);
		String task_xml = StatisticsActivity.getOuterXml(xml.element);
		
		if((task_xml == null) || task_xml.equals("")){
			return null;
		}
		XmlStatistics xmlCircling = new XmlStatistics(task_xml, "circling", 0);
		XmlStatistics xmlStraight = new XmlStatistics(task_xml, "straight", 0);
		
		// Once the activity stops running, no rows are added, but an adapter over the empty lists
		// is still returned.
		if(StatisticsActivity.act_running){
			setDescription(xml, groups, children);
			setCircling(xmlCircling, groups, children);
			setStraight(xmlStraight, groups, children);
		}

		// Legs are looked up in the full statistics XML, not inside the task element.
		String legs_xml = StatisticsActivity.getOuterXml((new XmlStatistics(StatisticsActivity.statisticsXml, "legs", 0)).element);
		if((legs_xml == null) || legs_xml.equals("")){
			// With no legs element, only the task-level rows are shown.
			return new TaskExListAdapter(getActivity(), groups, children);
		}
		
		// The loop ends through break once leg i is missing or has empty outer XML, so i counts
		// the legs from 0.
		for(int i = 0; i >= 0; i++){
			xml = new XmlStatistics(legs_xml, "leg", i);
			
			if(xml.element == null)
				break;
			
			task_xml = StatisticsActivity.getOuterXml(xml.element);
			if((task_xml == null) || task_xml.equals(""))
				break;
			
			xmlCircling = new XmlStatistics(task_xml, "circling", 0);
			xmlStraight = new XmlStatistics(task_xml, "straight", 0);
			
			if(StatisticsActivity.act_running){
				// Passing the leg element makes each leg add its own yellow title and data rows
				// ahead of its circling and straight sections.
				setDescription(xml, groups, children);
				setCircling(xmlCircling, groups, children);
				setStraight(xmlStraight, groups, children);
			}
		}
        
		return new TaskExListAdapter(getActivity(), groups, children);
	}
	
	/**
	 * Stores the chosen tab in StatisticsActivity.selected_tab, then replaces the pane's container
	 * with the shared fragment instance for that tab, using a fade. Clicks on any other view id
	 * fall through the switch and do nothing.
	 */
	OnClickListener onTabListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int flMain;
			// In dual pane the statistics container is replaced; otherwise the main container is.
			if(dualPane)
				flMain = R.id.flStatistics;
			else
				flMain = R.id.flStatMain;
			switch(v.getId()){
			case R.id.tvTaskTabStatistics:
				StatisticsActivity.selected_tab = StatisticsActivity.TAB_STAT; 
				FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(flMain, StatisticsActivity.f_statistics);
				
				// Commit the transaction
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
				break;
			case R.id.tvTaskTabPhases:
				StatisticsActivity.selected_tab = StatisticsActivity.TAB_PHASES;
				ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(flMain, StatisticsActivity.f_phases);
				
				// Commit the transaction
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
				break;
			}
		}
	};

	/**
	 * Keeps the group and child lists by reference, without copying them. getChildrenCount reads
	 * child.get(groupPosition), so there must be a child list for every group index, which is why
	 * each setter adds an empty list for every group without children.
	 */
	public class TaskExListAdapter extends BaseExpandableListAdapter{

		Context context;
		ArrayList<TaskData> group;
		ArrayList<ArrayList<TaskData>> child;
		
		public TaskExListAdapter(Context context, ArrayList<TaskData> groups,
				ArrayList<ArrayList<TaskData>> children) {
			super();
			this.context = context;
			this.group = groups;
			this.child = children;
		}


		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return child.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, so a child id is unique only within its group.
			return childPosition;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			return child.get(groupPosition).size();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			TaskData item = (TaskData)getChild(groupPosition, childPosition);	
			
			// A recycled row is reused; only the title and value texts are overwritten.
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.statistics_task_child_element, null);
			}
			
			TextView tvTitle = (TextView)convertView.findViewById(R.id.tvStatisticsTaskChildTitle);
			TextView tvValue = (TextView)convertView.findViewById(R.id.tvStatisticsTaskChildValue);
			
			tvTitle.setText(item.name);
			tvValue.setText(item.value);
			
			return convertView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return group.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return group.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				convertView = inflater.inflate(R.layout.statistics_task_group_element, null);
			}
			
			LinearLayout llGroup = (LinearLayout)convertView.findViewById(R.id.llStatTaskGroup);
			LinearLayout llData = (LinearLayout)convertView.findViewById(R.id.llStatTaskData);
			TextView tvSeparatorYellow = (TextView)convertView.findViewById(R.id.tvSeparatorYellow);
			LinearLayout llSeparatorLine = (LinearLayout)convertView.findViewById(R.id.llSeparatorLine);
			
			// All four sections are hidden first because a recycled row may still show the layout
			// of another row type.
			llGroup.setVisibility(View.GONE);
			llData.setVisibility(View.GONE);
			tvSeparatorYellow.setVisibility(View.GONE);
			llSeparatorLine.setVisibility(View.GONE);
			
			TaskData item = (TaskData)getGroup(groupPosition);
			
			// A CHILD-type item reaching this switch matches no case and is left with every
			// section hidden.
			switch(item.type){
			case TaskData.GROUP:
				llGroup.setVisibility(View.VISIBLE);
				
				ImageView expander = (ImageView)convertView.findViewById(R.id.ivStatisticsTaskExpander);
				expander.setVisibility(View.VISIBLE);
				
				if (isExpanded){
					expander.setImageResource(R.drawable.ic_expander2_open);
				}else{
					expander.setImageResource(R.drawable.ic_expander2_closed);
				}

				TextView tvName = (TextView)convertView.findViewById(R.id.tvStatisticsTaskGroupTitle);
				TextView tvValue = (TextView)convertView.findViewById(R.id.tvStatisticsTaskGroupValue);
				
				tvName.setText(item.name);
				tvValue.setText(item.value);
		      
				break;
			case TaskData.DATA:
				llData.setVisibility(View.VISIBLE);
				
				TextView tvDataName = (TextView)convertView.findViewById(R.id.tvStatTaskDataName);
				TextView tvDataValue = (TextView)convertView.findViewById(R.id.tvStatTaskDataValue);
				
				tvDataName.setText(item.name);
				tvDataValue.setText(item.value);
				
				tvDataName.setVisibility(View.VISIBLE);
				tvDataValue.setVisibility(View.VISIBLE);
				
				// An empty name hides only the label; an empty or null value hides both label and
				// value.
				if(item.name.equals(""))
					tvDataName.setVisibility(View.GONE);
				
				if(item.value == null || item.value.equals("")){
					tvDataName.setVisibility(View.GONE);
					tvDataValue.setVisibility(View.GONE);
				}
				
				break;
			case TaskData.SEPARATOR_LINE:
				llSeparatorLine.setVisibility(View.VISIBLE);
				
				TextView tvSepName = (TextView)convertView.findViewById(R.id.tvStatTaskSepLineName);
				
				tvSepName.setText(item.name);
				
				break;
			case TaskData.SEPARATOR_YELLOW:
				tvSeparatorYellow.setVisibility(View.VISIBLE);
				
				tvSeparatorYellow.setText(item.name);
				
				break;
			}
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		
	}

	/**
	 * One row of the list: a label, a display value and a type constant that chooses the layout in
	 * getGroupView. Groups use GROUP, DATA or a separator type, and child rows use CHILD.
	 */
	public class TaskData {
		public String name;
		public String value;
		public int type;
		
		public static final int GROUP = 0;
		public static final int CHILD = 1;
		public static final int DATA = 2;
		public static final int SEPARATOR_LINE = 3;
		public static final int SEPARATOR_YELLOW = 4;
		
		public TaskData(String name, String value, int type){
			this.name = name;
			this.value = value;
			this.type = type;
		}
	}

}
