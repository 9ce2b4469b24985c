/*
 * True only for a non-null string that is not "".
 */
package com.caltetro.strings;

public class StringUtils {
	public static boolean isNotEmpty(String s) {
		return s != null && !s.equals("");
	}
}
