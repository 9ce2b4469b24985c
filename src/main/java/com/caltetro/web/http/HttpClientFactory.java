package com.caltetro.web.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Builds the one client ServerApi shares between the upload, login, download and diagnosis pools,
 * so its connections come from a thread-safe pool.
 */
public class HttpClientFactory {
	public static DefaultHttpClient create() {
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager(
				SchemeRegistryFactory.createDefault());
		manager.setMaxTotal(40);
		manager.setDefaultMaxPerRoute(40);
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		HttpConnectionParams.setSoTimeout(params, 60 * 1000);
		return new DefaultHttpClient(manager, params);
	}
}
