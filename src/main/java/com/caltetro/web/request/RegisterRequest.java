/*
 * Describes the register call that creates a user account with a password, profile fields and a
 * product code with its check code. Values arrive through setters, and buildParams copies all
 * fifteen into form parameters under the server's key names, while FunctionRequest adds the
 * register function name. Every field is a String forwarded unchanged; nothing here validates or
 * transforms them.
 */
package com.caltetro.web.request;

import java.util.HashMap;

public class RegisterRequest extends FunctionRequest {
	protected String userName;
	protected String pwd;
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
	 * Supplied by the caller and sent as the timestamp parameter.
	 */
	protected String timestamp;
	/**
	 * productCode and productCheckCode are set separately and neither is derived from the other
	 * here; both are sent as their own parameters.
	 */
	protected String productCode;
	protected String productCheckCode;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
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

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductCheckCode(String productCheckCode) {
		this.productCheckCode = productCheckCode;
	}

	@Override
	protected String getFunctionName() {
		return "register";
	}

	/**
	 * Unlike RegisterPatientRequest this sends no user_id, and it adds pwd, product_code and
	 * product_check_code. identify goes under the capitalized key "Identify"; unset fields are
	 * null, and their keys are still put into the map with null values.
	 */
	@Override
	protected HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_name", getUserName());
		params.put("pwd", getPwd());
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
		params.put("product_code", getProductCode());
		params.put("timestamp", getTimestamp());
		params.put("product_check_code", getProductCheckCode());
		return params;
	}

	public String getUserName() {
		return userName;
	}

	public String getPwd() {
		return pwd;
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

	public String getProductCode() {
		return productCode;
	}

	public String getProductCheckCode() {
		return productCheckCode;
	}
}
