package com.caltetro.web.request;

import java.util.HashMap;

/**
 * Request for the "login" function, under the keys RegisterRequest uses for the same data.
 */
public class LoginRequest extends FunctionRequest {
	protected String username;
	protected String password;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	protected String getFunctionName() {
		return "login";
	}

	@Override
	protected HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_name", username);
		params.put("pwd", password);
		return params;
	}
}
