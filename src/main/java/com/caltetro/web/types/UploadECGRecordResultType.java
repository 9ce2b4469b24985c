package com.caltetro.web.types;

import com.caltetro.xml.model.XmlEntity;

/**
 * An upload reply: the server's id for the new record.
 */
public class UploadECGRecordResultType implements XmlEntity {
	public String webRecordId;
}
