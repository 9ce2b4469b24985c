/*
 * Shows the ECG knowledge catalog as swipeable pages, one fragment per catalog entry, with a title
 * indicator driving the pager and a toast naming the current page. A search button swaps the title
 * bar for a search box. The search key action asks KnowledgeCatalog for matching entry indexes,
 * which SearchResultAdapter lists by title in a dropdown. Picking a result moves the indicator to
 * that entry's index, since pager positions and result values both index the catalog's entries
 * list. Back closes the dropdown, then search mode, before leaving.
 */
package com.caltetro.myheart;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltetro.indicator.TitlePageIndicator;
import com.caltetro.knowladge.ECGKnowladgeEntry;
import com.caltetro.knowladge.KnowledgeCatalog;
import com.caltetro.navigation.ActivityLauncher;
import com.caltetro.strings.StringUtils;
import com.caltetro.view.ECGLearnPageFragment;
import com.caltetro.view.SearchEditText;

import java.util.ArrayList;

public class EcgLearnActivity extends FragmentActivity {
    ECGKnowladgePageAdapter pageAdapter;
    ViewPager viewPager;
    TitlePageIndicator pageIndicator;
    /**
     * Number of pages, set from the catalog size in onCreate before the adapter reads it.
     */
    protected int pageCount = 1;
    int currentScrollState;
    int currentPage;
    /**
     * One toast reused for every page change.
     */
    Toast pageToast;

    private TextView titleView;
    private View backButton;
    private View checkButton;
    private View searchButton;
    private View normalView;
    private View searchView;
    private View closeButton;
    private SearchEditText searchEdit;
    private SearchResultAdapter resultAdapter;
    /**
     * Text of the last submitted search, put back into the box after a result is picked.
     */
    private String searchKeyword;

    private LinearLayout contentLayout;

