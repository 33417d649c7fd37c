/*
 * Holds the current unit choice for each quantity as an index into parallel string arrays loaded
 * from Android resources. All arrays and indices are static, so every instance, and UnitsFragment,
 * which writes the indices directly, share one state. Presets set several indices at once and
 * record which preset is active, while setters map a stored short name back to an index. setToXml
 * and getFromXml round-trip that state through XmlSettings keys.
 */
package com.brividex.seeyou;

import android.content.Context;

public class Units {
	public static final int[] unitPresetsIndex = new int[]{0, 1, 2, 3};
	
	/**
	 * Each quantity has full and short name arrays, and latitude/longitude also has an ASCII
	 * array; arrays of one quantity share positions, so one selected index picks matching entries
	 * from all of them.
	 */
	public static String[] 
	DISTANCE_names,
	SPEED_names,
	TASKSPEED_names,
	ALTITUDE_names, 
	VERSPEED_names,
	WIND_names,
	LALO_names,
	DISTANCE_short_names,
	SPEED_short_names, 
	TASKSPEED_short_names,
	ALTITUDE_short_names, 
	VERSPEED_short_names,
	WIND_short_names,
	LALO_short_names,
	LALO_ascii_names;
	
	/**
	 * Indices into the name arrays above, plus selectedPreset, which is 0 metric, 1 imperial, 2
	 * British or 3 custom as set by the preset methods below.
	 */
	public static int
	DISTANCE_selected, 
	SPEED_selected,
	TASKSPEED_selected,
	ALTITUDE_selected, 
	VERSPEED_selected,
	WIND_selected,
	LALO_selected,
	selectedPreset;
	
	/**
	 * Reassigns the static arrays on every construction; they start as null, so an instance must
	 * be built before any getter or setter is used.
	 */
	public Units(Context context) {		
		DISTANCE_names 	= context.getResources().getStringArray(R.array.units_distance);
		SPEED_names 	= context.getResources().getStringArray(R.array.units_speed);
		TASKSPEED_names = context.getResources().getStringArray(R.array.units_taskspeed);
		ALTITUDE_names 	= context.getResources().getStringArray(R.array.units_altitude);
		VERSPEED_names 	= context.getResources().getStringArray(R.array.units_verspeed);
		WIND_names 		= context.getResources().getStringArray(R.array.units_wind);
		LALO_names 		= context.getResources().getStringArray(R.array.units_lalo);
		
		DISTANCE_short_names 	= context.getResources().getStringArray(R.array.units_short_distance);
		SPEED_short_names 		= context.getResources().getStringArray(R.array.units_short_speed);
		TASKSPEED_short_names 	= context.getResources().getStringArray(R.array.units_short_taskspeed);
		ALTITUDE_short_names 	= context.getResources().getStringArray(R.array.units_short_altitude);	
		VERSPEED_short_names 	= context.getResources().getStringArray(R.array.units_short_verspeed);	
		WIND_short_names 		= context.getResources().getStringArray(R.array.units_short_wind);
		LALO_short_names 		= context.getResources().getStringArray(R.array.units_short_lalo);
		LALO_ascii_names 		= context.getResources().getStringArray(R.array.units_ascii_lalo);
	}
	
	public void setToMetric()
	{
		DISTANCE_selected 	= 0;
		SPEED_selected 		= 0;
		TASKSPEED_selected 	= 0;
		ALTITUDE_selected 	= 0;
		VERSPEED_selected 	= 0;
		WIND_selected 		= 0;
		LALO_selected 		= 0;
		selectedPreset		= 0;	
	}
	/**
	 * Imperial picks index 2 for distance and speeds but 1 for altitude, vertical speed and wind,
	 * so one unit system maps to a different position in each quantity's array.
	 */
	public void setToImperial()
	{
		DISTANCE_selected 	= 2;
		SPEED_selected 		= 2;
		TASKSPEED_selected 	= 2;
		ALTITUDE_selected 	= 1;
		VERSPEED_selected 	= 1;
		WIND_selected 		= 1;
		LALO_selected 		= 0;
		selectedPreset		= 1;
	}
	public void setToBritish()
	{
		DISTANCE_selected 	= 0;
		SPEED_selected 		= 1;
		TASKSPEED_selected 	= 0;
		ALTITUDE_selected 	= 1;
		VERSPEED_selected 	= 1;
		WIND_selected 		= 1;
		LALO_selected 		= 0;
		selectedPreset		= 2;
	}
	/**
	 * Only marks the preset; the per-quantity indices keep whatever values were last set, which
	 * are the values the custom list edits.
	 */
	public void setToCustom()
	{
		selectedPreset		= 3;
	}
	//Getters
	public String getDistanceName()
	{
		// Each getter indexes its array by the stored selection, so an index past the array's end
		// throws ArrayIndexOutOfBoundsException.
		return DISTANCE_names[DISTANCE_selected];
	}
	
