/*
 * Builds a flight statistics screen from the parsed statistics XML held by StatisticsActivity. It
 * covers general flight data, the declared task, task points with the calculation result, and
 * circling and straight-flight breakdowns. onActivityCreated looks up the views and, on a fresh
 * start, runs LoadStat. LoadStat's background step calls the four set...Data builders, which turn
 * XML values into adapters, and its onPostExecute attaches them on the UI thread and sizes every
 * list. Rows are StatisticsData name/value pairs, shown by GeneralAdapter for flat lists and
 * StatisticsExListAdapter for expandable ones. Tab clicks, and showPhases in dual pane, swap
 * fragment instances held by StatisticsActivity into the activity's layout.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.brividex.nuilibs.Functions;

import java.util.ArrayList;

/**
 * Holds no data between loads beyond the view references and adapters set in onActivityCreated and
 * LoadStat; all statistics are re-read from StatisticsActivity.statisticsXml each time LoadStat
 * runs.
 */
public class StatisticsFragment extends Fragment{
	Activity activity;

	TextView tvStatistics, tvNoStart, tvTabTask, tvTabPhase;
	ScrollView sv;
	ListView lvGeneral, lvFlightStat, lvTask, lvTaskInfo;
	LinearLayout llTabs, llTaskPart;
	
	/**
	 * Set from StatisticsActivity.isDualPane; when true, the tab strip is hidden and the phases
	 * fragment is shown beside this one.
	 */
	boolean dualPane;
	ExpandableListView elvCircling, elvStraight, elvTask;
	/**
	 * Expandable adapter for the task points, written by setTaskData on the background thread and
	 * read in onPostExecute. Null there means there was no task_info element, which hides the task
	 * part and shows the no-valid-start text.
	 */
	ExpandableListAdapter adapter_task;
	/**
	 * Static, so it is shared by every instance and readable from other classes. It is true from
	 * LoadStat.onPreExecute until the end of onPostExecute, and is cleared even when the results
	 * are thrown away.
	 */
	public static boolean loading = false;
	/**
	 * Label arrays from resources. setCirclingData reads head indices 0 to 4 and child indices 0
	 * to 3; setStraightData reads head indices 0 to 6 and child indices 0 and 1. The resource
	 * arrays must be at least that long or the builders throw.
	 */
	String[] circlingHeadArray, circlingArray, straightHeadArray, straightArray;
	
	/**
	 * Appended after every group and child label in the circling and straight builders, giving
	 * rows like "Label: value".
	 */
	final String separator = ": ";
	/**
	 * Same text as the literal "mode" used for the group rows, so group and child values come from
	 * the same XML elements, at different indices.
	 */
	final String modeKey = "mode";
	
	public StatisticsFragment() {
	}
	
