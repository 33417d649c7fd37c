package com.brividex.seeyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.brividex.seeyou.nproxy.SeeYou;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class StatisticsActivity extends ActionBarActivity {

	public static String statisticsXml="";
	public static final int TAB_STAT = 0;
	public static final int TAB_TASK = 1;
	public static final int TAB_PHASES = 2;
	/**
	 * Sentinel for a missing value; hhmmss treats its string form as zero.
	 */
	public static final int NO_DATA = -16384;
	public static int selected_tab;
	public static boolean loading;
	
	public static boolean act_running;
	/**
	 * These fragments are static, so each is created once and reused by every later instance of
	 * this activity.
	 */
	public static Fragment f_statistics = StatisticsFragment.newInstance(),
			f_task = StatisticsTaskFragment.newInstance(),
			f_phases = PhasesFragment.newInstance();
	public static boolean disableTask;
	/**
	 * The loading dialog, dismissed at destroy so that its window does not outlive this instance.
	 */
	ProgressDialog pd;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.statistics);
		act_running = true;

    	//get xml
    	new GetStatisticsXml().execute();
	}
	
	private class GetStatisticsXml extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			
			// Not cancelable, so the user waits until the load finishes.
			pd = ProgressDialog.show(StatisticsActivity.this, "", getString(R.string.Loading)+" . . .", false, false);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Void... e) {
			
			return SeeYou.GetFlightStatistics();
		}
		
		@Override
		protected void onPostExecute(final String result) {
			// Stored statically so the fragments can read the same statistics XML.
			statisticsXml = result;
			
			//if no statistics element, disable the task
			XmlStatistics statistics = new XmlStatistics(statisticsXml, "statistics", 0);
			// Without a "statistics" element there is nothing to show on the task tab.
			if (statistics.element==null)
				disableTask=true;
			else disableTask=false;
			
			if (pd.isShowing())
				pd.dismiss();
			// Skips the fragment swap once this instance's onDestroy has run (act_running may
			// already be set by the instance that replaced it); the state-loss commit allows the
			// swap even after the activity's state has been saved.
			if (!getSupportFragmentManager().isDestroyed())
			{
				//show statistics fragment
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.flStatMain, StatisticsActivity.f_statistics);
				ft.commitAllowingStateLoss();
			}
			super.onPostExecute(result);
			
		}
		
	}
	
	@Override
	protected void onStart() { 
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); //to show the upper-arrow icon (as back)
		
		super.onStart();
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	//manually handle the up button in action bar 
	  switch (item.getItemId()) {
	    case android.R.id.home: // app icon in action bar clicked; go back
	    	onBackPressed();
	      break;
	    default:
	      break;
	  }
	  return super.onOptionsItemSelected(item);
	}
	
	
