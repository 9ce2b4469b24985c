/*
 * Turns a list preference into a multiple-choice dialog whose stored value is the checked entry
 * values joined by commas. When the dialog is built, syncChecked rebuilds the checked flags from
 * the stored value. The dialog's click listener then updates those flags, and onDialogClosed joins
 * the flagged entry values on a positive close and stores them if the change listener accepts. The
 * checked array is sized by the entries, which onPrepareDialogBuilder requires to be as long as
 * the entry values.
 */
package com.caltetro.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MultiplePreference extends ListPreference {

	/**
	 * 被选中标记符号集合
	 */
	private boolean[] checked;

	public MultiplePreference(Context context) {
		this(context, null);
	}

	public MultiplePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Holds one flag per entry; with no entries yet, setEntries sizes it later. The flags are
		// rebuilt from the stored value each time the dialog opens.
		checked = new boolean[getEntries() == null ? 0 : getEntries().length];
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		// Resizing drops any earlier flags; they are refilled from the stored value when the
		// dialog next opens.
		checked = new boolean[entries.length];
	}

	private void syncChecked() {
		CharSequence[] entryValues = getEntryValues();
		String[] values = splitValues(getValue());

		// Clears one flag per entry value, so stored values that match no entry leave everything
		// unchecked.
		for(int i = 0; i < entryValues.length; ++i) {
			checked[i] = false;
		}

		if (values == null)
			return;

		// Each comma-separated part is trimmed and marks the first equal entry value, so "a, b"
		// checks both a and b.
		for (int i = 0; i < values.length; ++i) {
			String value = values[i].trim();
			for(int j = 0; j < entryValues.length; ++j) {
				if (entryValues[j].equals(value)) {
					checked[j] = true;
					break;
				}
			}
		}
	}

	/**
	 * Returns null for null or empty input; otherwise "1,3" gives {"1","3"}.
	 */
	public static String[] splitValues(CharSequence value) {
		if (value == null)
			return null;
		if ("".equals(value))
			return null;
		return value.toString().split(",");
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		CharSequence[] entryValues = getEntryValues();

		if (positiveResult && entryValues != null) {
			StringBuffer value = new StringBuffer();

			for (int i = 0; i < entryValues.length; i++) {
				if (checked[i]) {
					value.append(entryValues[i]).append(",");
				}
			}

			String string = value.toString();
			// Drops the trailing comma: "1,3," becomes "1,3"; with nothing checked the value is
			// the empty string.
			if (string.length() > 0)
				string = string.substring(0, string.length() - 1);

			// The listener sees the String that is stored, without the trailing comma.
			if (callChangeListener(string)) {
				setValue(string);
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		if (entries == null || entryValues == null || entries.length != entryValues.length ) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array which are both the same length");
		}

		// Runs before setMultiChoiceItems so the dialog opens with the stored choices ticked.
		syncChecked();

		builder.setMultiChoiceItems(entries, checked, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Only the flags change here; nothing is stored until a positive close.
				checked[which] = isChecked;
			}
		});
	}
}
