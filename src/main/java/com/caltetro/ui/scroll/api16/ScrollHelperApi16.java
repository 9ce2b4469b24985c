/*
 * API 16 helper that runs posted work on the next animation frame instead of posting it normally.
 */
package com.caltetro.ui.scroll.api16;

import android.view.View;

import com.caltetro.ui.scroll.api14.ScrollHelperApi14;

public class ScrollHelperApi16 extends ScrollHelperApi14 {

	public ScrollHelperApi16(View view) {
		super(view);
	}

	@Override
	public void postRunnable(Runnable r) {
		view.postOnAnimation(r);
	}
}
