/* Stand-in for the Baidu map SDK's place search result (see BMapManager). */
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
	private final ArrayList<MKPoiResult> multiPoiResult = new ArrayList<MKPoiResult>();
	private final ArrayList<MKPoiInfo> allPoi = new ArrayList<MKPoiInfo>();

	/** The results of a multi-keyword search, one per keyword. */
	public ArrayList<MKPoiResult> getMultiPoiResult() {
		return multiPoiResult;
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return allPoi;
	}
}
