/*
 * Parses the register response into a RegistResultType: common status tags go to the shared
 * result, user_id, token and either p_id or pid fill the result's fields, and other elements are
 * passed to skipElement.
 */
package com.caltetro.web.response;

import com.caltetro.web.types.RegistResultType;
import com.caltetro.xml.error.ParseException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RegistResultParser extends
		BaseResultParser<RegistResultType> {

	protected RegistResultType parseRegistResult(XmlPullParser parser)
			throws ParseException, IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		RegistResultType registResultType = new RegistResultType();
		while (true) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}
			String tagName = parser.getName();
			if (parseCommonField(parser, tagName)) {
				// do nothing
			} else if ("user_id".equals(tagName)) {
				registResultType.userId = parser.nextText();
			} else if ("p_id".equals(tagName) || "pid".equals(tagName)) {
				// Both p_id and pid feed userKey; if both appear, the later one wins.
				registResultType.userKey = parser.nextText();
			} else if ("token".equals(tagName)) {
				registResultType.token = parser.nextText();
			} else {
				skipElement(parser);
			}
			parser.next();
		}
		// An error status throws ParseException with the server message, after every tag has been
		// read.
		if (result.status == ResultStatus.ERROR.getCode())
			throw new ParseException(result.message);
		// A status of 0, or any code other than 1, returns the filled result.
		return registResultType;
	}

	@Override
	protected RegistResultType readElement(XmlPullParser parser)
			throws ParseException, IOException, XmlPullParserException {
		return parseRegistResult(parser);
	}

}
