// Stand-in for the cloud client library, which is not served: a search facet: a term (from = the value) or a range (from/to, to empty = open), with its count.
package com.brividex.cloud;

public class CJsonFacet {
	final String name;
	final eFacetType type;
	String from = "", to = "", friendlyName = "";
	long count;

	public CJsonFacet(String name, eFacetType type) { this.name = name; this.type = type; }

	public String getName() { return name; }
	public eFacetType getType() { return type; }
	public String getFrom() { return from; }
	public void setFrom(String from) { this.from = from; }
	public String getTo() { return to; }
	public String getFriendlyName() { return friendlyName; }
	public void setFriendlyName(String friendlyName) { this.friendlyName = friendlyName; }
	public long getCount() { return count; }
}
