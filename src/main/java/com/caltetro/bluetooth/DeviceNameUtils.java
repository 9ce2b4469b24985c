/*
 * Derives a product id from a Bluetooth device name by dropping its first six characters. It also
 * checks names against the default device name string resource.
 */
package com.caltetro.bluetooth;

import android.content.Context;

import com.caltetro.myheart.R;

public class DeviceNameUtils {
	public static class ParsedDeviceName {
		public String productId;
		public String getProductId() {
			return productId;
		}
	}
	
	public static ParsedDeviceName parseDeviceName(String name) {
		ParsedDeviceName parsedName = new ParsedDeviceName();
		parsedName.productId = stripPrefix(name);
		
		return parsedName;
	}
	
	public static Boolean isDefaultDeviceName(Context context, String name) {
		return name.contains(context.getString(R.string.default_device_name));
	}
	
	/**
	 * Throws for a null name or one shorter than six characters.
	 */
	protected static String stripPrefix(String name) {
		return name.substring(6);
	}
}
