package com.caltetro.ui.HorizontalListView;

import java.util.ArrayList;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.caltetro.ui.scroll.ScrollHelper;

/**
 * Base of the horizontal list: touch scrolling and fling, the scroll listener, the recycled item
 * views and the choice state. Subclasses lay the children out and move them in trackMotionScroll.
 */
public abstract class AbsHorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * Scroll events of the list. The states are those of AbsListView.OnScrollListener.
	 */
	public interface OnScrollListener {

		public void onScrollStateChanged(AbsHorizontalListView view, int scrollState);

		public void onScroll(AbsHorizontalListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/** The multi-choice action mode, reset by ActionModeCallbackWrapper when it ends. */
	public ActionMode choiceActionMode;
	/** Set when the adapter's data changed: the next layout takes every item view from the adapter again. */
	public boolean dataChanged;

	protected ListAdapter adapter;
	protected int itemCount;
	protected int firstPosition;
	protected int syncPosition = INVALID_POSITION;
	protected int syncLeft;
	protected SparseBooleanArray checkStates = new SparseBooleanArray();
	/** Item views of the last layout by position, reused by the next one while the data is unchanged. */
	protected SparseArray<View> activeViews = new SparseArray<View>();

	private SparseArray<ArrayList<View>> scrapViews = new SparseArray<ArrayList<View>>();
	private OnScrollListener onScrollListener;
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private ScrollHelper.ScrollHelperBase scrollHelper;
	private OverScroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private float downX;
	private float lastX;
	private int flingX;

	public AbsHorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
		scroller = new OverScroller(context);
		scrollHelper = ScrollHelper.createScrollHelper(this);
	}

	/**
	 * Moves the children by dx pixels (positive to the right), as far as the ends of the list allow,
	 * and fills the gaps. Returns true when an end of the list stopped the move.
	 */
	protected abstract boolean trackMotionScroll(int dx);

	public void setOnScrollListener(OnScrollListener l) {
		onScrollListener = l;
	}

	public void clearChoices() {
		checkStates.clear();
	}

	public int getCheckedItemCount() {
		int count = 0;
		for (int i = 0; i < checkStates.size(); i++) {
			if (checkStates.valueAt(i)) {
				count++;
			}
		}
		return count;
	}

	/** Keeps the first visible item and its offset for the next layout. */
	public void rememberSyncState() {
		if (getChildCount() > 0) {
			syncPosition = firstPosition;
			syncLeft = getChildAt(0).getLeft();
		}
	}

	protected void invokeOnScroll() {
		if (onScrollListener != null) {
			onScrollListener.onScroll(this, firstPosition, getChildCount(), itemCount);
		}
	}

	protected void setScrollState(int state) {
		if (state != scrollState) {
			scrollState = state;
			if (onScrollListener != null) {
				onScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	/** The view for the position: the one shown there by the last layout, else the adapter's, given a recycled view of its type. */
	protected View obtainView(int position) {
		View view = activeViews.get(position);
		if (view != null) {
			activeViews.remove(position);
			return view;
		}
		int type = adapter.getItemViewType(position);
		ArrayList<View> scrap = scrapViews.get(type);
		view = adapter.getView(position, scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1), this);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		LayoutParams lp = params == null ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT) : new LayoutParams(params);
		lp.viewType = type;
		view.setLayoutParams(lp);
		return view;
	}

	protected void recycleView(View view) {
		int type = ((LayoutParams) view.getLayoutParams()).viewType;
		ArrayList<View> scrap = scrapViews.get(type);
		if (scrap == null) {
			scrap = new ArrayList<View>();
			scrapViews.put(type, scrap);
		}
		scrap.add(view);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			// A touch during a fling stops it and takes the gesture over from the children.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
				setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				lastX = ev.getX();
				setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			scroller.abortAnimation();
			break;
		case MotionEvent.ACTION_MOVE:
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && Math.abs(x - downX) > touchSlop) {
				lastX = x;
				setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				int dx = (int) (x - lastX);
				lastX += dx;
				trackMotionScroll(dx);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				int velocity = (int) velocityTracker.getXVelocity();
				if (Math.abs(velocity) > minFlingVelocity) {
					flingX = 0;
					scroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
					setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
					scrollHelper.postRunnable(flingRunnable);
				}
			}
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
		return true;
	}

	private void trackVelocity(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	private void endTouch() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	private final Runnable flingRunnable = new Runnable() {

		@Override
		public void run() {
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				return;
			}
			if (scroller.computeScrollOffset() && !trackMotionScroll(scroller.getCurrX() - flingX)) {
				flingX = scroller.getCurrX();
				scrollHelper.postRunnable(this);
			} else {
				scroller.abortAnimation();
				setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
	};

	/** Item layout parameters; they remember the adapter's view type for recycling. */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		int viewType;

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}
