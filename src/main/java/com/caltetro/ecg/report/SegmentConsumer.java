package com.caltetro.ecg.report;

/**
 * Callers such as traceWave reuse the point objects between calls, so copy them to keep them.
 */
public interface SegmentConsumer  {
	/**
	 * 
	 * @param group 组号
	 * @param startPoint 起点像素坐标
	 * @param endPoint 终点像素坐标
	 */
	void accept(int group,Pair<Float> startPoint,Pair<Float> endPoint);
}
