/*
 * Turns a request's parameter map into name/value pairs for building a GET query string.
 */
package com.caltetro.web.request;

import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Parameters sent as name/value pairs; null values are kept.
 */
public abstract class FormRequest extends BaseRequest<String> {

	public NameValuePair[] toNameValuePairs() {
		HashMap<String, String> params = buildParams();
		NameValuePair[] pairs = new NameValuePair[params.size()];
		int i = 0;
		// Pairs come in HashMap key order, not the order buildParams put them.
		for (String name : params.keySet())
			pairs[i++] = new BasicNameValuePair(name, params.get(name));
		return pairs;
	}

	public NameValuePair[] getParams() {
		return toNameValuePairs();
	}
}
