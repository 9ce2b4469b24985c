/*
 * Renders a fixed stretch of ECG samples over a grid by handing all of its state to
 * WaveRenderer.drawWave on each draw. Callers configure it through setters. setData stores the
 * sample array with an offset and length, and setCoodinate supplies the Grid that also decides the
 * view's size. The remaining setters pass drawing options straight through. None of the setters
 * invalidates the view or requests a layout, so changes appear only on the next layout or draw
 * pass.
 */
package com.caltetro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.caltetro.ecg.report.Grid;
import com.caltetro.ecg.report.PaintFactory;
import com.caltetro.ecg.report.WaveRenderer;

public class EcgStaticScopeView extends View {
    protected Grid coordinate;
    protected double[] data;
    protected int dataOffset;
    protected int dataLength;
    protected int width;

    protected Paint gridPaint;
    protected Paint smallGridPaint;
    protected Paint wavePaint;

    protected double lastValue = 0;
    protected int scopeDrawSpace = 1;
    protected boolean needCheckLastPoint = false;

    public EcgStaticScopeView(Context context) {
        super(context);
        initPaints();
    }

    public EcgStaticScopeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    protected void initPaints() {
        gridPaint = PaintFactory.createPaint(Color.GRAY, 0.4f);
        smallGridPaint = PaintFactory.createPaint(Color.GRAY, 0.2f);
        wavePaint = PaintFactory.createPaint(Color.BLACK, 0.8f);
    }

    public void setData(double[] data, int dataOffset, int dataLength) {
        this.data = data;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        WaveRenderer.drawWave(canvas, gridPaint, smallGridPaint, wavePaint, data, dataOffset, dataLength,
                lastValue, coordinate, scopeDrawSpace, needCheckLastPoint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored: the size comes only from the grid's area, and stays 0 by 0
        // until a coordinate is set.
        int w = 0;
        int h = 0;
        if (coordinate != null) {
            w = coordinate.getAreaSize().x.intValue();
            h = coordinate.getAreaSize().y.intValue();
        }
        setMeasuredDimension(w, h);
    }

    public void setCoodinate(Grid coordinate) {
        this.coordinate = coordinate;
    }

    public void setIsNeedCheckLastPointDraw(boolean needcheck) {
        this.needCheckLastPoint = needcheck;
    }

    public void setLastValue(double value) {
        lastValue = value;
    }

    /**
     * 是否显示小网格
     *
     * @param need
     */
    public void setNeedDrawCoodinateSmallLine(boolean need) {
        if (!need) {
            // Turning the small grid off drops its paint; passing true afterwards does not bring
            // it back, and only initPaints creates it again.
            smallGridPaint = null;
        }
    }

    public void setScopeDrawSpace(int space) {
        scopeDrawSpace = space;
    }

    public void setWidth(int w) {
        this.width = w;
    }

}
