package com.caltetro.web.exception;

/**
 * A request could not be made or answered. Unchecked, since ServerApi's methods declare nothing.
 */
public class RequestException extends RuntimeException {
	public RequestException(String message) {
		super(message);
	}
}
