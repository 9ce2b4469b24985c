/*
 * Draws a horizontal bar from four bitmaps: a left cap, a repeating fill, a middle piece placed at
 * a movable position, and a right cap. Each bitmap is cut into top, middle and bottom bands whose
 * heights come from the left cap's height, so the edge bands keep their size while the middle band
 * stretches vertically. Bounds changes lead to layoutSegments, which computes five x boundaries,
 * and draw stretches each bitmap between two of them. setPosition only marks the layout dirty, and
 * draw recomputes it on the next pass.
 */
package com.caltetro.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.caltetro.myheart.R;

/**
 * For the whole filter bar 
 * 
 */
public class FilterBarDrawable extends Drawable {
    /**
     * Set by setPosition so that draw recomputes the segment ends before painting.
     */
    private boolean dirty;

    private int position;
    private Bitmap leftCapBitmap;
    private Bitmap middleBitmap;
    private Bitmap rightCapBitmap;
    private Bitmap repeatBitmap;
    private Paint paint;

    private int horizontalInset;
    private int topInset;
    private int bottomInset;

    private int leftCapEnd;
    private int leftRepeatEnd;
    private int centerEnd;
    private int rightRepeatEnd;
    private int rightCapEnd;

    private final Rect topSrc;
    private final Rect middleSrc;
    private final Rect bottomSrc;
    private final Rect topDst;
    private final Rect middleDst;
    private final Rect bottomDst;

    public FilterBarDrawable(Context context) {
        super();

        // Integer.MAX_VALUE puts the middle piece against the right end until setPosition is
        // called, because layoutSegments clamps it to right minus twice the inset.
        this.position = Integer.MAX_VALUE;

        Resources res = context.getResources();
        this.leftCapBitmap = BitmapFactory.decodeResource(res, R.drawable.filter_left);
        this.middleBitmap = BitmapFactory.decodeResource(res, R.drawable.filter_middle);
        this.rightCapBitmap = BitmapFactory.decodeResource(res, R.drawable.filter_right);
        this.repeatBitmap = BitmapFactory.decodeResource(res, R.drawable.filter_repeat);

        paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        int pHeight = this.leftCapBitmap.getHeight();
        // The insets are fixed fractions of the left cap height in 105ths, so a 105 pixel cap
        // gives 8, 14 and 9 pixels. Integer division truncates, so a 50 pixel cap gives 3, 6 and
        // 4.
        this.horizontalInset = (pHeight * 8) / 105;
        this.topInset = (pHeight * 14) / 105;
        this.bottomInset = (pHeight * 9) / 105;
        // The source rectangles leave right at 0. drawSegment sets it to each bitmap's width
        // before every draw, since the bitmaps may differ in width.
        this.topSrc = new Rect(0, 0, 0, topInset);
        this.middleSrc = new Rect(0, this.topInset, 0, pHeight - bottomInset);
        this.bottomSrc = new Rect(0, pHeight - bottomInset, 0, pHeight);
        this.topDst = new Rect();
        this.middleDst = new Rect();
        this.bottomDst = new Rect();
    }

    /**
     * The boundaries run left to right: leftCapEnd, leftRepeatEnd, centerEnd, rightRepeatEnd,
     * rightCapEnd. centerStart is the position clamped to [left + 2*inset, right - 2*inset], and
     * the middle piece spans one inset on each side of it. Example: bounds 0 to 300 with inset 8
     * and position 100 give 8, 92, 108, 292 and 300.
     */
    private void layoutSegments(int left, int top, int right, int bottom) {
        this.leftCapEnd = left + horizontalInset;
        this.rightRepeatEnd = right - horizontalInset;

        int centerStart = position;
        if (centerStart < left + 2 * horizontalInset) {
            centerStart = left + 2 * horizontalInset;
        }
        else if (centerStart > right - 2 * horizontalInset) {
            centerStart = right - 2 * horizontalInset;
        }

        this.leftRepeatEnd = centerStart - horizontalInset;
        this.centerEnd = centerStart + horizontalInset;
        this.rightCapEnd = right;

        // Only the vertical edges are set here; drawSegment writes the horizontal edges for each
        // piece.
        topDst.set(0, top, 0, top + topInset);
        middleDst.set(0, top + topInset, 0, bottom - bottomInset);
        bottomDst.set(0, bottom - bottomInset, 0, bottom);
    }

    /**
     * Draws one bitmap into [start, end] as three bands, scaling each source band onto the
     * matching destination band. The destination rectangles are shared and overwritten on every
     * call.
     */
    private void drawSegment(Canvas canvas, Bitmap bitmap, int start, int end) {
        int pWidth = bitmap.getWidth();

        topDst.left = start;
        topDst.right = end;
        topSrc.right = pWidth;
        canvas.drawBitmap(bitmap, topSrc, topDst, paint);

        middleDst.left = start;
        middleDst.right = end;
        middleSrc.right = pWidth;
        canvas.drawBitmap(bitmap, middleSrc, middleDst, paint);

        bottomDst.left = start;
        bottomDst.right = end;
        bottomSrc.right = pWidth;
        canvas.drawBitmap(bitmap, bottomSrc, bottomDst, paint);
    }

    public void setPosition(int position) {
        this.position = position;
        dirty = true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.dirty) {
            // topDst serves as scratch space for reading the bounds. layoutSegments then resets
            // its vertical edges, and drawSegment resets its horizontal ones.
            this.copyBounds(topDst);
            this.layoutSegments(topDst.left, topDst.top, topDst.right, topDst.bottom);
            this.dirty = false;
        }

        // The left cap starts at the bounds' left edge, read afresh here rather than from a stored
        // boundary.
        drawSegment(canvas, this.leftCapBitmap, getBounds().left, this.leftCapEnd);
        drawSegment(canvas, this.repeatBitmap, this.leftCapEnd, this.leftRepeatEnd);
        drawSegment(canvas, this.middleBitmap, this.leftRepeatEnd, this.centerEnd);
        drawSegment(canvas, this.repeatBitmap, this.centerEnd, this.rightRepeatEnd);
        drawSegment(canvas, this.rightCapBitmap, this.rightRepeatEnd, this.rightCapEnd);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Reports the insets as padding so that content sits inside the caps and edge bands. It
        // returns true only when a rectangle is passed in.
        if (padding != null) {
            padding.left = this.horizontalInset;
            padding.top = this.topInset;
            padding.right = this.horizontalInset;
            padding.bottom = this.bottomInset;
            return true;
        }

        return super.getPadding(padding);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        layoutSegments(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public void setAlpha(int alpha) {
        // Skips the invalidate when the alpha is unchanged.
        if (alpha == this.paint.getAlpha()) {
            return;
        }

        this.paint.setAlpha(alpha);
        this.invalidateSelf();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // The layout is recomputed directly here as well as in onBoundsChange.
        super.setBounds(left, top, right, bottom);
        layoutSegments(left, top, right, bottom);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
        this.invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        this.paint.setDither(dither);
        this.invalidateSelf();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        this.paint.setFilterBitmap(filter);
        this.invalidateSelf();
    }
}
