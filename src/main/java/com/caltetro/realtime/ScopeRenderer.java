/*
 * Draws a live ECG trace on a SurfaceView as a sweeping line. Each batch passed to appendSamples
 * is thinned, cut into chunks of sampleStep points, and each chunk is drawn into a narrow locked
 * strip. The chunk size grows with the backlog read from the shared WalkScopeDataCounter, so more
 * points go into one canvas lock when data arrives faster than it is drawn. leftPoint carries the
 * last drawn point across chunks so segments join, and after resetInterval batches the sweep
 * restarts at the layout's left origin.
 */
package com.caltetro.realtime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceView;

import com.caltetro.ecg.report.Grid;
import com.caltetro.ecg.report.PaintFactory;
import com.caltetro.ecg.report.Pair;
import com.caltetro.myheart.AppConfig;

import java.util.Arrays;

public class ScopeRenderer
{
	float zoomFactor = 0.25f;
	
	/**
	 * Counts batches since the last reset; drawSamples uses it as the x base of the current batch,
	 * in steps of zoomFactor.
	 */
	int sweepIndex;
	/**
	 * Batches per sweep, getMaxWidth divided by zoomFactor; for example a max width of 10 with
	 * zoomFactor 0.25 gives 40.
	 */
	int resetInterval;
	
	/** 绘图区坐标 */
	Grid layout;
	/** 区域上最左边的位置 */
	Pair<Integer> leftPoint;
	public Pair<Integer> currentPoint;

	/** 区域中，一个间隔对应的最大采集点数 */
	int sampleCount;
	/**
	 * Divides each kept sample's index, so a batch of resolution samples spans exactly one
	 * zoomFactor in x.
	 */
	int resolution = 128 ;
	Context context;
	
	protected int baseStep;
	// Hold original data, override them
	double[] valueBuffer = null;
	int[] indexBuffer = null;
	// Hold draw point samples
	float[] pointBuffer = null;

	Paint linePaint;
	Paint backgroundPaint;
	public Rect dirtyRect;

	SurfaceView surfaceView;
	
	public ScopeRenderer(SurfaceView surfaceView, Grid layout, float zoomFactor,
			int resolution, int baseStep,Context context) {
		this.context = context;
		this.zoomFactor = zoomFactor;
		this.resolution = resolution;

		this.surfaceView = surfaceView;
		this.layout = layout;
		this.leftPoint = new Pair<Integer>(0, 0);
		this.linePaint = PaintFactory.createPaint(Color.GREEN, 1f);
		this.backgroundPaint = PaintFactory.createPaint(Color.BLACK, 1f);
		this.linePaint.setAntiAlias(true);
		this.linePaint.setStrokeCap(Paint.Cap.ROUND);
		this.resetInterval = (int) ( this.layout.getMaxWidth() / this.zoomFactor);
		// Integer division, giving the number of points to keep from each batch.
		this.sampleCount = this.layout.getAreaSize().x.intValue() / resetInterval;
		this.sweepIndex = 0;

		this.dirtyRect = new Rect();
		this.currentPoint = new Pair<Integer>(0,0);

		// Chunk buffers are flushed once index reaches sampleStep, and appendSamples only doubles
		// sampleStep while it is below 64.
		valueBuffer = new double[64];
		indexBuffer = new int[64];
		pointBuffer = new float[128];
		
		this.baseStep = baseStep;
	}

	protected void resetSweep() {
		sweepIndex = 0;
		leftPoint.x = this.layout.getOrigin().x.intValue();
	}

