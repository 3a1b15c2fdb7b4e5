/*
 * Runs HCEService under Robolectric and drives it with raw hex command APDUs, checking the hex
 * status word or data it answers. Each test starts the service with an NDEF text message, then
 * selects the application, the capability container file and the NDEF file in that order before
 * reading or updating. The first test maps each out-of-order or malformed command to its status
 * word. The second writes the NDEF file, reads it back, and shows that a new start command clears
 * the selection and restores the original message.
 */
package com.velsania.ptxdiscovery.services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.velsania.ptxdiscovery.utils.StringUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Type 4 Tag rules HCEService answers a reader by. */
@RunWith(RobolectricTestRunner.class)
public class HCEServiceTest {
    public static final String SELECT_APP = "00A4040007D276000085010100";
    public static final String SELECT_CC = "00A4000C02E103";
    public static final String SELECT_NDEF = "00A4000C02E104";

    private HCEService service;

    /** Starts the service the way the HCE tab does, without a messenger. */
    public static HCEService start(Intent intent) {
        // Robolectric calls onCreate and then onStartCommand with flags 0 and start id 1, so the
        // service's start-time setup runs as it would on a device.
        return Robolectric.buildService(HCEService.class, intent).create().startCommand(0, 1).get();
    }

    /** Sends a hex C-APDU and returns the hex R-APDU. */
    public static String send(HCEService service, String command) {
        // The response bytes are turned into hex and any spaces are stripped, so assertions
        // compare against unbroken strings such as "9000".
        return StringUtils.byteArrayToString(
                service.processCommandApdu(StringUtils.stringOfHexTobytes(command), null), "").replace(" ", "");
    }

    @Before
    public void startService() {
        // The "hi" text record with language "en" becomes the NDEF file content; the second test
        // shows its length as 0x0009.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HCEService.class)
                .putExtra(HCEService.HCE_SERVICE_NDEF_EXCHANGE_OBJ, new NdefMessage(NdefRecord.createTextRecord("en", "hi")));
        service = start(intent);
    }

    @Test
    public void commandsOutOfRuleAreRefused() {
        // Before the application is selected, every command is rejected: a lone class byte or a
        // truncated header gives 6700, class 80 gives 6E00, an unknown instruction gives 6D00, and
        // a read or update with no file selected gives 6986.
        assertEquals("6700", send(service, "00"));
        assertEquals("6700", send(service, "00A404"));
        assertEquals("6E00", send(service, "80A4040007D276000085010100"));
        assertEquals("6D00", send(service, "00CA000000"));
        assertEquals("6986", send(service, "00B0000002"));
        assertEquals("6986", send(service, "00D6000001FF"));
        assertEquals("6A82", send(service, SELECT_NDEF));
        // Selecting the application needs P1 04 and P2 00; changing either gives 6A86, and a
        // different application identifier gives 6A82.
        assertEquals("6A86", send(service, "00A4040C07D276000085010100"));
        assertEquals("6A86", send(service, "00A4020007D276000085010100"));
        assertEquals("6A82", send(service, "00A4040007A000000004101000"));
        assertEquals("6700", send(service, "00A40400"));

        assertEquals("9000", send(service, SELECT_APP));
        // Selecting the application alone still leaves no file selected, so a read gives 6986.
        assertEquals("6986", send(service, "00B0000002"));
        assertEquals("6A82", send(service, "00A4000C02E105"));
        assertEquals("6A82", send(service, "00A4000C02E1"));
        assertEquals("6A86", send(service, "00A4000002E103"));
        assertEquals("9000", send(service, SELECT_CC));
        // The 15 capability container bytes begin with their own length, 0x000F, and are followed
        // by 9000; asking for 0x10 bytes goes past that length and gives 6986.
        assertEquals("000F20004000400406E104200000009000", send(service, "00B000000F"));
        // The capability container can be read but not written.
        assertEquals("6986", send(service, "00D6000001FF"));
        assertEquals("6986", send(service, "00B0000010"));
        assertEquals("6700", send(service, "00B000000F00"));
        assertEquals("9000", send(service, SELECT_NDEF));
        // An offset of 0x1FFF lies beyond the NDEF file, and an update whose Lc of 2 has only one
        // data byte gives 6700.
        assertEquals("6986", send(service, "00B01FFF02"));
        assertEquals("6700", send(service, "00D6000002FF"));
    }

    @Test
    public void updatedNdefFileIsReadBackAndANewStartResetsSelection() {
        send(service, SELECT_APP);
        send(service, SELECT_NDEF);
        // Four bytes written at offset 0 come back unchanged on a four-byte read.
        assertEquals("9000", send(service, "00D60000040002D100"));
        assertEquals("0002D1009000", send(service, "00B0000004"));

        // A second start command with start id 2 clears the selected file, so the next read gives
        // 6986.
        service.onStartCommand(new Intent().putExtra(HCEService.HCE_SERVICE_NDEF_EXCHANGE_OBJ,
                new NdefMessage(NdefRecord.createTextRecord("en", "hi"))), 0, 2);
        assertEquals("6986", send(service, "00B0000004"));
        send(service, SELECT_APP);
        send(service, SELECT_NDEF);
        // The length prefix is 0x0009 again, not the written 0x0002: the record header, type
        // length, payload length and type byte make 4 bytes, plus a 5-byte payload of status byte,
        // "en" and "hi".
        assertEquals("00099000", send(service, "00B0000002"));
    }
}
