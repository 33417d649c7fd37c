// Stand-in for the Crashlytics crash-reporting kit, which is not served: a kit handed to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
	@Override
	public String toString() { return "Crashlytics"; }
}
