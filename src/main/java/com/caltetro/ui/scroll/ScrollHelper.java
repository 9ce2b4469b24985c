/*
 * Chooses how a View is scrolled based on the platform level. createScrollHelper returns the API
 * 16 helper on Jelly Bean and later, the API 14 helper on Ice Cream Sandwich, and
 * DefaultScrollHelper on anything older. Callers see only ScrollHelperBase, so scrolling, posting
 * work and the acceleration check go through one interface on every device.
 */
package com.caltetro.ui.scroll;

import android.os.Build;
import android.view.View;

import com.caltetro.ui.scroll.api14.ScrollHelperApi14;
import com.caltetro.ui.scroll.api16.ScrollHelperApi16;

public class ScrollHelper {

	public static final ScrollHelperBase createScrollHelper(View view) {
		ScrollHelperBase helper = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			helper = new ScrollHelperApi16(view);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			helper = new ScrollHelperApi14(view);
		} else {
			helper = new DefaultScrollHelper(view);
		}
		return helper;
	}

	public static abstract class ScrollHelperBase {

		protected View view;

		protected ScrollHelperBase(View view) {
			this.view = view;
		}

		public abstract void setScrollPosition(int position);

		public abstract void postRunnable(Runnable r);

		public abstract boolean canHardwareAccelerate();
	}

	public static class DefaultScrollHelper extends ScrollHelperBase {

		public DefaultScrollHelper(View view) {
			super(view);
		}

		@Override
		public void setScrollPosition(int position) {
			// Moves only horizontally: the current vertical scroll is passed back unchanged.
			view.scrollTo(position, view.getScrollY());
		}

		@Override
		public void postRunnable(Runnable r) {
			view.post(r);
		}

		@Override
		public boolean canHardwareAccelerate() {
			return false;
		}
	}
}
