/*
 * Displays one help image whose index arrives as the "key_resouce" argument; the argument is read
 * on the first onStart and the image is bound on every onStart.
 */
package com.obtetec.music.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obtetec.music.R;
import com.obtetec.music.SmartHelpActivity;

import unnamed.MenuConfig;

/**
 * Shows one help image, picked by index from HELP_DRAWABLES.
 */
public class FragmentHelpItem extends Fragment implements MenuConfig {

    public static final String TAG = FragmentHelpItem.class.getSimpleName();

    public SmartHelpActivity activity;
    /**
     * Stays -1 until read. Bundle.getInt returns 0 for a missing key, so a bundle without it shows
     * the first image.
     */
    private int imageIndex = -1;
    private ImageView imageView;
    private boolean argsRead;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help_text, container, false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Arguments are read only once; later onStart calls reuse imageIndex.
        if (!argsRead) {
            argsRead = true;
            // Get arguments from bundle
            Bundle bundle = getArguments();
            if (bundle != null) {
                imageIndex = bundle.getInt("key_resouce");
            }
        }
        bindViews();
    }

    public void bindViews() {
        // The host activity and image view are looked up again on each bind.
        activity = (SmartHelpActivity) getActivity();
        imageView = (ImageView) rootView.findViewById(R.id.img_help);
        // Must be below HELP_DRAWABLES.length. -1 leaves the image unset.
        if (imageIndex >= 0){
            imageView.setImageResource(HELP_DRAWABLES[imageIndex]);
        }
    }
}
