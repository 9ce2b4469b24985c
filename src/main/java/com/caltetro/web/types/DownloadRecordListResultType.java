package com.caltetro.web.types;

import com.caltetro.xml.model.XmlEntity;

/**
 * The records of a web account as the downloadlist function lists them.
 */
public class DownloadRecordListResultType implements XmlEntity {
	public RecordInfo[] records;

	public static class RecordInfo {
		/** the server's record id */
		public String recordId;
		public String pid;
		public String dateStart;
		public int time;
		public int priority;
		public int status;
	}
}
