/*
 * Parses the download response for a single record into a DownloadRecordResultType.
 * parseDownloadRecord walks every event to the end of the document and fills a field from each tag
 * it recognizes, while the overridden parseCommonField lets only the first code tag set the
 * response status. Heart rates, priority and status become ints and time a float; blood pressure,
 * glucose and lead type stay as text.
 */
package com.caltetro.web.response;

import com.caltetro.web.types.DownloadRecordResultType;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DownloadRecordParser extends
		BaseResultParser<DownloadRecordResultType> {
	/**
	 * Set once the first code tag has been handed to the base class as the response status.
	 */
	Boolean codeSeen = false;

	protected DownloadRecordResultType parseDownloadRecord(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		DownloadRecordResultType downloadRecordResultType = new DownloadRecordResultType();
		while (true) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}
			// Tags with no branch are neither skipped nor consumed: next() steps into them, so
			// their child tags are matched like top-level ones.
			String tagName = parser.getName();
			if (parseCommonField(parser, tagName)) {
				// do nothing
			} else if ("id".equals(tagName)) {
				downloadRecordResultType.id = parser.nextText();
			} else if ("code".equals(tagName)) {
				// A code tag after the first is the record's own code; its text is read and
				// discarded.
				parser.nextText();
			} else if ("pid".equals(tagName)) {
				downloadRecordResultType.pid = parser.nextText();
			} else if ("datestart".equals(tagName)) {
				downloadRecordResultType.dateStart = parser.nextText();
			} else if ("time".equals(tagName)) {
				downloadRecordResultType.time = Float.parseFloat(parser.nextText());
			} else if ("priority".equals(tagName)) {
				downloadRecordResultType.priority = Integer
						.parseInt(parser.nextText());
			} else if ("status".equals(tagName)) {
				downloadRecordResultType.status = Integer
						.parseInt(parser.nextText());
			} else if ("TID".equals(tagName)) {
				downloadRecordResultType.tid = parser.nextText();
			} else if ("memo".equals(tagName)) {
				downloadRecordResultType.memo = parser.nextText();
			} else if ("report".equals(tagName)) {
				downloadRecordResultType.report = parser.nextText();
			} else if ("datereport".equals(tagName)) {
				downloadRecordResultType.dateReport = parser.nextText();
			} else if ("HRAvg".equals(tagName)) {
				downloadRecordResultType.hrAvg = Integer.parseInt(parser.nextText());
			} else if ("HRMin".equals(tagName)) {
				downloadRecordResultType.hrMin = Integer.parseInt(parser.nextText());
			} else if ("dateHRMin".equals(tagName)) {
				downloadRecordResultType.dateHrMin = parser.nextText();
			} else if ("HRMax".equals(tagName)) {
				downloadRecordResultType.hrMax = Integer.parseInt(parser.nextText());
			} else if ("dateHRMax".equals(tagName)) {
				downloadRecordResultType.dateHrMax = parser.nextText();
			} else if ("file".equals(tagName)) {
				downloadRecordResultType.file = parser.nextText();
			} else if ("blood_pressure_systolic".equals(tagName)) {
				downloadRecordResultType.bloodPressureSystolic = parser.nextText();
			} else if ("blood_pressure_diastolic".equals(tagName)) {
				downloadRecordResultType.bloodPressureDiastolic = parser.nextText();
			} else if ("blood_gloucose".equals(tagName)) {
				downloadRecordResultType.bloodGlucose = parser.nextText();
			} else if ("lead_type".equals(tagName)) {
				downloadRecordResultType.leadType = parser.nextText();
			}
			parser.next();
		}
		// The status is left in result and not turned into an exception here, unlike the login,
		// register and upload parsers.
		return downloadRecordResultType;
	}

	@Override
	protected boolean parseCommonField(XmlPullParser parser, String tagName)
			throws IOException, XmlPullParserException {
		// Example: with code 0 and then code 7 in the document, the first sets result.status to 0,
		// and the second returns false here and falls to the discarding branch in
		// parseDownloadRecord.
		if (codeSeen == true && "code".equals(tagName)) {
			return false;
		}

		if (codeSeen == false && "code".equals(tagName)) {
			codeSeen = true;
		}

		return super.parseCommonField(parser, tagName);
	}

	@Override
	protected DownloadRecordResultType readElement(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		return parseDownloadRecord(parser);
	}
}
