/*
 * Ties a TitlePageIndicator to a three-page ViewPager whose titles are "Page n", and records the
 * positions passed to onPageSelected. The tests check that page changes pass both ways between
 * pager and indicator. Drawing is checked by overriding Canvas.drawText to capture each title's
 * text, horizontal span or colour. On a narrow view no two titles may overlap. A setCurrentItem
 * during a settling scroll must draw only the new page in the selected colour.
 */
package com.caltetro.indicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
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
		// The listener goes on the indicator, not the pager, so every selection it sees has been
		// passed on by the indicator.
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			public void onPageSelected(int position) {
				selected.add(position);
			}
		});
	}

	@Test
	public void forwardsThePagerPageChangesToItsListener() {
		pager.setCurrentItem(1);
		// Moving the pager must reach the indicator's listener as position 1.
		assertEquals(1, (int) selected.get(0));
	}

	@Test
	public void setCurrentItemMovesThePager() {
		// The indicator moves the pager, and the resulting selection still reaches the listener.
		indicator.setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, (int) selected.get(0));
	}

	@Test
	public void noTitleIsDrawnOverAnotherOnANarrowView() {
		// A 120-pixel width is too narrow for the titles to sit side by side without clipping or
		// shifting.
		indicator.layout(0, 0, 120, 40);
		for (int page : new int[] {0, 2}) {
			indicator.setCurrentItem(page);
			final List<String> texts = new ArrayList<String>();
			final List<float[]> spans = new ArrayList<float[]>();
			// Records each drawn title and its span, treating x as the centre of text measured
			// with the same paint.
			indicator.draw(new Canvas(Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888)) {
				public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
					float half = paint.measureText(text, start, end) / 2;
					texts.add(text.toString());
					spans.add(new float[] {x - half, x + half});
				}
			});
			// Pages 0 and 2 are the two ends of the pager; the current title must be drawn, and
			// every pair of spans must be disjoint or at most touching.
			assertTrue(texts.toString(), texts.contains("Page " + page));
			for (int i = 0; i < spans.size(); i++)
				for (int j = i + 1; j < spans.size(); j++)
					assertTrue(texts.toString(), spans.get(i)[1] <= spans.get(j)[0] || spans.get(j)[1] <= spans.get(i)[0]);
		}
	}

	@Test
	public void setCurrentItemWhileTheTitlesSlideDrawsThatPageSelected() {
		// Red marks the selected title, so the capture can tell it apart by colour alone.
		indicator.setSelectedColor(0xFFFF0000);
		indicator.layout(0, 0, 400, 40);
		indicator.onPageScrollStateChanged(ViewPager.SCROLL_STATE_SETTLING);
		// A settling scroll 0.76 of the way from page 1 toward page 2, interrupted by a direct
		// jump to page 2.
		indicator.onPageScrolled(1, 0.76f, 0);
		indicator.setCurrentItem(2);
		final List<String> texts = new ArrayList<String>();
		indicator.draw(new Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888)) {
			public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
				if (paint.getColor() == 0xFFFF0000) texts.add(text.toString());
			}
		});
		// Exactly one title is drawn red, and it is the page just set.
		assertEquals("[Page 2]", texts.toString());
	}
}
