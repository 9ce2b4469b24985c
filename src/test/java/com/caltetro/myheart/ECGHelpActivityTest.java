/*
 * Checks that the help pager has five pages, each titled by the matching entry of
 * R.array.help_title and showing help_1 to help_5 in order.
 */
package com.caltetro.myheart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ECGHelpActivityTest {

    /**
     * Walks down first children until it reaches an ImageView; a page whose first leaf is another
     * kind of view fails with a ClassCastException.
     */
    static ImageView firstImage(View view) {
        if (view instanceof ImageView) {
            return (ImageView) view;
        }
        ViewGroup group = (ViewGroup) view;
        return firstImage(group.getChildAt(0));
    }

    @Test
    public void fiveHelpImagesTitledByTheHelpTitles() throws Exception {
        ECGHelpActivity help = Robolectric.buildActivity(ECGHelpActivity.class).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
        PagerAdapter adapter = pager.getAdapter();
        String[] titles = help.getResources().getStringArray(R.array.help_title);
        int[] images = {R.drawable.help_1, R.drawable.help_2, R.drawable.help_3, R.drawable.help_4, R.drawable.help_5};
        assertEquals(5, adapter.getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], adapter.getPageTitle(i));
            // Jumping without animation and then idling lets the pager attach the page's fragment
            // before it is looked up.
            pager.setCurrentItem(i, false);
            ScreenSupport.idle();
            // The tag has the form FragmentPagerAdapter gives its fragments: the pager id and the
            // position.
            View page = help.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
            assertEquals(images[i], shadowOf(firstImage(page).getDrawable()).getCreatedFromResId());
        }
    }
}
