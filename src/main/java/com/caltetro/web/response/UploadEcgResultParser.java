/*
 * Parses the upload response: common status tags go to the shared result, the record_id tag
 * becomes webRecordId on an UploadECGRecordResultType, and other elements go to skipElement.
 */
package com.caltetro.web.response;

import com.caltetro.web.types.UploadECGRecordResultType;
import com.caltetro.xml.error.ParseException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UploadEcgResultParser extends
		BaseResultParser<UploadECGRecordResultType> {
	protected UploadECGRecordResultType parseUploadEcgResult(XmlPullParser parser)
			throws ParseException, IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		UploadECGRecordResultType uploadResultType = new UploadECGRecordResultType();
		while (true) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}
			String tagName = parser.getName();
			if (parseCommonField(parser, tagName)) {
				// do nothing
			} else if ("record_id".equals(tagName)) {
				// Stays at its default when no record_id tag appears, as in a response carrying
				// only code and info.
				uploadResultType.webRecordId = parser.nextText();
			} else {
				skipElement(parser);
			}
			parser.next();
		}
		// A status of 1 throws ParseException carrying the info text; any other code returns the
		// result.
		if (result.status == ResultStatus.ERROR.getCode())
			throw new ParseException(result.message);
		return uploadResultType;
	}

	@Override
	protected UploadECGRecordResultType readElement(XmlPullParser parser)
			throws ParseException, IOException, XmlPullParserException {
		return parseUploadEcgResult(parser);
	}

}
