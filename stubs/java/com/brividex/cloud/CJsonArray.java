// Stand-in for the cloud client library, which is not served: a list answer (assets, file details or links) with the total count before paging.
package com.brividex.cloud;

import java.util.ArrayList;
import java.util.List;

public class CJsonArray {
	final List<Object> items = new ArrayList<Object>();
	long total;

	public int GetSize() { return items.size(); }
	public CJAsset GetAsset(int i) { return (CJAsset) items.get(i); }
	public CJFileDetail GetFileDetail(int i) { return (CJFileDetail) items.get(i); }
	public long getTotalCount() { return total; }

	/** The link whose relation is the last segment of rel, e.g. ".../rel/account" finds "account"; null if none. */
	public CJLink GetRel(String rel) {
		for (Object o : items)
			if (rel.endsWith("/" + ((CJLink) o).rel)) return (CJLink) o;
		return null;
	}
}
