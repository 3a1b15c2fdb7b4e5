/*
 * Hosts a navigation drawer whose three entries swap cached fragments into fragment_container, and
 * routes NFC tags to the NFC fragment. onCreate checks NFC and builds the toolbar and then the
 * drawer, which needs both toolbar and actionBar to be set. While the activity is resumed,
 * foreground dispatch sends each detected tag back here as a new intent. onNewIntent then selects
 * the NFC entry and hands the tag, wrapped in a Bundle, to nfcTabFragment.processNfcEvent.
 * mNfcAdapter stays null without NFC hardware, and the resume and pause hooks skip dispatch then.
 */
package com.velsania.ptxdiscovery;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.velsania.ptxdiscovery.fragment.AppInfoFragment;
import com.velsania.ptxdiscovery.fragment.DisclaimerFragment;
import com.velsania.ptxdiscovery.fragment.NfcTabFragment;
import com.velsania.ptxdiscovery.utils.AndroidUtils;
import com.velsania.ptxdiscovery.utils.NfcUtils;

public class MainActivity extends AppCompatActivity {
	public static final String TAG = "MainActivity";
	private static final int MENU_NFC = 1;
	private static final int MENU_APP_INFO = 20;
	private static final int MENU_DISCLAIMER = 21;

	private Toolbar toolbar;
	private ActionBar actionBar;
	private Drawer drawer;
	private IDrawerItem[] menuItems;

	/**
	 * Null when the device lacks the NFC feature; onResume and onPause test for that.
	 */
	private NfcAdapter mNfcAdapter;

