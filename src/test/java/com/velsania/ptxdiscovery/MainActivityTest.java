/*
 * Robolectric tests of MainActivity: what it shows right after setup, how drawer selections swap
 * the fragment in the container and retitle the toolbar, and which dialog or toast reports the NFC
 * state. The package-private helpers work as a pair: start sets the NFC feature and adapter state
 * before the activity is set up, and shown drains the main looper before reading whichever
 * fragment now fills the container.
 */
package com.velsania.ptxdiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.mikepenz.materialdrawer.Drawer;
import com.velsania.ptxdiscovery.fragment.AppInfoFragment;
import com.velsania.ptxdiscovery.fragment.DisclaimerFragment;
import com.velsania.ptxdiscovery.fragment.NfcTabFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.webkit.WebView;

/** The app's start, its drawer screens and the NFC availability dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Order matters: the NFC feature, the hardware flag and the adapter's enabled state are all
     * set before setup() runs, since nfcAvailabilityIsReported reads the dialog or toast right
     * after setup.
     */
    static MainActivity start(boolean nfcEnabled) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // controller.get() returns the activity before it is created, which is enough as a Context
        // to reach the default adapter whose shadow takes the enabled flag.
        shadowOf(NfcAdapter.getDefaultAdapter(controller.get())).setEnabled(nfcEnabled);
        return controller.setup().get();
    }

    static Fragment shown(MainActivity activity) {
        // Fragment transactions are committed through the main looper, so it is drained first;
        // otherwise the container could still hold the previous fragment.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void choose(MainActivity activity, int identifier) {
        // The drawer is read by reflection from MainActivity's private field named drawer; the
        // asserts after each call show that setSelection switches the screen as a tap would.
        Drawer drawer = ReflectionHelpers.getField(activity, "drawer");
        drawer.setSelection(identifier);
    }

    @Test
    public void startShowsNfcTabsAndDrawer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(shown(activity) instanceof NfcTabFragment);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Velsania", toolbar.getSubtitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Discovery", tabs.getTabAt(0).getText());
        assertEquals("HCE", tabs.getTabAt(1).getText());
        assertEquals("mPOS", tabs.getTabAt(2).getText());
        Drawer drawer = ReflectionHelpers.getField(activity, "drawer");
        // Identifier 1 is selected at start, and of the four items the third and fourth carry
        // identifiers 20 and 21, the values choose() is called with below.
        assertEquals(1, drawer.getCurrentSelection());
        assertEquals(4, drawer.getDrawerItems().size());
        assertEquals(20, drawer.getDrawerItems().get(2).getIdentifier());
        assertEquals(21, drawer.getDrawerItems().get(3).getIdentifier());
    }

    @Test
    public void drawerOpensAppInfoAndDisclaimer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // Identifier 20 brings up AppInfoFragment, whose preference screen has three entries, the
        // first two showing the app name and vendor as summaries.
        choose(activity, 20);
        Fragment info = shown(activity);
        assertTrue(info instanceof AppInfoFragment);
        assertEquals("App Info", toolbar.getSubtitle());
        androidx.preference.PreferenceScreen screen = ((PreferenceFragmentCompat) info).getPreferenceScreen();
        assertEquals(3, screen.getPreferenceCount());
        assertEquals("PTX Discovery", screen.getPreference(0).getSummary());
        assertEquals("Velsania", screen.getPreference(1).getSummary());

        choose(activity, 21);
        assertTrue(shown(activity) instanceof DisclaimerFragment);
        assertEquals("Disclaimer", toolbar.getSubtitle());
        // The WebView is found through the activity because the shown fragment's view is part of
        // its hierarchy; the shadow remembers the URL DisclaimerFragment loaded.
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/disclaimer.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void nfcAvailabilityIsReported() {
        // Built without start, so neither the NFC feature nor the hardware flag is set and the
        // activity reports NFC as not available.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("NFC is not available on this device!", dialogMessage());

        // Each start builds a new activity; with the adapter disabled a dialog asks to enable NFC,
        // with it enabled a toast reports it ready.
        start(false);
        assertEquals("NFC is disabled on this device - please enable it first!", dialogMessage());

        start(true);
        assertEquals("NFC is ready to be used!", ShadowToast.getTextOfLatestToast());
    }

    private static String dialogMessage() {
        // Reads the latest dialog Robolectric recorded, so each call sees the one raised by the
        // most recent activity.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
