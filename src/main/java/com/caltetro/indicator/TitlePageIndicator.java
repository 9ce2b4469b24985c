package com.caltetro.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the title of a ViewPager's current page in the middle, with the previous and next titles
 * beside it and a footer line below, and follows the pager as it scrolls.
 */
public class TitlePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private static final int FOOTER_HEIGHT = 2;

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private float pageOffset;
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;
	private int textColor = 0xFFBBBBBB;
	private int selectedColor = 0xFFFFFFFF;
	private boolean selectedBold;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(15 * getResources().getDisplayMetrics().density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTextColor(int color) {
		textColor = color;
		invalidate();
	}

	public void setSelectedColor(int color) {
		selectedColor = color;
		invalidate();
	}

	public void setSelectedBold(boolean bold) {
		selectedBold = bold;
		invalidate();
	}

	public void setViewPager(ViewPager view) {
		viewPager = view;
		viewPager.addOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		currentPage = item;
		pageOffset = 0;
		invalidate();
	}

	/** The listener gets every page change the indicator sees. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPage = position;
		pageOffset = positionOffset;
		invalidate();
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// While the pager scrolls, onPageScrolled keeps the position and offset.
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPage = position;
			pageOffset = 0;
			invalidate();
		}
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The text line, padded by half its height, over the footer line.
		int height = (int) Math.ceil((paint.descent() - paint.ascent()) * 1.5f) + FOOTER_HEIGHT + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		int width = getWidth();
		float half = width / 2f;
		float y = (getHeight() - FOOTER_HEIGHT - paint.descent() - paint.ascent()) / 2;
		int selected = Math.round(currentPage + pageOffset);
		int first = Math.max(0, currentPage - 1);
		int last = Math.min(adapter.getCount() - 1, currentPage + 2);
		CharSequence[] titles = new CharSequence[last - first + 1];
		float[] xs = new float[titles.length];
		float[] halves = new float[titles.length];
		// The titles slide with the pages and are kept whole inside the view; the selected title's
		// neighbours are pushed clear of it and of each other, and one with no room left is not drawn.
		for (int i = first; i <= last; i++) {
			CharSequence title = adapter.getPageTitle(i);
			titles[i - first] = title == null ? "" : title;
			paint.setTypeface(i == selected && selectedBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			halves[i - first] = paint.measureText(titles[i - first], 0, titles[i - first].length()) / 2;
			float x = half + (i - currentPage - pageOffset) * half;
			xs[i - first] = Math.max(getPaddingLeft() + halves[i - first], Math.min(width - getPaddingRight() - halves[i - first], x));
		}
		float gap = paint.getTextSize();
		for (int i = selected - first - 1; i >= 0; i--) {
			xs[i] = Math.min(xs[i], xs[i + 1] - halves[i + 1] - gap - halves[i]);
		}
		for (int i = selected - first + 1; i < titles.length; i++) {
			xs[i] = Math.max(xs[i], xs[i - 1] + halves[i - 1] + gap + halves[i]);
		}
		for (int i = 0; i < titles.length; i++) {
			boolean isSelected = i + first == selected;
			if (!isSelected && (xs[i] - halves[i] < getPaddingLeft() - 0.5f || xs[i] + halves[i] > width - getPaddingRight() + 0.5f)) {
				continue;
			}
			paint.setColor(isSelected ? selectedColor : textColor);
			paint.setTypeface(isSelected && selectedBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			canvas.drawText(titles[i], 0, titles[i].length(), xs[i], y, paint);
		}
		paint.setColor(textColor);
		canvas.drawRect(0, getHeight() - FOOTER_HEIGHT, width, getHeight(), paint);
	}
}
