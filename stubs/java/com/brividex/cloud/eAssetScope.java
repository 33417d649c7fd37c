// Stand-in for the cloud client library, which is not served: asset scopes: the signed-in account's own, or the public ones of channel accounts.
package com.brividex.cloud;

public enum eAssetScope {
	atPrivate, atPublic;

	public int swigValue() { return ordinal(); }
}
