/*
 * Checks the hex, ASCII and memory-dump formatting in StringUtils and NfcUtils, the status word
 * check, and the JCUtil array helpers. Each case is a fixed input traced to an exact output.
 */
package com.velsania.ptxdiscovery.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The formatting and byte rules the jobs rest on. */
public class UtilsTest {
    /**
     * Ten bytes parsed from hex that includes spaces and a newline; the 00 byte shows how
     * unprintable bytes are rendered.
     */
    private static final byte[] TEN = StringUtils.stringOfHexTobytes("41 42 00 43\n44 45 46 47 48 49");

    @Test
    public void formattedMemory() {
        // With 8 bytes per row the bracketed index counts rows, not byte offsets, and a short last
        // row pads both columns.
        assertEquals("[0000] 41 42 00 43 44 45 46 47  | AB.CDEFG |\n"
                + "[0001] 48 49                    | HI       |\n", NfcUtils.getFormattedMemory(TEN, 8, true));
        // Passing false leaves out the ASCII column.
        assertEquals("[0000] 41 42 00 43  |\n", NfcUtils.getFormattedMemory(new byte[]{0x41, 0x42, 0x00, 0x43}, 4, false));
        assertEquals("", NfcUtils.getFormattedMemory(null, 8, true));
    }

    @Test
    public void statusWord() {
        // Only the last two bytes are compared, so leading response data is allowed, while fewer
        // than two bytes or null gives false.
        assertTrue(NfcUtils.checkStatusWord(new byte[]{0x01, (byte) 0x90, 0x00}, (short) 0x9000));
        assertFalse(NfcUtils.checkStatusWord(new byte[]{0x6A, (byte) 0x82}, (short) 0x9000));
        assertFalse(NfcUtils.checkStatusWord(new byte[]{(byte) 0x90}, (short) 0x9000));
        assertFalse(NfcUtils.checkStatusWord(null, (short) 0x9000));
    }

    @Test
    public void blocksAsciiAndHex() {
        // At 4 bytes per line, lines after the first get three spaces of indent; with the third
        // argument true, as on the next line, the first line is indented too.
        assertEquals("41 42 00 43 \n   44 45 46 47 \n   48 49 \n", StringUtils.byteArrayToBlock(TEN, 4, false, 3, true));
        assertEquals("   41 42 00 43 44 45 46 47 48 49 \n", StringUtils.byteArrayToBlock(TEN, 16, true, 3, false));
        assertEquals("", StringUtils.byteArrayToBlock(new byte[0], 4, false, 3, true));
        assertEquals(">AB.C", StringUtils.byteArrayToASCII(TEN, 0, 4, ">"));
        // C3 A9 decodes as one UTF-8 character, the newline becomes '.', and a null prefix adds
        // nothing.
        assertEquals("\u00e9.", StringUtils.byteArrayToASCII(new byte[]{(byte) 0xC3, (byte) 0xA9, 0x0A}, null));
        assertArrayEquals(new byte[]{(byte) 0xE1, 0x03, (byte) 0xff}, StringUtils.stringOfHexTobytes(" E1 03\tff "));
    }

    @Test
    public void javaCardRangeChecks() {
        byte[] dest = new byte[4];
        // The returned value is the destination offset plus the length, 1 + 2 = 3.
        assertEquals(3, JCUtil.arrayCopy(new byte[]{1, 2}, (short) 0, dest, (short) 1, (short) 2));
        assertArrayEquals(new byte[]{0, 1, 2, 0}, dest);
        // The cases are a destination overrun, a negative source offset and a negative length;
        // each throws before dest changes.
        for (short[] range : new short[][]{{0, 3, 2}, {-1, 0, 1}, {0, 0, -1}}) {
            try {
                JCUtil.arrayCopy(new byte[]{9, 9}, range[0], dest, range[1], range[2]);
                fail("copied " + range[0] + "," + range[1] + "," + range[2]);
            } catch (ArrayIndexOutOfBoundsException expected) {
                assertArrayEquals(new byte[]{0, 1, 2, 0}, dest);
            }
        }
        assertEquals((short) 0x9000, JCUtil.getShort(new byte[]{(byte) 0x90, 0x00}, (short) 0));
        assertEquals(0, JCUtil.arrayCompare(dest, (short) 1, new byte[]{1, 2}, (short) 0, (short) 2));
        // dest[0] is 0, which is less than 1, so the comparison gives -1.
        assertEquals(-1, JCUtil.arrayCompare(dest, (short) 0, new byte[]{1}, (short) 0, (short) 1));
    }
}
