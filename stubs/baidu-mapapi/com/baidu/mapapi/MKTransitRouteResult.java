/* Stand-in for a Baidu map SDK route result the app never receives (see BMapManager). */
package com.baidu.mapapi;

public class MKTransitRouteResult {
}
