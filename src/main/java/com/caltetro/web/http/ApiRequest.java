package com.caltetro.web.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one file from the server into a local file. start() runs on the caller's thread, which
 * is a pool thread (WebDownloader).
 */
public class ApiRequest {

	public interface Callback {
		/** @param result the local file that now holds the body */
		void onSuccess(String result);

		/** @param progress percent received, 0 to 100 */
		void onProgress(int progress);

		void onError(String errorCode);

		void onNotice(String notice);
	}

	private final String url;
	private final String localPath;
	private Callback callback;

	/**
	 * @param localPath the local file the body is written to
	 */
	public ApiRequest(String url, String localPath) {
		this.url = url;
		this.localPath = localPath;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void start() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				callback.onError(String.valueOf(status));
				return;
			}
			long total = connection.getContentLength();
			File file = new File(localPath);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if (total > 0)
						callback.onProgress((int) (done * 100 / total));
				}
			} finally {
				out.close();
				in.close();
			}
			callback.onSuccess(localPath);
		} catch (IOException e) {
			callback.onError(e.getMessage());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
