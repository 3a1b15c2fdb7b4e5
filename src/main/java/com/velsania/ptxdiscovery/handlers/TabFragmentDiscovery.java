package com.velsania.ptxdiscovery.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsania.ptxdiscovery.R;
import com.velsania.ptxdiscovery.components.NfcTag;
import com.velsania.ptxdiscovery.utils.AndroidUtils;
import com.velsania.ptxdiscovery.utils.NfcUtils;

/**
 * A tab container for the display of NFC Tag informative params.
 * Interface implementation is used for dynamic update of the data after an NFC event.
 */
public class TabFragmentDiscovery extends Fragment implements INfcHandler {

    private TextView tagInfo;
    private Button openUrl;
    private String tagInfoText;

    /**
     * NFC event params received before the fragment was added, processed on resume.
     */
    private Bundle pendingNfcEventParams;

    /**
     * Counts only events that carry a Tag. It lives only as long as this fragment instance.
     */
    private int mPollTagCounter;
    private Uri ndefUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the view for the screen
        return inflater.inflate(R.layout.fragment_tab_discover, container, false);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {

        // Identify Views on the screen
        tagInfo = fragmentView.findViewById(R.id.textView3);
        openUrl = fragmentView.findViewById(R.id.btnOpenUrl);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fill the views with the data
        tagInfo.setText(tagInfoText);

        // Hide "Open URL" unless an URL NDEF Record is detected and the particular code is assigned to ndefUrl
        openUrl.setVisibility(ndefUrl == null ? View.GONE : View.VISIBLE);

        // Setup onClick listener for the "Open URL" Button
        openUrl.setOnClickListener(v -> {
            // ndefUrl is read at click time, so the URL from the latest tag is opened.
            Intent intent = new Intent(Intent.ACTION_VIEW, ndefUrl);
            startActivity(intent);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Process pending nfc event
        if (pendingNfcEventParams != null) {
            processNfcEvent(pendingNfcEventParams);

            // Reset the pending nfcEvent reference
            pendingNfcEventParams = null;
        }

    }

    @Override
    public void processNfcEvent(Bundle params) {
        // Check if the fragment is added to its activity
        if(!isAdded()) {
            // Only the latest event is kept; an earlier pending one is overwritten. onResume
            // replays it.
            pendingNfcEventParams = params;
            return;
        }

        // Assume that the currently prepared tag has no NDEF URL record available, so disable "Open URL" button
        openUrl.setVisibility(View.GONE);
        ndefUrl = null;

        // null params are ignored
        if (params != null) {
            // Use context provided by adding this Fragment to the Activity
            Context context = getContext();
            if (context != null) {

                // Get the tag generic object
                Tag tag = params.getParcelable(NfcUtils.NFC_EVENT_TAG_DETECTED_PARAM_ID);
                if (tag != null) {

                    // Increment the tag counter
                    mPollTagCounter++;

                    // Notify user upon successful discovery of the NFC device
                    AndroidUtils.showToast(context, "Tag Discovered!", false);
                    AndroidUtils.vibratePhone(context, 100);
                    AndroidUtils.playClickSound(context, 1.0f);

                    // Get tag parameters
                    NfcTag nfcTag = new NfcTag(tag);
                    StringBuilder sb = new StringBuilder();
                    sb.append("Detected Tag Counter = ").append(mPollTagCounter).append("\n\n");
                    sb.append("Supported Technologies:\n");
                    String[] supportedTechnologies = nfcTag.getTechnologies();
                    for (String techName: supportedTechnologies)
                        sb.append("- ").append(techName).append("\n");
                    sb.append("\n\nTechnology Specific Parameters:\n");
                    sb.append(nfcTag.getTechnologyParams());
                    sb.append("\n\nProtocol Activation Specific Parameters:\n");
                    sb.append(nfcTag.getActivationParams());
                    boolean hasNdefMessage = nfcTag.hasNdefMessage();
                    sb.append("\n\nNDEF-Message Available: ");
                    sb.append(hasNdefMessage ? "Yes" : "No").append("\n");
                    if (hasNdefMessage) {
                        sb.append(getNdefMessage(nfcTag)).append("\n");
                    }

                    // Setup tag parameters for this Fragment's life span, which would then be populated onActivityCreated
                    tagInfoText = sb.toString();

                    // In case this fragment is visible, update the UI
                    tagInfo.setText(tagInfoText);
                }
            }
        }
    }

    private String getNdefMessage(NfcTag tag) {

        // Get data
        NdefMessage ndefMessage = tag.getNdefMessage();
        // Only the first record's type decides whether the message is treated as a URL.
        byte[] type = ndefMessage.getRecords()[0].getType();
        // This is the whole serialized message, shown as the memory dump.
        byte[] payload = ndefMessage.toByteArray();

        // Check if URL
        checkURL(type, ndefMessage.getRecords()[0]);

        // Format nicely
        return NfcUtils.getFormattedMemory(payload, 8, true);
    }

    private void checkURL(byte[] type, NdefRecord record) {

        // An empty record has no type byte
        if (type.length > 0 && type[0] == 'U') {
            // toUri() reads this record's payload alone: byte[0] is the URI identifier code, which
            // it expands to its prefix, and the rest is the URL. An empty payload gives null.
            ndefUrl = record.toUri();

            // Activate the "Open Url" button
            openUrl.setVisibility(ndefUrl == null ? View.GONE : View.VISIBLE);
        }
    }
}
