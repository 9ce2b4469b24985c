package com.caltetro.web.exception;

/**
 * A bad HTTP status or a reply that failed to parse; for code 1 the message is the server's info
 * text.
 */
public class ServerException extends ResponseException {
	public ServerException(String message) {
		super(message);
	}
}
