/* Stand-in for the Baidu map SDK's place (see BMapManager). */
package com.baidu.mapapi;

public class MKPoiInfo {
	public String name;
	public GeoPoint pt;
	public String city;
}
