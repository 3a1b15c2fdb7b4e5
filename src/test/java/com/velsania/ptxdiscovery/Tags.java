/*
 * Builds android.nfc Tag objects and the discovery intents the tests feed to the app.
 * Tag.createMockTag pairs each technology code with the extras Bundle at the same index, so the
 * Bundles passed to tag must follow the order of techs; the Bundle keys are the ones the tag's
 * technology getters read.
 */
package com.velsania.ptxdiscovery;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

/** Tags made the way the NFC host hands them to the app, for the tests. */
public final class Tags {
    /**
     * Technology codes in the numbering Tag.createMockTag expects; tag() passes them through
     * unchanged.
     */
    public static final int NFC_A = 1, NFC_B = 2, ISO_DEP = 3, NFC_F = 4, NFC_V = 5, NDEF = 6,
            NDEF_FORMATABLE = 7;

    private Tags() {}

    public static Bundle nfcA(int sak, byte[] atqa) {
        Bundle extras = new Bundle();
        extras.putShort("sak", (short) sak);
        extras.putByteArray("atqa", atqa);
        return extras;
    }

    public static Bundle ndef(NdefMessage message) {
        Bundle extras = new Bundle();
        extras.putParcelable("ndefmsg", message);
        // Fixed NDEF metadata, the same for every tag built here.
        extras.putInt("ndefmaxlength", 128);
        extras.putInt("ndefcardstate", 1);
        extras.putInt("ndeftype", 2);
        return extras;
    }

    public static Bundle bytes(String key1, byte[] value1, String key2, byte[] value2) {
        Bundle extras = new Bundle();
        extras.putByteArray(key1, value1);
        extras.putByteArray(key2, value2);
        return extras;
    }

    public static Tag tag(byte[] id, int[] techs, Bundle... extras) {
        return Tag.createMockTag(id, techs, extras, 0);
    }

    public static Intent intent(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }
}
