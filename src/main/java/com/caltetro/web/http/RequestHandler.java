package com.caltetro.web.http;

import android.content.Context;

import com.caltetro.xml.parse.StreamParser;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Builds the requests ServerApi sends and runs them through a parser.
 */
public interface RequestHandler {
	HttpGet createGet(String url, NameValuePair[] params);

	HttpPost createPost(String url);

	/**
	 * Returns the parsed reply; throws NetworkException or ServerException.
	 */
	Object execute(Context context, HttpUriRequest request, StreamParser<?> parser);
}
