/*
 * Helper for API 14 and 15 that scrolls by setting scrollX directly and reports the view's real
 * hardware acceleration state.
 */
package com.caltetro.ui.scroll.api14;

import android.view.View;

import com.caltetro.ui.scroll.ScrollHelper;

public class ScrollHelperApi14 extends ScrollHelper.DefaultScrollHelper {

	
	public ScrollHelperApi14(View view) {
		super(view);
	}

	
	@Override
	public void setScrollPosition(int position) {
		view.setScrollX(position);
	}
	
	@Override
	public boolean canHardwareAccelerate() {
		return view.isHardwareAccelerated();
	}

}
