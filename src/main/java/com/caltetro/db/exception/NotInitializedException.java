/*
 * Exception whose fixed message tells callers to initialise the database before use.
 */
package com.caltetro.db.exception;

public class NotInitializedException extends Exception {

	@Override
	public String getMessage(){
		return "database not initial , call initDataBase() first.";
	}
}
