package com.caltetro.web.exception;

/**
 * No network, or the server could not be reached or read.
 */
public class NetworkException extends RequestException {
	public NetworkException(String message) {
		super(message);
	}
}
