/*
 * Base for the XML response parsers. It holds a StatusInfo shared with subclasses and reads the
 * common code, info and timestamp tags into it; subclasses consult it after parsing.
 */
package com.caltetro.web.response;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.caltetro.web.types.StatusInfo;
import com.caltetro.xml.model.XmlEntity;
import com.caltetro.xml.parse.XmlParser;

public abstract class BaseResultParser<T extends XmlEntity> extends XmlParser<T> {
	protected StatusInfo result = new StatusInfo();
	public enum ResultStatus {
		SUCC(0), ERROR(1);
		private int code;
		ResultStatus(int code) {
			this.code = code;
		}
		public int getCode() {
			return code;
		}
	}

	/**
	 * Returns true once it has consumed the tag's text, so callers skip their own branches; a
	 * non-numeric code or timestamp throws NumberFormatException.
	 */
	protected boolean parseCommonField(XmlPullParser parser, String tagName)
			throws IOException, XmlPullParserException {
		if ("code".equals(tagName)) {
			result.status = Integer.parseInt(parser.nextText());
			return true;
		} else if ("info".equals(tagName)) {
			result.message = parser.nextText();
			return true;
		} else if ("timestamp".equals(tagName)) {
			result.timestamp = Long.parseLong(parser.nextText());
			return true;
		}
		return false;
	}
}
