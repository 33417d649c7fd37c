/*
 * Static native entry points implemented outside Java. Each call goes through JNI, so the library
 * providing them must be loaded before first use or the call throws UnsatisfiedLinkError.
 */
package com.brividex.seeyou.nproxy;

public class SeeYou
{
	//main func
	public static native void Open(String path);

	public static native boolean GetMapsSetToSattelite();

	public static native void DeleteContainers();
	
	public static native void SetAppTerminating(boolean state);
	
	//optimizer functions
	public static native String GetFlightOptimizationGroups();
	public static native String GetFlightOptimizations(boolean selectedOnly);
	public static native String GetFlightOptimization(String name, int othermode);
	public static native String GetFlightStatistics();
	public static native boolean SetFlightOptimizations(String def);
	public static native boolean FlightOptimizationToTask(String infoCPP);
	public static native boolean FlightSetOptimizationIndex(double index);
	
	public static native String GetSettings(String type);

	public static native long GetTileCount();
	
	/**
	 * XmlSettings passes the same type and full XML text here and then to ValidateSettings, whose
	 * XML reply lists the errors.
	 */
	public static native int SetSettings(String type, String full_definition);
	public static native void SaveSettings();

	public static native String ValidateSettings(String type, String full_definition);
}
