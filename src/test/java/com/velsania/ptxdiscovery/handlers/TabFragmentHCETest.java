/*
 * Drives the HCE tab of MainActivity, then plays the reader against HCEService to check what it
 * serves. A test picks a message type by radio button, fills the input and presses the set button;
 * the tab sends a service start, which readTag hands to HCEService before answering it with reader
 * commands: select the application, read the capability container, select the NDEF file, read its
 * two-byte length, then read that many bytes. The served bytes must equal the platform's own
 * NdefMessage encoding of the same content followed by 9000, and the log view records activations
 * and APDUs. Contacts supplies one fixed contact for the vCard path.
 */
package com.velsania.ptxdiscovery.handlers;

import static com.velsania.ptxdiscovery.services.HCEServiceTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.cardemulation.HostApduService;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velsania.ptxdiscovery.MainActivity;
import com.velsania.ptxdiscovery.R;
import com.velsania.ptxdiscovery.services.HCEService;
import com.velsania.ptxdiscovery.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** Card emulation: the message set on the HCE tab is served by HCEService to a reader. */
@RunWith(RobolectricTestRunner.class)
public class TabFragmentHCETest {

    /**
     * Pager page 1 is the HCE tab; draining the looper lets its fragment's views exist before they
     * are looked up.
     */
    private static MainActivity showHceTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The last service start the tab sent, or null when it sent none. */
    private static Intent lastServiceStart(MainActivity activity) {
        // Drains every queued service start and keeps the last; the queue is emptied on the way,
        // so a later call sees only starts sent since this one.
        Intent last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    private static void set(MainActivity activity) {
        activity.findViewById(R.id.hce_set_ndef_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts HCEService as the host would and reads its NDEF file as a reader does. */
    private static String readTag(MainActivity activity) {
        // start and send are imported from HCEServiceTest; send's response is compared as a hex
        // string ending in the status.
        HCEService service = start(lastServiceStart(activity));
        assertEquals("9000", send(service, SELECT_APP));
        assertEquals("9000", send(service, SELECT_CC));
        // Only the beginning of the capability container response is checked.
        assertTrue(send(service, "00B000000F").startsWith("000F20"));
        assertEquals("9000", send(service, SELECT_NDEF));
        // Worked: a response starting 0011 gives length 0011, whose low byte 11 becomes the length
        // of the next read at offset 2, just past the length field; the high byte is dropped, so
        // the message must stay under 256 bytes.
        String length = send(service, "00B0000002").substring(0, 4);
        String message = send(service, "00B00002" + length.substring(2));
        // The reader deselects the service; the drain lets the tab log it, and the log must then
        // end with the remote-reader reason.
        service.onDeactivated(HostApduService.DEACTIVATION_DESELECTED);
        ShadowLooper.idleMainLooper();
        return message;
    }

    private static String hex(NdefMessage message) {
        // The expected response: the message bytes in hex without spaces, then the 9000 status.
        return StringUtils.byteArrayToString(message.toByteArray(), "").replace(" ", "") + "9000";
    }

    private static String log(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.hce_textView_log)).getText().toString();
    }

    @Test
    public void textAndCustomUrlAreServedToAReader() {
        MainActivity activity = showHceTab();
        // The text is typed after choosing its type; set then publishes it and confirms with a
        // toast.
        activity.findViewById(R.id.radioButton_text).performClick();
        ((EditText) activity.findViewById(R.id.hce_text_edit_text)).setText("Hello NFC");
        set(activity);

        assertEquals("NDEF Message set successfully!", ShadowToast.getTextOfLatestToast());
        // The tab encodes text with the en-US language code, so the reader must get exactly that
        // record's encoding.
        assertEquals(hex(new NdefMessage(NdefRecord.createTextRecord("en-US", "Hello NFC"))), readTag(activity));
        String log = log(activity);
        // The log counts activations and shows the application select as received, wrapped eight
        // bytes to a line, with its 90 00 reply.
        assertTrue(log, log.startsWith("Number of Listen-Mode Activations = 1\n\nNDEF Application Selected!\n\n"
                + "C-APDU\n 00 A4 04 00 07 D2 76 00 \n 00 85 01 01 00 \n\nR-APDU\n 90 00 \n\n"));
        assertTrue(log, log.endsWith("Device Deactivated; Reason = Deactivated by Remote Reader\n\n"));

        // With URL and the custom prefix choice, the whole typed URL becomes the record's URI.
        activity.findViewById(R.id.radioButton_url).performClick();
        activity.findViewById(R.id.radioButton_url_type_custom).performClick();
        ((EditText) activity.findViewById(R.id.hce_url_edit_text)).setText("https://velsania.example/tap");
        set(activity);
        assertEquals(hex(new NdefMessage(NdefRecord.createUri("https://velsania.example/tap"))), readTag(activity));
        // A second activation of the same activity raises the counter to 2.
        assertTrue(log(activity).startsWith("Number of Listen-Mode Activations = 2\n"));
    }

    @Test
    public void importedContactIsServedAsVCard() {
        // Registers Contacts under the contacts authority and grants READ_CONTACTS, so the import
        // button goes straight to the picker instead of asking.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = showHceTab();
        activity.findViewById(R.id.radioButton_vcard).performClick();

        activity.findViewById(R.id.hce_import_contacts_button).performClick();
        // The picker result is a contact URI ending in id 7, the only id Contacts answers for.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        ShadowLooper.idleMainLooper();
        // The imported name and number appear on two lines.
        assertEquals("Ada Lovelace\n+44 20 7946 0000",
                ((TextView) activity.findViewById(R.id.hce_textView_contact)).getText().toString());

        set(activity);
        // The vCard the tab builds: version 2.1, the name in the second N field and the number
        // under TEL;HOME after a space, served as a text/x-vcard MIME record with an empty id.
        String vcard = "BEGIN:VCARD\nVERSION:2.1\nN:;Ada Lovelace\nTEL;HOME: +44 20 7946 0000\nEND:VCARD";
        assertEquals(hex(new NdefMessage(new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/x-vcard".getBytes(),
                new byte[0], vcard.getBytes(StandardCharsets.UTF_8)))), readTag(activity));
    }

