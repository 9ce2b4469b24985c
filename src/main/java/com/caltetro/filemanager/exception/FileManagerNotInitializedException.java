/*
 * Checked exception with a fixed message telling callers to run initFileManager() first.
 */
package com.caltetro.filemanager.exception;

public class FileManagerNotInitializedException extends Exception
{

	@Override
	public String getMessage()
	{
		return "file manager not initial,call initFileManager() first.";
	}

}
