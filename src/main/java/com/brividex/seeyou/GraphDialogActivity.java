/*
 * Shows the seven graph options from the "Graph" settings as a radio-style list in which tapping a
 * row makes it the only checked one, and writes them back only when OK is pressed. loadGraphValues
 * reads the first character of each setting into the static graph array, and GraphAdapter shows
 * that array. switchCBvalue changes the array, and saveGraphValues writes every entry back as "1"
 * or "0". Cancel closes without saving, so list edits are dropped.
 */
package com.brividex.seeyou;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brividex.seeyou.nproxy.SeeYou;

public class GraphDialogActivity extends Activity implements View.OnClickListener {

	ListView lvGraph;
	/**
	 * Public and static, so the array outlives this activity and holds the last loaded or edited
	 * choices; each onCreate replaces it.
	 */
	public static GraphData[] graph;
	String[] graph_names = null;
	XmlSettings _graph;
	GraphAdapter adapter;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_graph);
		
		lvGraph = (ListView)findViewById(R.id.lvGraphDialog);
		graph_names = getResources().getStringArray(R.array.graph_items);
		_graph = new XmlSettings(SeeYou.GetSettings("Graph"));
		
		loadGraphValues();
	}
	
	private void loadGraphValues(){
		// The index order is fixed, from 0 Altitude to 6 MeansOfPropulsion, matching the keys
		// below and in saveGraphValues. graph_items must list the names in that same order and
		// have at least seven entries.
		graph =new GraphData[7];
		for (int i = 0; i<graph_names.length; i++){
			graph[i] = new GraphData();
			graph[i].name = graph_names[i];
		}
		// Only a first character of '1' counts as checked, so "1" gives true and "0" gives false.
		// Loading may check several rows if several settings hold '1'.
		graph[0].checked =  _graph.getValue("Altitude").charAt(0) == '1';
		graph[1].checked =  _graph.getValue("GpsAltitude").charAt(0) == '1';
		graph[2].checked =  _graph.getValue("VerticalSpeed").charAt(0) == '1';
		graph[3].checked =  _graph.getValue("TaskSpeed").charAt(0) == '1';
		graph[4].checked =  _graph.getValue("GroundSpeed").charAt(0) == '1';
		graph[5].checked =  _graph.getValue("EngineNoiseLevel").charAt(0) == '1';
		graph[6].checked =  _graph.getValue("MeansOfPropulsion").charAt(0) == '1';
		adapter = new GraphAdapter(this,R.layout.settings_graph_listviewitem, graph);
		lvGraph.setAdapter(adapter);
	}
	
	private void saveGraphValues(){
		_graph.setValue("Altitude",graph[0].checked? "1" : "0");
		_graph.setValue("GpsAltitude",graph[1].checked? "1" : "0");
		_graph.setValue("VerticalSpeed",graph[2].checked? "1" : "0");
		_graph.setValue("TaskSpeed",graph[3].checked? "1" : "0");
		_graph.setValue("GroundSpeed",graph[4].checked? "1" : "0");
		_graph.setValue("EngineNoiseLevel",graph[5].checked? "1" : "0");
		_graph.setValue("MeansOfPropulsion",graph[6].checked? "1" : "0");
		
		// saveSetting returns an error text that showErrorToast reports; the dialog closes
		// afterwards either way.
		String er = _graph.saveSetting("Graph");
		SeeYouActivity.showErrorToast(GraphDialogActivity.this, er);
	}
	
	/**
	 * The adapter's items are the same GraphData objects as graph, so clearing every adapter item
	 * unchecks every entry. Then only position is checked and the list redraws; tapping row 2, for
	 * example, leaves only VerticalSpeed checked.
	 */
	private void switchCBvalue(int position){
        for (int i=0; i < adapter.getCount(); i++){
                adapter.getItem(i).checked = false;
                graph[position].checked = false;
        }
        adapter.getItem(position).checked = true;
        graph[position].checked = true;
        adapter.notifyDataSetChanged();
	}


	/**
	 * One row: its label, its selected state, and whether it accepts taps. The no-argument
	 * constructor leaves every row enabled.
	 */
	static class GraphData
	{
		public String name;
		public boolean checked;
		public boolean enabled;
		
		public GraphData(){
			super();
			name = "";
			checked = false;
			enabled = true;
		}
		
		public GraphData(String name, boolean checked, boolean enabled){
			super();
			this.name = name;
			this.checked = checked;
			this.enabled = enabled;
		}
	}
	
	public class GraphAdapter extends ArrayAdapter<GraphData>{

	   Context context; 
	   int layoutResourceId;
	   GraphData [] data = null;

	   public GraphAdapter(Context context, int layoutResourceId, GraphData[] objects) {
	      super(context, layoutResourceId, objects);
	      this.layoutResourceId = layoutResourceId;
	      this.context = context;
	      this.data = objects;
	   }

	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
	      View row = convertView;
	      GraphListDataHolder holder = null;

	      if (row == null){
	         LayoutInflater inflater = LayoutInflater.from(context);
	         row = inflater.inflate(R.layout.settings_graph_listviewitem, null);
	         
	         holder = new GraphListDataHolder();
	         holder.tvName = (TextView)row.findViewById(R.id.tvGraphName);
	         holder.rbEnabled = (RadioButton)row.findViewById(R.id.rbGraphItem);
	         
	         row.setTag(holder);
	         // The tag already holds this holder object, so filling rlItem after setTag still
	         // reaches recycled rows.
	         holder.rlItem = (RelativeLayout)row.findViewById(R.id.rlGraphItem);
	         
	      }else {
	         holder = (GraphListDataHolder)row.getTag();
	      }

	      GraphData obj = data[position];
	      
	      holder.tvName.setText(obj.name);
	      holder.rbEnabled.setChecked(obj.checked);
	      if (obj.enabled){
	    	  holder.tvName.setTextColor(Color.WHITE);
	    	  holder.rlItem.setOnClickListener(new View.OnClickListener(){
	    		  public void onClick(View v) {
	    	          // Finds the row's position from the clicked view at tap time, so it matches
	    	          // whichever item the recycled row now shows.
	    	          int position = lvGraph.getPositionForView(v);
	    	    	  switchCBvalue(position);
	    		  }	    		  
	    	  });
	      } else{
	    	  // Disabled rows turn gray and lose any handler left from a recycled row.
	    	  holder.tvName.setTextColor(Color.DKGRAY);
	    	  holder.rlItem.setOnClickListener(null);
	      }

	      return row;
	   }

	}
	
	static class GraphListDataHolder
	{
		RelativeLayout rlItem;
		TextView tvName;
		RadioButton rbEnabled;
	}

	@Override
	public void onClick(View v) {
		// Only the OK and Cancel ids are handled; clicks from any other view are ignored.
		switch (v.getId()){
			case R.id.buttonGraphCancel:{
				finish();
				break;
			}
			case R.id.buttonGraphOk:{
				saveGraphValues();
				finish();
				break;
			}
		}
	}
}
