/*
 * Wraps an Android NFC Tag. The constructor reads the tag's tech list and ID, then obtains one
 * handle per supported technology, and most methods choose their behaviour from which of those
 * handles are non-null. getTechnologyParams and getActivationParams render protocol fields as
 * padded label and value lines for display. connect, isConnected, the transceive methods and close
 * work through the handles in fixed priority orders, and their platform calls sit in try blocks
 * that turn any exception into false or an empty array. Raw frames go through NfcA, NfcB, NfcF or
 * NfcV, while APDUs go only through IsoDep, so a caller connects before transceiving and closes
 * afterwards.
 */
package com.velsania.ptxdiscovery.components;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

import com.velsania.ptxdiscovery.utils.NfcUtils;
import com.velsania.ptxdiscovery.utils.StringUtils;

import java.util.Arrays;

public class NfcTag
{
    // NFC techology strings
    public static final String NFC_TECH_ISO_DEP = "IsoDep";
    public static final String NFC_TECH_MIFARE_CLASSIC = "MifareClassic";
    public static final String NFC_TECH_MIFARE_UL = "MifareUltralight";
    public static final String NFC_TECH_NDEF = "Ndef";
    public static final String NFC_TECH_NDEF_FORMATABLE = "NdefFormatable";
    public static final String NFC_TECH_NFC_A = "NfcA";
    public static final String NFC_TECH_NFC_B = "NfcB";
    public static final String NFC_TECH_NFC_F = "NfcF";
    public static final String NFC_TECH_NFC_V = "NfcV";

    // format configuration for dumper strings
    // as left justified, just insert blank spaces
    private static final int STRING_LEFT_PAD_LENGTH = 25;
    private static final int STRING_RIGHT_PAD_LENGTH = 25;

    /**
     * Tag identifier from Tag.getId. It is printed as NFCID1, NFCID0, NFCID2 or ID, depending on
     * which technology block of getTechnologyParams runs.
     */
    private byte[] mID = null;
    private Tag mTag = null;
    /**
     * Android reports fully qualified class names here, such as android.nfc.tech.NfcA, which is
     * why isTechnologySupported looks for the short NFC_TECH_* names by substring.
     */
    private String[] mTechnologies = null;

    // NFC technologies
    private IsoDep mIsoDep = null;
    private MifareClassic mMifareClassic = null;
    private MifareUltralight mMifareUltralight = null;
    private Ndef mNdef = null;
    private NfcA mNfcA = null;
    private NfcB mNfcB = null;
    private NfcF mNfcF = null;
    private NfcV mNfcV = null;

    /**
     * The tech list must be stored before initTagTechnologies runs, because that method queries it
     * through isTechnologySupported. A null tag fails here with a NullPointerException.
     */
    public NfcTag(Tag tag)
    {
        mTag = tag;
        mTechnologies = tag.getTechList();
        mID = tag.getId();

        initTagTechnologies();
    }

    public String[] getTechnologies()
    {
        return mTechnologies;
    }

    public boolean isTechnologySupported(String tech)
    {
        // very simple hack will match case sensitive
        for (String s : mTechnologies)
        {
            // The match is by substring and is case sensitive. For example, Ndef is found both in
            // android.nfc.tech.Ndef and in android.nfc.tech.NdefFormatable.
            if (s.contains(tech))
                return true;
        }

        return false;
    }

    public byte[] getID()
    {
        return mID;
    }

