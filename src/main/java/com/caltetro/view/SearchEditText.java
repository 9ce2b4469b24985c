/*
 * Autocomplete text field that passes its trimmed text to a listener whenever an edit changes the
 * text's length.
 */
package com.caltetro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class SearchEditText extends AutoCompleteTextView {

	public interface OnSearchEditListener {
		void onSearch(String keywords);
	}
	
	private OnSearchEditListener listener;
	
	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		
		// Edits that keep the length, such as replacing one character with another, are not
		// reported.
		if (lengthBefore == lengthAfter) {
			return;
		}
		if (listener != null) {
			String keywords = text.toString().trim();
			listener.onSearch(keywords);
		}
	}
	
	public void setOnSearchEditListener(OnSearchEditListener listener) {
		this.listener = listener;
	}
}
