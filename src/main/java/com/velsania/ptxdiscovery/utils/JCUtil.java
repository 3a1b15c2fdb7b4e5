/*
 * Java Card style helpers that copy, fill and compare byte ranges and read or write big-endian
 * 16-bit values, with offsets and lengths given as shorts. Each public method except makeShort
 * first checks every array range with checkArray, which throws NullPointerException or
 * ArrayIndexOutOfBoundsException. The write methods return the offset just past the last byte they
 * wrote.
 */
package com.velsania.ptxdiscovery.utils;

public class JCUtil
{
    /**
     * Calls the non-atomic copy; no extra atomicity is added.
     */
    public static short arrayCopy(byte[] src, short srcOff, byte[] dest, short destOff, short length)
    {
        return arrayCopyNonAtomic(src, srcOff, dest, destOff, length);
    }

    public static short arrayCopyNonAtomic(byte[] src, short srcOff, byte[] dest, short destOff, short length)
    {
        // Both ranges are checked before System.arraycopy, so a bad range copies nothing. It
        // returns destOff + length: destOff 2 with length 20 returns 22.
        checkArray(src, srcOff, length);
        checkArray(dest, destOff, length);

        System.arraycopy(src, srcOff, dest, destOff, length);

        return (short) (destOff + length);
    }

    public static short arrayFillNonAtomic(byte[] bArray, short bOff, short bLen, byte bValue)
    {
        checkArray(bArray, bOff, bLen);

        for (int i=0; i < bLen; ++i)
            bArray[bOff + i] = bValue;

        return (short) (bOff + bLen);
    }

    /**
     * Returns -1, 0 or 1 at the first differing byte. Bytes are signed, so 0xD2 (-46) counts as
     * less than 0x01.
     */
    public static byte arrayCompare(byte[] src, short srcOff, byte[] dest, short destOff, short length)
    {
        checkArray(src, srcOff, length);
        checkArray(dest, destOff, length);

        for (int i=0; i < length; ++i)
        {
            if (src[srcOff + i] < dest[destOff + i])
                return -1;

            if (src[srcOff + i] > dest[destOff + i])
                return 1;
        }

        return 0;
    }

    public static short getShort(final byte[] bArray, short bOff)
    {
        checkArray(bArray, bOff, (short) 2);
        return makeShort(bArray[bOff], bArray[bOff + 1]);
    }

    /**
     * Writes the high byte first: 0x9000 becomes 0x90, 0x00. It returns bOff + 2.
     */
    public static final short setShort(byte[] bArray, short bOff, short sValue)
    {
        checkArray(bArray, bOff, (short) 2);

        bArray[bOff] = (byte) ((sValue & 0xFF00) >> 8);
        bArray[bOff + 1] = (byte) (sValue & 0x00FF);

        return (short) (bOff + 2);
    }

    private static void checkArray(final byte[] bArray, short bOff, short bLen)
    {
        if (bArray == null)
            throw new NullPointerException();

        // bOff + bLen is computed as an int, so the sum cannot wrap around as a short.
        if ((bOff < 0) || (bLen < 0) || (bOff + bLen > bArray.length))
            throw new ArrayIndexOutOfBoundsException();
    }

    /**
     * The mask on b2 stops sign extension from overwriting the high byte. 0x12 and 0xFF give
     * 0x12FF; without the mask the result would be 0xFFFF.
     */
    public static short makeShort(byte b1, byte b2)
    {
        return (short) ((b1 << 8) | (b2 & 0xFF));
    }
}