    /**
     * Appends one block per present handle, in the order NfcA, NfcB, NfcF, NfcV, MifareClassic,
     * MifareUltralight. A tag with both NfcA and MifareClassic therefore shows the NfcA fields
     * followed by the type and size. With no handle present the result is an empty string.
     */
    public String getTechnologyParams()
    {
        StringBuilder paramBuilder = new StringBuilder();

        if (mNfcA != null)
        {
            paramBuilder.append(StringUtils.getStringLeftJustified("SENS_RES:", STRING_LEFT_PAD_LENGTH));
            paramBuilder.append(StringUtils.byteArrayToString(mNfcA.getAtqa(), null));
            paramBuilder.append("\n");

            paramBuilder.append(StringUtils.getStringLeftJustified("NFCID1:", STRING_LEFT_PAD_LENGTH));
            // Multi-byte IDs go through byteArrayToBlock with no newline appended here, while the
            // single-line fields use byteArrayToString and append their own newline.
            paramBuilder.append(StringUtils.byteArrayToBlock(mID, 4, false, STRING_LEFT_PAD_LENGTH, true));

            // The SAK is only 1 byte, Android interprets it as a short
            String sak = Integer.toHexString(mNfcA.getSak() & 0xFFFF);

            // Sometimes it returns a single '0' character instead of '00'
            if (sak.length() == 1 && sak.contains("0"))
            {
                // Integer.toHexString drops leading zeros, so a SAK of 0 comes out as 0 and is
                // widened here. Only that value is padded: a SAK of 0x20 gives 20, and 0x08 gives
                // 8.
                sak = "00";
            }

            paramBuilder.append(StringUtils.getStringLeftJustified("SEL_RES:", STRING_LEFT_PAD_LENGTH));
            paramBuilder.append(sak);
            paramBuilder.append("\n");
        }

        if (mNfcB != null)
        {
            paramBuilder.append(StringUtils.getStringLeftJustified("NFCID0:", STRING_LEFT_PAD_LENGTH));
            paramBuilder.append(StringUtils.byteArrayToBlock(mID, 4, false, STRING_LEFT_PAD_LENGTH, true));

            paramBuilder.append(StringUtils.getStringLeftJustified("Application Data:", STRING_LEFT_PAD_LENGTH));
            paramBuilder.append(StringUtils.byteArrayToString(mNfcB.getApplicationData(), null));
            paramBuilder.append("\n");

            paramBuilder.append(StringUtils.getStringLeftJustified("Protocol Info:", STRING_LEFT_PAD_LENGTH));
            paramBuilder.append(StringUtils.byteArrayToString(mNfcB.getProtocolInfo(), null));
            paramBuilder.append("\n");
        }

        if (mNfcF != null)
        {
            paramBuilder.append(StringUtils.getStringLeftJustified("NFCID2:", STRING_LEFT_PAD_LENGTH));
            paramBuilder.append(StringUtils.byteArrayToBlock(mID, 4, false, STRING_LEFT_PAD_LENGTH, true));

            paramBuilder.append(StringUtils.getStringLeftJustified("Manufacturer:", STRING_LEFT_PAD_LENGTH));
            paramBuilder.append(StringUtils.byteArrayToBlock(mNfcF.getManufacturer(), 4, false, STRING_LEFT_PAD_LENGTH, true));

            paramBuilder.append(StringUtils.getStringLeftJustified("System Code:", STRING_LEFT_PAD_LENGTH));
            paramBuilder.append(StringUtils.byteArrayToString(mNfcF.getSystemCode(), null));
            paramBuilder.append("\n");
        }

        if (mNfcV != null)
        {
            paramBuilder.append(StringUtils.getStringLeftJustified("ID:", STRING_LEFT_PAD_LENGTH));
            paramBuilder.append(StringUtils.byteArrayToBlock(mID, 4, false, STRING_LEFT_PAD_LENGTH, true));

            paramBuilder.append(StringUtils.getStringLeftJustified("DSF-ID:", STRING_LEFT_PAD_LENGTH));
            // The DSF-ID is a single byte, so it goes through byteToString rather than an array
            // formatter.
            paramBuilder.append(StringUtils.byteToString(mNfcV.getDsfId(), null));
            paramBuilder.append("\n");
        }

        if (mMifareClassic != null)
        {
            paramBuilder.append(StringUtils.getStringLeftJustified("Type:", STRING_LEFT_PAD_LENGTH));
            paramBuilder.append(NfcUtils.getMifareClassicType(mMifareClassic.getType()));
            paramBuilder.append("\n");

            paramBuilder.append(StringUtils.getStringLeftJustified("Size:", STRING_LEFT_PAD_LENGTH));
            paramBuilder.append(Integer.toString(mMifareClassic.getSize()));
            paramBuilder.append(" Byte(s)");
            paramBuilder.append("\n");
        }

        if (mMifareUltralight != null)
        {
            paramBuilder.append(StringUtils.getStringLeftJustified("Type:", STRING_LEFT_PAD_LENGTH));
            paramBuilder.append(NfcUtils.getMifareUltralightType(mMifareUltralight.getType()));
            paramBuilder.append("\n");
        }

        return paramBuilder.toString();
    }

