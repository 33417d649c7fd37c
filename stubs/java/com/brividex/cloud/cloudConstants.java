// Stand-in for the cloud client library, which is not served: its constants.
package com.brividex.cloud;

public class cloudConstants {
	public static final int CONNECTIONTYPE_NONE = 0, CONNECTIONTYPE_GSM = 1, CONNECTIONTYPE_WIFI = 2;
	public static final int NFF_READ = 1;
}
