/*
 * Builds one learning page from an ECGKnowladgeEntry entirely in code. onCreate reads the screen
 * metrics and restores the entry from saved state; onCreateView then wraps a LinearLayout in a
 * ScrollView, and addContentViews fills it according to the entry's layout type. There are two
 * layouts: image beside text, or title, image and text stacked. Text sizes come from dimension
 * resources converted through the stored density, so displayMetrics must be set in onCreate before
 * any view is built.
 */
package com.caltetro.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.caltetro.ecg.report.ScreenUtils;
import com.caltetro.knowladge.ECGKnowladgeEntry;
import com.caltetro.myheart.R;

public class ECGLearnPageFragment extends Fragment {
    private ECGKnowladgeEntry entry;
    /**
     * Set in onCreate; its density turns pixel dimensions back into the scaled units that
     * setTextSize expects.
     */
    private ScreenUtils.ScreenMetrics displayMetrics;

    public static ECGLearnPageFragment newInstance(ECGKnowladgeEntry entry) {
        ECGLearnPageFragment fragment = new ECGLearnPageFragment();
        // Stored as a field, not as an argument; the entry survives recreation only through
        // onSaveInstanceState.
        fragment.entry = entry;
        return fragment;
    }

    protected void addContentViews(LinearLayout layout) {
        // Only IMAGE_LEFT_TEXT_RIGHT gets the side-by-side layout; every other type, including a
        // null layout, falls through to the image-on-top layout.
        if (entry.layout == ECGKnowladgeEntry.LayoutType.IMAGE_LEFT_TEXT_RIGHT) {
            addImageLeftLayout(layout, entry);
        } else {
            addImageTopLayout(layout, entry);
        }
    }

    protected void addImageLeftLayout(LinearLayout container, ECGKnowladgeEntry entry) {
        container.setOrientation(LinearLayout.HORIZONTAL);
        // Weights of 3 and 2 with zero width split the row 60/40: in a 1000 px wide container the
        // image column gets 600 px and the text column 400 px.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3.0f);
        LinearLayout imageContainer = new LinearLayout(getActivity());
        container.addView(imageContainer, param);
        param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
        LinearLayout descriptionContainer = new LinearLayout(getActivity());
        descriptionContainer.setOrientation(LinearLayout.VERTICAL);
        container.addView(descriptionContainer, param);

        LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // getDimension returns pixels and the cast truncates, so 7.5 px becomes 7.
        int padding = (int) (getResources().getDimension(R.dimen.ecg_learn_image_padding));
        imageLayoutParam.gravity = Gravity.LEFT | Gravity.TOP;
        imageLayoutParam.leftMargin = padding;
        imageLayoutParam.rightMargin = padding;
        imageLayoutParam.topMargin = padding;
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageResource(entry.drawable);
        imageContainer.addView(imageView, imageLayoutParam);
        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TextView title = new TextView(getActivity());
        // getDimension gives pixels and setTextSize(float) reads scaled pixels, so dividing by
        // density undoes the conversion: a 32 px dimension at density 2 yields 16.
        title.setTextSize(getResources().getDimension(R.dimen.ecg_learn_title_text_size) / displayMetrics.density);
        title.setTextColor(Color.BLACK);
        title.setText(entry.titleRes);
        // The title's top and bottom margins both reuse the title_padding_left dimension.
        titleParam.bottomMargin = titleParam.topMargin = (int) (getResources().getDimension(R.dimen.ecg_lenrn_title_padding_left));
        descriptionContainer.addView(title, titleParam);

        LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TextView descriptionText = new TextView(getActivity());
        descriptionText.setText(entry.contentRes);
        descriptionText.setTextSize(getResources().getDimension(R.dimen.ecg_learn_content_text_size) / displayMetrics.density);
        descriptionText.setTextColor(Color.BLACK);
        textLayoutParam.bottomMargin = textLayoutParam.rightMargin = (int) (getResources().getDimension(R.dimen.ecg_lenrn_content_padding));
        descriptionContainer.addView(descriptionText, textLayoutParam);
    }

    protected void addImageTopLayout(LinearLayout container, ECGKnowladgeEntry entry) {
        // Children stack in this order: title, optional image, description.
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TextView title = new TextView(getActivity());
        title.setTextSize(getResources().getDimension(R.dimen.ecg_learn_title_text_size) / displayMetrics.density);
        title.setTextColor(Color.BLACK);
        title.setText(entry.titleRes);
        titleParam.leftMargin = titleParam.topMargin = (int) getResources().getDimension(R.dimen.ecg_lenrn_title_padding_left);
        container.addView(title, titleParam);

        // A value of -1 marks an entry without a picture; the image view is then left out
        // entirely, so no empty space is reserved for it.
        if (entry.drawable != -1) {
            LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            imageLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(entry.drawable);
            container.addView(imageView, imageLayoutParam);
        }

        LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TextView descriptionText = new TextView(getActivity());
        descriptionText.setText(entry.contentRes);
        descriptionText.setTextSize(getResources().getDimension(R.dimen.ecg_learn_content_text_size) / displayMetrics.density);
        descriptionText.setTextColor(Color.BLACK);
        // The chained assignment gives the description the same content padding on all four sides.
        textLayoutParam.bottomMargin = textLayoutParam.rightMargin = textLayoutParam.topMargin = textLayoutParam.leftMargin = (int) (getResources().getDimension(R.dimen.ecg_lenrn_content_padding));
        container.addView(descriptionText, textLayoutParam);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView in the fragment lifecycle, so text sizing in the add
        // methods can rely on this value.
        displayMetrics = ScreenUtils.getScreenMetrics(getActivity());
        if (savedInstanceState != null && savedInstanceState.containsKey("ecg_learn_entry")) {
            // A saved entry replaces the one from newInstance; it is read back as a Parcelable
            // under the same key that onSaveInstanceState writes.
            this.entry = (ECGKnowladgeEntry) savedInstanceState.get("ecg_learn_entry");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ScrollView lets long descriptions scroll; the LinearLayout's orientation is set
        // later by the chosen layout method.
        ScrollView scrollView = new ScrollView(getActivity());
        LinearLayout contentView = new LinearLayout(getActivity());
        addContentViews(contentView);
        scrollView.addView(contentView);
        return scrollView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("ecg_learn_entry", entry);
    }
}
