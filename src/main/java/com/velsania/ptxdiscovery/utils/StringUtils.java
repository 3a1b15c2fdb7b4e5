/*
 * Formats byte arrays as hex text, as readable characters or as hex lines, pads strings to a
 * width, and parses hex strings into bytes. The ranged overloads do the work; the whole-array
 * overloads read byteArray.length first, so a null array throws there, while the ranged ones
 * return the separator-free empty string for null.
 */
package com.velsania.ptxdiscovery.utils;

import java.util.Arrays;

public class StringUtils
{
    public static String byteToString(final byte byteValue, final String separator)
    {
        return byteArrayToString(new byte[]{ byteValue }, separator);
    }

    public static String byteArrayToString(final byte[] byteArray, final String separator)
    {
        return byteArrayToString(byteArray, 0, byteArray.length, separator);
    }

    /**
     * The separator is added once, before the first byte, not between bytes. Each byte is written
     * as "%02X " with a trailing space: {0x0A, 0xFF} with a null separator gives "0A FF ".
     */
    public static String byteArrayToString(final byte[] byteArray, int start, int length, final String separator)
    {
        StringBuilder stringBuilder = new StringBuilder();

        final String finalSeparator = (separator == null) ? "" : separator;

        if (byteArray != null)
        {
            stringBuilder.append(finalSeparator);

            for (int i = 0; i < length; i++)
                stringBuilder.append(String.format("%02X ", byteArray[start + i]));
        }

        return stringBuilder.toString();
    }

    public static String byteArrayToASCII(final byte[] byteArray, final String separator)
    {
        return byteArrayToASCII(byteArray, 0, byteArray.length, separator);
    }

    /**
     * Decodes the range as UTF-8 and shows each ISO control character as a dot. Multi-byte
     * sequences can give fewer characters than bytes. An exception leaves only whatever was
     * already appended.
     */
    public static String byteArrayToASCII(final byte[] byteArray, int start, int length, final String separator)
    {
        StringBuilder stringBuilder = new StringBuilder();

        final String finalSeparator = (separator == null) ? "" : separator;

        if (byteArray != null)
        {
            try
            {
                stringBuilder.append(finalSeparator);

                byte[] newData = Arrays.copyOfRange(byteArray, start, start + length);
                final String asciiText = new String(newData, "UTF-8");

                for (int i = 0; i < asciiText.length(); i++)
                {
                    char ch = asciiText.charAt(i);

                    if (Character.isISOControl(ch))
                        stringBuilder.append(".");
                    else
                        stringBuilder.append(ch);
                }
            }
            catch (Exception ex)
            {
                stringBuilder.append("");
            }
        }

        return stringBuilder.toString();
    }

    public static String byteArrayToBlock(final byte[] byteArray, int bytesInLine, final boolean autoJustify, final int justifySpaceSize, final boolean doNotAppendIndentJustification)
    {
        return byteArrayToBlock(byteArray, 0, byteArray.length, bytesInLine, autoJustify, justifySpaceSize, doNotAppendIndentJustification);
    }

    /**
     * Splits the range into lines of bytesInLine bytes, each ending in a newline. Both justify
     * branches give max(1, justifySpaceSize) spaces. HCEService passes 8, false, 0, false, so a
     * 10-byte APDU becomes two lines, of 8 and 2 bytes, each after one space.
     */
    public static String byteArrayToBlock(final byte[] byteArray, int start, int length, int bytesInLine, final boolean autoJustify, final int justifySpaceSize, final boolean doNotAppendIndentJustification)
    {
        StringBuilder stringBuilder = new StringBuilder();

        String token = ""; // place to hold parsed text
        // When true, only the first line skips the indent.
        boolean doNotIndentJustifyNext = doNotAppendIndentJustification;

        if (byteArray != null && byteArray.length != 0 && length != 0)
        {
            // A bytesInLine of 0 throws ArithmeticException here when the range is not empty.
            int totalLines = length / bytesInLine;

            if (length % bytesInLine != 0)
                totalLines += 1;

            int index = 0;
            for (int i = 0; i < totalLines; ++i)
            {
                int bytesInThisLine;

                if (length - index > bytesInLine)
                    bytesInThisLine = bytesInLine;
                else
                    bytesInThisLine = length - index;

                token = byteArrayToString(byteArray, start + index, bytesInThisLine, "");

                if (doNotIndentJustifyNext)
                {
                    doNotIndentJustifyNext = false;
                }
                else
                {
                    if (autoJustify)
                    {
                        stringBuilder.append(StringUtils.getStringLeftJustified(" ", justifySpaceSize));
                    }
                    else
                    {
                        stringBuilder.append(StringUtils.getStringRightJustified(" ", justifySpaceSize));
                    }
                }

                stringBuilder.append(token);
                stringBuilder.append("\n");

                index += bytesInThisLine;
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Pads on the right to the width; a longer string is returned unchanged, never cut.
     */
    public static String getStringLeftJustified(final String str, final int justifySpaceSize)
    {
        String resultStr;

        if (justifySpaceSize <= str.length())
            resultStr = str;
        else
            resultStr = String.format("%1$-" + justifySpaceSize + "s", str);

        return resultStr;
    }

    /**
     * Pads on the left to the width; a longer string is returned unchanged.
     */
    public static String getStringRightJustified(final String str, final int justifySpaceSize)
    {
        String resultStr;

        if (justifySpaceSize <= str.length())
            resultStr = str;
        else
            resultStr = String.format("%1$" + justifySpaceSize + "s", str);

        return resultStr;
    }

    /**
     * Removes all whitespace, then turns each pair of hex digits into a byte: "E1 03" gives {0xE1,
     * 0x03}. An odd number of digits throws when charAt reads past the end.
     */
    public static byte[] stringOfHexTobytes(final String s)
    {
        final String hexString = s.replaceAll("\\s+", "");

        int len = hexString.length();
        byte[] array = new byte[len / 2];

        for (int i = 0; i < len; i += 2)
        {
            array[i / 2] = (byte)((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i+1), 16));
        }

        return array;
    }
}
