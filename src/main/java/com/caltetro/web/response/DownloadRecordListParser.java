/*
 * Parses the downloadlist response into a DownloadRecordListResultType holding an array of record
 * summaries. The loop walks every event after the root start tag, sending status tags to the
 * shared result, each record element to parseRecordInfo and other elements to skipElement; records
 * are kept in document order.
 */
package com.caltetro.web.response;

import com.caltetro.web.types.DownloadRecordListResultType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DownloadRecordListParser
		extends
		BaseResultParser<DownloadRecordListResultType> {
	protected DownloadRecordListResultType parseDownloadRecordList(
			XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		DownloadRecordListResultType downloadRecordListResultType = new DownloadRecordListResultType();
		List<DownloadRecordListResultType.RecordInfo> recordInfoList = new ArrayList<DownloadRecordListResultType.RecordInfo>();
		while (true) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}
			String tagName = parser.getName();
			if (parseCommonField(parser, tagName)) {
				// do nothing
			} else if ("test".equals(tagName)) {
				// do nothing
			} else if ("record".equals(tagName)) {
				// parseRecordInfo returns with the parser on the record's end tag, so the next()
				// below moves past the record and its children are not visited again.
				recordInfoList.add(parseRecordInfo(parser));
			} else {
				skipElement(parser);
			}
			parser.next();
		}
		// With no record tags the result is a zero-length array, not null.
		downloadRecordListResultType.records = new DownloadRecordListResultType.RecordInfo[recordInfoList.size()];
		recordInfoList.toArray(downloadRecordListResultType.records);
		return downloadRecordListResultType;
	}

	@Override
	protected DownloadRecordListResultType readElement(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		return parseDownloadRecordList(parser);
	}

	/**
	 * Reads the children of one record until its end tag; other children are skipped. time,
	 * priority and status must be integers or NumberFormatException is thrown; DownloadRecordParser
	 * reads time as a float.
	 */
	DownloadRecordListResultType.RecordInfo parseRecordInfo(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		DownloadRecordListResultType.RecordInfo recordInfo = new DownloadRecordListResultType.RecordInfo();
		while (true) {
			// nextTag skips whitespace and lands on a child start tag or the record's end tag;
			// each child is consumed to its own end tag, so the first END_TAG seen here closes the
			// record.
			int eventType = parser.nextTag();
			if (eventType == XmlPullParser.END_TAG) {
				break;
			}
			String tagName = parser.getName();
			if ("id".equals(tagName)) {
				recordInfo.recordId = parser.nextText();
			} else if ("pid".equals(tagName)) {
				recordInfo.pid = parser.nextText();
			} else if ("datestart".equals(tagName)) {
				recordInfo.dateStart = parser.nextText();
			} else if ("time".equals(tagName)) {
				recordInfo.time = Integer.parseInt(parser.nextText());
			} else if ("priority".equals(tagName)) {
				recordInfo.priority = Integer.parseInt(parser.nextText());
			} else if ("status".equals(tagName)) {
				recordInfo.status = Integer.parseInt(parser.nextText());
			} else if ("code".equals(tagName)) {
				// A record's code is read and dropped here, so it never reaches parseCommonField
				// and cannot overwrite the response status.
				parser.nextText();
			} else {
				skipElement(parser);
			}
		}
		return recordInfo;
	}

}
