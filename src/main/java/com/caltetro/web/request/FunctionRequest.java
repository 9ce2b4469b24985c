/*
 * Base for form requests that name a server function; each subclass returns its function name, and
 * the pairs sent gain an fnc parameter carrying it.
 */
package com.caltetro.web.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.caltetro.web.request.FormRequest;

public abstract class FunctionRequest extends FormRequest {
	abstract protected String getFunctionName();

	@Override
	public NameValuePair[] toNameValuePairs() {
		NameValuePair[] paramPairs = super.toNameValuePairs();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// fnc goes first, and the superclass pairs follow in the order they were returned.
		nvps.add(0, new BasicNameValuePair("fnc", getFunctionName()));
		for (NameValuePair aPair : paramPairs)
			nvps.add(aPair);
		BasicNameValuePair[] result = new BasicNameValuePair[nvps.size()];
		nvps.toArray(result);
		return result;
	}
}