    /**
     * Only tags with an IsoDep handle get activation data, and NfcA or NfcB decides which field is
     * shown. A tag with IsoDep but neither NfcA nor NfcB yields an empty string rather than the
     * --- placeholder.
     */
    public String getActivationParams()
    {
        StringBuilder paramBuilder = new StringBuilder();

        if (mIsoDep != null)
        {
            if (mNfcA != null)
            {
                paramBuilder.append(StringUtils.getStringLeftJustified("Historical Bytes: ", STRING_LEFT_PAD_LENGTH));
                paramBuilder.append(StringUtils.byteArrayToBlock(mIsoDep.getHistoricalBytes(), 4, false, STRING_LEFT_PAD_LENGTH, true));
            }

            if (mNfcB != null)
            {
                paramBuilder.append(StringUtils.getStringLeftJustified("Higher Layer Response: ", STRING_LEFT_PAD_LENGTH));
                paramBuilder.append(StringUtils.byteArrayToBlock(mIsoDep.getHiLayerResponse(), 4, false, STRING_LEFT_PAD_LENGTH, true));
            }
        }
        else
        {
            paramBuilder.append("---\n");
        }

        return paramBuilder.toString();
    }

    /**
     * True only when a cached message exists and serializes to at least one byte. Nothing is read
     * from the tag.
     */
    public boolean hasNdefMessage()
    {
        NdefMessage message = getNdefMessage();

        if (message != null)
        {
            byte[] array = message.toByteArray();

            return array != null && array.length != 0;
        }

        return false;
    }

    public NdefMessage getNdefMessage()
    {
        if (mNdef != null)
        {
            // Returns the message Android read when the tag was discovered, so no connect() call
            // is needed first.
            return mNdef.getCachedNdefMessage();
        }

        return null;
    }

    public boolean isIsoDepCard()
    {
        // Decided from the tech list, the same test that controls whether mIsoDep was set.
        return isTechnologySupported(NFC_TECH_ISO_DEP);
    }
    /**
     * Connects only the first present handle, in the order IsoDep, NfcA, NfcB, NfcF, NfcV, and
     * reports that handle's state. A tag with only Ndef or Mifare handles yields false, and so
     * does any exception thrown by connect().
     */
    public boolean connect()
    {
        try
        {
            if (mIsoDep != null)
            {
                mIsoDep.connect();

                return mIsoDep.isConnected();
            }

            if (mNfcA != null)
            {
                mNfcA.connect();

                return mNfcA.isConnected();
            }

            if (mNfcB != null)
            {
                mNfcB.connect();

                return mNfcB.isConnected();
            }

            if (mNfcF != null)
            {
                mNfcF.connect();

                return mNfcF.isConnected();
            }

            if (mNfcV != null)
            {
                mNfcV.connect();

                return mNfcV.isConnected();
            }
        }
        catch (Exception e)
        {

        }

        // Reached when no transport handle is present, or after an exception.
        return false;
    }

    /**
     * Reports only the first present handle, in the order of connect().
     */
    public boolean isConnected()
    {
        try
        {
            if (mIsoDep != null)
            {
                return mIsoDep.isConnected();
            }

            if (mNfcA != null)
            {
                return mNfcA.isConnected();
            }

            if (mNfcB != null)
            {
                return mNfcB.isConnected();
            }

            if (mNfcF != null)
            {
                return mNfcF.isConnected();
            }

            if (mNfcV != null)
            {
                return mNfcV.isConnected();
            }
        }
        catch (Exception e)
        {

        }

        // Reached with no present handle, or after an exception from isConnected.
        return false;
    }