    /**
     * Pager positions and search results are both indexes into the catalog's entries list.
     */
    protected ECGKnowladgeEntry getKnowladgeEntry(int position) {
        return KnowledgeCatalog.getCatalog().entries.get(position);
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The transition is set right after finish, so leaving slides out to the right.
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

        }
    };

    private View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the scope view with the raw resource R.raw.ecg_beep.
            ActivityLauncher
                    .startScopeView(EcgLearnActivity.this, R.raw.ecg_beep);
        }
    };

    private View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Search mode: the search bar replaces the normal title view, and the search button
            // stays hidden until close.
            searchView.setVisibility(View.VISIBLE);
            normalView.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            searchEdit.requestFocus();
        }
    };

    private View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Restores the normal title bar; the last results stay in the adapter.
            searchView.setVisibility(View.GONE);
            normalView.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            currentScrollState = state;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Reached through the indicator, which is given this listener in onCreate.
            currentPage = position;
            showPageToast(position);
        }

    };

    View.OnTouchListener pageTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the touch to the pager, so swiping still works.
            return false;
        }
    };

    View.OnClickListener noopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }

    };

    protected void showSearchDropDown() {
        searchEdit.showDropDown();
    }

    protected void searchKnowladge(String searchTxt) {
        // Null or empty text is ignored, and the previous results stay.
        if (!StringUtils.isNotEmpty(searchTxt)) {
            return;
        }
        // Results are catalog entry indexes. The adapter keeps this list, and the dropdown is
        // shown afterwards.
        ArrayList<Integer> result = KnowledgeCatalog.searchEntries(this, searchTxt);
        resultAdapter.setResultIndices(result);
        showSearchDropDown();
        hideKeyboard();
    }

    protected TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the IME search action runs a search. Returning false does not consume the
            // event.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchKeyword = searchEdit.getText().toString();
                searchKnowladge(searchKeyword);
            }
            return false;
        }
    };

    protected AdapterView.OnItemClickListener resultClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Guards against a position outside the current results.
            if (position >= 0 && position < resultAdapter.getCount()) {
                int value = resultAdapter.getResultIndices().get(position);
                // Asks the indicator, which holds the pager, to show the entry at this catalog
                // index.
                pageIndicator.setCurrentItem(value);
                hideKeyboard();
                searchEdit.dismissDropDown();

                // Puts the submitted keyword back in the box after the pick.
                searchEdit.setText(searchKeyword);
            }
        }
    };

    protected void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    protected void showPageToast(int currentPage) {
        // The position is zero based, so page index 2 of 10 entries is formatted with 3 and 10.
        String pageText = String.format(
                getString(R.string.ecg_page_fommat), currentPage+1, pageAdapter.getCount());
        if (pageToast == null) {
            pageToast = Toast.makeText(getApplicationContext(),
                                         pageText, Toast.LENGTH_SHORT);
            // Placed 10 px from the left and the title height plus 10 from the top. The offset is
            // computed once, when the toast is first created.
            int heightOffset = titleView.getHeight() + 10;
            pageToast.setGravity(Gravity.TOP | Gravity.LEFT, 10, heightOffset);
        } else {
            // Later page changes only replace the text, so one toast updates instead of several
            // queuing.
            pageToast.setText(pageText);
        }
        pageToast.show();
    }

    @Override
    public void onBackPressed() {
        // Back undoes one layer at a time: the open dropdown first, then search mode, and only
        // then it cancels the toast and leaves.
        if(searchEdit.isPopupShowing()) {
            searchEdit.dismissDropDown();
            return;
        }
        if (searchView.isShown()) {
            searchView.setVisibility(View.GONE);
            normalView.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            return;
        }
        if (pageToast != null) {
            pageToast.cancel();
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ecg_learn_layout);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.title_learn);
        TextView shadowTitle = (TextView) findViewById(R.id.title_shawdow);
        shadowTitle.setText(R.string.title_learn);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(backListener);

        searchButton = findViewById(R.id.search_btn);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(searchListener);

        checkButton = findViewById(R.id.check);
        checkButton.setOnClickListener(checkListener);

        // Must be set before the page adapter is created, since getCount returns it.
        pageCount = KnowledgeCatalog.getCatalog().entries.size();

        // Hides title bar parts this screen does not use.
        findViewById(R.id.title_user_detail).setVisibility(View.GONE);
        findViewById(R.id.trend).setVisibility(View.GONE);
        findViewById(R.id.type).setVisibility(View.GONE);

        normalView = findViewById(R.id.normal);
        searchView = findViewById(R.id.search);
        searchView.setVisibility(View.GONE);

        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(closeListener);

        searchEdit = (SearchEditText) findViewById(R.id.edit);
        searchEdit.setOnEditorActionListener(editorActionListener);
        resultAdapter = new SearchResultAdapter(this);
        // The adapter feeds the search box dropdown; its items are filled only by searchKnowladge.
        searchEdit.setAdapter(resultAdapter);
        searchEdit.setOnItemClickListener(resultClickListener);

        contentLayout = (LinearLayout) findViewById(R.id.ecg_knowladge_content_layout);

        pageAdapter = new ECGKnowladgePageAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnTouchListener(pageTouchListener);

        pageIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        pageIndicator
                .setTextColor(getResources()
                        .getColor(R.color.default_title_indicator_footer_color));
        pageIndicator.setSelectedColor(getResources().getColor(
                R.color.color_little_black));
        pageIndicator.setSelectedBold(false);
        pageIndicator.setViewPager(viewPager);
        // The page change listener goes on the indicator, which was bound to the pager on the line
        // before.
        pageIndicator.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Lists search results by entry title. It is a static class, so it keeps its own Context
     * field.
     */
    private static class SearchResultAdapter extends BaseAdapter implements Filterable {
        private Context context;
        private ArrayList<Integer> resultIndices;

        public SearchResultAdapter(Context context) {
            this.context = context;
            resultIndices = new ArrayList<Integer>();
        }

        public ArrayList<Integer> getResultIndices() {
            return resultIndices;
        }

        /**
         * Keeps the given list itself and tells the list of the change; the caller shows the
         * dropdown afterwards.
         */
        public void setResultIndices(ArrayList<Integer> resultIndices) {
            this.resultIndices = resultIndices;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return resultIndices.size();
        }

        /**
         * A Filterable adapter is required here. This filter returns null and publishes nothing,
         * so typing leaves the list as the last search set it.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    return null;
                }

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {

                }
            };
        }

        @Override
        public Object getItem(int position) {
            // Maps a dropdown position to its catalog index, then to the entry's title. For
            // example, results [4, 7] make position 1 show entry 7's title.
            int val = resultIndices.get(position);
            ECGKnowladgeEntry entry = KnowledgeCatalog.getCatalog().entries
                    .get(val);
            return context.getString(entry.titleRes);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given. The inflated layout's root is cast to
            // TextView, so it must be one.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.search_result_list_item, parent, false);
            }
            String item = (String) getItem(position);
            TextView txt = (TextView) convertView;
            txt.setText(item);
            return convertView;
        }
    }

    /**
     * Creates a fragment per catalog entry; the page count and titles come from the same catalog.
     */
    protected class ECGKnowladgePageAdapter extends FragmentPagerAdapter {

        public ECGKnowladgePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            return ECGLearnPageFragment
                    .newInstance(getKnowladgeEntry(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ECGKnowladgeEntry entry = getKnowladgeEntry(position);
            // This title is what the indicator shows for the page.
            return getString(entry.titleRes);
        }

    }
}
