/*
 * A single Robolectric test of EcgLearnActivity, the eight-page learning pager. It checks the page
 * count and the first title, and that moving to a page shows a toast with its position. It then
 * runs a search for a page title, picks the matching suggestion from the popup and expects the
 * pager to jump to that page. Last, back is pressed with the search bar open.
 */
package com.caltetro.myheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;

import com.caltetro.view.SearchEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EcgLearnActivityTest {

    @Test
    public void eightPagesWithAPageToastAndSearchJumpsToThePageFound() throws Exception {
        ScreenSupport.freshStart();
        EcgLearnActivity learn = Robolectric.buildActivity(EcgLearnActivity.class).setup().get();
        ViewPager pager = (ViewPager) learn.findViewById(R.id.pager);
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(learn.getString(R.string.title_1_ecg), pager.getAdapter().getPageTitle(0));

        pager.setCurrentItem(2);
        ScreenSupport.idle();
        // Item index 2 is shown as page 3 of 8, so the toast counts pages from one.
        assertEquals(String.format(learn.getString(R.string.ecg_page_fommat), 3, 8), ShadowToast.getTextOfLatestToast());

        learn.findViewById(R.id.search_btn).performClick();
        assertEquals(View.VISIBLE, learn.findViewById(R.id.search).getVisibility());
        SearchEditText edit = (SearchEditText) learn.findViewById(R.id.edit);
        String title = learn.getString(R.string.title_7_sinus_slow);
        edit.setText(title);
        // Firing the search IME action is what fills the suggestion popup checked below.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ScreenSupport.idle();
        assertTrue(edit.isPopupShowing());
        ListAdapter results = edit.getAdapter();
        // Scans every suggestion for the exact title; when several match, the last one wins.
        int found = -1;
        for (int i = 0; i < results.getCount(); i++) {
            if (title.equals(results.getItem(i))) {
                found = i;
            }
        }
        // The suggestion is clicked through Robolectric's record of the latest list popup, since
        // the popup is not a child of the activity's views.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(found);
        ScreenSupport.idle();
        // The seventh title belongs to page index 6, and choosing it also writes the title into
        // the field.
        assertEquals(6, pager.getCurrentItem());
        assertEquals(title, edit.getText().toString());

        learn.onBackPressed();
        // Back with the search bar open hides the bar.
        assertEquals(View.GONE, learn.findViewById(R.id.search).getVisibility());
    }
}
