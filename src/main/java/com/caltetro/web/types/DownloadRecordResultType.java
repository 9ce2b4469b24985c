package com.caltetro.web.types;

import com.caltetro.xml.model.XmlEntity;

/**
 * One web record as the download function sends it. status is the diagnosis state: 1 waiting,
 * 3 diagnosed.
 */
public class DownloadRecordResultType implements XmlEntity {
	/** the server's record id */
	public String id;
	/** the web patient id */
	public String pid;
	public String dateStart;
	public float time;
	public int priority;
	public int status;
	/** the uploader's local record id */
	public String tid;
	public String memo;
	public String report;
	public String dateReport;
	public int hrAvg;
	public int hrMin;
	public String dateHrMin;
	public int hrMax;
	public String dateHrMax;
	/** path of the data file under the server's base url */
	public String file;
	public String bloodPressureSystolic;
	public String bloodPressureDiastolic;
	public String bloodGlucose;
	public String leadType;
	/** not sent by the service; they stay null */
	public String app, version, model, guid, doctor, score, rating, level, diagnosisId;
}
