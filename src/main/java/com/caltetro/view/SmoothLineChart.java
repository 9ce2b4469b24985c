/*
 * Draws a series of points as a smooth curve of cubic Bézier segments with a ringed dot at each
 * point. setData stores the points and requests a redraw. draw maps them into the padded view
 * area, builds the path, then paints the line, the colored dots and the smaller white centers. The
 * scaled points and slopes are rebuilt on every draw.
 */
package com.caltetro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SmoothLineChart extends View {
	private final float pointRadius;
	private final float strokeWidth;
	private final float padding;
	private final Paint paint;
	private final Path path;

	private PointF[] points;
	private float offsetY;
	private float height;

	public SmoothLineChart(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SmoothLineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		float density = context.getResources().getDisplayMetrics().density;
		// Sizes follow screen density: at density 2 the radius is 16px and the stroke 4px, and
		// padding equals the radius so edge dots stay inside the view.
		pointRadius = 8 * density;
		strokeWidth = 2 * density;
		padding = pointRadius;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);

		path = new Path();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (points == null || points.length == 0)
			return;

		int n = points.length;

		float h = getMeasuredHeight() - padding * 2;
		float w = getMeasuredWidth() - padding * 2;

		// Points are taken to lie in 0..canvas width and 0..canvas height and are mapped into the
		// padded area; a non-positive range falls back to 2.
		float rangeX = canvas.getWidth() - 0f;
		if (rangeX <= 0)
			rangeX = 2;

		offsetY = 0f;
		height = canvas.getHeight();

		float rangeY = height - offsetY;
		if (rangeY <= 0)
			rangeY = 2;

		path.reset();

		// x-scale, y-invert
		List<PointF> realPoints = new ArrayList<PointF>(n);
		for (PointF point : this.points) {
			float x = padding + (point.x - 0) * w / rangeX;
			// y is flipped so larger values sit higher: with h = 100 and rangeY = 200, y 0 maps to
			// padding + 100 and y 200 to padding.
			float y = padding + h - (point.y - offsetY) * h / rangeY;
			realPoints.add(new PointF(x, y));
		}

		path.moveTo(realPoints.get(0).x, realPoints.get(0).y);

		// x and y slopes of the first control point
		float slopeX = 0;
		float slopeY = 0;
		// Each segment's first control point continues the slope left by the previous segment
		// (zero for the first). Its second control point uses the direction from the previous
		// point to the next one.
		for (int i = 1; i < n; ++i) {
			PointF p0 = realPoints.get(i);
			PointF p1 = realPoints.get(i - 1);

			// distance between the two points
			float len0 = (float) Math.sqrt(Math.pow(p0.x - p1.x, 2) + Math.pow(p0.y - p1.y, 2));
			// scale of the control point offsets
			float factor = 0.3f;

			PointF l0 = new PointF();
			l0.x = p1.x + slopeX * len0;
			// Clamping to the midpoint keeps the first control point on the left half of the
			// segment in x.
			l0.x = Math.min(l0.x, (p1.x + p0.x) / 2);
			l0.y = p1.y + slopeY * len0;

			// slope towards the next point, or the current one at the end
			PointF next = p0;
			if (i + 1 < n) {
				next = realPoints.get(i + 1);
			}
			float len1 = (float) Math.sqrt(Math.pow(next.x - p1.x, 2) + Math.pow(next.y - p1.y, 2));
			// The unit direction from the previous point to the next, times 0.3. Direction (3,4)
			// over length 5 gives slopeX = 0.18, slopeY = 0.24.
			slopeX = (next.x - p1.x) / len1 * factor;
			slopeY = (next.y - p1.y) / len1 * factor;

			PointF l1 = new PointF();
			l1.x = p0.x - slopeX * len0;
			// Likewise keeps the second control point on the right half of the segment in x.
			l1.x = Math.max(l1.x, (p1.x + p0.x) / 2);
			l1.y = p0.y - len0 * slopeY;

			path.cubicTo(l0.x, l0.y, l1.x, l1.y, p0.x, p0.y);
		}

		// draw line
		paint.setColor(0xFF0099CC);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paint);

		// draw point border
		paint.setColor(0xFF0099CC);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		for (PointF point : realPoints) {
			canvas.drawCircle(point.x, point.y, pointRadius / 2, paint);
		}

		// draw point
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		for (PointF point : realPoints) {
			canvas.drawCircle(point.x, point.y, (pointRadius - strokeWidth) / 2, paint);
		}
	}

	public void setData(PointF[] points) {
		// The array itself is kept, so later changes to it show on the next draw.
		this.points = points;

		invalidate();
	}
}
