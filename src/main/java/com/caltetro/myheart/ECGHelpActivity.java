package com.caltetro.myheart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.caltetro.indicator.TitlePageIndicator;
import com.caltetro.view.ECGHelpFragment;

/**
 * 
 * @define 帮助信息class <br>
 * @file ECGHelpActivity.java <br>
 */
public class ECGHelpActivity extends FragmentActivity {

	// These two arrays must be the same length
	protected static int helpImages[] = { R.drawable.help_1, R.drawable.help_2, R.drawable.help_3, R.drawable.help_4,
			R.drawable.help_5 };
	/**
	 * Loaded on every create, so the titles follow the current language. It must have at least as
	 * many entries as helpImages, since getPageTitle indexes it by page position.
	 */
	protected static String helpTitles[] = null;

	ViewPager pager;
	HelpPagerAdapter adapter;
	TitlePageIndicator indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Request a window without a title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_help);

		// Size the window to 90% of the screen
		Display display = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// For example, a 1080 x 1920 display gives a 972 x 1728 window.
		p.width = (int) (display.getWidth() * 0.9);
		p.height = (int) (display.getHeight() * 0.9);
		p.alpha = 1.0f;
		// Zero dim leaves the content behind the window undimmed.
		p.dimAmount = 0.0f;
		getWindow().setAttributes(p);

		helpTitles = getResources().getStringArray(R.array.help_title);

		adapter = new HelpPagerAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		indicator.setTextColor(getResources().getColor(R.color.default_title_indicator_footer_color));
		indicator.setSelectedColor(getResources().getColor(R.color.color_little_black));
		indicator.setSelectedBold(false);
		indicator.setViewPager(pager);
	}

	/**
	 * 
	 * @define HelpPagerAdapter <br>
	 * @file ECGHelpActivity.java <br>
	 */
	private class HelpPagerAdapter extends FragmentPagerAdapter {

		public HelpPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The number of pages follows the image array, not the titles.
			return helpImages.length;
		}

		@Override
		public Fragment getItem(int position) {
			return ECGHelpFragment.newInstance(helpImages[position]);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return helpTitles[position];
		}
	}
}
