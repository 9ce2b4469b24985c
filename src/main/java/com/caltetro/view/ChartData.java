/*
 * Holds one chart series as public fields: color, point array and item list, with null defaults.
 */
package com.caltetro.view;

import android.graphics.PointF;

import java.util.ArrayList;

public class ChartData<T> {
	public int color;
	public PointF[] points;
	public ArrayList<T> items;

	public ChartData() {
		color = 0xFF0099CC;
		points = null;
		items = null;
	}
}