    /**
     * Transceives raw data.
     *
     * @param data APDU command.
     * @param offset APDU command offset.
     * @param length APDU command length.
     * @param timeout Timeout in milliseconds.
     * @return APDU response.
     */
    public byte[] transceiveRaw(byte data[], int offset, int length, int timeout)
    {
        // copyOfRange runs outside the try, so a negative offset, an offset past the end, or a
        // negative length throws instead of returning an empty array. A range past the end is zero
        // padded: with 4 bytes of data, offset 2 and length 4, the frame sent is data[2], data[3],
        // 0, 0.
        data = Arrays.copyOfRange(data, offset, offset + length);

        return transceiveRaw(data, timeout);
    }
    /**
     * Transceives raw data.
     *
     * The timeout is set using the technology specific API for NFC-A and NFC-F only.
     * A timeout of 0 is replaced by 1.
     *
     * @param data APDU command.
     * @param timeout Timeout in milliseconds.
     * @return APDU response.
     */
    public byte[] transceiveRaw(byte[] data, int timeout)
    {
        if (timeout == 0)
        {
            timeout = 1;
        }

        try
        {
            // Tries NfcA, NfcB, NfcF and NfcV in that order and uses only the first present
            // handle. IsoDep is not consulted here, since APDUs go through transceiveAPDU.
            if (mNfcA != null)
            {
                mNfcA.setTimeout(timeout);

                return mNfcA.transceive(data);
            }

            if (mNfcB != null)
            {
                return mNfcB.transceive(data);
            }

            if (mNfcF != null)
            {
                mNfcF.setTimeout(timeout);

                return mNfcF.transceive(data);
            }

            if (mNfcV != null)
            {
                return mNfcV.transceive(data);
            }
        }
        catch (Exception e)
        {

        }

        // return an empty byte array when transceiving fails
        return NfcUtils.EMPTY_BYTE_ARRAY;
    }

    /**
     * Transceives apdu.
     *
     * The timeout is set using the low level Android API and not the regular APDU API.
     *
     * @param apdu APDU command
     * @param offset APDU command offset.
     * @param length APDU command length.
     * @param timeout Timeout in milliseconds.
     * @return APDU response.
     */
    public byte[] transceiveAPDU(byte apdu[], int offset, int length, int timeout)
    {
        // Same range rules as the raw overload: the copy happens outside the try and is zero
        // padded past the end of the array.
        apdu = Arrays.copyOfRange(apdu, offset, offset + length);

        return transceiveAPDU(apdu, timeout);
    }

    /**
     * Transceives apdu.
     *
     * The timeout is set using the low level Android API and not the regular APDU API.
     * A timeout of 0 is replaced by 1.
     *
     * @param apdu APDU command
     * @param timeout Timeout in milliseconds.
     * @return APDU response.
     */
    public byte[] transceiveAPDU(byte apdu[], int timeout)
    {
        if (timeout == 0)
        {
            timeout = 1;
        }

        try
        {
            // Without an IsoDep handle nothing is sent, and the empty array is returned, which is
            // the same result as a failed exchange.
            if (mIsoDep != null)
            {
                mIsoDep.setTimeout(timeout);

                return mIsoDep.transceive(apdu);
            }
        }
        catch (Exception e)
        {

        }

        // return an empty byte array when transceiving fails
        return NfcUtils.EMPTY_BYTE_ARRAY;
    }

    /**
     * The first close() that throws stops the remaining handles from being closed. The Mifare
     * handles are not closed here.
     */
    public void close()
    {
        // Calls close() on every present handle, not only on the one that connect() opened.
        try
        {
            if (mIsoDep != null)
            {
                mIsoDep.close();
            }

            if (mNfcA != null)
            {
                mNfcA.close();
            }

            if (mNfcB != null)
            {
                mNfcB.close();
            }

            if (mNfcF != null)
            {
                mNfcF.close();
            }

            if (mNfcV != null)
            {
                mNfcV.close();
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Runs once, from the constructor. Each handle is obtained only when the tech list names its
     * technology, so whether a handle is null records whether the tag has that technology, and the
     * rest of the class relies on that.
     */
    private void initTagTechnologies()
    {
        mIsoDep = isTechnologySupported(NFC_TECH_ISO_DEP) ? IsoDep.get(mTag) : null;
        mMifareClassic = isTechnologySupported(NFC_TECH_MIFARE_CLASSIC) ? MifareClassic.get(mTag) : null;
        mMifareUltralight = isTechnologySupported(NFC_TECH_MIFARE_UL) ? MifareUltralight.get(mTag) : null;
        mNdef = isTechnologySupported(NFC_TECH_NDEF) ? Ndef.get(mTag) : null;
        mNfcA = isTechnologySupported(NFC_TECH_NFC_A) ? NfcA.get(mTag) : null;
        mNfcB = isTechnologySupported(NFC_TECH_NFC_B) ? NfcB.get(mTag) : null;
        mNfcF = isTechnologySupported(NFC_TECH_NFC_F) ? NfcF.get(mTag) : null;
        mNfcV = isTechnologySupported(NFC_TECH_NFC_V) ? NfcV.get(mTag) : null;
    }
}
