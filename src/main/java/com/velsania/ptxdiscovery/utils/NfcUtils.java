/*
 * Helpers for showing tag data. Two switch methods map MifareClassic and MifareUltralight type
 * codes to labels. getFormattedMemory lays out a byte dump as indexed hex rows, with an optional
 * text column, using StringUtils, and checkStatusWord compares the last two bytes of a card reply
 * with an expected status word. The class also holds fixed EMV command APDUs, parsed from hex once
 * when the class loads.
 */
package com.velsania.ptxdiscovery.utils;

import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;

public class NfcUtils
{
    public static final String NFC_EVENT_TAG_DETECTED_PARAM_ID = "EVT_TAG_DETECTED";

    /**
     * One shared zero-length array, so callers need not allocate their own.
     */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    public static final byte[] EMV_APDU_SELECT_PPSE = StringUtils.stringOfHexTobytes("00a404000e325041592e5359532e444446303100");

    public static final byte[] EMV_APDU_SELECT_EMV = StringUtils.stringOfHexTobytes("00A4040007A000000004101000");

    public static final byte[] EMV_APDU_GET_PO = StringUtils.stringOfHexTobytes("80A80000028300");

    public static final byte[] EMV_APDU_READ_RECORD = StringUtils.stringOfHexTobytes("00B2010C00");

    /**
     * Any code other than the three listed gives "Unknown".
     */
    public static String getMifareClassicType(int mifareClassicType)
    {
        String classicType;

        switch(mifareClassicType)
        {
            case MifareClassic.TYPE_CLASSIC:
                classicType = "Mifare Classic";
                break;

            case MifareClassic.TYPE_PLUS:
                classicType = "Mifare Plus";
                break;

            case MifareClassic.TYPE_PRO:
                classicType = "Mifare Pro X";
                break;

            default:
                classicType = "Unknown";
                break;
        }

        return classicType;
    }

    /**
     * Any code other than the two listed gives "Unknown".
     */
    public static String getMifareUltralightType(int ultraLightType)
    {
        String ultraType;

        switch(ultraLightType)
        {
            case MifareUltralight.TYPE_ULTRALIGHT:
                ultraType = "Mifare Ultralight | NTAG";
                break;

            case MifareUltralight.TYPE_ULTRALIGHT_C:
                ultraType = "Mifare Ultralight C";
                break;

            default:
                ultraType = "Unknown";
                break;
        }

        return ultraType;
    }

    /**
     * Returns an empty string for null or empty data. A blockSize of 0 with non-empty data throws
     * ArithmeticException in the division below.
     */
    public static String getFormattedMemory(final byte[] data, final int blockSize, final boolean showASCII)
    {
        String memString;

        StringBuilder stringBuilder = new StringBuilder();

        if(data != null && data.length != 0)
        {
            // Rounds up: 20 bytes in blocks of 16 give 2 rows, and the second row holds 4 bytes.
            int totalBlocks = data.length / blockSize;

            if (data.length % blockSize != 0)
                totalBlocks += 1;

            int index = 0;
            for(int i = 0; i < totalBlocks; ++i)
            {
                int bytesInBlock;

                if(data.length - index > blockSize)
                    bytesInBlock = blockSize;
                else
                    bytesInBlock = data.length - index;

                // The row number is printed as four hex digits, so row 10 shows as [000A].
                stringBuilder.append("[" + String.format("%04X", i) + "] ");

                memString = StringUtils.byteArrayToString(data, index, bytesInBlock, "");

                // 2=> Byte length, 1=> space after byte
                stringBuilder.append(StringUtils.getStringLeftJustified(memString, blockSize * 2 + blockSize));

                if(showASCII)
                {
                    stringBuilder.append(" | ");

                    memString = StringUtils.byteArrayToASCII(data, index, bytesInBlock, "");
                    stringBuilder.append(StringUtils.getStringLeftJustified(memString, blockSize));
                }

                stringBuilder.append(" |\n");

                index += bytesInBlock;
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Returns false for null or for fewer than two bytes. For {0x90, 0x00} and (short) 0x9000 it
     * returns true, since getShort gives the same signed value as the constant.
     */
    public static boolean checkStatusWord(final byte[] response, final short mustBeStatusWord)
    {
        boolean result = false;

        if (response != null)
        {
            if (response.length >= 2)
            {
                final short rspStatusWord = JCUtil.getShort(response, (short) (response.length - 2));
                result = rspStatusWord == mustBeStatusWord;
            }
        }

        return result;
    }
}
