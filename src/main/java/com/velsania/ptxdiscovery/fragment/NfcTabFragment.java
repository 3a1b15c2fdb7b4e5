/*
 * Builds a ViewPager with three child fragments and links a TabLayout to it. The fragment
 * instances and their title resources are kept in parallel arrays indexed by page position.
 * onActivityCreated relies on the pager and tabs found in onViewCreated, which the fragment
 * lifecycle calls first. processNfcEvent looks up the page currently shown and passes it the NFC
 * bundle, so only that one tab receives each event.
 */
package com.velsania.ptxdiscovery.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velsania.ptxdiscovery.MainActivity;
import com.velsania.ptxdiscovery.R;
import com.velsania.ptxdiscovery.handlers.INfcHandler;
import com.velsania.ptxdiscovery.handlers.TabFragmentDiscovery;
import com.velsania.ptxdiscovery.handlers.TabFragmentHCE;
import com.velsania.ptxdiscovery.handlers.TabFragmentMPOS;

/**
 * Hosts the Discovery, HCE and mPOS tabs and forwards NFC events to whichever tab is showing.
 */
public class NfcTabFragment extends Fragment {
    private TabLayout tabs;
    private ViewPager pager;
    private FragmentPagerAdapter pagerAdapter;
    private int[] pagerTitles;
    private Fragment[] pagerItems;
    /**
     * Kept in fields so that a later onActivityCreated reuses these instances instead of creating
     * new ones.
     */
    private TabFragmentDiscovery tabFragmentDiscovery;
    private TabFragmentHCE tabFragmentHCE;
    private TabFragmentMPOS tabFragmentMPOS;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nfc_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        pager = view.findViewById(R.id.pager);
        tabs = view.findViewById(R.id.tabs);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (tabFragmentDiscovery == null) {
            tabFragmentDiscovery = new TabFragmentDiscovery();
        }
        if (tabFragmentHCE == null) {
            tabFragmentHCE = new TabFragmentHCE();
        }
        if (tabFragmentMPOS == null) {
            tabFragmentMPOS = new TabFragmentMPOS();
        }

        if (pagerItems == null) {
            // This order fixes the page positions: 0 is Discovery, 1 is HCE and 2 is mPOS. It must
            // match pagerTitles and the index that processNfcEvent uses.
            pagerItems = new Fragment[]{
                    tabFragmentDiscovery, tabFragmentHCE, tabFragmentMPOS
            };

            pagerTitles = new int[]{
                    R.string.tab_text_Discovery, R.string.tab_text_HCE, R.string.tab_text_MPOS
            };
        }

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed
        // state. getItem returns the stored instances rather than building new ones.
        pagerAdapter =
                new FragmentPagerAdapter(getChildFragmentManager(),
                        FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                    @Override
                    public int getCount() {
                        return pagerItems.length;
                    }

                    @Override
                    public Fragment getItem(int position) {

                        return pagerItems[position];
                    }

                    @Override
                    public CharSequence getPageTitle(int position) {
                        return getString(pagerTitles[position]);
                    }
                };

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // hide the keyboard when a tab is selected
                ((MainActivity) getActivity()).hideKeyboard(getView());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The tabs take their labels from getPageTitle of the adapter that is set on the pager.
        tabs.setupWithViewPager(pager);

        pager.setAdapter(pagerAdapter);
        // Opens on the Discovery page.
        pager.setCurrentItem(0);
    }

    /**
     * Every page item must implement INfcHandler, or the cast throws ClassCastException. Before
     * onActivityCreated has run, pagerItems is null and this call throws.
     */
    public void processNfcEvent(Bundle bundle) {
        ((INfcHandler) pagerItems[pager.getCurrentItem()]).processNfcEvent(bundle);
    }

}