//	if has 2 columns
	public static boolean isDualPane(Activity act)
	{
        View detailsFrame = act.findViewById(R.id.flStatistics);
        // Two columns need flStatistics to be visible and either an extra-large screen or a
        // display rotated 180 degrees.
        return  (detailsFrame != null  &&  detailsFrame.getVisibility() == View.VISIBLE)  &&
        		(SeeYouActivity.isExtraLargeScreen(act)
        		|| ((WindowManager)act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() == Surface.ROTATION_180 );			
	}
	
	
	// serializes an element to a string without the xml declaration
	 public static String getOuterXml(Element node) {

		   DOMSource domSource;
		try {
			domSource = new DOMSource(node);
			StringWriter writer;
		    writer = new StringWriter();
		    StreamResult result;
			result = new StreamResult(writer);
		   TransformerFactory tf = TransformerFactory.newInstance();
		   Transformer transformer;
			transformer = tf.newTransformer();
		   // Leaves out the declaration so the text can be placed inside other markup.
		   transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		   transformer.transform(domSource, result);

		   return writer.toString();
		} catch (TransformerException e) {
			e.printStackTrace();
			// Any transform failure yields an empty string.
			return "";
		}
		 
		}
	
	//OnBackPressed from activity
	@Override
	public void onBackPressed() {
		// Back is ignored while any of the three fragments reports loading.
		if (!StatisticsTaskFragment.loading && !StatisticsFragment.loading &&
				!PhasesFragment.loading) //cannot press back while processing	
			super.onBackPressed();
	}
	
	
	
//	to read xml from sdcard
	public String readFromFile() {
		 
		  StringBuilder stringBuilder = new StringBuilder();
		 
		  try {
		    InputStream inputStream = new FileInputStream(Environment.getExternalStorageDirectory() + "/statistika_bt.xml");
		    
		      InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		      BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		      String receiveString = "";
		 
		      while ( (receiveString = bufferedReader.readLine()) != null ) {
		        stringBuilder.append(receiveString + '\n');
		      }
		 
		      inputStream.close();
		  }
		  catch (Exception e) {
		    System.err.println("Error: " + e.getMessage());
		  } 
		  
		  return stringBuilder.toString();

		}

//=========================== static functions ===========================================================
	public static String round (String num) {
		if (num.equals("")) num="0";
		// HALF_UP rounds halves away from zero: "2.5" gives "3" and "-2.5" gives "-3"; an empty
		// string gives "0".
		BigDecimal bd = new BigDecimal(num).setScale(0, RoundingMode.HALF_UP);
		return bd.toString();
		
	}
	
	public static String isoToLocaleTime(Context context, String iso){
		return localeTime( isoToDate(iso), context );
	}

	public static String isoToLocaleDate(String iso, Context context){
		return localeDate( isoToDate(iso), context );
		
	}
	

	public static String hhmmss (String s) {
		
		if (s.equals("") || s.equals(String.valueOf(NO_DATA) )) //missing value
			s="0";
		
        // Rounds to whole seconds before splitting, so "3725.6" becomes 3726 and shows as
        // "01:02:06"; an empty string or the NO_DATA value shows as "00:00:00".
        long seconds=Math.round(Double.parseDouble(s));
        
        String sHH = String.valueOf(seconds/3600);
        String sMM = String.valueOf((seconds % 3600) / 60);
        String sSS = String.valueOf(seconds % 60);
        // Pads to two digits only, so hours are never capped and 100 hours shows as "100:00:00".
        sHH = sHH.length()==1?"0"+sHH:sHH;
        sMM = sMM.length()==1?"0"+sMM:sMM;
        sSS = sSS.length()==1?"0"+sSS:sSS;
        return sHH+":"+sMM + ":"+sSS ;
}
	
	public static String hhmm (String secondsStr) {
		// Accepts only an integer string, and seconds are dropped rather than rounded: "3725"
		// gives "01:02".
		long seconds = Long.parseLong(secondsStr);
	        String sHH = String.valueOf(seconds/3600);
	        String sMM = String.valueOf((seconds % 3600) / 60);
	        sHH = sHH.length()==1?"0"+sHH:sHH;
	        sMM = sMM.length()==1?"0"+sMM:sMM;
		return sHH +":"+ sMM ;
	}

	private static Date isoToDate(String iso)
	{
			Date utcDate=null;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				// The timestamp carries no zone, so it is read as UTC; localeTime and localeDate
				// also format in UTC, so the time and day shown match the text.
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				// On a parse failure null is returned, which shows as not set.
				utcDate= sdf.parse(iso);
				}
			catch (ParseException e) {
				e.printStackTrace();
			}
			return utcDate;
	}
	public static String localeDate(Date utcdate, Context context){
		if (utcdate==null) 
			return "";
		java.text.DateFormat dformat = DateFormat.getDateFormat(context);
		dformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dformat.format(utcdate);
	}
	public static String localeTime(Date utcdate, Context context){
		java.text.DateFormat tformat;

		//For 24 hrs format
		 if(android.text.format.DateFormat.is24HourFormat(context)) {
			 tformat = new SimpleDateFormat("HH:mm:ss");

		 }
		 else
		 {
		 //For 12 hrs format  
			 tformat = new SimpleDateFormat("hh:mm:ss a");
		 }
		tformat.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (utcdate==null) //not set
			return " ";
		return tformat.format(utcdate);
	}
	
	
	@Override
	protected void onDestroy() {
		act_running = false;
		if (pd != null && pd.isShowing())
			pd.dismiss();
		super.onDestroy();
	}
	
	
	
}
