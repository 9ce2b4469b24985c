package com.caltetro.web.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.caltetro.web.exception.NetworkException;

/**
 * Called before every server request: with no connected network the request is not tried.
 */
public class RequestInitializer {
	public static void initialize(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			throw new NetworkException("network unavailable");
		}
	}
}
