package com.caltetro.ecg.report;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.text.TextPaint;
import android.view.SurfaceView;

/**
 * 画笔工厂类，创建用于绘图的各种画笔（Paint）对象
 * 支持普通画笔、虚线画笔、文本画笔，并提供视图尺寸测量工具
 */
public class PaintFactory {
	/**
	 * 创建基础画笔
	 * @param color 画笔颜色（如Color.RED）
	 * @param strokeWidth 画笔宽度（线条粗细）
	 * @return 配置好的画笔对象
	 */
	public static Paint createPaint(int color, float strokeWidth) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		// Subpixel positioning only affects text drawn with this paint. Lines drawn with it still
		// get anti-aliasing.
		paint.setSubpixelText(true);
		paint.setAntiAlias(true);
		return paint;
	}

	/**
	 * 创建带路径效果的画笔（如虚线、点线等）
	 * @param color 画笔颜色
	 * @param strokeWidth 画笔宽度
	 * @param pathEffect 路径效果（如DashPathEffect实现虚线）
	 * @return 配置好的画笔对象
	 */
	public static Paint createPaintWithEffect(int color, float strokeWidth, PathEffect pathEffect) {
		Paint paint = new Paint();
		paint.setPathEffect(pathEffect);
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setSubpixelText(true);
		paint.setAntiAlias(true);
		return paint;
	}

	/**
	 * 创建虚线画笔（通过参数控制是否为虚线）
	 * @param color 画笔颜色
	 * @param strokeWidth 画笔宽度
	 * @param isDashed 是否为虚线（true创建虚线画笔，false创建普通画笔）
	 * @return 配置好的画笔对象
	 */
	public static Paint createDashedPaint(int color, float strokeWidth, Boolean isDashed) {
		// isDashed is a boxed Boolean, so passing null throws NullPointerException when it is
		// unboxed here.
		if (isDashed) {
			float[] dashPattern = {2, 2, 2, 2};
			// Draws 2 px on and 2 px off, repeated. A phase of 1 starts the pattern 1 px into its
			// first dash.
			DashPathEffect dashedEffect = new DashPathEffect(dashPattern, 1);
			return PaintFactory.createPaintWithEffect(color, strokeWidth, dashedEffect);
		} else {
			return PaintFactory.createPaint(color, strokeWidth);
		}
	}

	/**
	 * 创建文本画笔
	 * @param color 文本颜色
	 * @param textSize 文本大小（像素）
	 * @param antiAlias 是否启用文本抗锯齿（true启用，false禁用）
	 * @return 配置好的文本画笔对象
	 */
	public static TextPaint createTextPaint(int color, float textSize, boolean antiAlias) {
		TextPaint textPaint = new TextPaint();
		textPaint.setTextSize(textSize);
		textPaint.setColor(color);
		// antiAlias only switches anti-aliasing. Size and color are set whatever its value.
		textPaint.setAntiAlias(antiAlias);
		return textPaint;
	}

	/**
	 * 测量SurfaceView的宽高
	 * @param surfaceView 需要测量的SurfaceView
	 * @return 包含宽高的Pair对象（宽在x，高在y，单位：像素）
	 */
	public static Pair<Float> measureView(SurfaceView surfaceView) {
		// getWidth and getHeight return 0 until the view has been laid out, so measuring earlier
		// gives a 0x0 pair.
		Float width = (float) surfaceView.getWidth();
		Float height = (float) surfaceView.getHeight();
		return new Pair<Float>(width, height);
	}
}
