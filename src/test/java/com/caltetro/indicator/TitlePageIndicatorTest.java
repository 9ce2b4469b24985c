package com.caltetro.indicator;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TitlePageIndicatorTest {

	private ViewPager pager;
	private TitlePageIndicator indicator;
	private List<Integer> selected = new ArrayList<Integer>();

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		pager = new ViewPager(context);
		pager.setAdapter(new PagerAdapter() {
			public int getCount() { return 3; }
			public boolean isViewFromObject(View view, Object object) { return view == object; }
			public Object instantiateItem(ViewGroup container, int position) {
				View view = new View(container.getContext());
				container.addView(view);
				return view;
			}
			public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }
			public CharSequence getPageTitle(int position) { return "Page " + position; }
		});
		indicator = new TitlePageIndicator(context, null);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				selected.add(position);
			}
		});
	}

	@Test
	public void forwardsThePagerPageChangesToItsListener() {
		pager.setCurrentItem(1);
		assertEquals(1, (int) selected.get(0));
	}

	@Test
	public void setCurrentItemMovesThePager() {
		indicator.setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, (int) selected.get(0));
	}
}
