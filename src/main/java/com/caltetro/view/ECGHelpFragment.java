/*
 * Shows one drawable resource as a help page. newInstance stores the resource id, and onCreateView
 * places the image full-width on a white FrameLayout inside a ScrollView, so a tall image scrolls
 * vertically. The id is written to the saved state bundle and read back from it, so it survives
 * when the fragment is recreated.
 */
package com.caltetro.view;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

public class ECGHelpFragment extends Fragment {
    int imageResId;

    public static ECGHelpFragment newInstance(final int imageResId) {
        ECGHelpFragment fragment = new ECGHelpFragment();
        // Held in a field rather than in fragment arguments, so after recreation only the saved
        // bundle restores it.
        fragment.imageResId = imageResId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a saved bundle the id set by newInstance stays; with one, the saved value
        // replaces it.
        if (savedInstanceState != null && savedInstanceState.containsKey(ECG_PROJECT_HELP_CONTENT)) {
            this.imageResId = (Integer) savedInstanceState.get(ECG_PROJECT_HELP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setBackgroundColor(Color.WHITE);
        ImageView imgView = new ImageView(getActivity());
        imgView.setImageResource(imageResId);
        layout.addView(imgView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(getActivity());
        scroll.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        scroll.addView(layout);
        return scroll;
    }

    private static final String ECG_PROJECT_HELP_CONTENT = "ecg_help_content";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ECG_PROJECT_HELP_CONTENT, imageResId);
    }

}
