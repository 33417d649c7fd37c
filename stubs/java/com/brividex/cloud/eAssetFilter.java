// Stand-in for the cloud client library, which is not served: asset kinds as bit flags (flights 1, waypoints 2, airspaces 4), one folder each.
package com.brividex.cloud;

public enum eAssetFilter {
	afFlights, afWaypoints, afAirspaces;

	public int swigValue() { return 1 << ordinal(); }
}
