/*
 * Builds a multipart body for requests that send parts such as files. The subclass's buildParams
 * parts are wrapped in a ProgressHttpEntity that reports to the given listener, behind an fnc part
 * naming the function.
 */
package com.caltetro.web.request;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;

import com.caltetro.upload.progress.ProgressHttpEntity;
import com.caltetro.web.request.BaseRequest;

public abstract class MultipartRequest extends
		BaseRequest<ContentBody> {
	abstract protected String getFunctionName();

	public MultipartEntity buildEntity(ProgressHttpEntity.ProgressListener listener) {
		HashMap<String, ContentBody> params = buildParams();
		ProgressHttpEntity wrapper = new ProgressHttpEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, listener);
		try {
			// The fnc part is added before the others; the rest follow in HashMap key order, which
			// is not the order buildParams inserted them.
			wrapper.addPart("fnc", new StringBody(getFunctionName()));
			for (String name : params.keySet()) {
				wrapper.addPart(name, params.get(name));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(
					"Internal error: unexpectedly unable to construct a StringBody using the default character set"
							+ Charset.defaultCharset());
		}
		return wrapper;
	}
}
