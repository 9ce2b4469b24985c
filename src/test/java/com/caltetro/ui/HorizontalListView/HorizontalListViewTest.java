/*
 * Lays a HorizontalListView out at 350 by 50 pixels over an adapter of 20 items, each 100 pixels
 * wide. It checks child placement, the onScroll and onScrollStateChanged reports kept in events,
 * setSelection stopping at the end, view reuse across relayouts, and dragging by dispatched touch
 * events.
 */
package com.caltetro.ui.HorizontalListView;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

	private HorizontalListView list;
	/**
	 * Counts adapter getView calls, to tell reused item views from newly bound ones.
	 */
	private int getViewCalls;
	/**
	 * Scroll reports in order: "state N" for state changes and "first+visible/total" for scrolls.
	 */
	private List<String> events = new ArrayList<String>();

	/** 20 items of 100 pixels each. */
	private BaseAdapter adapter = new BaseAdapter() {
		public int getCount() { return 20; }
		public Object getItem(int position) { return null; }
		public long getItemId(int position) { return position; }
		public View getView(int position, View convertView, ViewGroup parent) {
			getViewCalls++;
			// convertView is reused whenever the list offers one.
			View view = convertView != null ? convertView : new View(parent.getContext());
			view.setMinimumWidth(100);
			return view;
		}
	};

	@Before
	public void setUp() {
		list = new HorizontalListView(RuntimeEnvironment.getApplication(), null);
		list.setOnScrollListener(new AbsHorizontalListView.OnScrollListener() {
			public void onScrollStateChanged(AbsHorizontalListView view, int scrollState) {
				events.add("state " + scrollState);
			}
			public void onScroll(AbsHorizontalListView view, int first, int visible, int total) {
				events.add(first + "+" + visible + "/" + total);
			}
		});
		list.setAdapter(adapter);
	}

	private void layout() {
		// 350 pixels hold three whole 100-pixel items and part of a fourth.
		list.measure(MeasureSpec.makeMeasureSpec(350, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		list.layout(0, 0, 350, 50);
	}

	private void touch(int action, float x) {
		list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
	}

	@Test
	public void laysOutItemsLeftToRightAndReportsTheVisibleOnes() {
		layout();
		// Items 0 to 3 span 0 to 400, the last one clipped at 350.
		assertEquals(4, list.getChildCount());
		assertEquals(200, list.getChildAt(2).getLeft());
		assertEquals(50, list.getChildAt(2).getHeight());
		assertEquals("0+4/20", events.get(events.size() - 1));
		assertEquals(2, list.getPositionOf(list.getChildAt(2)));
	}

	@Test
	public void setSelectionMakesTheItemFirstAsFarAsTheEndAllows() {
		layout();
		list.setSelection(5);
		layout();
		assertEquals("5+4/20", events.get(events.size() - 1));
		assertEquals(5, list.getPositionOf(list.getChildAt(0)));
		list.setSelection(18);
		layout();
		// Item 18 cannot come first: items 18 and 19 would leave 150 pixels empty. The list stops
		// where item 19 ends at 350, which puts item 16 first at -50.
		assertEquals("16+4/20", events.get(events.size() - 1));
		assertEquals(350, list.getChildAt(3).getRight());
	}

	@Test
	public void relayoutReusesItemViewsUntilTheDataChanges() {
		layout();
		int calls = getViewCalls;
		list.requestLayout();
		layout();
		assertEquals(calls, getViewCalls);
		adapter.notifyDataSetChanged();
		layout();
		// After notifyDataSetChanged each of the 4 visible items is bound again.
		assertEquals(calls + 4, getViewCalls);
	}

	@Test
	public void dragScrollsTheItemsAndStopsAtTheFirst() {
		layout();
		touch(MotionEvent.ACTION_DOWN, 300);
		touch(MotionEvent.ACTION_MOVE, 250);
		// The drag covers 200 pixels but the items move 150: item 0 now spans -150 to -50 and has
		// left, so item 1 is first at -50.
		touch(MotionEvent.ACTION_MOVE, 100);
		assertEquals("1+4/20", events.get(events.size() - 1));
		assertEquals(-50, list.getChildAt(0).getLeft());
		// Dragging 300 pixels right goes past the start, and item 0 stops at left 0.
		touch(MotionEvent.ACTION_MOVE, 400);
		touch(MotionEvent.ACTION_CANCEL, 400);
		assertEquals(0, list.getChildAt(0).getLeft());
		assertEquals(0, list.getPositionOf(list.getChildAt(0)));
		assertEquals("state 0", events.get(events.size() - 1));
		// The drag's change to state 1 is the second report, right after the first layout's scroll
		// report.
		assertEquals("state 1", events.get(1));
	}
}
