/*
 * Draws ECG grids and waveforms onto Android canvases, using Grid for every time-to-pixel and
 * voltage-to-pixel mapping. The grid callbacks use the major paint for every fifth line (group % 5
 * == 0) and the minor paint otherwise, and skip a level whose paint is null. renderWave builds its
 * own Grid and returns a new bitmap, while drawWave, drawGrid and drawCalibration paint on a
 * caller's canvas. The async variants run on one static pool of five threads and lock a
 * SurfaceHolder's canvas. traceWave only emits segment coordinates to a SegmentConsumer and draws
 * nothing itself.
 */
package com.caltetro.ecg.report;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.SurfaceHolder;

import com.caltetro.myheart.AppConfig;
import com.caltetro.navigation.BaseTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WaveRenderer {

	public static Boolean debug = AppConfig.DEBUG;
	public static String gridColorStrong = "#ABFEE8AA";
	public static String gridColorWeak = "#5BFEE8AA";
	static ExecutorService renderExecutor;
	
	static
	{
		// Created once when the class loads and shared by every async call; at most five tasks run
		// at once and the rest wait.
		renderExecutor = Executors.newFixedThreadPool(5);
	}
	/**
	 * 将波形连同网格绘制到一张新的位图上.
	 * @param data
	 * @param length
	 * @param imageSize
	 *            网格区域的像素尺寸.
	 * @param seconds
	 * @param sampleRate
	 * @param speed
	 * @param gain
	 * @param drawPaint
	 *            波形画笔.
	 * @param minorPaint
	 *            小格画笔, 为null时不画小格线.
	 * @param majorPaint
	 *            大格画笔, 为null时不画大格线.
	 * @return Bitmap
	 */
	public static Bitmap renderWave(double[] data, int length,
			Pair<Float> imageSize, int seconds, int sampleRate, Grid.Speed speed,
			Grid.Gain gain, Paint drawPaint, Paint minorPaint, Paint majorPaint,
			int backgroundColor, int cycleCount) {
		int pixelWidth = imageSize.x.intValue();
		int pixelHeight = imageSize.y.intValue();
		// extent and area are both imageSize, so origin is (0, 0), and seconds becomes maxWidth:
		// 10 s across 1000 px at speed 25 gives stepX 4.
		Grid grid = new Grid(imageSize, imageSize, speed, gain, seconds);
		final Pair<Float> endPoint = grid.getEndPoint();
		// The first line starts at the left edge, at the end point's height flipped against the
		// area height.
		Pair<Float> origin = CoordinateUtils.flipY(endPoint, grid
				.getAreaSize().y);
		origin.x = 0f; // 水平从最左侧开始
		Bitmap bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight,
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(backgroundColor);
		grid.traceGrid(new SegmentConsumer() {
			@Override
			public void accept(int group, Pair<Float> startPoint,
					Pair<Float> endPoint) {
				Paint p = null;
				if ((group % 5) == 0) {
					// 画大格的线.
					if (majorPaint == null) {
						return;
					}
					p = majorPaint;
				} else if (minorPaint == null) {
					return;
				} else {
					p = minorPaint;
				}
				drawSegmentLine(canvas, startPoint, endPoint, p);
			}
		});
		
		// Only an upper clamp is applied, and it writes back into data. For example, spacingY 0.2
		// with cycleCount 3 caps values at 3.0.
		float maxValue = grid.getSpacingY()*cycleCount*5;// 波形幅值上限
		// Each of the first length samples is read, so length must not exceed data.length; sample
		// i sits at i / sampleRate seconds.
		for (int i = 0; i < length; i++) {
			if (data[i] >= maxValue) {
				data[i] = maxValue;
			}
			Pair<Float> ptPoint = grid.pointAt(Grid.ratioOf(i, sampleRate),
					data[i]);
			// 翻转Y坐标
			ptPoint.y = grid.getAreaSize().y - ptPoint.y;
			canvas.drawLine(origin.x, origin.y, ptPoint.x, ptPoint.y,
					drawPaint);
			// Each point becomes the start of the next line, so the trace is one connected
			// polyline.
			origin.x = ptPoint.x;
			origin.y = ptPoint.y;
		}
		return bitmap;
	}

	/**
	 * 异步绘制网格线
	 * 
	 * @param holder
	 * @param grid
	 * @return 绘制任务
	 */
	public static BaseTask drawGridAsync(SurfaceHolder holder, Grid grid) {
		// Returns the submitted task; the drawing happens later on the shared pool, not before
		// this returns.
		GridSurfaceTask task = new GridSurfaceTask(holder, grid);
		renderExecutor.execute(task);
		return task;
	}

	/**
	 * 异步清屏后调用 drawCalibration 绘制
	 * 
	 * @param holder
	 * @param grid
	 * @return 绘制任务
	 */
	public static BaseTask drawCalibrationAsync(SurfaceHolder holder, Grid grid,
			Paint drawPaint, int offsetY) {
		CalibrationSurfaceTask task = new CalibrationSurfaceTask(holder, grid, drawPaint,
				offsetY);
		renderExecutor.execute(task);
		return task;
	}

	public static void drawWave(final Canvas canvas, final Paint majorPaint,
			final Paint minorPaint, final Paint drawPaint, double[] data,
			int offset, int length, double boundaryValue, Grid grid,
			int drawSpace, boolean lessDot) {
		if (grid == null) {
			return;
		}

		// 白色背景上绘制网格
		canvas.drawColor(Color.WHITE);
		grid.traceGrid(new SegmentConsumer() {

			@Override
			public void accept(int group, Pair<Float> startPoint,
					Pair<Float> endPoint) {
				if ((group % 5) == 0) {
					if (majorPaint == null) {
						return;
					}
					drawSegmentLine(canvas, startPoint, endPoint, majorPaint);
				} else {
					if (minorPaint == null) {
						return;
					}
					if (group == -1) {
						return;
					}

					drawSegmentLine(canvas, startPoint, endPoint, minorPaint);
				}
			}
		});

		if (data == null) {
			return;
		}

		Pair<Float> prePoint = new Pair<Float>(0f, 0f);
		Pair<Float> ptPoint = new Pair<Float>(0f, 0f);
		// The first point uses boundaryValue, the sample before this slice, so the trace joins the
		// previous second; at i 0 its x is forced to 0.
		prePoint = grid.pointAt(Grid.ratioOf(0, 512), boundaryValue);
		prePoint.y = grid.getAreaSize().y
				- prePoint.y;
		// drawSpace must be positive, since 0 never advances i. Time is i / 512, e.g. i 256 sits
		// at 0.5 s.
		for (int i = 0; i < length; i += drawSpace) {
			if (i == 0) {
				prePoint.x = 0f;
			} else {
				// With lessDot the last drawn point snaps to the final sample at the right edge.
				// Length 512 with drawSpace 4 reaches i 508, where 512 >= 511, so data[offset +
				// 511] is drawn at x equal to the area width.
				if (i + drawSpace >= (length - 1) && lessDot) {
					ptPoint = grid.pointAt(
							Grid.ratioOf(length - 1, 512),
							data[offset + (length - 1)]);
					ptPoint.x = grid.getAreaSize().x;
				} else {
					ptPoint = grid.pointAt(Grid.ratioOf(i, 512),
							data[offset + i]);
				}
				// 翻转Y坐标
				ptPoint.y = grid.getAreaSize().y - ptPoint.y;
				canvas.drawLine(prePoint.x, prePoint.y, ptPoint.x, ptPoint.y,
						drawPaint);
				prePoint.x = ptPoint.x;
				prePoint.y = ptPoint.y;
			}
		}
	}

	public static void drawCalibration(final Canvas canvas, Grid grid,
			final Paint paint, int offsetY) {
		if (grid == null) {
			return;
		}
		// Group numbers are ignored; every calibration segment uses the same paint.
		grid.traceCalibration(offsetY, new SegmentConsumer() {

			@Override
			public void accept(int group, Pair<Float> startPoint,
					Pair<Float> endPoint) {
				drawSegmentLine(canvas, startPoint, endPoint, paint);
			}
		});
	}

	public static void drawGrid(final Canvas canvas, Grid grid,
			final Paint majorPaint, final Paint minorPaint) {
		if (grid == null) {
			return;
		}

		grid.traceGrid(new SegmentConsumer() {

			@Override
			public void accept(int group, Pair<Float> startPoint,
					Pair<Float> endPoint) {
				Paint p = null;
				if ((group % 5) == 0) {
					if (majorPaint == null) {
						return;
					}
					p = majorPaint;
				} else if (group == -1) {
					return;
				} else {
					if (minorPaint == null) {
						return;
					}
					p = minorPaint;
				}
				drawSegmentLine(canvas, startPoint, endPoint, p);
			}
		});
	}

	/**
	 * 按4096像素分段绘制水平跨度较长的直线.
	 */
	public static void drawSegmentLine(Canvas canvas, Pair<Float> startPoint,
			Pair<Float> endPoint, Paint p) {
		// Lines wider than 4096 px are cut into 4096 px pieces plus a remainder placed at
		// multiples of 4096. A width of 9000 gives two full pieces and one of 808 px.
		if ((endPoint.x - startPoint.x) > 4096) {
			int segNum = (int) ((endPoint.x - startPoint.x) / 4096);
			int finalSeg = (int) ((endPoint.x - startPoint.x) % 4096);
			for (int j = 0; j < segNum; j++) {
				Pair<Float> startPt = new Pair<Float>();
				startPt.x = (float) j * 4096;
				startPt.y = startPoint.y;
				Pair<Float> endPt = new Pair<Float>();
				endPt.x = (float) (j + 1) * 4096;
				endPt.y = endPoint.y;
				canvas.drawLine(startPt.x, startPt.y, endPt.x, endPt.y, p);
			}
			Pair<Float> startPt = new Pair<Float>();
			startPt.x = (float) (segNum) * 4096;
			startPt.y = startPoint.y;
			Pair<Float> endPt = new Pair<Float>();
			endPt.x = startPt.x + finalSeg;
			endPt.y = endPoint.y;
			canvas.drawLine(startPt.x, startPt.y, endPt.x, endPt.y, p);
		} else {
			canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, p);
		}
	}

	/**
	 * 遍历样本集并把相邻两点转换为线段坐标.
	 * 
	 * @param callback
	 *            回调接口
	 * @param offsetX
	 *            X轴偏移量.
	 * @param offsetY
	 *            Y轴偏移量.
	 * @param data
	 *            待绘制的样本集
	 * @param from
	 *            从样本集的那个点开始.
	 * @param length
	 *            要绘制的样本数
	 * @param grid
	 *            网格的计算引用
	 * @param sampleRate
	 *            样本序号换算为时间的除数
	 * @param margin
	 *            底部页边距的像素尺寸.
	 */
	public static void traceWave(SegmentConsumer callback, int offsetX,
			int offsetY, double[] data, int from, int length, Grid grid,
			int sampleRate, int margin) {
		// getEndPoint returns a new pair, so box can be overwritten with each point without
		// touching grid state.
		Pair<Float> box = grid.getEndPoint();
		Pair<Float> ptPoint = new Pair<Float>();
		Pair<Float> nowPoint = new Pair<Float>();
		Pair<Float> prePoint = new Pair<Float>();

		// Iteration stops at from + length, stops before the array's last element, and does not
		// run at all when from is negative.
		for (int i = from; i < (from + length) && i < (data.length - 1)
				&& i >= 0; i++) {
			// box是前一个点的像素坐标.
			ptPoint.x = grid.pixelX((float) (i - from + 1) / sampleRate);
			ptPoint.y = grid.pixelY((float) data[i]);
			ptPoint = CoordinateUtils.flipY(ptPoint, margin);
			// 首个点仍是结束点对象本身, 不画线
			if (box.x != grid.getOriginPoint().x) {
				// Each later pass emits the line from the previous point to this one, both shifted
				// by offsetX and offsetY.
				prePoint.x = box.x + offsetX;
				prePoint.y = box.y + offsetY;
				nowPoint.x = ptPoint.x + offsetX;
				nowPoint.y = ptPoint.y + offsetY;
				// prePoint and nowPoint are reused for every callback, so a consumer that keeps
				// them must copy their values.
				callback.accept(0, prePoint, nowPoint);
			}
			box.x = ptPoint.x;
			box.y = ptPoint.y;
		}
	}

	public static void traceWaveFromStart(SegmentConsumer callback,
			double[] data, int from, int length, Grid grid, int sampleRate,
			int margin) {
		// Same trace with no shift applied.
		traceWave(callback, 0, 0, data, from, length, grid, sampleRate, margin);
	}

	/**
	 * 异步绘制网格
	 */
	private static class GridSurfaceTask extends BaseTask {
		SurfaceHolder holder;
		Grid grid;
		Paint minorPaint;
		Paint majorPaint;

		public GridSurfaceTask(SurfaceHolder holder, Grid grid) {
			this.holder = holder;
			this.grid = grid;
			// Both paints are built once per task, on the calling thread when the task is created.
			this.minorPaint = PaintFactory.createDashedPaint(Color.WHITE, 0.2f,
					true);
			this.majorPaint = PaintFactory
					.createPaint(Color.WHITE, 0.7f);
		}

		@Override
		protected void execute() {
			Canvas canvas = holder.lockCanvas();
			// A surface that is not ready gives no canvas; a locked one is always posted back.
			if (canvas == null)
				return;
			try {
				drawGrid(canvas, grid, majorPaint, minorPaint);
			} finally {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * 异步清屏后调用 drawCalibration 绘制
	 */
	private static class CalibrationSurfaceTask extends BaseTask {
		SurfaceHolder holder;
		Grid grid;
		Paint wavePaint;
		int offsetY;

		public CalibrationSurfaceTask(SurfaceHolder holder, Grid grid,
				Paint drawPaint, int offsetY) {
			this.holder = holder;
			this.grid = grid;
			this.offsetY = offsetY;
			this.wavePaint = drawPaint;
		}

		@Override
		protected void execute() {
			Canvas canvas = holder.lockCanvas();
			if (canvas == null)
				return;
			// Clears the whole surface with a CLEAR transfer mode, then switches the caller's
			// paint to SRC, which the paint keeps after the task ends.
			wavePaint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.CLEAR));
			canvas.drawPaint(wavePaint);
			wavePaint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.SRC));
			drawCalibration(canvas, grid, wavePaint, offsetY);
			holder.unlockCanvasAndPost(canvas);
		}
	}

}
