/*
 * Sends requests through one shared Apache HttpClient and hands each reply body to a StreamParser,
 * turning every failure into an unchecked exception. createGet and createPost only build requests;
 * execute runs one, parses the stream and then consumes the entity so the connection is released.
 */
package com.caltetro.web.http;

import android.content.Context;

import com.caltetro.web.exception.NetworkException;
import com.caltetro.web.exception.ServerException;
import com.caltetro.xml.error.ParseException;
import com.caltetro.xml.parse.StreamParser;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * GET parameters go in the query string as UTF-8. I/O failures become NetworkException; a status
 * other than 200 or an unreadable reply becomes ServerException.
 */
public class HttpRequestHandler implements RequestHandler {
	private final DefaultHttpClient client;

	public HttpRequestHandler(DefaultHttpClient client) {
		this.client = client;
	}

	@Override
	public HttpGet createGet(String url, NameValuePair[] params) {
		// An empty params array still appends the "?", giving for example "url?".
		return new HttpGet(url + "?" + URLEncodedUtils.format(Arrays.asList(params), "UTF-8"));
	}

	@Override
	public HttpPost createPost(String url) {
		return new HttpPost(url);
	}

	@Override
	public Object execute(Context context, HttpUriRequest request, StreamParser<?> parser) {
		HttpEntity entity = null;
		try {
			HttpResponse response = client.execute(request);
			entity = response.getEntity();
			int status = response.getStatusLine().getStatusCode();
			// A 200 with no entity also counts as a failure, since there is nothing to parse.
			if (status != HttpStatus.SC_OK || entity == null) {
				// This ServerException is neither a ParseException nor an IOException, so it
				// leaves the method unchanged.
				throw new ServerException("HTTP " + status);
			}
			return parser.parse(entity.getContent());
		} catch (ParseException e) {
			throw new ServerException(e.getMessage());
		} catch (IOException e) {
			throw new NetworkException(e.getMessage());
		} finally {
			try {
				// This runs after parsing and after any throw, so a reply is never left unread.
				EntityUtils.consume(entity);
			} catch (IOException e) {
				// the connection is dropped instead of reused
			}
		}
	}
}
