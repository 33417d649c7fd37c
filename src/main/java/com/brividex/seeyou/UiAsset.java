/*
 * Pairs a CJAsset with a UI demo flag, which starts false.
 */
package com.brividex.seeyou;

import com.brividex.cloud.CJAsset;

class UiAsset {

	CJAsset asset;
	boolean demo;
	
	UiAsset(CJAsset cjAsset) {
		asset = cjAsset;
		demo = false;
	}

}
