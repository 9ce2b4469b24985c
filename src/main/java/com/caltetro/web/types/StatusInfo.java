/*
 * Mutable holder for a status code, timestamp and message.
 */
package com.caltetro.web.types;

public class StatusInfo {
	public int status;
	public long timestamp;
	public String message;
}
