/*
 * Describes the downloadlist call: a user id, a site id, two dates bounding the listing and an
 * update flag, turned into named form parameters for the FunctionRequest base.
 */
package com.caltetro.web.request;

import java.util.HashMap;

public class DownloadListRequest extends FunctionRequest {
	protected String userId;
	public String previousDate; // 上次日期
	public String latestDate; // 本次日期
	public int updateFlag;
	public String siteId; // 基地ID

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	protected String getFunctionName() {
		return "downloadlist";
	}

	/**
	 * Only userId has a setter, so callers assign the public fields directly; an updateFlag never
	 * assigned is sent as "0".
	 */
	@Override
	protected HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", getUserId());
		params.put("fommer_date", getPreviousDate());
		params.put("laster_date", getLatestDate());
		params.put("site_id", getSiteId());
		params.put("update_flag", String.valueOf(getUpdateFlag()));
		return params;
	}

	public String getUserId() {
		return userId;
	}

	public String getPreviousDate() {
		return previousDate;
	}

	public String getLatestDate() {
		return latestDate;
	}

	public int getUpdateFlag() {
		return updateFlag;
	}

	public String getSiteId() {
		return siteId;
	}
}