    @Test
    public void missingInputSetsNoMessage() {
        MainActivity activity = showHceTab();
        // Clears the service starts from setup so the null checks below cover only the set presses
        // here.
        lastServiceStart(activity);

        // An empty custom URL field and then an empty text field: neither press may start the
        // service.
        activity.findViewById(R.id.radioButton_url_type_custom).performClick();
        set(activity);
        activity.findViewById(R.id.radioButton_text).performClick();
        set(activity);
        assertNull(lastServiceStart(activity));

        // A vCard without an imported contact is refused with a toast and starts no service.
        activity.findViewById(R.id.radioButton_vcard).performClick();
        set(activity);
        assertEquals("Invalid Contact-Data detected!", ShadowToast.getTextOfLatestToast());
        assertNull(lastServiceStart(activity));
    }

    @Test
    public void contactPermissionIsAskedForAndItsDenialExplained() {
        MainActivity activity = showHceTab();
        activity.findViewById(R.id.radioButton_vcard).performClick();
        activity.findViewById(R.id.hce_import_contacts_button).performClick();

        // No permission was granted here, so the import asks for READ_CONTACTS; the denial is fed
        // back by calling onRequestPermissionsResult with the request's own code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // The explanation dialog must carry the app's contact_permission_warning text.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.contact_permission_warning),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** The phone's contacts: one contact, id 7, with one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers two kinds of query: the phone URI, filtered by the contact id in args[0], and
         * any other URI as a contact lookup keyed by its last path segment; each returns one row
         * for id 7 and an empty cursor for any other id.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
                if ("7".equals(args[0])) {
                    phones.addRow(new Object[]{"+44 20 7946 0000"});
                }
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            if (uri.getLastPathSegment().equals("7")) {
                contacts.addRow(new Object[]{"7", "Ada Lovelace", "1"});
            }
            return contacts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
