/*
 * Describes the ECG upload call as a multipart request: a recording file plus its summary (dates,
 * heart rates, blood pressure, blood glucose, lead type) become one part each. The caller fills
 * fields through setters, and MultipartRequest.buildEntity calls buildParams to turn them into
 * ContentBody parts behind an fnc part naming the upload function. Fields never set keep their
 * initializers, so text parts default to empty strings and numeric readings to -1, apart from
 * leadType, which is 0.
 */
package com.caltetro.web.request;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class UploadEcgRequest extends MultipartRequest {
	protected String userId = "";
	protected String pId = "";
	protected File dataFile;
	protected String ecgDate = ""; // 心电上传时间
	protected String totalTime = ""; // 心电记录时常
	/**
	 * -1 marks a value not supplied; it is sent as the text "-1" rather than being left out.
	 */
	protected int lowHr = -1; // 最低心率
	protected int highHr = -1; // 最高心率
	protected int avgHr = -1; // 平均心率
	protected String productId = ""; // 上传设备ID
	protected String tid = "";
	protected String memo = "";
	protected String code = ""; // 心电数据编号
	protected String highHrDate = ""; // 高心率时间
	protected String lowHrDate = ""; // 低心率时间
	protected int bloodPressureSystolic = -1; // 血压（收缩压）
	protected int bloodPressureDiastolic = -1; // 血压 （舒张压）
	/**
	 * Sent through Float.toString, so the -1 default goes out as "-1.0" and a set value such as
	 * 5.6 as "5.6".
	 */
	protected float bloodGlucose = -1; // 血糖
	/**
	 * Has no initializer, so it is sent as "0" until setLeadType is called.
	 */
	protected int leadType; // 原始数据导联

	@Override
	protected String getFunctionName() {
		return "upload";
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPId(String pId) {
		this.pId = pId;
	}

	public void setDataFile(File dataFile) {
		this.dataFile = dataFile;
	}

	public void setEcgDate(String ecgDate) {
		this.ecgDate = ecgDate;
	}

	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}

	public void setLowHr(int lowHr) {
		this.lowHr = lowHr;
	}

	public void setHighHr(int highHr) {
		this.highHr = highHr;
	}

	public void setAvgHr(int avgHr) {
		this.avgHr = avgHr;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setHighHrDate(String highHrDate) {
		this.highHrDate = highHrDate;
	}

	public void setLowHrDate(String lowHrDate) {
		this.lowHrDate = lowHrDate;
	}

	public void setBloodPressureSystolic(int bloodPressureSystolic) {
		this.bloodPressureSystolic = bloodPressureSystolic;
	}

	public void setBloodPressureDiastolic(int bloodPressureDiastolic) {
		this.bloodPressureDiastolic = bloodPressureDiastolic;
	}

	public void setBloodGlucose(Float bloodGlucose) {
		this.bloodGlucose = bloodGlucose;
	}

	public void setLeadType(int leadType) {
		this.leadType = leadType;
	}

	/**
	 * Builds one part per field; on the normal path each of the eighteen names gets a part, even
	 * when its value is still the default.
	 */
	@Override
	protected HashMap<String, ContentBody> buildParams() {
		HashMap<String, ContentBody> params = new HashMap<String, ContentBody>();
		try {
			params.put("user_id", new StringBody(getUserId()));
			params.put("p_id", new StringBody(getPId()));
			// The file part wraps the File itself, so its contents are read when the entity is
			// written, not here.
			params.put("data_file", new FileBody(getDataFile()));
			params.put("ecg_date", new StringBody(getEcgDate()));
			params.put("total_time", new StringBody(getTotalTime()));
			params.put("low_hr", new StringBody(Integer.toString(getLowHr())));
			params.put("high_hr", new StringBody(Integer.toString(getHighHr())));
			params.put("avg_hr", new StringBody(Integer.toString(getAvgHr())));
			params.put("product_id", new StringBody(getProductId()));
			params.put("TID", new StringBody(getTid()));
			// memo is the only part given an explicit charset, the platform default; the other
			// text parts use StringBody's own default.
			params.put("memo", new StringBody(getMemo(), Charset.defaultCharset()));
			params.put("code", new StringBody(getCode()));
			params.put("high_hr_date", new StringBody(getHighHrDate()));
			params.put("low_hr_date", new StringBody(getLowHrDate()));
			params.put("blood_pressure_systolic", new StringBody(
					Integer.toString(getBloodPressureSystolic())));
			params.put("blood_pressure_diastolic", new StringBody(
					Integer.toString(getBloodPressureDiastolic())));
			// The key is spelled blood_gloucose, the same tag DownloadRecordParser reads back.
			params.put("blood_gloucose", new StringBody(Float
					.toString(getBloodGlucose())));
			params.put("lead_type", new StringBody(Integer.toString(getLeadType())));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return params;
	}

	public String getUserId() {
		return this.userId;
	}

	public String getPId() {
		return this.pId;
	}

	public File getDataFile() {
		return dataFile;
	}

	public String getEcgDate() {
		return ecgDate;
	}

	public String getTotalTime() {
		return totalTime;
	}

	public int getLowHr() {
		return lowHr;
	}

	public int getHighHr() {
		return highHr;
	}

	public int getAvgHr() {
		return avgHr;
	}

	public String getCode() {
		return code;
	}

	public String getHighHrDate() {
		return highHrDate;
	}

	public String getLowHrDate() {
		return lowHrDate;
	}

	public String getProductId() {
		return productId;
	}

	public String getMemo() {
		return memo;
	}

	public String getTid() {
		return tid;
	}

	public int getBloodPressureSystolic() {
		return bloodPressureSystolic;
	}

	public int getBloodPressureDiastolic() {
		return bloodPressureDiastolic;
	}

	public float getBloodGlucose() {
		return bloodGlucose;
	}

	public int getLeadType() {
		return leadType;
	}

}
