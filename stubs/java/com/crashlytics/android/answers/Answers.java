// Stand-in for the Answers event-reporting kit, which is not served: it logs each event.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
	private static final Answers instance = new Answers();

	public static Answers getInstance() { return instance; }

	public void logCustom(CustomEvent event) { Log.i("Answers", event.toString()); }
}
