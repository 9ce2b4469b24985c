package com.caltetro.web.request;

import java.util.HashMap;

/**
 * A server call's parameters by name; T is the value type (String for forms, ContentBody for
 * multipart).
 */
public abstract class BaseRequest<T> {
	protected abstract HashMap<String, T> buildParams();
}
