package com.caltetro.web.types;

import com.caltetro.xml.model.XmlEntity;

/**
 * A login reply: the account and one entry per patient of the account. cellPhone is the account's
 * phone; the patient with the same phone is the account owner.
 */
public class LoginResultType implements XmlEntity {
	public String userId;
	public String token;
	public String name;
	public String mail;
	public String cellPhone;
	public String productCode;
	public LoginUserItem[] users;

	/** One patient as the server sends it; every value is text. */
	public static class LoginUserItem {
		public String id;
		public String userName;
		public String gender;
		public String birthday;
		public String height;
		public String weight;
		public String race;
		public String memo;
		public String cellPhone;
		public String email;
		public String fixedPhone;
		public String identify;
	}
}
