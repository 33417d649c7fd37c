package com.brividex.seeyou;

import com.brividex.cloud.CJAsset;
import com.brividex.cloud.CJsonFacet;

/**
 * A row of SearchMainFragment's list. type: 1 selected facet, 2 facet, 3 asset, 4 header
 * (separator holds its text), 5 "More", 6 "Less", 7 facet hidden while animating, 8 no results.
 * section groups a header with its facets and expander.
 */
class Item {
	int type;
	int section;
	String separator;
	CJsonFacet facet;
	CJAsset asset;

	/**
	 * The "no results" row.
	 */
	Item() {
		type = 8;
	}

	/**
	 * An expander, type 5 or 6.
	 */
	Item(int type, int section) {
		this.type = type;
		this.section = section;
	}

	Item(String separator, int section) {
		this.type = 4;
		this.separator = separator;
		this.section = section;
	}

	Item(CJsonFacet facet, int section) {
		this.type = 2;
		this.facet = facet;
		this.section = section;
	}

	Item(CJAsset asset, int section) {
		this.type = 3;
		this.asset = asset;
		this.section = section;
	}
}
