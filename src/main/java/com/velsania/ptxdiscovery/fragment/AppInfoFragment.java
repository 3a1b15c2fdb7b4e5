package com.velsania.ptxdiscovery.fragment;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.velsania.ptxdiscovery.R;

/**
 * Shows the app's name, vendor and version as read-only entries.
 */
public class AppInfoFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.app_info, rootKey);
    }
}
