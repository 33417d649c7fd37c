// Stand-in for the cloud client library, which is not served: a search answer: one page of items, every facet, and the few largest facets of each name.
package com.brividex.cloud;

public class CJsonSearchResult {
	CJsonArray items = new CJsonArray();
	final CJsonFacetArray facets = new CJsonFacetArray(), grouped = new CJsonFacetArray();

	public CJsonArray getItems() { return items; }
	public CJsonFacetArray getFacets() { return facets; }
	public CJsonFacetArray getGroupedFacets() { return grouped; }
}
