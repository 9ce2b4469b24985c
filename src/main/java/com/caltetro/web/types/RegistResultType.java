package com.caltetro.web.types;

import com.caltetro.xml.model.XmlEntity;

/**
 * A register reply: the web user id and the web id (key) of the person just registered.
 */
public class RegistResultType implements XmlEntity {
	public String userId;
	public String userKey;
	public String token;
}
