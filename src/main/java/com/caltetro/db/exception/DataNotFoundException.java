package com.caltetro.db.exception;

/**
 * Thrown by findOne when the query returns no rows.
 */
public class DataNotFoundException extends Exception {

	@Override
	public String getMessage(){
		return "required data not found.";
	}
}
