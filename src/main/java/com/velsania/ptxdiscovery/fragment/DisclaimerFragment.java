/*
 * Inflates a layout holding a WebView, then loads the disclaimer HTML bundled in the app's assets
 * into it.
 */
package com.velsania.ptxdiscovery.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.velsania.ptxdiscovery.R;

/**
 * Shows the disclaimer page shipped in the assets.
 */
public class DisclaimerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_disclaimer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Done here rather than in onCreateView because the WebView exists only once the layout
        // has been inflated and returned.
        WebView webView = view.findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/disclaimer.html");
    }
}
