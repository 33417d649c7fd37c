// Stand-in for the cloud client library, which is not served: channel types.
package com.brividex.cloud;

public enum eChannelType {
	ctFeatured;

	public int swigValue() { return ordinal(); }
	public static eChannelType swigToEnum(int value) { return values()[value]; }
}
