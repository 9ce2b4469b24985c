/*
 * Checks that ChartScale turns a list of heart rates into points, and that a list of fewer than
 * two rates gives no points at all.
 */
package com.caltetro.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartScaleTest {

	@Test
	public void heartRatesBecomePointsFromTheBeginIndex() {
		ChartScale scale = new ChartScale(500, 600);
		// With a 500 by 600 scale, the first point must land at x 25 and y 140 (60·2+20), and the
		// third at x 35. The third point's y is checked against scaleY(120), so toPoints and
		// scaleY must agree.
		PointF[] points = scale.toPoints(new ArrayList<Integer>(Arrays.asList(60, 90, 120)), 100, 1, 3);
		assertEquals(3, points.length);
		assertEquals(30 - 5, points[0].x, 0.001f);
		assertEquals(60 * 2 + 20, points[0].y, 0.001f);
		assertEquals(30 + 5, points[2].x, 0.001f);
		assertEquals(scale.scaleY(120), points[2].y, 0.001f);
	}

	@Test
	public void fewerThanTwoRatesGiveNoPoints() {
		assertNull(new ChartScale(500, 600).toPoints(new ArrayList<Integer>(Arrays.asList(70)), 10, 0, 1));
	}
}
