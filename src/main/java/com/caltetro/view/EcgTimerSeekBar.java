/*
 * SeekBar used for display only: onTouchEvent skips the superclass and returns false, so touches
 * never move the thumb and progress changes only from code.
 */
package com.caltetro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class EcgTimerSeekBar extends SeekBar {

	public EcgTimerSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EcgTimerSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// do nothing
		return false;
	}

}
