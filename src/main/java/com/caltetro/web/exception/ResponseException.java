package com.caltetro.web.exception;

/**
 * The server answered, but not with a usable reply.
 */
public class ResponseException extends RuntimeException {
	public ResponseException(String message) {
		super(message);
	}
}