	public static StatisticsFragment newInstance() {
		return new StatisticsFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// With no parent container there is nowhere to place the layout, so no view is inflated.
		if(container == null){
			return null;
		}

		getActivity().setTitle(R.string.Statistics);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.statistics_statistics, container, false);
	}
	
	/**
	 * Puts the phases fragment shared through StatisticsActivity into the flStatistics frame.
	 * onActivityCreated calls it in dual-pane mode on a fresh start, so both panes fill together.
	 */
	void showPhases(){
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.flStatistics, StatisticsActivity.f_phases);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Read before the views are looked up, because enableTabs below depends on it.
		dualPane = StatisticsActivity.isDualPane(getActivity());
		
		activity = getActivity();
		// Views are found through the activity rather than the fragment's root view, so these IDs
		// must be unique across the whole activity layout.
		elvCircling = (ExpandableListView) activity.findViewById(R.id.elvCircling);
		elvStraight = (ExpandableListView) activity.findViewById(R.id.elvStraight);
		elvTask = (ExpandableListView) activity.findViewById(R.id.elvTaskGeneral);
		sv = (ScrollView) activity.findViewById(R.id.scrollViewStatistics);
		tvTabPhase = (TextView) activity.findViewById(R.id.tvStatTabPhases);
		tvTabTask = (TextView) activity.findViewById(R.id.tvStatTabTask);
		llTabs = (LinearLayout) activity.findViewById(R.id.llStatTabs);
		lvGeneral = (ListView) activity.findViewById(R.id.lvGeneralStatistics);
		lvFlightStat = (ListView) activity.findViewById(R.id.lvFlightStatistics);
		lvTask = (ListView) activity.findViewById(R.id.lvTaskGeneral);
		lvTaskInfo = (ListView) activity.findViewById(R.id.lvTaskInfo);
		llTaskPart = (LinearLayout) activity.findViewById(R.id.llStatStatTaskPart);
		tvNoStart = (TextView) activity.findViewById(R.id.tvNoValidStartFound);
		
		tvTabPhase.setOnClickListener(onTabListener);
		tvTabTask.setOnClickListener(onTabListener);
		
		// All three expandable lists share the same two listeners. Opening or closing a group in
		// any one of them re-sizes all three.
		elvCircling.setOnGroupCollapseListener(onGroupCollapseListener);
		elvCircling.setOnGroupExpandListener(onGroupExpandListener);
		elvStraight.setOnGroupCollapseListener(onGroupCollapseListener);
		elvStraight.setOnGroupExpandListener(onGroupExpandListener);
		elvTask.setOnGroupCollapseListener(onGroupCollapseListener);
		elvTask.setOnGroupExpandListener(onGroupExpandListener);
		
		// Loaded on the UI thread before LoadStat starts, because setCirclingData and
		// setStraightData index into these arrays from the background thread.
		circlingHeadArray = activity.getResources().getStringArray(R.array.circling_head_array);
		circlingArray = activity.getResources().getStringArray(R.array.circling_array);
		straightHeadArray = activity.getResources().getStringArray(R.array.straight_head_array);
		straightArray = activity.getResources().getStringArray(R.array.straight_array);
		// Tabs are shown only in single-pane mode; in dual pane the phases fragment is already
		// visible next to this one.
		enableTabs(!dualPane);
		
		// Runs only on a fresh start. After a recreate with saved state, no load runs, no phases
		// fragment is added and no event is logged, so the view lists stay without adapters unless
		// restored elsewhere.
		if(savedInstanceState==null){
			new LoadStat().execute();
			if(dualPane) showPhases();

            Answers.getInstance().logCustom(new CustomEvent("Statistics page"));

		}
	}
	
	/**
	 * When b is true, the tab strip is shown and the task tab is greyed and made unclickable if
	 * StatisticsActivity.disableTask is set. When b is false, the whole strip is removed from
	 * layout with GONE.
	 */
	private void enableTabs(boolean b){
		if(b){
			llTabs.setVisibility(View.VISIBLE);
			if(StatisticsActivity.disableTask){
				tvTabTask.setEnabled(false);
				tvTabTask.setTextColor(Color.GRAY);
			}
			else{
				tvTabTask.setTextColor(Color.WHITE);
				tvTabTask.setEnabled(true);
			}
		}
		else{
			llTabs.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Moves the XML parsing and adapter building off the UI thread. The results are carried in its
	 * fields from doInBackground to onPostExecute.
	 */
	class LoadStat extends AsyncTask<Void, Void, Void>{
		/**
		 * Slots: 0 is the general flight data, 1 is the task declaration (null when there is no
		 * task element) and 2 is the flight statistics. The whole array is null if building
		 * failed.
		 */
		GeneralAdapter generals[];
		GeneralAdapter task;
		ExpandableListAdapter circling, straight;
		RelativeLayout rlPb;
		@Override
		protected void onPreExecute() {
			// Raised before any work starts so that other code checking loading sees the load in
			// progress immediately.
			loading = true;
			rlPb= (RelativeLayout) activity.findViewById(R.id.rlStatStatPb);
			rlPb.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread and only builds adapters. They are attached to views in
			// onPostExecute. setTaskData also sets adapter_task as a side effect. A fragment
			// detached meanwhile throws IllegalStateException, which leaves generals null.
			try {
				generals = setGeneralData();
				task = setTaskData();
				circling = setCirclingData();
				straight = setStraightData();
			} catch (IllegalStateException e) {
				generals = null;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			//check if activity is running, this fragment attached and the adapters built
			if(StatisticsActivity.act_running && isAdded() && generals != null){
				// The task part hides only when there is neither a task nor a task_info element.
				// setTaskData returns null exactly when it also sets adapter_task to null, so the
				// last two checks always agree.
				if(generals[1] == null && task == null && adapter_task == null){
					llTaskPart.setVisibility(View.GONE);
				}else{llTaskPart.setVisibility(View.VISIBLE);}
				// A missing task_info element is reported as no valid start found.
				if(adapter_task == null){
					tvNoStart.setText(getString(R.string.NoValidStart));
				}
				//set adapters
				lvGeneral.setAdapter(generals[0]);
				lvTask.setAdapter(generals[1]);
				lvFlightStat.setAdapter(generals[2]);
				elvTask.setAdapter(adapter_task);
				lvTaskInfo.setAdapter(task);
				
				elvCircling.setAdapter(circling); 
				elvStraight.setAdapter(straight);

				
				//set height of listviews
				setGeneralLVHeight(lvGeneral);
				setGeneralLVHeight(lvTask);
				Functions.setListViewHeightBasedOnChildren(elvTask);
				setGeneralLVHeight(lvTaskInfo);
				setGeneralLVHeight(lvFlightStat);
				
				Functions.setListViewHeightBasedOnChildren(elvCircling);
				Functions.setListViewHeightBasedOnChildren(elvStraight);
				
				//scroll to top
				sv.post(new Runnable() { 
				    @Override
				    public void run() { 
				        sv.scrollTo(0, sv.getTop()); 
				    } 
				}); 
				
				// The progress overlay is hidden only on the success path. When the results are
				// discarded it stays as it is, but loading is still cleared below.
				rlPb.setVisibility(View.GONE);
			}
			loading = false;
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Returns a three-slot array built from the flight element and, if present, the task element,
	 * all read at element index 0. Slot 1 is null when there is no task element.
	 */
	private GeneralAdapter[] setGeneralData() {
		GeneralAdapter[] adapters = new GeneralAdapter[3];
		ArrayList<StatisticsData> data;
		XmlStatistics x = new XmlStatistics(StatisticsActivity.statisticsXml, "flight", 0);
		String primary;
		// Localized joiner placed between a time and an altitude, as in "12:03 <at> 450 m".
		String at = getString(R.string.At);
		
		//General
		data = new ArrayList<StatisticsData>();
		// Dates and times are stored in ISO form and are turned into locale formats by
		// StatisticsActivity helpers.
		data.add(new StatisticsData(getString(R.string.DateOfFlight), StatisticsActivity.isoToLocaleDate(x.getValue("flight_date", 0), activity)));
		data.add(new StatisticsData(getString(R.string.PilotName), x.getValue("pilot", 0)));
		primary = x.getValue("glider", 0);
		String secondary = x.getValue("competition_class", 0);
		// With glider "" and class "Club", only a Class row is added. With glider "LS4" and class
		// "", only a GliderType row is added. In every other case one combined row is added, such
		// as "GliderType (Class)" with value "LS4 (Club)".
		if(primary.equals("") && !secondary.equals("")) data.add(new StatisticsData(getString(R.string.Class), secondary));
		else if(!primary.equals("") && secondary.equals("")) data.add(new StatisticsData(getString(R.string.GliderType), primary));
		else data.add(new StatisticsData(getString(R.string.GliderType) + " (" + getString(R.string.Class) + ")", primary + " (" + secondary + ")"));
		// Same three-way choice as above, this time between registration and competition number.
		primary = x.getValue("registration", 0);
		secondary = x.getValue("competition_number", 0);
		if(primary.equals("") && !secondary.equals("")) data.add(new StatisticsData(getString(R.string.CompetitionNumber), secondary));
		else if(!primary.equals("") && secondary.equals("")) data.add(new StatisticsData(getString(R.string.Registration), primary));
		else data.add(new StatisticsData(getString(R.string.Registration) + " (" + getString(R.string.CompetitionNumber) + ")", primary + " (" + secondary + ")"));
		// Each event row joins the localized time and the altitude's display attribute.
		data.add(new StatisticsData(getString(R.string.Takeoff),StatisticsActivity.isoToLocaleTime(activity, x.getValue("takeoff_time", 0)) + " " + at + " " + x.getAttribute("takeoff_alt", "display", 0)));
		data.add(new StatisticsData(getString(R.string.SoaringBegin),StatisticsActivity.isoToLocaleTime(activity, x.getValue("soaringbegin_time", 0)) + " " + at + " " + x.getAttribute("soaringbegin_alt", "display", 0)));
		data.add(new StatisticsData(getString(R.string.SoaringEnd),StatisticsActivity.isoToLocaleTime(activity, x.getValue("soaringend_time", 0)) + " " + at + " " + x.getAttribute("soaringend_alt", "display", 0)));
		data.add(new StatisticsData(getString(R.string.Landing),StatisticsActivity.isoToLocaleTime(activity, x.getValue("landing_time", 0)) + " " + at + " " + x.getAttribute("landing_alt", "display", 0)));
		data.add(new StatisticsData(getString(R.string.Duration), StatisticsActivity.hhmmss(x.getValue("duration", 0))));
		adapters[0] = new GeneralAdapter(activity, R.layout.statistics_statistics_item, data);
		//Task general
		XmlStatistics xt = new XmlStatistics(StatisticsActivity.statisticsXml, "task", 0);
		// A null element means the flight has no declared task, so slot 1 stays null and
		// onPostExecute may hide the task part.
		if(xt.element != null){
			data = new ArrayList<StatisticsData>();
			data.add(new StatisticsData(getString(R.string.DeclarationDateTime) + ":", StatisticsActivity.isoToLocaleDate(xt.getValue("declaration_time", 0),  activity) + " " + StatisticsActivity.isoToLocaleTime(activity, xt.getValue("declaration_time", 0))));
			data.add(new StatisticsData(getString(R.string.Type) + ":", xt.getValue("description", 0)));
			data.add(new StatisticsData(getString(R.string.DeclaredTaskDistance) + ":", xt.getAttribute("task_distance", "display", 0)));
			data.add(new StatisticsData(getString(R.string.TakeoffPoint), xt.getAttribute("takeoff", "name", 0)));
			data.add(new StatisticsData(getString(R.string.LandingPoint), xt.getAttribute("landing", "name", 0)));
			data.add(new StatisticsData(getString(R.string.MandatoryAtBeginning), xt.getAttribute("task_before_points", "display", 0)));
			data.add(new StatisticsData(getString(R.string.RandomPoints) + " (" + getString(R.string.Maximum) + ": " + xt.getValue("task_max_points", 0) + ")", xt.getAttribute("task_random_points", "display", 0)));
			data.add(new StatisticsData(getString(R.string.MandatoryAtEnd), xt.getAttribute("task_after_points", "display", 0)));
		
			// Any calculation_result code other than "0" adds one extra row carrying that
			// element's description attribute as its value.
			if(!xt.getAttribute("calculation_result", "code", 0).equals("0")){
				data.add(new StatisticsData(getString(R.string.CantCalculateTask), xt.getAttribute("calculation_result", "description", 0)));
			}
		
			adapters[1] = new GeneralAdapter(activity, R.layout.statistics_statistics_item, data);
		}
		else adapters[1] = null;
		//Flight Statisctic
		data = new ArrayList<StatisticsData>();
		// All three rows read the same max_altitude_gain element, using different attributes.
		data.add(new StatisticsData(getString(R.string.MaximumAltitudeGained),x.getAttribute("max_altitude_gain", "altitude_difference_display", 0)));
		data.add(new StatisticsData(getString(R.string.LowPoint), x.getAttribute("max_altitude_gain", "lowpoint_altitude_display", 0) + " " + at + " " + StatisticsActivity.isoToLocaleTime(activity, x.getAttribute("max_altitude_gain", "lowpoint_time", 0))));
		data.add(new StatisticsData(getString(R.string.HighPoint), x.getAttribute("max_altitude_gain", "highpoint_altitude_display", 0) + " " + at + " " + StatisticsActivity.isoToLocaleTime(activity, x.getAttribute("max_altitude_gain", "highpoint_time", 0))));
		adapters[2] = new GeneralAdapter(activity, R.layout.statistics_statistics_item, data);
				
		return adapters;
	}
	
	/**
	 * Reads the task_info element. It fills adapter_task with one expandable group per task point
	 * and returns a flat adapter of task calculation rows. If the element is missing, it returns
	 * null and sets adapter_task to null.
	 */
	private GeneralAdapter setTaskData(){
		XmlStatistics x = new XmlStatistics(StatisticsActivity.statisticsXml, "task_info", 0);
		StatisticsData[] data;
		StatisticsData[][] childData;
		
		if(x.element != null){
			String s;
			/*Task points*/
			//Get count 
			int i;
			int pointCount = 0;
			while(!x.getAttribute("point", "index", pointCount).equals("")) pointCount++;		
			
			//set Group's array
			data = new StatisticsData[pointCount];
			//set Child's array
			childData = new StatisticsData[pointCount][7];
			
			for(i=0; i<data.length; i++){
				s = String.valueOf(i) + ") ";
				// The first point is labelled "S)" and shows altitude. The last is "F)" and the
				// rest are numbered by position, and those show distance. For pointCount = 4 the labels are
				// S), 1), 2), F). With a single point only the S) row exists.
				if(i == 0){
					data[i] = new StatisticsData("S) " + x.getAttribute("point", "name", i) + ":", x.getAttribute("point", "altitude_display", i));
				}else {
					if(i == pointCount-1) s = "F) ";
					data[i] = new StatisticsData(s + x.getAttribute("point", "name", i) + ":", x.getAttribute("point", "distance_display", i));
				}
				
				childData[i][0] = new StatisticsData(getString(R.string.Speed), x.getAttribute("point", "speed_display", i));
				childData[i][1] = new StatisticsData(getString(R.string.Distance), x.getAttribute("point", "distance_display", i));
				childData[i][2] = new StatisticsData(getString(R.string.Altitude), x.getAttribute("point", "altitude_display", i));
				childData[i][3] = new StatisticsData(getString(R.string.Time), StatisticsActivity.isoToLocaleTime(activity, x.getAttribute("point", "time", i)));
				childData[i][4] = new StatisticsData(getString(R.string.Latitude), x.getAttribute("point", "lat_display", i));
				childData[i][5] = new StatisticsData(getString(R.string.Longtitude), x.getAttribute("point", "lon_display", i));
				childData[i][6] = new StatisticsData(getString(R.string.Duration), StatisticsActivity.hhmmss(x.getAttribute("point", "duration", i)));
			}
			// getActivity() is used here while the other builders use the cached activity field.
			// On a detached fragment this is where IllegalStateException may not arise, since no
			// resource lookup happens.
			adapter_task = new StatisticsExListAdapter(getActivity(), data, childData);
			
			
			//Task calculation Info
			ArrayList<StatisticsData> aData = new ArrayList<StatisticsData>();
			String sTaskInfo = "";
			// Walks the check_rounded elements while their result attribute is non-empty. It
			// collects the result of every check whose value is not "1", joined by ", ". For
			// example, results "2", "3" and "4" with values "0", "1" and "0" give "2, 4".
			for(i=0; !x.getAttribute("check_rounded", "result", i).equals(""); i++){
				if(!x.getValue("check_rounded", i).equals("1")){
					s = x.getAttribute("check_rounded", "result", i);
					if(!sTaskInfo.equals("")) s = ", " + s;
					sTaskInfo += s;
				}
			}
			// The joined list becomes one unlabelled row built from the Points text, the list and
			// the NotRoundedOk text. An empty name hides the name column in GeneralAdapter.
			if(!sTaskInfo.equals("")) {
				aData.add(new StatisticsData("", getString(R.string.Points) + " " + sTaskInfo + " "
						+ getString(R.string.NotRoundedOk) + "."));
			}

			// Only the exact value "1" counts as completed; anything else, including a missing
			// element, gives the not-finished row.
			if(x.getValue("check_completed", 0).equals("1")){
				aData.add(new StatisticsData("", getString(R.string.TaskCompleted) + "."));
			}
			else{
				aData.add(new StatisticsData("", getString(R.string.TaskNotFinished) + "."));
			}
			aData.add(new StatisticsData(getString(R.string.Distance), x.getAttribute("distance", "display", 0)));
			aData.add(new StatisticsData(getString(R.string.Duration), StatisticsActivity.hhmmss(x.getValue("duration", 0))));
			aData.add(new StatisticsData(getString(R.string.Speed), x.getAttribute("speed", "display", 0)));
			aData.add(new StatisticsData(getString(R.string.SpeedOverTriangle), x.getAttribute("triangle_speed", "display", 0)));
			
			return new GeneralAdapter(activity, R.layout.statistics_statistics_item, aData);
		}
		
		adapter_task = null;
		return null;
	}

	/**
	 * Builds five groups from mode entry 0 and, under each group, four children from mode entries
	 * 1 to 4 of the circling element. Each child row shows the same measure as its group, split
	 * into categories.
	 */
	private StatisticsExListAdapter setCirclingData(){
		XmlStatistics x = new XmlStatistics(StatisticsActivity.statisticsXml, "circling", 0);
		StatisticsData[] data = new StatisticsData[5];
		StatisticsData[][] childData = new StatisticsData[5][4];

		// Shown in seconds in the fourth child label. For example, "20" gives "<label> (<20s): ".
		String min = x.getValue("min_circling_duration", 0);
		//set data
		//Groups
		data[0] = new StatisticsData(circlingHeadArray[0] + separator, StatisticsActivity.hhmmss(x.getAttribute("mode", "duration", 0)) 
				+ " ("+StatisticsActivity.round(x.getAttribute("mode", "duration_percent", 0)) + "%)");
		data[1] = new StatisticsData(circlingHeadArray[1] + separator,x.getAttribute("mode", "vario_display", 0));
		data[2] = new StatisticsData(circlingHeadArray[2] + separator,x.getAttribute("mode", "alt_gain_display", 0));
		data[3] = new StatisticsData(circlingHeadArray[3] + separator,x.getAttribute("mode", "alt_loss_display", 0));
		data[4] = new StatisticsData(circlingHeadArray[4] + separator,x.getAttribute("mode", "thermals", 0));
		
		//Children: duration
		childData[0][0] = new StatisticsData(circlingArray[0] + separator, StatisticsActivity.hhmmss(x.getAttribute(modeKey, "duration", 1)) 
				+ " ("+StatisticsActivity.round(x.getAttribute(modeKey, "duration_percent", 1)) + "%)");
		childData[0][1] = new StatisticsData(circlingArray[1] + separator, StatisticsActivity.hhmmss(x.getAttribute(modeKey, "duration", 2)) 
				+ " ("+StatisticsActivity.round(x.getAttribute(modeKey, "duration_percent", 2)) + "%)");
		childData[0][2] = new StatisticsData(circlingArray[2] + separator, StatisticsActivity.hhmmss(x.getAttribute(modeKey, "duration", 3)) 
				+ " ("+StatisticsActivity.round(x.getAttribute(modeKey, "duration_percent", 3)) + "%)");
		childData[0][3] = new StatisticsData(circlingArray[3] + " (<" + min + "s)" + separator, StatisticsActivity.hhmmss(x.getAttribute(modeKey, "duration", 4)) 
				+ " ("+StatisticsActivity.round(x.getAttribute(modeKey, "duration_percent", 4)) + "%)");
		
		//Children: vario
		childData[1][0] = new StatisticsData(circlingArray[0] + separator, x.getAttribute(modeKey, "vario_display", 1));
		childData[1][1] = new StatisticsData(circlingArray[1] + separator, x.getAttribute(modeKey, "vario_display", 2));
		childData[1][2] = new StatisticsData(circlingArray[2] + separator, x.getAttribute(modeKey, "vario_display", 3));
		childData[1][3] = new StatisticsData(circlingArray[3] + " (<" + min + "s)" + separator, x.getAttribute(modeKey, "vario_display", 4));
		
		//Children: altitude gain
		childData[2][0] = new StatisticsData(circlingArray[0] + separator,x.getAttribute(modeKey, "alt_gain_display", 1));
		childData[2][1] = new StatisticsData(circlingArray[1] + separator,x.getAttribute(modeKey, "alt_gain_display", 2));
		childData[2][2] = new StatisticsData(circlingArray[2] + separator,x.getAttribute(modeKey, "alt_gain_display", 3));
		childData[2][3] = new StatisticsData(circlingArray[3] + " (<" + min + "s)" + separator,x.getAttribute(modeKey, "alt_gain_display", 4));
		
		childData[3][0] = new StatisticsData(circlingArray[0] + separator,x.getAttribute(modeKey, "alt_loss_display", 1));
		childData[3][1] = new StatisticsData(circlingArray[1] + separator,x.getAttribute(modeKey, "alt_loss_display", 2));
		childData[3][2] = new StatisticsData(circlingArray[2] + separator,x.getAttribute(modeKey, "alt_loss_display", 3));
		childData[3][3] = new StatisticsData(circlingArray[3] + " (<" + min + "s)" + separator,x.getAttribute(modeKey, "alt_loss_display", 4));
		
		childData[4][0] = new StatisticsData(circlingArray[0] + separator,x.getAttribute(modeKey, "thermals", 1));
		childData[4][1] = new StatisticsData(circlingArray[1] + separator,x.getAttribute(modeKey, "thermals", 2));
		childData[4][2] = new StatisticsData(circlingArray[2] + separator,x.getAttribute(modeKey, "thermals", 3));
		childData[4][3] = new StatisticsData(circlingArray[3] + " (<" + min + "s)" + separator,x.getAttribute(modeKey, "thermals", 4));

		return new StatisticsExListAdapter(getActivity(), data, childData);
	}
	/**
	 * Builds seven groups from mode entry 0 of the straight element, with two children each from
	 * mode entries 1 and 2. The exceptions are groups 4 and 5, which have no children.
	 */
	private StatisticsExListAdapter setStraightData(){
		XmlStatistics x = new XmlStatistics(StatisticsActivity.statisticsXml, "straight", 0);
		StatisticsData[] data = new StatisticsData[7];
		StatisticsData[][] childData = new StatisticsData[7][2];
		
		//Group
		data[0] = new StatisticsData(straightHeadArray[0] + separator, StatisticsActivity.hhmmss(x.getAttribute("mode", "duration", 0)) 
				+ " ("+StatisticsActivity.round(x.getAttribute("mode", "duration_percent", 0)) + "%)");
		data[1] = new StatisticsData(straightHeadArray[1] + separator,x.getAttribute("mode", "distance_done_display", 0));
		data[2] = new StatisticsData(straightHeadArray[2] + separator,x.getAttribute("mode", "altitude_difference_display", 0));
		data[3] = new StatisticsData(straightHeadArray[3] + separator,x.getAttribute("mode", "average_ground_speed_display", 0));
		data[4] = new StatisticsData(straightHeadArray[4] + separator,x.getAttribute("mode", "glides", 0));
		data[5] = new StatisticsData(straightHeadArray[5] + separator,x.getAttribute("mode", "average_glide_display", 0));
		// mean_l_over_d is passed through StatisticsActivity.round, unlike the other values, which
		// use their ready-made display attributes.
		data[6] = new StatisticsData(straightHeadArray[6] + separator,StatisticsActivity.round(x.getAttribute("mode", "mean_l_over_d", 0)));
		
		//Child 1
		childData[0][0] = new StatisticsData(straightArray[0] + separator, StatisticsActivity.hhmmss(x.getAttribute(modeKey, "duration", 1))
				+ " ("+StatisticsActivity.round(x.getAttribute(modeKey, "duration_percent", 1)) + "%)");
		childData[0][1] = new StatisticsData(straightArray[1] + separator, StatisticsActivity.hhmmss(x.getAttribute(modeKey, "duration", 2))
				+ " ("+StatisticsActivity.round(x.getAttribute(modeKey, "duration_percent", 2)) + "%)");
		
		//Child 2
		childData[1][0] = new StatisticsData(straightArray[0] + separator, x.getAttribute(modeKey, "distance_done_display", 1));
		childData[1][1] = new StatisticsData(straightArray[1] + separator, x.getAttribute(modeKey, "distance_done_display", 2));
		
		//Child 3
		childData[2][0] = new StatisticsData(straightArray[0] + separator,x.getAttribute(modeKey, "altitude_difference_display", 1));
		childData[2][1] = new StatisticsData(straightArray[1] + separator,x.getAttribute(modeKey, "altitude_difference_display", 2));
		
		//Child 4
		childData[3][0] = new StatisticsData(straightArray[0] + separator,x.getAttribute(modeKey, "average_ground_speed_display", 1));
		childData[3][1] = new StatisticsData(straightArray[1] + separator,x.getAttribute(modeKey, "average_ground_speed_display", 2));
		
		//Child 5
		childData[4] = new StatisticsData[0];
		
		//Child 6
		childData[5] = new StatisticsData[0];
		
		//Child 7
		childData[6][0] = new StatisticsData(straightArray[0] + separator,
				StatisticsActivity.round(x.getAttribute(modeKey, "mean_l_over_d", 1)));
		childData[6][1] = new StatisticsData(straightArray[1] + separator,
				StatisticsActivity.round(x.getAttribute(modeKey, "mean_l_over_d", 2)));

		return new StatisticsExListAdapter(getActivity(), data, childData);
	}
	
	/**
	 * One display row: a label and its already formatted value. Both are plain strings, and
	 * GeneralAdapter treats empty ones as hidden.
	 */
	public class StatisticsData{
		public String name;
		public String value;
		
		public StatisticsData(String name, String value) {
			super();
			this.name = name;
			this.value = value;
		}
		
	}
	/**
	 * Serves fixed arrays of groups and children. Child counts come from each inner array's
	 * length, so groups may have different numbers of children, including zero.
	 */
	public class StatisticsExListAdapter extends BaseExpandableListAdapter{
		
		Context context;
		
		StatisticsData[] group;
		StatisticsData[][] child;
		
		public StatisticsExListAdapter(Context context, StatisticsData[] group, StatisticsData[][] child){
		    this.context = context;
		    this.group = group;
		    this.child = child;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return child[groupPosition][childPosition];
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Positions serve as IDs. This works with hasStableIds because the arrays are never
			// changed after construction in this class.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return child[groupPosition].length;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
		    // The local name shadows the child field; from here on, child is the single row.
		    StatisticsData child = (StatisticsData) getChild(groupPosition, childPosition);
		    
		    if (convertView == null) {
		        LayoutInflater inflater = (LayoutInflater) this.context
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        // Inflated with no parent, so the layout's own root layout params are not applied.
		        // Recycled views skip this step and are only re-filled.
		        convertView = inflater.inflate(R.layout.statistics_child_element, null);
		    }
		    TextView tvName = (TextView) convertView.findViewById(R.id.tvStatisticsChildTitle);
		    TextView tvValue = (TextView) convertView.findViewById(R.id.tvStatisticsChildValue);
		    	
		    tvName.setText(child.name);
		    tvValue.setText(child.value);
		    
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
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
		    StatisticsData group = (StatisticsData) getGroup(groupPosition);
		    
		    if (convertView == null) {
		        LayoutInflater inflater = (LayoutInflater) this.context
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = inflater.inflate(R.layout.statistics_group_element, null);
		    }
		    TextView tvName = (TextView) convertView.findViewById(R.id.tvStatisticsGroupTitle);
		    TextView tvValue = (TextView) convertView.findViewById(R.id.tvStatisticsGroupValue);
		    	
		    tvName.setText(group.name);
		    tvValue.setText(group.value);
		    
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
	 * Flat list adapter over an ArrayList of StatisticsData, reusing row views through a
	 * GeneralDataHolder tag.
	 */
	public class GeneralAdapter extends ArrayAdapter<StatisticsData> {
		Context context;
		int layoutResourceId;
		ArrayList<StatisticsData> data = null;
		
		public GeneralAdapter(Context context, int layoutResourceId,
				ArrayList<StatisticsData> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View viewRow = convertView;
			GeneralDataHolder holder = null;
			
			if(viewRow == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				// Always inflates the statistics_statistics_item layout, whatever layoutResourceId
				// was passed to the constructor.
				viewRow = inflater.inflate(R.layout.statistics_statistics_item, null);
				holder = new GeneralDataHolder();
				holder.tvName = (TextView) viewRow.findViewById(R.id.tvGeneralName);
				holder.tvValue = (TextView) viewRow.findViewById(R.id.tvGeneralValue);
					
				viewRow.setTag(holder);
			}
			else {
				holder = (GeneralDataHolder) viewRow.getTag();
			}

			StatisticsData item = data.get(position);
			holder.tvName.setText(item.name);
			holder.tvValue.setText(item.value);
			// Visibility is reset on every bind because a recycled row may have been hidden for an
			// earlier item.
			holder.tvName.setVisibility(View.VISIBLE);
			holder.tvValue.setVisibility(View.VISIBLE);
			
			// An empty name hides only the label. An empty value hides the whole row content,
			// label included.
			if(item.name.equals(""))holder.tvName.setVisibility(View.GONE);
			if(item.value.equals("") || item.value == null){
				holder.tvName.setVisibility(View.GONE);
				holder.tvValue.setVisibility(View.GONE);
			}
				
			return viewRow;
		}
	}
	
	/**
	 * Caches the two TextViews of a row so that recycled rows skip findViewById.
	 */
	static class GeneralDataHolder {
		TextView tvName, tvValue;
	}
	
	/**
	 * Records the chosen tab in StatisticsActivity.selected_tab and replaces the flStatMain frame
	 * with the matching shared fragment instance. The phases tab uses f_phases and the task tab
	 * uses f_task.
	 */
	View.OnClickListener onTabListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			FragmentTransaction ft;
			switch(v.getId()){
				case R.id.tvStatTabPhases :
					StatisticsActivity.selected_tab = StatisticsActivity.TAB_PHASES;
					ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.flStatMain, StatisticsActivity.f_phases);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();
					break;
				case R.id.tvStatTabTask :
					StatisticsActivity.selected_tab = StatisticsActivity.TAB_TASK;
					ft = getActivity().getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.flStatMain, StatisticsActivity.f_task);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();
					break;
			}
		}
	};
	
	/**
	 * Expanding or collapsing changes how many rows a list shows, so the explicit heights of all
	 * three expandable lists are recomputed each time.
	 */
	ExpandableListView.OnGroupCollapseListener onGroupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
		
		@Override
		public void onGroupCollapse(int groupPosition) {
			Functions.setListViewHeightBasedOnChildren(elvTask);
			Functions.setListViewHeightBasedOnChildren(elvCircling);
			Functions.setListViewHeightBasedOnChildren(elvStraight);
		}
	};
	
	ExpandableListView.OnGroupExpandListener onGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		
		@Override
		public void onGroupExpand(int groupPosition) {
			Functions.setListViewHeightBasedOnChildren(elvTask);
			Functions.setListViewHeightBasedOnChildren(elvCircling);
			Functions.setListViewHeightBasedOnChildren(elvStraight);
		}
	};
	
	// Estimates the list height from the wrapped line count of each value text
	private void setGeneralLVHeight(ListView v){
		// Total height accumulated over all rows, in pixels.
		int height = 0;
		
		ListAdapter adapter = v.getAdapter();
		if(adapter == null) return;
		
		for(int i=0; i<adapter.getCount(); i++){
			
			// Passing null as convertView makes the adapter inflate and bind a fresh row for each
			// item; no row views are reused during measurement.
			View rowView = adapter.getView(i, null, v);
			rowView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			TextView tvName = (TextView) rowView.findViewById(R.id.tvGeneralName);
			TextView tvValue = (TextView) rowView.findViewById(R.id.tvGeneralValue);
			// Rows with a tvGeneralValue view get a line-count estimate. Any other row is measured
			// as a whole below.
			if(tvValue != null){
			    Display display = getActivity().getWindowManager().getDefaultDisplay();
			    // The whole display width is used as the wrap width, not the width of the list
			    // itself.
			    int width = display.getWidth();
			    
			    // measure(0, 0) uses UNSPECIFIED specs, so this gives the height of a single
			    // unwrapped line.
			    tvValue.measure(0, 0);
				int hDefault = tvValue.getMeasuredHeight();
				String s = tvValue.getText().toString();
				
				// Text width divided by the display width, rounded down, plus one. For example,
				// 900 px of text on a 720 px display gives 900/720 = 1.25, which truncates to 1
				// and becomes 2 lines.
				int numLines = (int) (tvValue.getPaint().measureText(s, 0, s.length())/width);
				numLines += 1;
				
				tvName.measure(0, 0);
				int hName = tvName.getMeasuredHeight();
				
				// Hidden views add no height, matching what GeneralAdapter hid for empty names or
				// values.
				if(tvName.getVisibility() == View.GONE) hName = 0;
				if(tvValue.getVisibility() == View.GONE) hDefault = 0;
				// Each row adds the label height plus the single-line value height times the
				// estimated line count.
				height += hName + hDefault*numLines;
			}
			else{
				rowView.measure(0, 0);
				height += rowView.getMeasuredHeight();
			}
		}
		
		ViewGroup.LayoutParams params = v.getLayoutParams();
		// Adds one divider between each pair of rows. For example, 5 rows with 2 px dividers add 8
		// px.
		params.height = height + (v.getDividerHeight() * (adapter.getCount() - 1));
		v.setLayoutParams(params);
	}
}
