/*
 * Reads the display's width, height and density in pixels through the application context's
 * resources into a ScreenMetrics value; sampleRate is not taken from the display and keeps its 512
 * Hz default.
 */
package com.caltetro.ecg.report;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
	/**
	 * 屏幕信息类
	 */
	public static class ScreenMetrics {
		public int width;
		public int height;
		public float density;
		/** 心电采样率（Hz） */
		public int sampleRate = 512;
	}

	/**
	 * 获取屏幕尺寸和密度
	 */
	public static ScreenMetrics getScreenMetrics(Context context) {
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
		ScreenMetrics metrics = new ScreenMetrics();
		metrics.width = dm.widthPixels;
		metrics.height = dm.heightPixels;
		metrics.density = dm.density;

		return metrics;
	}
}
