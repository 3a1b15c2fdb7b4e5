// Test stand-in for a contactless EMV card (a device): a Robolectric shadow of IsoDep that works
// out each answer from the command it gets. As a payment card it knows the PPSE, one application,
// GET PROCESSING OPTIONS and a record; in loopback mode it answers each command with the next one
// of the EMV loopback sequence and ends it with an INS 0x70 response.
package com.velsania.ptxdiscovery;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.velsania.ptxdiscovery.utils.StringUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Implements(IsoDep.class)
public class EmvCard extends ShadowIsoDep {
    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes();
    private static final byte[] AID = StringUtils.stringOfHexTobytes("A0000000041010");

    /** Answer the loopback sequence instead of a payment. */
    public static boolean loopback;
    /** Instructions that the card refuses with 6985. */
    public static final Set<Byte> refused = new HashSet<>();
    /** Every command the card got, in hex. */
    public static final List<String> received = new ArrayList<>();

    private Tag tag;

    public static void reset() {
        loopback = false;
        refused.clear();
        received.clear();
    }

    @Implementation
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    protected byte[] getHistoricalBytes() {
        return tag.getTechExtras(Tags.ISO_DEP).getByteArray("histbytes");
    }

    @Implementation
    protected byte[] getHiLayerResponse() {
        return tag.getTechExtras(Tags.ISO_DEP).getByteArray("hiresp");
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] command) {
        received.add(StringUtils.byteArrayToString(command, "").replace(" ", ""));
        byte ins = command[1];
        if (refused.contains(ins)) {
            return StringUtils.stringOfHexTobytes("6985");
        }
        String data;
        if (ins == (byte) 0xA4 && names(command, PPSE)) {
            data = loopback ? "00A4040007A000000004101000"
                    : "6F23840E325041592E5359532E4444463031A511BF0C0E610C4F07A0000000041010870101";
        } else if (ins == (byte) 0xA4 && names(command, AID)) {
            data = loopback ? "80A8000002830000" : "6F108407A0000000041010A5055003565341";
        } else if (ins == (byte) 0xA8) {
            data = loopback ? "00B2010C00" : "770A82021980940408010100";
        } else if (ins == (byte) 0xB2) {
            data = loopback ? "0070000000" : "70095A0754133300898910";
        } else {
            return StringUtils.stringOfHexTobytes("6D00");
        }
        return StringUtils.stringOfHexTobytes(data + "9000");
    }

    private static boolean names(byte[] select, byte[] name) {
        return select.length >= 5 + name.length && select[4] == name.length
                && Arrays.equals(Arrays.copyOfRange(select, 5, 5 + name.length), name);
    }
}
