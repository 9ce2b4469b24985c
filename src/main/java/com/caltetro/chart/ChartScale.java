/*
 * Maps raw heart-rate values onto view coordinates for the chart, using a view size that setSize
 * refreshes on resize. scaleY and toPoints share one vertical rule: each unit is height/300 pixels
 * plus paddingBottom, measured up from the bottom edge.
 */
package com.caltetro.chart;

import android.graphics.PointF;

import java.util.ArrayList;

/**
 * 图表数据转换类，包括数据缩放、坐标系转换等。
 * 
 */

public class ChartScale {

	// 控件宽度
	protected int width = 0;
	// 控件高度
	protected int height = 0;
	// 绘制区域左边空出的宽度
	protected int paddingLeft = 30;
	// 绘制区域下边空出的高度
	protected int paddingBottom = 20;

	public ChartScale(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * 根据原始数据值计算绘制位置
	 * 
	 * @param num
	 * @return
	 */
	public float scaleY(int num) {
		// For example, a height of 600 gives 2 px per unit, so 60 maps to 60*2+20 = 140 px above
		// the bottom.
		return num * (height / 300f) + paddingBottom;
	}

	/**
	 * 修改缩放大小，一般在 OnSizeChanged 中调用
	 * 
	 * @param width
	 * @param height
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * 将数组中的心率数据转换为绘制点列表
	 * 
	 * @param heartRates
	 * @return
	 */
	public PointF[] toPoints(ArrayList<Integer> heartRates, int length,
			int wholeBeginIndex, int wholeEndIndex) {
		if (heartRates == null || heartRates.size() < 2)
			return null;
		ArrayList<PointF> points = new ArrayList<PointF>();
		// The full width is spread over length samples, e.g. width 300 and length 150 give 2 px
		// per sample.
		float stepX = (float) width
				/ length;

		float stepY = height / 300.0f;
		int index = -1;
		for (int raw : heartRates) {
			index++;
			// 横坐标相对于起始索引偏移
			float x = (index - wholeBeginIndex) * stepX + paddingLeft;
			float y = raw * stepY + paddingBottom;
			points.add(new PointF(x, y));
		}

		PointF[] result = new PointF[points.size()];
		points.toArray(result);
		return result;
	}

}
