/*
 * Describes the registerpatient call, which sends a patient's profile under an existing user id.
 * Each field is set through its setter, and buildParams copies all thirteen into form parameters
 * keyed by the server's names; the FunctionRequest base then adds the function name. Every value,
 * including weight, height and birthday, is a String passed through as given, with no checking or
 * formatting here.
 */
package com.caltetro.web.request;

import java.util.HashMap;

public class RegisterPatientRequest extends FunctionRequest {
	protected String userId;
	protected String userName;
	protected String gender;
	protected String birthday;
	protected String race;
	protected String fixedPhone;
	protected String cellPhone;
	protected String identify;
	protected String email;
	protected String memo;
	protected String weight;
	protected String height;
	/**
	 * Sent unchanged as the timestamp parameter; nothing in this class fills it in.
	 */
	protected String timestamp;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setRace(String race) {
		this.race = race;
	}

	public void setFixedPhone(String fixedPhone) {
		this.fixedPhone = fixedPhone;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	public void setIdentify(String identify) {
		this.identify = identify;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	protected String getFunctionName() {
		return "registerpatient";
	}

	/**
	 * identify goes out under "Identify", the only key with a capital letter. A field whose setter
	 * was never called stays null, and its key is still put into the map with a null value, since
	 * HashMap accepts null values.
	 */
	@Override
	protected HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", getUserId());
		params.put("user_name", getUserName());
		params.put("gender", getGender());
		params.put("birthday", getBirthday());
		params.put("race", getRace());
		params.put("fixed_phone", getFixedPhone());
		params.put("cell_phone", getCellPhone());
		params.put("Identify", getIdentify());
		params.put("email", getEmail());
		params.put("memo", getMemo());
		params.put("height", getHeight());
		params.put("weight", getWeight());
		params.put("timestamp", getTimestamp());
		return params;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getGender() {
		return gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getRace() {
		return race;
	}

	public String getFixedPhone() {
		return fixedPhone;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public String getIdentify() {
		return identify;
	}

	public String getEmail() {
		return email;
	}

	public String getMemo() {
		return memo;
	}

	public String getWeight() {
		return weight;
	}

	public String getHeight() {
		return height;
	}

	public String getTimestamp() {
		return timestamp;
	}
}
