/*
 * Holds one query row: the ids and names of a province, a city and one of its call centers. The
 * empty constructor leaves ids at -1 and names null, and only the call-center name is exposed.
 */
package com.android.callcenter.data;

public class CallCenterInfo {
	private int provinceId = -1;
	private String provinceName = null;
	private int cityId = -1;
	private String cityName = null;
	private int callCenterId = -1;
	private String callCenterName = null;

	public CallCenterInfo() {}

	public CallCenterInfo(int provinceID, String provinceName, int cityID,
			String cityName, int callCenterID, String callCenterName) {
		this.provinceId = provinceID;
		this.provinceName = provinceName;
		this.cityId = cityID;
		this.cityName = cityName;
		this.callCenterId = callCenterID;
		this.callCenterName = callCenterName;
	}
	
	public String getCallCenterName() {
		return callCenterName;
	}
}
