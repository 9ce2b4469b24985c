/*
 * Sends the app's server calls and returns typed results. Each call method runs RequestInitializer
 * with the context, appends a fixed script path to the base URL, has the request handler build a
 * GET (or a POST for the ECG upload), then executes it with a parser matched to the result type
 * and casts the parsed object. Every request goes through one shared HttpClient held by the lazily
 * created singleton.
 */
package com.caltetro.web.api;

import android.content.Context;

import com.caltetro.upload.progress.ProgressHttpEntity.ProgressListener;
import com.caltetro.web.http.ApiRequest;
import com.caltetro.web.http.HttpClientFactory;
import com.caltetro.web.http.HttpRequestHandler;
import com.caltetro.web.http.RequestHandler;
import com.caltetro.web.util.RequestInitializer;
import com.caltetro.web.request.DownloadListRequest;
import com.caltetro.web.request.DownloadRequest;
import com.caltetro.web.request.LoginRequest;
import com.caltetro.web.request.RegisterPatientRequest;
import com.caltetro.web.request.RegisterRequest;
import com.caltetro.web.request.UploadEcgRequest;
import com.caltetro.web.response.DownloadRecordListParser;
import com.caltetro.web.response.DownloadRecordParser;
import com.caltetro.web.response.LoginResultParser;
import com.caltetro.web.response.RegistResultParser;
import com.caltetro.web.response.UploadEcgResultParser;
import com.caltetro.web.types.DownloadRecordListResultType;
import com.caltetro.web.types.DownloadRecordResultType;
import com.caltetro.web.types.LoginResultType;
import com.caltetro.web.types.RegistResultType;
import com.caltetro.web.types.UploadECGRecordResultType;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ServerApi {

	/**
	 * Created on the first getInstance call and reused by all later calls; it is protected, so a
	 * subclass can set it.
	 */
	protected static ServerApi instance = null;
	private final DefaultHttpClient httpClient;
	protected String baseUrl;
	private RequestHandler requestHandler;

	protected ServerApi() {
		httpClient = HttpClientFactory.create();
		baseUrl = String.format("http://%s", System.getProperty("ecg.server", "ecg-service.example/"));
		// The handler wraps the same client held in httpClient, so all requests share its
		// connections and settings.
		requestHandler = new HttpRequestHandler(httpClient);
	}

	public static ServerApi getInstance() {
		if (instance == null)
			instance = new ServerApi();
		return instance;
	}

	/**
	 * The path is concatenated straight onto baseUrl, so it should not start with "/" when the
	 * base already ends with one.
	 */
	public ApiRequest newRequest(String path, String localPath) {
		return new ApiRequest(baseUrl + path, localPath);
	}

	public DownloadRecordListResultType getDownloadRecordList(Context context, DownloadListRequest request) {
		// Every call method runs this before building its request.
		RequestInitializer.initialize(context);
		String methodUrl = baseUrl + "test.asp";
		HttpGet get = requestHandler.createGet(methodUrl, request.getParams());
		// The cast holds only while the parser returns this result type; pairing a different
		// parser with this cast would throw ClassCastException.
		return (DownloadRecordListResultType) requestHandler.execute(context, get, new DownloadRecordListParser());
	}

	public DownloadRecordResultType getDownloadRecord(Context context, DownloadRequest request) {
		RequestInitializer.initialize(context);
		String methodUrl = baseUrl + "test.asp";
		HttpGet get = requestHandler.createGet(methodUrl, request.getParams());
		return (DownloadRecordResultType) requestHandler.execute(context, get, new DownloadRecordParser());
	}

	public LoginResultType login(Context context, LoginRequest request) {
		RequestInitializer.initialize(context);
		// Login and both registration calls hit the same user.asp script and differ only in the
		// parameters their request objects supply.
		String methodUrl = baseUrl + "user.asp";
		HttpGet get = requestHandler.createGet(methodUrl, request.getParams());
		return (LoginResultType) requestHandler.execute(context, get, new LoginResultParser());
	}

	public RegistResultType regist(Context context, RegisterRequest request) {
		RequestInitializer.initialize(context);
		String methodUrl = baseUrl + "user.asp";
		HttpGet get = requestHandler.createGet(methodUrl, request.getParams());
		return (RegistResultType) requestHandler.execute(context, get, new RegistResultParser());
	}
	
	public RegistResultType registPatient(Context context, RegisterPatientRequest request) {
		RequestInitializer.initialize(context);
		String methodUrl = baseUrl + "user.asp";
		HttpGet get = requestHandler.createGet(methodUrl, request.getParams());
		return (RegistResultType) requestHandler.execute(context, get, new RegistResultParser());
	}

	// The record is sent as a POST body; the listener receives upload progress.
	public UploadECGRecordResultType uploadEcgRecord(Context context, UploadEcgRequest request, ProgressListener listener) {
		RequestInitializer.initialize(context);
		String methodUrl = baseUrl + "test.asp";
		HttpPost post = requestHandler.createPost(methodUrl);
		// The listener goes into the entity, so progress callbacks fire while execute writes the
		// body, not when the entity is built.
		post.setEntity(request.buildEntity(listener));
		return (UploadECGRecordResultType) requestHandler.execute(context, post, new UploadEcgResultParser());
	}
}
