// Stand-in for the Fabric kit loader, which is not served: it logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {
	public static void with(Context context, Object... kits) { Log.i("Fabric", "kits " + Arrays.toString(kits)); }
}
