/*
 * Extends ActionMode.Callback with a notification each time a list item's checked state changes
 * while the mode is active.
 */
package com.caltetro.ui.scroll.actionmode;

import android.annotation.TargetApi;
import android.view.ActionMode;

@TargetApi(11)
public interface CheckedActionModeCallback extends ActionMode.Callback {

	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
}