	public String getSpeedName()
	{
		return SPEED_names[SPEED_selected];
	}
	
	public String getTaskSpeedName()
	{
		return TASKSPEED_names[TASKSPEED_selected];
	}
	
	public String getAltitudeName()
	{
		return ALTITUDE_names[ALTITUDE_selected];
	}
	
	public String getVerSpeedName()
	{
		return VERSPEED_names[VERSPEED_selected];
	}
	
	public String getWindName()
	{
		return WIND_names[WIND_selected];
	}
	
	public String getLALOName()
	{
		return LALO_names[LALO_selected];
	}
	public String getDistanceNameShort()
	{
		return DISTANCE_short_names[DISTANCE_selected];
	}
	
	public String getSpeedNameShort()
	{
		return SPEED_short_names[SPEED_selected];
	}
	
	public String getTaskSpeedNameShort()
	{
		return TASKSPEED_short_names[TASKSPEED_selected];
	}
	
	public String getAltitudeNameShort()
	{
		return ALTITUDE_short_names[ALTITUDE_selected];
	}
	
	public String getVerSpeedNameShort()
	{
		return VERSPEED_short_names[VERSPEED_selected];
	}
	
	public String getWindNameShort()
	{
		return WIND_short_names[WIND_selected];
	}
	
	public String getLALONameShort()
	{
		return LALO_short_names[LALO_selected];
	}
	public String getLALONameAscii()
	{
		return LALO_ascii_names[LALO_selected];
	}

	//Setters
	public void setDistance(String distance)
	{
		// Setters look the name up among short names, the form setToXml writes, so a saved value
		// maps back to its index.
		DISTANCE_selected = indexOfUnit(DISTANCE_short_names, distance);
	}	
	public void setSpeed(String speed)
	{
		SPEED_selected = indexOfUnit(SPEED_short_names, speed);
	}	
	public void setTaskSpeed(String speed)
	{
		TASKSPEED_selected = indexOfUnit(TASKSPEED_short_names, speed);
	}	
	public void setAltitude(String altitude)
	{
		ALTITUDE_selected = indexOfUnit(ALTITUDE_short_names, altitude);
	}	
	public void setVerSpeed(String verspeed)
	{
		VERSPEED_selected = indexOfUnit(VERSPEED_short_names, verspeed);
	}	
	public void setWind(String wind)
	{
		WIND_selected = indexOfUnit(WIND_short_names, wind);
	}		
	public void setLALO(String lalo)
	{
		// Latitude/longitude is matched against the ASCII names, because that is the form setToXml
		// stores for it.
		LALO_selected = indexOfUnit(LALO_ascii_names, lalo);
	}
	/**
	 * Linear search that returns the first matching position; an unknown name yields 0, the first
	 * entry, rather than an error. For example, with short names {a, b, c}, "c" gives 2 and "d"
	 * gives 0.
	 */
	private int indexOfUnit(String[] list, String name)
	{
		for( int i = 0; i < list.length; i++)
		{
			if(name.equals(list[i].toString())) 
				return i;
		}
		return 0;		
	}
	
	public void setToXml(XmlSettings xmltree) {
		xmltree.setValue("UnitsDistance", getDistanceNameShort());
		xmltree.setValue("UnitsSpeed", getSpeedNameShort());
		xmltree.setValue("UnitsTaskSpeed", getTaskSpeedNameShort());
		xmltree.setValue("UnitsAltitude", getAltitudeNameShort());
		xmltree.setValue("UnitsVerticalSpeed", getVerSpeedNameShort());
		xmltree.setValue("UnitsWind", getWindNameShort());
		xmltree.setValue("UnitsLatLon", getLALONameAscii());
		// The preset is stored as its number, so British writes "2".
		xmltree.setValue("UnitsTemplate", String.valueOf(selectedPreset));
		
	}
	
	/**
	 * Restores each index from its saved short name and then the preset number; the preset is only
	 * recorded, not re-applied, so the indices stay as read.
	 */
	public void getFromXml(XmlSettings xmltree) {
		setDistance(xmltree.getValue("UnitsDistance"));
		setSpeed(xmltree.getValue("UnitsSpeed"));
		setTaskSpeed(xmltree.getValue("UnitsTaskSpeed"));
		setAltitude(xmltree.getValue("UnitsAltitude"));
		setVerSpeed(xmltree.getValue("UnitsVerticalSpeed"));
		setWind(xmltree.getValue("UnitsWind"));
		setLALO(xmltree.getValue("UnitsLatLon"));
		int preset = 0;
		try {
			preset=Integer.parseInt(xmltree.getValue("UnitsTemplate"));
		}
		catch(NumberFormatException n) {
			n.printStackTrace();
			preset=0;
		}
		selectedPreset=preset;
	}		
}
