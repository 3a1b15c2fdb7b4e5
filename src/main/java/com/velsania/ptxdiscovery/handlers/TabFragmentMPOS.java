/*
 * Reacts to NFC tag events passed to processNfcEvent. It colours four step TextViews and logs
 * whether the tag supports ISO-DEP; for such tags it starts EmvAsyncTask with the tag and the EMV
 * app type chosen in a radio group. The group's listener stores the checked child's index in
 * mActiveEmvAppType. onCreateView builds the view and keeps it in mView, which getView returns.
 */
package com.velsania.ptxdiscovery.handlers;

import android.content.Context;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsania.ptxdiscovery.R;
import com.velsania.ptxdiscovery.components.NfcTag;
import com.velsania.ptxdiscovery.utils.AndroidUtils;
import com.velsania.ptxdiscovery.utils.NfcUtils;

public class TabFragmentMPOS extends Fragment implements INfcHandler {

  /**
   * These equal child positions in the app-selection radio group, since the listener stores
   * indexOfChild.
   */
  public static final int RB_EMV_APP_TYPE_TA = 0;
  public static final int RB_EMV_APP_TYPE_LB = 1;

  private Context mPOSContext;
  private EMVExchangeParams mEmvParams;
  private View mView;

  // onCreateView-Object
  private RadioGroup mEmvAppType;
  private RadioButton mEmvAppTypeTA;
  private RadioButton mEmvAppTypeLB;
  private TextView mEmvStep1;
  private TextView mEmvStep2;
  private TextView mEmvStep3;
  private TextView mEmvStep4;
  private TextView mLogView;

  // Tag-Data
  private NfcTag mNfcTag;
  private int mActiveEmvAppType;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // View-Configuration and controls
    this.mView = inflater.inflate(R.layout.fragment_tab_mpos, container, false);
    this.mPOSContext = getContext();

    // Set TA-AppType (Default)
    this.mActiveEmvAppType = RB_EMV_APP_TYPE_TA;

    // Choice: Select EMV-App
    this.mEmvAppType = mView.findViewById(R.id.pos_app_selection);
    // Cleared here and re-checked in setUIDefaults after the listener exists, so the listener sets
    // mActiveEmvAppType to RB_EMV_APP_TYPE_TA.
    this.mEmvAppType.clearCheck();
    this.mEmvAppType.setOnCheckedChangeListener(
        new RadioGroup.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Stores the checked button's position, which lines up with the RB_EMV_APP_TYPE
            // constants.
            mActiveEmvAppType = group.indexOfChild(group.findViewById(checkedId));
          }
        });

    // RadioButtons
    this.mEmvAppTypeTA = mView.findViewById(R.id.pos_app_type_TA);
    this.mEmvAppTypeLB = mView.findViewById(R.id.pos_app_type_LB);

    // Textviews for EMV-Steps
    this.mEmvStep1 = mView.findViewById(R.id.pos_emv_Step1);
    this.mEmvStep2 = mView.findViewById(R.id.pos_emv_Step2);
    this.mEmvStep3 = mView.findViewById(R.id.pos_emv_Step3);
    this.mEmvStep4 = mView.findViewById(R.id.pos_emv_Step4);
    // A null colour restores the bordered drawable, so all four steps start out neutral.
    setEMVStatus(1, null);
    setEMVStatus(2, null);
    setEMVStatus(3, null);
    setEMVStatus(4, null);

    // Logging-View
    this.mLogView = mView.findViewById(R.id.pos_log);

    // Tag-Data and Params
    this.mEmvParams = new EMVExchangeParams();

    // Set UI-defaults
    this.setUIDefaults();

    return this.mView;
  }

  @Override
  public void processNfcEvent(Bundle bundleData) {
    // Try to get tag from Intent-Extra
    if (bundleData == null) return;

    Context pContext = getContext();
    // Events that arrive while the fragment is not attached are ignored.
    if (pContext == null) return;

    // The tag arrives in the bundle under the utility's tag-detected key; without one, nothing
    // changes.
    Tag tag = bundleData.getParcelable(NfcUtils.NFC_EVENT_TAG_DETECTED_PARAM_ID);
    if (tag == null) return;

    // Change TagStatus
    this.setEMVStatus(1, R.color.green_light);
    // Step 1 turns green on a new tag, and steps 2 to 4 are reset so the previous card's colours
    // don't carry over.
    this.setEMVStatus(2, null);
    this.setEMVStatus(3, null);
    this.setEMVStatus(4, null);

    // Vibrate phone and play sound
    AndroidUtils.vibratePhone(pContext, 100);
    AndroidUtils.playClickSound(pContext, 1.0f);

    // Reset log-view
    this.mLogView.setText("");

    // Init tag
    this.mNfcTag = new NfcTag(tag);

    // Only IsoDep-Tags are allowed to connect
    if (this.mNfcTag.isIsoDepCard()) {
      // Step 2 turns green for ISO-DEP cards, which are the only ones passed on to EmvAsyncTask
      // along with the current app type.
      this.setEMVStatus(2, R.color.green_light);
      this.mLogView.append("- ISO-DEP capable Card detected!\n\n");

      // Perform emv asynchronously
      new EmvAsyncTask(getActivity(), this.mNfcTag, mActiveEmvAppType)
          .execute();
    } else {
      // Step 2 turns red and no EMV exchange is started for this tag.
      this.setEMVStatus(2, R.color.red);
      this.mLogView.append("- Non ISO-DEP capable Card detected!\n\n");
    }
  }

  /**
   * Runs after the listener is registered, so checking the TA button sets mActiveEmvAppType
   * through the listener.
   */
  private void setUIDefaults() {
    // Reset App-Type (Default)
    ((RadioButton) this.mEmvAppType.getChildAt(RB_EMV_APP_TYPE_TA)).setChecked(true);

    // Clear and initialize Log-View-Text
    this.mLogView.setText("");
  }

  // For oncreateview pager-item
  @Override
  public View getView() {
    // Returns the view stored in onCreateView.
    return this.mView;
  }

  //  set color of emv steps
  public void setEMVStatus(int emvStep, Integer colorID) {
    TextView tv = null;
    // Steps outside 1 to 4 leave tv null, so the call does nothing.
    switch (emvStep) {
      case 1:
        tv = this.mEmvStep1;
        break;
      case 2:
        tv = this.mEmvStep2;
        break;
      case 3:
        tv = this.mEmvStep3;
        break;
      case 4:
        tv = this.mEmvStep4;
        break;
    }

    if (tv != null) {
      // colorID is a colour resource id; null means reset to the bordered drawable.
      if (colorID != null)
        tv.setBackgroundColor(getResources().getColor(colorID));
      else
        tv.setBackground(getResources().getDrawable(R.drawable.textview_border));
    }
  }
}
