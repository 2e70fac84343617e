/* Stand-in for the Baidu map SDK's address parts (see BMapManager). */
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
	public String city;
}
