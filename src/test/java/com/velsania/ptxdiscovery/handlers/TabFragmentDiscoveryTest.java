/*
 * Delivers tags to MainActivity as new intents and reads the description the Discovery tab writes
 * into its text view. Each test builds its own activity, so the detected-tag counter starts at 1
 * and rises with each intent to that activity. tagInfo drains the main looper before reading,
 * since the text is updated after the intent arrives; the URL button's visibility and the
 * ACTION_VIEW intent it starts show how a URI record is used.
 */
package com.velsania.ptxdiscovery.handlers;

import static com.velsania.ptxdiscovery.Tags.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;
import com.velsania.ptxdiscovery.MainActivity;
import com.velsania.ptxdiscovery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Tag discovery: a tag delivered to MainActivity is described in the Discovery tab. */
@RunWith(RobolectricTestRunner.class)
public class TabFragmentDiscoveryTest {
    /**
     * Seven bytes, so the NFCID1 line wraps after the first four.
     */
    private static final byte[] ID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};

    private static String tagInfo(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return ((TextView) activity.findViewById(R.id.textView3)).getText().toString();
    }

    @Test
    public void tagIsDescribedAndItsUrlOpens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        NdefMessage message = new NdefMessage(NdefRecord.createUri("http://velsania.example/nfc"));

        // Extras follow the techs order: NFC-A parameters first, then the NDEF message.
        controller.newIntent(intent(tag(ID, new int[]{NFC_A, NDEF},
                nfcA(0x00, new byte[]{0x44, 0x00}), ndef(message))));

        String text = tagInfo(activity);
        assertTrue(text, text.startsWith("Detected Tag Counter = 1\n\nSupported Technologies:\n"
                + "- android.nfc.tech.NfcA\n- android.nfc.tech.Ndef\n"));
        // Unlike the byte-array fields, SEL_RES has no trailing space; worked from the asserts,
        // SAK 0x00 prints as 00, 0x08 below as 8, and 0x20 in the next test as 20.
        assertTrue(text, text.contains("SENS_RES:                44 00 \n"
                + "NFCID1:                  04 11 22 33 \n"
                + "                         44 55 66 \n"
                + "SEL_RES:                 00\n"));
        assertTrue(text, text.contains("Protocol Activation Specific Parameters:\n---\n"));
        // The dump starts at offset 0000 with the encoded message's bytes; only its start is
        // checked.
        assertTrue(text, text.contains("NDEF-Message Available: Yes\n[0000] D1 01 15 55 03 76 65 6C "));
        View openUrl = activity.findViewById(R.id.btnOpenUrl);
        assertEquals(View.VISIBLE, openUrl.getVisibility());

        // The click must start ACTION_VIEW with exactly the URI stored in the record.
        openUrl.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://velsania.example/nfc"), started.getData());

        // A second tag without NDEF raises the counter to 2 and hides the button again, so nothing
        // from the first tag lingers.
        controller.newIntent(intent(tag(ID, new int[]{NFC_A}, nfcA(0x08, new byte[]{0x44, 0x00}))));
        text = tagInfo(activity);
        assertTrue(text, text.startsWith("Detected Tag Counter = 2\n"));
        assertTrue(text, text.contains("SEL_RES:                 8\n"));
        assertTrue(text, text.endsWith("NDEF-Message Available: No\n"));
        assertEquals(View.GONE, openUrl.getVisibility());
    }

    @Test
    public void tagArrivingOnAnotherScreenIsShownWhenDiscoveryReturns() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((Drawer) ReflectionHelpers.getField(activity, "drawer")).setSelection(20);
        ShadowLooper.idleMainLooper();

        // The tag arrives while the drawer screen with identifier 20 is showing; the counter and
        // SEL_RES in the Discovery text afterwards show it was still recorded.
        controller.newIntent(intent(tag(ID, new int[]{NFC_A}, nfcA(0x20, new byte[]{0x04, 0x00}))));

        String text = tagInfo(activity);
        assertTrue(text, text.startsWith("Detected Tag Counter = 1\n"));
        assertTrue(text, text.contains("SEL_RES:                 20\n"));
    }

    @Test
    public void uriRecordOpensWithItsWholePrefix() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NdefMessage message = new NdefMessage(NdefRecord.createUri("https://www.velsania.example/"),
                NdefRecord.createTextRecord("en", "next"));
        controller.newIntent(intent(tag(ID, new int[]{NDEF}, ndef(message))));
        ShadowLooper.idleMainLooper();

        controller.get().findViewById(R.id.btnOpenUrl).performClick();
        assertEquals(Uri.parse("https://www.velsania.example/"),
                shadowOf(controller.get()).getNextStartedActivity().getData());
    }

    @Test
    public void emptyRecordsAreDumpedWithoutUrl() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A TNF_EMPTY record still gets a hex dump of its encoding.
        controller.newIntent(intent(tag(ID, new int[]{NDEF},
                ndef(new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null))))));
        assertTrue(tagInfo(activity).contains("NDEF-Message Available: Yes\n[0000] D8 00 00 00 "));

        // A well-known URI record with no payload raises the counter to 2 but leaves the URL
        // button hidden.
        controller.newIntent(intent(tag(ID, new int[]{NDEF}, ndef(new NdefMessage(
                new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, null, null))))));
        assertTrue(tagInfo(activity).startsWith("Detected Tag Counter = 2\n"));
        assertEquals(View.GONE, activity.findViewById(R.id.btnOpenUrl).getVisibility());
    }
}
