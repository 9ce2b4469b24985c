/*
 * Shows three heart rates as text. Two small values are stacked in a left column, right-aligned to
 * its widest entry, followed by a large third value and the unit label at the bottom right.
 * onMeasure measures every string and stores widths, heights and totals in fields that onDraw then
 * uses for positions, so a measure pass must come before drawing; setRates requests a layout for
 * that reason. Rates outside the normal band are drawn in red.
 */
package com.caltetro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.caltetro.myheart.ExportSettings;
import com.caltetro.myheart.R;

public class HeartRateView extends View {
    protected int firstValue;
    protected int secondValue;
    protected int thirdValue;

    protected TextPaint smallPaint;
    protected TextPaint largePaint;
    protected TextPaint unitPaint;

    protected int firstTextWidth;
    protected int firstTextHeight;
    protected int secondTextWidth;
    protected int secondTextHeight;
    protected int thirdTextHeight;
    protected int thirdTextWidth;
    protected String unitText;
    protected int unitTextWidth;
    protected int unitTextHeight;
    protected int totalWidth;
    protected int totalHeight;
    protected int maxLeftWidth;

    protected Rect textBounds = new Rect();

    protected final int smallTextSize = 12;
    protected final int largeTextSize = 40;
    protected final int unitTextSize = 12;
    protected final int horizontalMargin = 5;
    protected final int verticalMargin = 5;
    protected float scale;

    protected float density = 0;
    Context context;

    /**
     * Both values are read once from the export settings in the constructor.
     */
    public int normalRateMin;
    public int normalRateMax;
    public int verticalGap;
    public int horizontalGap;

    public HeartRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        unitText = context.getString(R.string.hr_unit);
        this.scale = 1;
        density = context.getApplicationContext().getResources().getDisplayMetrics().density;
        normalRateMin = ExportSettings.getSeriousLowHeartrate(context);
        normalRateMax = ExportSettings.getSeriousHighHeartrate(context);
        // Margins are in dp; at density 2, both gaps are 10 px.
        verticalGap = (int) (verticalMargin * density);
        horizontalGap = (int) (horizontalMargin * density);
        initPaints();
    }

    protected int rateColor(int rate) {
        // Red unless the rate is -1 or lies inside both 60–100 and the configured range. Example:
        // a range of 50–120 makes the band 60–100, so 55 and 0 are red while 80 is not.
        if ((rate != -1) && !((rate >= 60 && rate <= 100) && (rate >= normalRateMin && rate <= normalRateMax))) {
            return Color.RED;
        }
        return context.getResources().getColor(R.color.color_little_black);
    }

    protected void initPaints() {
        smallPaint = new TextPaint();
        // Sizes are dp-like values multiplied by density and scale: at density 2 and scale 1, the
        // large text is 80 px.
        smallPaint.setTextSize(scale * smallTextSize * density);
        smallPaint.setAntiAlias(true);

        largePaint = new TextPaint();
        largePaint.setTextSize(scale * largeTextSize * density);
        largePaint.setAntiAlias(true);

        unitPaint = new TextPaint();
        unitPaint.setTextSize(scale * unitTextSize * density);
        unitPaint.setAntiAlias(true);
    }

    public void setRates(int first, int second, int third) {
        this.firstValue = first;
        this.secondValue = second;
        this.thirdValue = third;
        requestLayout();
    }

    protected String formatCalculatingRate(int rate) {
        if (rate <= 0) {
            return this.getContext().getString(R.string.heart_rate_unknown_to_caculate);
        }
        return Integer.toString(rate);
    }

    protected String formatRate(int rate) {
        if (rate <= 0) {
            return this.getContext().getString(R.string.heart_rate_unknown);
        }
        return Integer.toString(rate);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        smallPaint.setColor(rateColor(firstValue));
        // The x position is maxLeftWidth minus the text's own width, which right-aligns both small
        // values; the first baseline sits at its text height, so the text touches the top.
        canvas.drawText(formatRate(firstValue), maxLeftWidth - firstTextWidth, firstTextHeight, smallPaint);
        smallPaint.setColor(rateColor(secondValue));
        // The second small value shares the bottom baseline with the unit text, one vertical gap
        // above the view's bottom.
        canvas.drawText(formatRate(secondValue), maxLeftWidth - secondTextWidth, totalHeight - verticalGap, smallPaint);
        largePaint.setColor(rateColor(thirdValue));
        canvas.drawText(formatRate(thirdValue), maxLeftWidth + horizontalGap, thirdTextHeight, largePaint);
        canvas.drawText(unitText, totalWidth - unitTextWidth - horizontalGap, totalHeight - verticalGap, unitPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        totalWidth = 0;
        totalHeight = 0;
        // Sizes use the formatCalculatingRate strings, while onDraw draws the formatRate strings;
        // the two differ only for rates of zero or below.
        String content = formatCalculatingRate(firstValue);
        smallPaint.getTextBounds(content, 0, content.length(), textBounds);
        firstTextWidth = textBounds.width();
        firstTextHeight = textBounds.height();
        content = formatCalculatingRate(secondValue);
        smallPaint.getTextBounds(content, 0, content.length(), textBounds);
        secondTextWidth = textBounds.width();
        secondTextHeight = textBounds.height();
        content = formatCalculatingRate(thirdValue);
        largePaint.getTextBounds(content, 0, content.length(), textBounds);
        thirdTextWidth = textBounds.width();
        thirdTextHeight = textBounds.height();
        unitPaint.getTextBounds(unitText, 0, unitText.length(), textBounds);
        unitTextWidth = textBounds.width();
        unitTextHeight = textBounds.height();
        // Example: small widths of 30 and 24, a large width of 90 and a unit width of 40 with 10
        // px gaps give maxLeftWidth 30 and a total width of 30+10+90+10+40+10 = 190.
        maxLeftWidth = Math.max(secondTextWidth, firstTextWidth);
        totalWidth += maxLeftWidth;
        totalWidth += horizontalGap;
        totalWidth += thirdTextWidth;
        totalWidth += horizontalGap;
        totalWidth += unitTextWidth;
        totalWidth += horizontalGap;
        // Height follows only the large text plus one gap.
        totalHeight = thirdTextHeight;
        totalHeight += verticalGap;
        setMeasuredDimension(totalWidth, totalHeight);
    }

    /**
     * Rebuilds the paints with the new scale but does not request a new layout; a later setRates
     * call or layout pass applies the new size.
     */
    public void setScale(float scale) {
        this.scale = scale;
        initPaints();
    }
}
