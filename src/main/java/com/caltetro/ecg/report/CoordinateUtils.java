package com.caltetro.ecg.report;

/**
 * 坐标转换工具类
 */
public class CoordinateUtils {
	/**
	 * 坐标系翻转Y方向坐标
	 *
	 * @param pair 点
	 * @param height 坐标系的高度
	 * @return 新点
	 */
	public static Pair<Float> flipY(Pair<Float> pair, float height){
		// This changes the passed Pair in place and returns the same object, so the caller's point
		// is flipped too.
		pair.y = height - pair.y;
		return pair;
	}

}
