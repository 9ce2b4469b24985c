/*
 * Draws the chart's horizontal reference lines and writes each value at the left edge, placing
 * them with the ChartScale passed to setScale. setScale must be called before drawGrid, because
 * drawLabeledLine reads scale. Red and yellow lines are solid and the gray ones are dashed.
 */
package com.caltetro.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.caltetro.myheart.R;

/**
 * 图表网络线绘制类，包括：横线、刻度、刻度提示等。
 * 
 */

public class GridRenderer {

	/** 图表的分辨率 */
	protected float density = 1f;
	protected Context context;
	protected ChartScale scale;
	
	public GridRenderer(Context context) {
		this.context = context;
		DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
		density = dm.density;
	}

	/**
	 * 绘制网线，包括横线、刻度
	 * 
	 * @param canvas
	 */
	public void drawGrid(Canvas canvas) {

		// Dash and gap lengths are multiplied by screen density so the pattern keeps the same
		// physical size on any display.
		float[] intervals = { 4.0f * density, 4.0f * density };
		PathEffect effects = new DashPathEffect(intervals, 2.0f * density);

		Paint sPaint = new Paint();
		sPaint.setAntiAlias(true);

		TextPaint tPaint = new TextPaint();
		tPaint.setTextSize(context.getResources().getDimension((R.dimen.trend_coodinate_heartrate_text_size)));
		tPaint.setAntiAlias(true);


		sPaint.setColor(Color.RED);
		drawLabeledLine(canvas, tPaint, sPaint, 50);
		drawLabeledLine(canvas, tPaint, sPaint, 120);

		sPaint.setColor(Color.YELLOW);
		drawLabeledLine(canvas, tPaint, sPaint, 60);
		drawLabeledLine(canvas, tPaint, sPaint, 100);


		// 绘制浅灰色的虚线
		sPaint.setColor(Color.GRAY);
		// The dash effect is set only after the red and yellow lines are drawn, so only the two
		// gray lines come out dashed; setting it earlier would dash every line.
		sPaint.setPathEffect(effects);

		drawLabeledLine(canvas, tPaint, sPaint, 30);
		drawLabeledLine(canvas, tPaint, sPaint, 240);

	}


	/**
	 * 绘制特定高度的水平线，并在线的左侧写上刻度
	 * 
	 * @param canvas
	 * @param tPaint
	 * @param sPaint
	 * @param value
	 */
	protected void drawLabeledLine(Canvas canvas, TextPaint tPaint, Paint sPaint, int value) {
		int height = canvas.getHeight();
		int width = canvas.getWidth();

		String text = String.valueOf(value);
		float startX = tPaint.measureText(text);
		// scaleY measures up from the bottom while canvas y grows downward, so it is subtracted
		// from the canvas height; the line starts at the label's measured width so text and line
		// do not overlap.
		float y = height - scale.scaleY(value);
		canvas.drawLine(startX, y, width, y, sPaint);
		canvas.drawText(text, 0f, y + 3f, tPaint);

	}

	/**
	 * 将图表的缩放工具传递给绘图对象
	 * 
	 * @param scale
	 */
	public void setScale(ChartScale scale) {
		this.scale = scale;
	}

}