	/* 真正绘制心电波的步骤
	 * AppendSamples()被调到之后 ，在dirtyRect中产生所有要绘制点的坐标，由drawLine函数绘制在绘图区，并发送此区域至SurfaceView重绘函数
	 */
	protected int lastStep = 2;
	protected int sampleStep;
	public void appendSamples(double[] samples) {
		
		// Backlog is received minus drawn; up to 4 uses baseStep, 5 to 8 uses twice baseStep,
		// above 8 doubles the step each call while it is under 64, e.g. from 8 it goes 16, 32, 64
		// and then stays.
		int dataCountDistance = WalkScopeDataCounter.getInstance().getDataCountDistance();
		if(dataCountDistance <=4)
		{
			sampleStep = baseStep;
		}
		else if(dataCountDistance>4&&dataCountDistance<=8) 
		{
			sampleStep = (baseStep<<1) ;
		}
		else if(dataCountDistance>8
				&& sampleStep<64)
		{
			sampleStep <<= 1;
		}
		if(lastStep != sampleStep)
		{
			clearBuffer();
			lastStep = sampleStep;
		}
		// The check runs before drawing, so the batch that reaches resetInterval is drawn from the
		// left origin.
		if (sweepIndex == resetInterval) {
			resetSweep();
		}

		// This may not divided exactly; a batch shorter than sampleCount keeps every sample
		int sampleGapCount = Math.max(1, samples.length / sampleCount);
		int sampleIndex = 0;// 采样计数
		int index = 0;// 存入buffer中的计数，最大不会超过64
		/**
		 * 第一个for循环，把原始数据抽取成最大只有64的点，存放在indexBuffer和valuePoint中
		 * */
		for (int i = 0; i < samples.length - 1; i++) {
			// E.g. 250 samples with sampleCount 50 give a gap of 5, so indices 0, 5, 10 and so on
			// are kept, each index saved for its x position.
			if (sampleIndex++ % sampleGapCount == 0) {
				//存的是抽取后一个屏幕可以表示的数据点
				valueBuffer[index] = samples[i];
				indexBuffer[index] = sampleIndex - 1;
				index++;

				// Points left in the buffer when the loop ends are not drawn, because index is
				// local and starts again at 0 on the next call.
				if (index == sampleStep) {
					drawSamples(valueBuffer, indexBuffer, index);
					index = 0;
				}
			}
		}
		// Incremented once per batch, not per chunk, so every chunk of a batch shares the same x
		// base.
		sweepIndex++;
	}

	protected void drawSamples(double[] samples, int[] indexs, int count) {
		
		//区域上最左边的位置
		this.dirtyRect.set(leftPoint.x.intValue(), 0,leftPoint.x.intValue () + count,
				this.layout.getAreaSize().y.intValue());

		// Locking only a strip count pixels wide from leftPoint.x limits each redraw to the new
		// part of the trace.
		Canvas canvas = surfaceView.getHolder().lockCanvas(dirtyRect);
		// lockCanvas gives null while the surface is not available, and the chunk is then dropped.
		if(canvas == null)
			return;
		canvas.drawColor(Color.BLACK);
		pointBuffer[0] = leftPoint.x.intValue();
		pointBuffer[1] = leftPoint.y.intValue();

		for (int i = 0; i < count; i++) {
			layout.fillPixelPoint(currentPoint, sweepIndex * zoomFactor + zoomFactor * indexs[i]
							/ resolution, (float) samples[i]);
			
			// Mirrors y within the area height because canvas y grows downward.
			currentPoint.y = layout.getAreaSize().y.intValue()
					- currentPoint.y.intValue();

			// A leftPoint.y of 0 counts as no previous point, so the first point only sets the
			// start instead of drawing a line from the top edge.
			if (leftPoint.y.intValue() != 0) {
				canvas.drawLine(leftPoint.x.intValue(),
						leftPoint.y.intValue(), currentPoint.x.intValue(),
						currentPoint.y.intValue(), linePaint);
				leftPoint.x = currentPoint.x;
			} else {
				leftPoint.x = layout.getOrigin().x
						.intValue();
			}
			leftPoint.y = currentPoint.y;
		}
		surfaceView.getHolder().unlockCanvasAndPost(canvas);
	}
	
	public static Boolean debugEnabled = AppConfig.DEBUG;

	public void restartScope() {
		resetSweep();
		clearBuffer();
		clearCanvas();
	}
	
	protected void clearCanvas(){
		Canvas canvas = surfaceView.getHolder().lockCanvas();
		if(canvas != null) {
			canvas.drawColor(Color.BLACK);
			surfaceView.getHolder().unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * 清空绘制点的buffer
	 */
	protected void clearBuffer() {
		Arrays.fill(pointBuffer, 0.0f);
	}
}
