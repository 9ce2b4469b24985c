/*
 * Draws one or more data series as smooth curves with circular markers over dashed vertical grid
 * lines, and lets the user tap a marker to select it. Points arrive in data coordinates, with y
 * measured upward from the bottom. toViewPoints flips them into canvas coordinates, drawCurve
 * turns them into a cubic Bezier path, and drawPoints paints the markers on top. selectedIndex is
 * a single index shared by all series: taps set it and report it to the OnPointClickListener,
 * while setSelectIndex and clearSelection change it from code. setSize can fix the view's measured
 * size.
 */
package com.caltetro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class ECGTrendChartView extends View {
    private final Paint linePaint;

    public interface OnPointClickListener {
        void onPointClick(View view, int index, PointF value, Object xAxisLabelObject);
    }

    private final Path path;
    private final float pointRadius;
    private final float lineWidth;

    /**
     * A value of -1 means no marker is selected.
     */
    protected int selectedIndex = -1;
    private int hitTolerance;
    protected OnPointClickListener pointClickListener;

    private ArrayList<ChartData> series;
    protected int width;
    protected int height;

    public ECGTrendChartView(Context context) {
        this(context, null, 0);
    }

    public ECGTrendChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    PathEffect dashEffect;

    public ECGTrendChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        float density = context.getResources().getDisplayMetrics().density;
        pointRadius = 8.0f * density;
        lineWidth = 3.0f * density;
        // Touch tolerance on each side of a point, 20 dp: at density 2, a tap within 40 px of a
        // point both horizontally and vertically counts as a hit.
        hitTolerance = (int) (20.0f * density);
        // Dashes and gaps of 4 dp each, starting 2 dp into the pattern, used for the grid lines.
        dashEffect = new DashPathEffect(new float[]{4 * density, 4 * density, 4 * density, 4 * density}, 2 * density);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineWidth);
        path = new Path();
        series = new ArrayList<ChartData>();
    }

    protected ArrayList<PointF> toViewPoints(Canvas canvas, PointF[] points) {
        if (points == null || points.length == 0) {
            return null;
        }
        final int pointCount = points.length;
        final float viewHeight = getMeasuredHeight();
        // Clears the shared path so each series' curve starts empty; drawCurve then appends to it.
        path.reset();

        ArrayList<PointF> pointList = new ArrayList<PointF>(pointCount);
        for (PointF p : points) {
            float x = p.x;
            // Only y changes: in a 400 px tall view, a data point at y 100 lands at canvas y 300,
            // and x is used as is.
            float y = viewHeight - p.y;
            PointF viewP = new PointF(x, y);
            pointList.add(viewP);
        }
        return pointList;
    }

    public void clearSeries() {
        if (series != null) {
            series.clear();
            path.reset();
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected void drawPoints(Canvas canvas, final int color, ChartData data, ArrayList<PointF> points) {
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        final Paint outerRingPaint = new Paint();
        outerRingPaint.setColor(color);
        outerRingPaint.setStrokeWidth(3.0f);
        outerRingPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outerRingPaint.setAntiAlias(true);
        int index = 0;
        for (PointF viewP : points) {
            // The selected marker is drawn at full radius with the ring paint; all others are
            // drawn at half radius.
            if (index == selectedIndex) {
                canvas.drawCircle(viewP.x, viewP.y, pointRadius, outerRingPaint);
            } else {
                canvas.drawCircle(viewP.x, viewP.y, pointRadius / 2.0f, linePaint);
            }

            index++;
        }

        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.WHITE);
        for (PointF viewP : points) {
            // Every marker, selected or not, gets the same white centre: at density 1 its radius
            // is (8 - 3) / 2 = 2.5 px.
            float innerRadius = (pointRadius - lineWidth) / 2.0f;
            canvas.drawCircle(viewP.x, viewP.y, innerRadius, linePaint);
        }
    }

    protected void drawCurve(Canvas canvas, final int color, ArrayList<PointF> points) {
        // Requires at least one point; drawSeries returns early on null or empty lists.
        path.moveTo(points.get(0).x, points.get(0).y);
        // Zero scales make the first segment's first control point equal to its start point.
        float controlPointScaleX = 0.0f;
        float controlPointScaleY = 0.0f;

        float controlX1 = 0.0f, controlX2 = 0.0f;
        float controlY1 = 0.0f, controlY2 = 0.0f;
        float d1, d2;

        for (int index = 1; index < points.size(); index++) {
            PointF currentPoint = points.get(index);
            PointF lastPoint = points.get(index - 1);
            d1 = (float) Math.sqrt(Math.pow(currentPoint.x - lastPoint.x, 2) + Math.pow(currentPoint.y - lastPoint.y, 2));
            controlX1 = lastPoint.x + controlPointScaleX * d1;
            // Clamping to the segment's horizontal midpoint keeps the first control x at or before
            // it and, below, the second control x at or after it.
            controlX1 = Math.min(controlX1, (lastPoint.x + currentPoint.x) / 2.0f);
            controlY1 = lastPoint.y + controlPointScaleY * d1;

            // At the last point, the "next" point is the current one, so the end tangent points
            // from the previous point straight to it.
            PointF nextPoint = (index + 1 < points.size()) ? points.get(index + 1) : points.get(index);
            d2 = (float) Math.sqrt(Math.pow(nextPoint.x - lastPoint.x, 2) + Math.pow(nextPoint.y - lastPoint.y, 2));
            // The tangent at the current point follows the direction from the previous point to
            // the next one, scaled by 0.3. Example: last (0,0), current (10,0), next (20,0) give
            // d1 10, d2 20 and a scale of 0.3, so controlX2 = 10 - 3 = 7, which is above the
            // midpoint of 5 and is kept. The scale carries over as the next segment's first
            // control.
            controlPointScaleX = (nextPoint.x - lastPoint.x) / d2 * 0.3f;
            controlPointScaleY = 0.3f * ((nextPoint.y - lastPoint.y) / d2);
            controlX2 = currentPoint.x - controlPointScaleX * d1;
            controlX2 = Math.max(controlX2, (lastPoint.x + currentPoint.x) / 2.0f);
            controlY2 = currentPoint.y - controlPointScaleY * d1;
            path.cubicTo(controlX1, controlY1, controlX2, controlY2, currentPoint.x, currentPoint.y);
        }

        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, linePaint);
    }

    protected void drawSeries(Canvas canvas, ChartData data) {
        if (data.points == null) {
            return;
        }
        ArrayList<PointF> viewPoints = toViewPoints(canvas, data.points);
        if (viewPoints == null || viewPoints.isEmpty()) {
            return;
        }

        // draw curve
        drawCurve(canvas, data.color, viewPoints);
        // draw points
        drawPoints(canvas, data.color, data, viewPoints);
    }

    public void addSeries(ArrayList<ChartData> data) {
        series.addAll(data);
    }

    public void clearSelection() {
        this.selectedIndex = -1;
        this.invalidate();
    }

    /**
     * @category draw grid
     */
    protected void drawGrid(Canvas canvas, PointF[] points) {
        if (points == null) {
            return;
        }

        final Paint gridPaint = new Paint();
        gridPaint.setPathEffect(dashEffect);
        gridPaint.setColor(Color.GRAY);
        gridPaint.setAntiAlias(true);
        for (PointF p : points) {
            canvas.drawLine(p.x, 0, p.x, getMeasuredHeight(), gridPaint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (series.isEmpty()) {
            return;
        }

        // Grid lines come only from the first series' x values.
        drawGrid(canvas, series.get(0).points);

        for (ChartData data : series) {
            drawSeries(canvas, data);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes from setSize win when both are positive; otherwise normal measuring applies.
        if (width > 0 && height > 0) {
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            // Flips the touch y back into data coordinates so it can be compared directly with the
            // stored points.
            float y = getMeasuredHeight() - event.getY();
            for (ChartData data : series) {
                if (data.points == null) {
                    // A series without points stops the search, and the event is reported as not
                    // handled.
                    return false;
                }

                int index = 0;
                for (PointF p : data.points) {
                    float left = p.x - hitTolerance;
                    float right = p.x + hitTolerance;
                    float bottom = p.y - hitTolerance;
                    float top = p.y + hitTolerance;
                    if (x > left && x < right && y > bottom && y < top) {
                        if (index != selectedIndex) {
                            selectedIndex = index;
                            invalidate();
                        }

                        if (pointClickListener != null) {
                            Object xAxisLabel = null;
                            if (data.items != null) {
                                // items is indexed in step with points, so the label is taken at
                                // the hit index.
                                xAxisLabel = data.items.get(index);
                            }
                            pointClickListener.onPointClick(ECGTrendChartView.this, selectedIndex, p, xAxisLabel);
                        }
                        return true;
                    }
                    index++;
                }
            }
        }
        // Returning true for every other event, ACTION_DOWN included, keeps the gesture directed
        // to this view so that ACTION_UP arrives.
        return true;
    }

    public void setOnPointClickListener(OnPointClickListener pointClickListener) {
        this.pointClickListener = pointClickListener;
    }

    public void setSelectIndex(int index) {
        selectedIndex = index;
        invalidate();
    }
}
