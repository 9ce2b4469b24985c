/*
 * Holds one shared debug switch for the app, set to false.
 */
package com.caltetro.myheart;

public class AppConfig {
	public final static Boolean DEBUG = false;
}