	/**
	 * Created lazily by getFragment, so it is null until the NFC entry has gone through the drawer
	 * click listener.
	 */
	private NfcTabFragment nfcTabFragment;
	private Fragment infoFragment;
	private Fragment disclaimerFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_main);

		// Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Runs after setContentView, so the error dialog or toast it may show has a window to
		// attach to.
		initNfcAdapter();

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();

		// Must follow setSupportActionBar, since createDrawer attaches to toolbar and calls
		// actionBar directly.
		drawer = createDrawer();
		drawer.setSelection(MENU_NFC);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mNfcAdapter != null) {
			// SINGLE_TOP makes a tag reach the running instance through onNewIntent rather than
			// starting a new activity; FLAG_MUTABLE lets the system add the tag extras to the
			// intent.
			PendingIntent pending =
					PendingIntent.getActivity(
							this,
							0,
							new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP),
							PendingIntent.FLAG_MUTABLE);
			// No filters: every discovered tag is dispatched to this activity
			IntentFilter[] filters = new IntentFilter[0];
			// Enable foreground dispatch for the given activity
			mNfcAdapter.enableForegroundDispatch(this,
					pending,
					filters,
					null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mNfcAdapter != null) {
			// Pairs with enableForegroundDispatch in onResume, so dispatch is only active while
			// this activity is in the foreground.
			mNfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; only a second press reaches the default handling.
		if (drawer.isDrawerOpen()) {
			drawer.closeDrawer();
		} else {
			super.onBackPressed();
		}
	}

	private Drawer createDrawer() {
		// Create the AccountHeader
		AccountHeader headerResult = new AccountHeaderBuilder()
				.withActivity(this)
				.withHeaderBackground(R.color.colorPrimary)
				.addProfiles(
						new ProfileDrawerItem()
								.withName(getString(R.string.app_name))
								.withEmail(getString(R.string.renesas_electronics)))
				.withProfileImagesClickable(false)
				.withProfileImagesVisible(false)
				.withSelectionListEnabledForSingleProfile(false)
				.withTextColor(Color.WHITE)
				.build();

		menuItems = new IDrawerItem[]{
				new PrimaryDrawerItem()
						.withName(R.string.drawer_nfc)
						.withIcon(GoogleMaterial.Icon.gmd_nfc)
						.withIdentifier(MENU_NFC),
				new DividerDrawerItem(),
				new PrimaryDrawerItem()
						.withName(R.string.drawer_app_info)
						.withIcon(R.drawable.cic_info)
						.withSelectedIcon(R.drawable.cic_info_selected)
						.withIdentifier(MENU_APP_INFO),
				new PrimaryDrawerItem()
						.withName(R.string.drawer_disclaimer)
						.withIcon(R.drawable.cic_disclaimer)
						.withSelectedIcon(R.drawable.cic_disclaimer_selected)
						.withIdentifier(MENU_DISCLAIMER)

		};

		//Create the drawer
		Drawer result = new DrawerBuilder()
				.withActivity(this)
				.withAccountHeader(headerResult)
				.withToolbar(toolbar)
				.addDrawerItems(menuItems)
				.withStickyFooterShadow(false)
				.withOnDrawerItemClickListener((view, i, drawerItem) -> {
					// Identifiers are stored as long by the drawer library; the menu constants all
					// fit in an int.
					int identifier = (int) drawerItem.getIdentifier();
					Log.d(TAG, "Menu ID: " + identifier);
					changeFragment(getFragment(identifier));
					// Returning false leaves the drawer to its default handling after the click.
					return false;
				})
				.withOnDrawerListener(new Drawer.OnDrawerListener() {
					@Override
					public void onDrawerOpened(View drawerView) {
						// Opening the drawer hides any soft keyboard left up by the focused field.
						hideKeyboard(getCurrentFocus());
					}

					@Override
					public void onDrawerClosed(View drawerView) {}

					@Override
					public void onDrawerSlide(View drawerView, float slideOffset) {}
				})
				.build();

		actionBar.setDisplayHomeAsUpEnabled(false);
		result.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);

		return result;
	}

	private Fragment getFragment(int menuId) {
		Fragment fragment;
		// Each entry also sets the toolbar subtitle, and reuses its fragment once created, so
		// switching back shows the same instance. For example, choosing MENU_APP_INFO twice builds
		// one AppInfoFragment.
		switch (menuId) {
			case MENU_NFC:
				toolbar.setSubtitle(R.string.renesas_electronics);
				if (nfcTabFragment == null) {
					nfcTabFragment = new NfcTabFragment();
				}
				fragment = nfcTabFragment;
				break;
			case MENU_APP_INFO:
				toolbar.setSubtitle(R.string.drawer_app_info);
				if (infoFragment == null) {
					infoFragment = new AppInfoFragment();
				}
				fragment = infoFragment;
				break;
			case MENU_DISCLAIMER:
				toolbar.setSubtitle(R.string.drawer_disclaimer);
				if (disclaimerFragment == null) {
					disclaimerFragment = new DisclaimerFragment();
				}
				fragment = disclaimerFragment;
				break;
			default:
				// Any other identifier gets a fresh empty Fragment, which clears the container.
				fragment = new Fragment();
				break;
		}

		return fragment;
	}

	private void changeFragment(Fragment fragment) {
		// Hides the keyboard before the current fragment is replaced.
		hideKeyboard(findViewById(R.id.fragment_container));
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container, fragment)
				.commit();
	}

	public void hideKeyboard(View view) {
		// A null view, such as getCurrentFocus with nothing focused, leaves the keyboard as it is.
		if (view != null && view.getRootView() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null)
				inputMethodManager.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
		}
	}

	/** Error dialog for NFC errors like NFC not enabled. **/
	public void showNFCErrorDialog(String message) {
		new AlertDialog.Builder(this)
				.setTitle("Error")
				.setMessage(message)
				.setNegativeButton("OK", (dialog, which) -> dialog.cancel())
				.create()
				.show();
	}

	/** Initialize the nfcAdapter **/
	private void initNfcAdapter() {
		// Check that the device has NFC hardware
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			// Once the feature check passes, the adapter is fetched and checked for being switched
			// on; a disabled adapter is kept, so dispatch is still enabled on resume.
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (!mNfcAdapter.isEnabled()) {
				showNFCErrorDialog("NFC is disabled on this device - please enable it first!");
			} else {
				AndroidUtils.showToast(this, "NFC is ready to be used!", true);
			}
		} else {
			showNFCErrorDialog("NFC is not available on this device!");
		}
	}

	private boolean isNfcIntent(Intent intent) {
		// Only intents carrying a tag count, so other relaunches of this activity are passed over.
		return intent.hasExtra(NfcAdapter.EXTRA_TAG);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// If we are opened due to a NFC Intent from the onResume() foreground dispatch
		if (isNfcIntent(intent)) {
			try {
				// Brings the NFC entry into view before the tag is handled.
				drawer.setSelection(MENU_NFC);

				Bundle bundle = new Bundle();
				// The tag travels under NFC_EVENT_TAG_DETECTED_PARAM_ID, and the receiver has to
				// read the same key.
				bundle.putParcelable(NfcUtils.NFC_EVENT_TAG_DETECTED_PARAM_ID, intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));

				// react to new detected tag
				nfcTabFragment.processNfcEvent(bundle);
			} catch (Exception e) {
				// IGNORE
			}
		}
	}
}
