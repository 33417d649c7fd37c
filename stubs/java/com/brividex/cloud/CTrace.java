// Stand-in for the cloud client library, which is not served: its trace log, written to the Android log.
package com.brividex.cloud;

import android.util.Log;

public class CTrace {
	public static String tag = "cloud";

	public static void Log(String text) { Log.d(tag, text); }
}
