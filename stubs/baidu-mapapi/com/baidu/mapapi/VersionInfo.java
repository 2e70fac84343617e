/* Stand-in for the Baidu map SDK's version (see BMapManager). */
package com.baidu.mapapi;

public class VersionInfo {
	public static String getApiVersion() {
		return "stand-in";
	}
}
