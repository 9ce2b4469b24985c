/*
 * Sits between a horizontal list view and a CheckedActionModeCallback supplied by the caller,
 * forwarding each action mode event and adding list housekeeping. Creating the mode turns off long
 * clicks, and unchecking the last item finishes the mode. Destroying the mode clears the choices,
 * marks the data as changed, saves the sync state and requests a layout. Every forwarding method
 * calls the registered callback directly, so setCallback must receive a non-null callback before
 * the mode starts; hasCallback lets callers check this.
 */
package com.caltetro.ui.scroll.actionmode;

import android.annotation.TargetApi;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.caltetro.ui.HorizontalListView.AbsHorizontalListView;

/**
 * Forwards action mode events to a registered callback and finishes the action
 * mode once no item is checked any more. When the action mode is destroyed the
 * list view's choice state is reset.
 */
public class ActionModeCallbackWrapper implements CheckedActionModeCallback {

	private AbsHorizontalListView listView;
	private CheckedActionModeCallback callback;

	public ActionModeCallbackWrapper(AbsHorizontalListView listView) {
		this.listView = listView;
	}

	@TargetApi(11)
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		callback.onItemCheckedStateChanged(mode, position, id, checked);
		// Checked after forwarding, so the callback sees the final uncheck before the mode is
		// finished.
		if (listView.getCheckedItemCount() == 0) {
			mode.finish();
		}
	}

	public void setCallback(CheckedActionModeCallback callback) {
		this.callback = callback;
	}

	public boolean hasCallback() {
		return callback != null;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return callback.onActionItemClicked(mode, item);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		boolean ret = callback.onCreateActionMode(mode, menu);
		if (ret) {
			listView.setLongClickable(false);
		}
		return ret;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		callback.onDestroyActionMode(mode);

		listView.choiceActionMode = null;
		listView.clearChoices();
		listView.dataChanged = true;
		listView.rememberSyncState();
		listView.requestLayout();
		listView.setLongClickable(true);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return callback.onPrepareActionMode(mode, menu);
	}
}
