package com.caltetro.ui.HorizontalListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

/**
 * A list that lays the adapter's item views out from left to right, each at its own measured
 * width, and scrolls them sideways.
 */
public class HorizontalListView extends AbsHorizontalListView {

	private DataSetObserver dataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		dataChanged = true;
		setSelection(0);
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Makes the item at position the first visible one, as far as the list's end allows. */
	@Override
	public void setSelection(int position) {
		syncPosition = position;
		syncLeft = getPaddingLeft();
		requestLayout();
	}

	/** The adapter position of a child of this list. */
	public int getPositionOf(View child) {
		int index = indexOfChild(child);
		return index < 0 ? INVALID_POSITION : firstPosition + index;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getChildCount() > 0 ? getChildAt(0).getLeft() : getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			if (dataChanged) {
				recycleView(getChildAt(i));
			} else {
				activeViews.put(firstPosition + i, getChildAt(i));
			}
		}
		removeAllViewsInLayout();
		itemCount = adapter == null ? 0 : adapter.getCount();
		if (syncPosition != INVALID_POSITION) {
			firstPosition = syncPosition;
			left = syncLeft;
			syncPosition = INVALID_POSITION;
		}
		firstPosition = Math.max(0, Math.min(firstPosition, itemCount - 1));
		dataChanged = false;
		if (itemCount > 0) {
			addItem(firstPosition, -1, left);
			fill();
		}
		for (int i = 0; i < activeViews.size(); i++) {
			recycleView(activeViews.valueAt(i));
		}
		activeViews.clear();
		// Closes a gap before the first item or after the last one.
		trackMotionScroll(0);
		invokeOnScroll();
	}

	@Override
	protected boolean trackMotionScroll(int dx) {
		int moved = 0;
		int move = dx;
		while (getChildCount() > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).offsetLeftAndRight(move);
			}
			moved += move;
			while (getChildCount() > 1 && getChildAt(0).getRight() <= getPaddingLeft()) {
				recycleView(getChildAt(0));
				removeViewInLayout(getChildAt(0));
				firstPosition++;
			}
			while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= getWidth() - getPaddingRight()) {
				recycleView(getChildAt(getChildCount() - 1));
				removeViewInLayout(getChildAt(getChildCount() - 1));
			}
			fill();
			// Moves back what went past the last item's right edge or the first item's left edge.
			move = 0;
			if (firstPosition + getChildCount() == itemCount) {
				move = Math.max(move, getWidth() - getPaddingRight() - getChildAt(getChildCount() - 1).getRight());
			}
			if (firstPosition == 0) {
				move = Math.min(move, getPaddingLeft() - getChildAt(0).getLeft());
			}
			if (move == 0) {
				break;
			}
		}
		if (moved != 0) {
			invalidate();
			invokeOnScroll();
		}
		return moved != dx;
	}

	/** Adds items after the last child and before the first one until the list's width is covered. */
	private void fill() {
		int right = getChildAt(getChildCount() - 1).getRight();
		while (right < getWidth() - getPaddingRight() && firstPosition + getChildCount() < itemCount) {
			right = addItem(firstPosition + getChildCount(), -1, right).getRight();
		}
		int left = getChildAt(0).getLeft();
		while (left > getPaddingLeft() && firstPosition > 0) {
			firstPosition--;
			View child = addItem(firstPosition, 0, left);
			child.offsetLeftAndRight(-child.getWidth());
			left = child.getLeft();
		}
	}

	/** Adds the item view of position at index, measured, with its left edge at left. */
	private View addItem(int position, int index, int left) {
		View child = obtainView(position);
		addViewInLayout(child, index, child.getLayoutParams(), true);
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, lp.height));
		child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		return child;
	}
}
