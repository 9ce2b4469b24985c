/*
 * Holds the prefix and suffix placed around a data file's key.
 */
package com.caltetro.filemanager.base;

public class FileNameAffix
{
	public String prefix = "", suffix = "";
}
