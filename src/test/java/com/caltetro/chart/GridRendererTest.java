/*
 * Draws the heart-rate grid onto a bitmap and samples one pixel column to check which rates get
 * limit lines and in what colour.
 */
package com.caltetro.chart;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GridRendererTest {

	/**
	 * Looks at column 290 in the rounded row and the rows just above and below it, to allow for
	 * rounding and anti-aliasing. It returns the first pixel whose alpha is above 100, forced
	 * fully opaque so it can be compared with Color constants, or 0 when none of the three rows is
	 * drawn.
	 */
	int colourAt(Bitmap bitmap, float y) {
		int row = Math.round(y);
		for (int r = row - 1; r <= row + 1; r++)
			if (Color.alpha(bitmap.getPixel(290, r)) > 100) return bitmap.getPixel(290, r) | 0xFF000000;
		return 0;
	}

	@Test
	public void heartRateLimitsAreDrawnAtTheirScaledHeights() {
		// The bitmap is 320 tall while the scale is 300. The test finds each row as 320 -
		// scaleY(rate), so scaleY is measured up from the bitmap's bottom edge.
		Bitmap bitmap = Bitmap.createBitmap(300, 320, Bitmap.Config.ARGB_8888);
		ChartScale scale = new ChartScale(300, 300);
		GridRenderer grid = new GridRenderer(RuntimeEnvironment.getApplication());
		grid.setScale(scale);
		grid.drawGrid(new Canvas(bitmap));
		// The expected result is red lines at 50 and 120, yellow lines at 60 and 100, and nothing
		// drawn at 80, which lies between the limits.
		assertEquals(Color.RED, colourAt(bitmap, 320 - scale.scaleY(50)));
		assertEquals(Color.RED, colourAt(bitmap, 320 - scale.scaleY(120)));
		assertEquals(Color.YELLOW, colourAt(bitmap, 320 - scale.scaleY(60)));
		assertEquals(Color.YELLOW, colourAt(bitmap, 320 - scale.scaleY(100)));
		assertEquals(0, colourAt(bitmap, 320 - scale.scaleY(80)));
	}
}
