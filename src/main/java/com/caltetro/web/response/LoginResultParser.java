/*
 * Parses the login response into a LoginResultType holding the user's id, token and contact fields
 * plus an array of patients. The loop walks every event to the end of the document; after a
 * patient tag, each info element goes to parsePatientInfo, while outside that section info, code
 * and timestamp go to the shared result.
 */
package com.caltetro.web.response;

import com.caltetro.web.types.LoginResultType;
import com.caltetro.web.types.LoginResultType.LoginUserItem;
import com.caltetro.xml.error.ParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginResultParser extends
		BaseResultParser<LoginResultType> {

	/**
	 * Turns true at the first patient tag and stays true, so every later info tag is read as a
	 * patient record rather than as the status message.
	 */
	protected boolean inPatientSection = false;

	protected LoginResultType parseLoginResult(XmlPullParser parser)
			throws ParseException, IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		LoginResultType loginResultType = new LoginResultType();
		List<LoginUserItem> patientList = null;
		while (true) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				break;
			}
			// Branch order matters: while inPatientSection is false, an info tag fails the patient
			// branch and reaches parseCommonField, which stores it as the status message.
			String tagName = parser.getName();
			if ("user_id".equals(tagName)) {
				loginResultType.userId = parser.nextText();
			} else if ("token".equals(tagName)) {
				loginResultType.token = parser.nextText();
			} else if ("name".equals(tagName)) {
				loginResultType.name = parser.nextText();
			} else if ("mail".equals(tagName)) {
				loginResultType.mail = parser.nextText();
			} else if ("mob".equals(tagName)) {
				loginResultType.cellPhone = parser.nextText();
			} else if ("product_code".equals(tagName)) {
				loginResultType.productCode = parser.nextText();
			} else if ("patient".equals(tagName)) {
				// Only the first patient tag creates the list. The tag itself is not consumed, so
				// next() steps into its children.
				if (patientList == null) {
					inPatientSection = true;
					patientList = new ArrayList<LoginUserItem>();
				}
			} else if ("info".equals(tagName) && inPatientSection) {
				// parsePatientInfo consumes the whole info element, so its name, mail and mob
				// children never reach the branches that fill the logged-in user's fields.
				if (patientList != null)
					patientList.add(parsePatientInfo(parser));
			} else if (parseCommonField(parser, tagName)
					&& inPatientSection == false) {
				// do nothing
			} else {
				skipElement(parser);
			}
			parser.next();
		}

		// The error status is checked only after the whole document is read. A failed login throws
		// ParseException with the server message instead of returning partial data.
		if (result.status == ResultStatus.ERROR.getCode())
			throw new ParseException(result.message);
		// a response without a patient section yields no patients
		if (patientList == null)
			patientList = new ArrayList<LoginUserItem>();
		loginResultType.users = new LoginUserItem[patientList.size()];
		patientList.toArray(loginResultType.users);
		return loginResultType;
	}

	@Override
	protected LoginResultType readElement(XmlPullParser parser)
			throws ParseException, IOException, XmlPullParserException {
		return parseLoginResult(parser);
	}

	protected LoginUserItem parsePatientInfo(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, null);
		LoginUserItem patient = new LoginUserItem();
		while (true) {
			// nextTag lands on a child start tag or the info end tag; each child is read to its
			// own end tag, so the first END_TAG here closes the info element.
			int eventType = parser.nextTag();
			if (eventType == XmlPullParser.END_TAG) {
				break;
			}
			String tagName = parser.getName();
			if ("pid".equals(tagName)) {
				patient.id = parser.nextText();
			} else if ("name".equals(tagName)) {
				patient.userName = parser.nextText();
			} else if ("gender".equals(tagName)) {
				patient.gender = parser.nextText();
			} else if ("birthday".equals(tagName)) {
				patient.birthday = parser.nextText();
			} else if ("height".equals(tagName)) {
				patient.height = parser.nextText();
			} else if ("weight".equals(tagName)) {
				patient.weight = parser.nextText();
			} else if ("catelog".equals(tagName)) {
				// catelog fills race and history fills memo, the fields RegisterPatientRequest
				// sends as race and memo.
				patient.race = parser.nextText();
			} else if ("history".equals(tagName)) {
				patient.memo = parser.nextText();
			} else if ("mob".equals(tagName)) {
				patient.cellPhone = parser.nextText();
			} else if ("mail".equals(tagName)) {
				patient.email = parser.nextText();
			} else if ("tel".equals(tagName)) {
				patient.fixedPhone = parser.nextText();
			} else if ("UID".equals(tagName)) {
				patient.identify = parser.nextText();
			} else {
				skipElement(parser);
			}
		}
		return patient;
	}
}
