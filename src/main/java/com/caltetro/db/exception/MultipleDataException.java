package com.caltetro.db.exception;

/**
 * Thrown by findOne when more than one row matches the query.
 */
public class MultipleDataException extends Exception {

	@Override
	public String getMessage() {
		return "when query single data,but there are multiple datas";
	}

}
