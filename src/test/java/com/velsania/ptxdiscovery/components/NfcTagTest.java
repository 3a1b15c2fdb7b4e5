/*
 * Checks the text NfcTag formats from a tag's extras: NFC-B, NFC-F and NFC-V parameters, ISO-DEP
 * activation bytes chosen by the underlying technology, the ISO-DEP connect and close cycle, and
 * an NDEF-formatable tag without a message. EmvCard is installed as the IsoDep shadow so the
 * ISO-DEP getters read histbytes and hiresp from the tag's extras.
 */
package com.velsania.ptxdiscovery.components;

import static com.velsania.ptxdiscovery.Tags.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.velsania.ptxdiscovery.EmvCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The parameters NfcTag reads for each technology it handles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmvCard.class)
public class NfcTagTest {
    private static final byte[] ID = {0x01, 0x02, 0x03, 0x04};
    /**
     * As wide as the label column; longer values wrap four bytes to a line and continue under this
     * indent, as the eight-byte Manufacturer value shows.
     */
    private static final String INDENT = "                         ";

    @Test
    public void technologyParameters() {
        NfcTag nfcB = new NfcTag(tag(ID, new int[]{NFC_B},
                bytes("appdata", new byte[]{0x11, 0x22, 0x33, 0x44}, "protinfo", new byte[]{0x00, (byte) 0x81, 0x71})));
        assertEquals("NFCID0:                  01 02 03 04 \n"
                + "Application Data:        11 22 33 44 \n"
                + "Protocol Info:           00 81 71 \n", nfcB.getTechnologyParams());

        NfcTag nfcF = new NfcTag(tag(ID, new int[]{NFC_F},
                bytes("pmm", new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, "systemcode", new byte[]{0x12, (byte) 0xFC})));
        assertEquals("NFCID2:                  01 02 03 04 \n"
                + "Manufacturer:            01 02 03 04 \n" + INDENT + "05 06 07 08 \n"
                + "System Code:             12 FC \n", nfcF.getTechnologyParams());

        Bundle v = new Bundle();
        v.putByte("respflags", (byte) 0);
        v.putByte("dsfid", (byte) 0x2A);
        NfcTag nfcV = new NfcTag(tag(ID, new int[]{NFC_V}, v));
        assertEquals("ID:                      01 02 03 04 \n"
                + "DSF-ID:                  2A \n", nfcV.getTechnologyParams());
        // NFC-V has no activation parameters, so the placeholder --- is expected.
        assertEquals("---\n", nfcV.getActivationParams());
    }

    @Test
    public void activationParametersOfIsoDep() {
        Bundle isoDep = bytes("histbytes", new byte[]{(byte) 0x80, 0x73}, "hiresp", new byte[]{0x00, 0x01});
        // Over NFC-A the activation parameters are the historical bytes; over NFC-B below, the
        // same ISO-DEP extras yield the higher layer response instead.
        NfcTag overA = new NfcTag(tag(ID, new int[]{NFC_A, ISO_DEP}, nfcA(0x20, new byte[]{0x04, 0x00}), isoDep));
        assertEquals("Historical Bytes:        80 73 \n", overA.getActivationParams());
        assertTrue(overA.isIsoDepCard());

        NfcTag overB = new NfcTag(tag(ID, new int[]{NFC_B, ISO_DEP},
                bytes("appdata", new byte[4], "protinfo", new byte[3]), isoDep));
        assertEquals("Higher Layer Response:   00 01 \n", overB.getActivationParams());
    }

    @Test
    public void isoDepConnectionIsReportedAndClosed() {
        // The ISO-DEP extras are left empty; only the connection state is checked.
        NfcTag card = new NfcTag(tag(ID, new int[]{NFC_A, ISO_DEP}, nfcA(0x20, new byte[]{0x04, 0x00}), new Bundle()));
        assertTrue(card.connect());
        assertTrue(card.isConnected());

        card.close();
        assertFalse(card.isConnected());
    }

    @Test
    public void ndefMatchesAsSubstringButNeedsAMessage() {
        NfcTag formatable = new NfcTag(tag(ID, new int[]{NDEF_FORMATABLE}, new Bundle()));
        // NdefFormatable counts as NDEF because the technology name is matched as a substring, yet
        // with no message hasNdefMessage stays false and both parameter texts are empty or the
        // placeholder.
        assertTrue(formatable.isTechnologySupported(NfcTag.NFC_TECH_NDEF));
        assertFalse(formatable.hasNdefMessage());
        assertFalse(formatable.isIsoDepCard());
        assertEquals("", formatable.getTechnologyParams());
        assertEquals("---\n", formatable.getActivationParams());
    }
}
