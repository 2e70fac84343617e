/* Stand-in for the Baidu map SDK's reverse-geocoding result (see BMapManager). */
package com.baidu.mapapi;

public class MKAddrInfo {
	public String strAddr;
	public MKGeocoderAddressComponent addressComponents = new MKGeocoderAddressComponent();
	public GeoPoint geoPt;
}
