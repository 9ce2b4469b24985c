/*
 * Groups fixed integer constants, named after app strings, under a nested class.
 */
package com.caltetro.web;

public final class WebResources {
	public static final class StringResources {
		public static final int app_name = 2131492883;
		public static final int connect_server_error = 2131492908;
		public static final int net_error = 2131493125;
	}

}
