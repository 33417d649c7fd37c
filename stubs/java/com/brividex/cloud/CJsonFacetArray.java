// Stand-in for the cloud client library, which is not served: a list of search facets.
package com.brividex.cloud;

import java.util.ArrayList;
import java.util.List;

public class CJsonFacetArray {
	final List<CJsonFacet> facets = new ArrayList<CJsonFacet>();

	public void AddFacet(CJsonFacet f) { facets.add(f); }
	public int GetSize() { return facets.size(); }
	public CJsonFacet GetFacet(int i) { return facets.get(i); }
}
