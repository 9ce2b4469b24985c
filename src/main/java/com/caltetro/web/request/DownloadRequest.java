/*
 * Describes the download call for one record: the user id and record id set through the setters
 * become the user_id and record_id form parameters, and the base class adds the download function
 * name.
 */
package com.caltetro.web.request;

import java.util.HashMap;

public class DownloadRequest extends FunctionRequest {
	protected String userId;
	protected String recordId;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}

	@Override
	protected String getFunctionName() {
		return "download";
	}

	@Override
	protected HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", getUserId());
		params.put("record_id", getRecordId());
		return params;
	}

	public String getUserId() {
		return userId;
	}

	public String getRecordId() {
		return recordId;
	}
}
