package com.caltetro.web.response;

import com.caltetro.web.types.RegistResultType;
import com.caltetro.xml.error.ParseException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a registration response into user id, patient id and token.
 */
public class RegistResultParser extends
		BaseResultParser<RegistResultType> {

	protected RegistResultType parseRegistResult(XmlPullParser parser)
			throws ParseException, IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		RegistResultType loginResultType = new RegistResultType();
		while (true) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}
			String tagName = parser.getName();
			if (parseCommonField(parser, tagName)) {
				// do nothing
			} else if ("user_id".equals(tagName)) {
				loginResultType.userId = parser.nextText();
			} else if ("p_id".equals(tagName) || "pid".equals(tagName)) {
				loginResultType.userKey = parser.nextText();
			} else if ("token".equals(tagName)) {
				loginResultType.token = parser.nextText();
			} else {
				skipElement(parser);
			}
			parser.next();
		}
		// An error status throws ParseException with the server message, after every tag has been
		// read.
		if (result.status == ResultStatus.ERROR.getCode())
			throw new ParseException(result.message);
		return loginResultType;
	}

	@Override
	protected RegistResultType readElement(XmlPullParser parser)
			throws ParseException, IOException, XmlPullParserException {
		return parseRegistResult(parser);
	}

}
