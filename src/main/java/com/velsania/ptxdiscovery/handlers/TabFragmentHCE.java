/*
 * Lets the user build one NDEF message (a URI, a vCard from a picked contact, or plain text) and
 * hands it to HCEService, which is restarted whenever a new message is built. The message and a
 * Messenger travel as extras on the start intent, and the service reports back through that
 * Messenger to IncomingHandler, which appends each report to an on-screen log. Contact import runs
 * through the READ_CONTACTS permission flow, then the system contact picker, then contactPicked,
 * which fills the name and number the vCard branch needs. onViewCreated only looks up views; the
 * listeners, the initial radio state and the first service start are set up afterwards in
 * onActivityCreated.
 */
package com.velsania.ptxdiscovery.handlers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.velsania.ptxdiscovery.MainActivity;
import com.velsania.ptxdiscovery.R;
import com.velsania.ptxdiscovery.services.HCEService;
import com.velsania.ptxdiscovery.utils.AndroidUtils;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

public class TabFragmentHCE extends Fragment implements INfcHandler {

  /**
   * Captured in onActivityCreated and used for the service intent and the toasts in
   * clickedSetNDEF.
   */
  private Context mHCEContext;

  // UI-Controls
  private View preventAutoFocus;

  private RadioGroup mNdefTypeGroup;
  private RadioButton mRBNdefTypeURL;
  private RadioButton mRBNdefTypeVCARD;
  private RadioButton mRBNdefTypeText;

  private RadioGroup mURLType;
  private RadioButton mRBUrlTypeDefault;
  private RadioButton mRBUrlTypeCustom;
  private EditText mETCustomURL;

  private Button mBImportContact;
  private TextView mTVContact;

  private EditText mETText;

  private Button mBSetNdefMessage;
  private TextView mTVLog;

  /**
   * The message last handed to the service. After clickedSetNDEF returns it is a built message or
   * the previous one again. onActivityCreated sets it to the default only when it is null, so a
   * message built earlier survives recreation of the view while this instance lives.
   */
  private NdefMessage mNdefMessage;
  private NdefMessage mDefaultNdefMessage;

  // Containers for UI-Controls
  private View urlContainer;
  private View vcardContainer;
  private View textContainer;

  // Constants
  private static final int RB_NDEF_TYPE_URL = 0;
  /**
   * These values equal child positions in mNdefTypeGroup, because the listener stores indexOfChild
   * of the checked button, so the layout must keep URL, vCard, Text as its first three children in
   * that order.
   */
  private static final int RB_NDEF_TYPE_VCARD = 1;
  private static final int RB_NDEF_TYPE_TEXT = 2;
  private int mActiveNdefType = RB_NDEF_TYPE_URL;

  /**
   * Same rule as the NDEF type constants: they equal child positions inside mURLType.
   */
  private static final int RB_URL_TYPE_DEFAULT = 0;
  private static final int RB_URL_TYPE_CUSTOM = 1;
  private int mActiveURLType = RB_URL_TYPE_DEFAULT;

  private static final int CONTACT_IMPORT_INTENT_ID = 1;

  private ActivityResultLauncher<Intent> mImportContactsLauncher;
  /**
   * Name and number are cleared at the start of every pick; clickedSetNDEF builds a vCard only
   * when both are non-null. contactText only feeds the contact TextView and is restored from here
   * when the view is rebuilt.
   */
  private String mContactName;
  private String mContactNumber;
  private String contactText;

  private ActivityResultLauncher<String> mContactPermissionLauncher;
  /**
   * Keeps the rationale dialog from appearing twice in one import attempt. clickedImportContact
   * resets it.
   */
  private boolean contactPermissionDialogShown;

  // Messenger-Data
  private Messenger mMessenger;
  /**
   * Counts the service reports that contain "NDEF Application Selected!".
   */
  private int mListenTagCounter;
  /**
   * The log shown in mTVLog. It grows with each report and is cut back to the counter header on
   * each selection.
   */
  private String logText = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both launchers are registered in onCreate because AndroidX requires registration before the
    // fragment is started.
    this.mImportContactsLauncher =
        registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
              // A cancelled pick has no OK result, so it also shows the failure toast.
              if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                contactPicked(result.getData());
              } else {
                // Handle error case
                AndroidUtils.showToast(requireContext(), "Importing Contact failed!", true);
              }
            });

    // Launcher for Contact-Permission-Dialog
    this.mContactPermissionLauncher =
        registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
              // A denial leads back to the rationale dialog. If that dialog was already shown
              // during this attempt, its flag makes the call return, so a second denial just ends
              // the flow.
              if (isGranted) {
                openContactList();
              } else {
                showDialogForContactPermission();
              }
            });
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_tab_hce, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // A focusable placeholder that takes focus so neither EditText keeps it when the NDEF type
    // changes.
    this.preventAutoFocus = view.findViewById(R.id.preventAutoFocus);

    this.mNdefTypeGroup = view.findViewById(R.id.rb_ndef_type_selection);
    this.mRBNdefTypeURL = view.findViewById(R.id.radioButton_url);
    this.mRBNdefTypeVCARD = view.findViewById(R.id.radioButton_vcard);
    this.mRBNdefTypeText = view.findViewById(R.id.radioButton_text);

    this.urlContainer = view.findViewById(R.id.hce_layout_url);
    this.mURLType = view.findViewById(R.id.rb_ndef_type_url_type);
    this.mRBUrlTypeDefault = view.findViewById(R.id.radioButton_url_type_default);
    this.mRBUrlTypeCustom = view.findViewById(R.id.radioButton_url_type_custom);
    this.mETCustomURL = view.findViewById(R.id.hce_url_edit_text);

    this.vcardContainer = view.findViewById(R.id.hce_layout_vcard);
    this.mBImportContact = view.findViewById(R.id.hce_import_contacts_button);
    this.mTVContact = view.findViewById(R.id.hce_textView_contact);

    this.textContainer = view.findViewById(R.id.hce_layout_text);
    this.mETText = view.findViewById(R.id.hce_text_edit_text);

    this.mBSetNdefMessage = view.findViewById(R.id.hce_set_ndef_button);
    this.mTVLog = view.findViewById(R.id.hce_textView_log);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Get context for internal use
    this.mHCEContext = getContext();

    this.mBImportContact.setOnClickListener(v -> clickedImportContact());
    this.mBSetNdefMessage.setOnClickListener(v -> clickedSetNDEF());

    this.mETCustomURL.clearFocus();
    this.mETText.clearFocus();

    // On Ndef-Type RadioButton checked change -> Change view and clear Keyboard and set focus
    this.mNdefTypeGroup.setOnCheckedChangeListener(
        (group, checkedId) -> {
          ((MainActivity) getActivity()).hideKeyboard(getView());

          // Index of the checked button inside the group. If no button is checked, findViewById
          // finds nothing and indexOfChild gives -1, which matches no case, so the containers keep
          // their visibility.
          this.mActiveNdefType = group.indexOfChild(group.findViewById(checkedId));

          // Clear focus from every EditText
          this.preventAutoFocus.requestFocus();

          // INVISIBLE rather than GONE, so hidden containers still hold their layout space.
          switch (this.mActiveNdefType) {
            case RB_NDEF_TYPE_URL:
              this.urlContainer.setVisibility(View.VISIBLE);
              this.vcardContainer.setVisibility(View.INVISIBLE);
              this.textContainer.setVisibility(View.INVISIBLE);
              break;

            case RB_NDEF_TYPE_VCARD:
              this.urlContainer.setVisibility(View.INVISIBLE);
              this.vcardContainer.setVisibility(View.VISIBLE);
              this.textContainer.setVisibility(View.INVISIBLE);
              break;

            case RB_NDEF_TYPE_TEXT:
              this.urlContainer.setVisibility(View.INVISIBLE);
              this.vcardContainer.setVisibility(View.INVISIBLE);
              this.textContainer.setVisibility(View.VISIBLE);
              break;
          }
        });

    // Select URL by Default and draw to current state
    ((RadioButton) this.mNdefTypeGroup.getChildAt(this.mActiveNdefType)).setChecked(true);
    // The setChecked call above fires the listener registered just before it, which applies the
    // container visibility for mActiveNdefType. This line skips the radio button animation.
    this.mNdefTypeGroup.getChildAt(this.mActiveNdefType).jumpDrawablesToCurrentState();

    // On URL RadioButton checked change
    this.mURLType.setOnCheckedChangeListener(
        (group, checkedId) -> {
          // Stores the child position, so the custom URL button must stay second in mURLType to
          // match RB_URL_TYPE_CUSTOM.
          this.mActiveURLType = group.indexOfChild(group.findViewById(checkedId));
        });

    // Select default URL by Default and draw to current state
    ((RadioButton) this.mURLType.getChildAt(this.mActiveURLType)).setChecked(true);
    // Same pattern as the NDEF type group: checking the button through the new listener syncs
    // mActiveURLType, then the animation is skipped.
    this.mURLType.getChildAt(this.mActiveURLType).jumpDrawablesToCurrentState();

    // Create Messenger for communication with HCE-Service
    this.mMessenger = new Messenger(new IncomingHandler(this));

    // Create default NDEF-Message
    this.mDefaultNdefMessage =
        new NdefMessage(new NdefRecord[] {NdefRecord.createUri("https://www.nfc-vendor.example/")});

    // Init NdefMessage witch default-Value
    if (this.mNdefMessage == null) this.mNdefMessage = this.mDefaultNdefMessage;

    // Restore contact data if exists
    this.mTVContact.setText(this.contactText);

    // Restore log data
    this.mTVLog.setText(this.logText);

    // Start HCE-Service at first init
    resetHCEService();
  }

  // Retrieving data
  private void contactPicked(Intent data) {
    // Reads the display name and HAS_PHONE_NUMBER from the picked contact's URI, then queries the
    // phone table by contact _ID for the number. Name and number are cleared first, so an import
    // that fails partway leaves at least the number null and stops the vCard branch of
    // clickedSetNDEF.
    Uri uri = data.getData();
    this.mContactName = null;
    this.mContactNumber = null;
    Cursor cursor;
    // Try to query contact for name and number
    if (uri != null) {
      try {
        cursor = requireActivity().getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          // Get contact name
          this.mContactName =
              cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

          String hasPhoneNumberStr =
              cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

          // Get contact number
          if (hasPhoneNumberStr.equalsIgnoreCase("1")) {
            // HAS_PHONE_NUMBER holds "1" when the contact has at least one number; only then is
            // the phone table queried, keyed by this id.
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            Cursor numberCursor =
                requireActivity()
                    .getContentResolver()
                    .query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[] {id},
                        null);
            // Each phone row overwrites the number, so with several numbers the last row wins. If
            // the query returns no rows, the number stays null and the TextView keeps whatever
            // contact was shown before.
            while (numberCursor.moveToNext()) {
              this.mContactNumber =
                  numberCursor.getString(
                      numberCursor.getColumnIndex(
                          ContactsContract.CommonDataKinds.Phone.NUMBER));
              // Rebuilt on every row, as name, newline, number.
              this.contactText = mContactName + "\n" + mContactNumber;
              this.mTVContact.setText(this.contactText);
            }
            numberCursor.close();
          } else {
            AndroidUtils.showToast(requireContext(), "Imported Contact has no phone number!", true);
          }
        }
        if (cursor != null) {
          cursor.close();
        }
      } catch (Exception e) {
        // Any exception from the queries or column lookups ends up here. The name may already be
        // set while the number stays null.
        AndroidUtils.showToast(requireContext(), "Importing Contact failed!", true);
      }
    } else {
      // Picker result without a data URI.
      AndroidUtils.showToast(requireContext(), "Importing Contact failed!", true);
    }
  }

  // HCE-Service
  private void startHCEService() {
    // NdefMessage and Messenger are Parcelable, so both ride as extras on the start intent. This
    // is how the service receives the message to emulate and the channel it reports back through.
    try {
      Intent serviceIntent = new Intent(this.mHCEContext, HCEService.class);
      serviceIntent.putExtra(HCEService.HCE_SERVICE_NDEF_EXCHANGE_OBJ, this.mNdefMessage);
      serviceIntent.putExtra(HCEService.HCE_SERVICE_MESSENGER_EXCHANGE_OBJ, this.mMessenger);
      requireActivity().startService(serviceIntent);
    } catch (Exception e) {
      AndroidUtils.showToast(requireContext(), "Starting HCE-Service failed!", true);
    }
  }

  /**
   * Exceptions are swallowed, for example requireContext throwing when the fragment is not
   * attached.
   */
  private void stopHCEService() {
    try {
      Intent serviceIntent = new Intent(requireContext(), HCEService.class);
      requireActivity().stopService(serviceIntent);
    } catch (Exception e) {
      // Ignore failures when stopping the service
    }
  }

  /**
   * Stops the service, then starts it again, so it starts with the current mNdefMessage and
   * mMessenger extras.
   */
  private void resetHCEService() {
    // Stop HCE-Service
    this.stopHCEService();

    // Start HCE-Service
    this.startHCEService();
  }

  // Common Functionality
  public void clickedImportContact() {
    // Reset per click, so the rationale dialog can appear once in this attempt.
    this.contactPermissionDialogShown = false;

    // Check for permission to read contacts
    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS)
        != PackageManager.PERMISSION_GRANTED) {
      // Check if we should show permission-dialog
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          requireActivity(), Manifest.permission.READ_CONTACTS)) {
        // We should show permission-dialog
        showDialogForContactPermission();
      } else {
        // Directly launch request for permission
        mContactPermissionLauncher.launch(Manifest.permission.READ_CONTACTS);
      }
    } else {
      // Permission already granted, so the picker opens straight away.
      openContactList();
    }
  }

  /**
   * The flag stays set after OK or Cancel until the next click on the import button.
   */
  private void showDialogForContactPermission() {
    // If we are waiting for the user to respond to the permission dialog, don't show it again
    if (this.contactPermissionDialogShown) {
      return;
    }
    this.contactPermissionDialogShown = true;

    // Create and show AlertDialog
    new AlertDialog.Builder(requireContext())
        .setMessage(requireContext().getString(R.string.contact_permission_warning))
        .setPositiveButton(
            android.R.string.ok,
            (dialogInterface, i) ->
                mContactPermissionLauncher.launch(android.Manifest.permission.READ_CONTACTS))
        .setNegativeButton(android.R.string.cancel, null)
        .create()
        .show();
  }

  /**
   * ACTION_PICK on the contacts URI returns a contact URI, which the import launcher passes to
   * contactPicked.
   */
  private void openContactList() {
    // Create intent for importing contact
    Intent contactPickerIntent =
        new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

    // Launch intent
    mImportContactsLauncher.launch(contactPickerIntent);
  }

  // NFC-Specific
  public void clickedSetNDEF() {
    ((MainActivity) getActivity()).hideKeyboard(getView());

    // Kept, so input that builds no message leaves the last valid one in place.
    NdefMessage lastNdefMessage = this.mNdefMessage;

    // Reset current NdefMessage
    this.mNdefMessage = null;

    // Each case either sets mNdefMessage or leaves it null. Null means nothing usable was entered,
    // which triggers the restore at the end.
    switch (this.mActiveNdefType) {
      case RB_NDEF_TYPE_URL:
        // With the default URL selected, the prebuilt default message is reused instead of being
        // rebuilt.
        if (this.mActiveURLType == RB_URL_TYPE_CUSTOM) {
          // Custom URL
          String customUrlEntered = this.mETCustomURL.getText().toString();
          // An empty field builds nothing and shows no toast. For example, clearing the field and
          // pressing the button leaves the running service and mNdefMessage unchanged.
          if (customUrlEntered.length() != 0) {
            try {
              // If creating the URI record throws, a toast is shown and mNdefMessage stays null,
              // so the last message is restored.
              this.mNdefMessage = new NdefMessage(NdefRecord.createUri(customUrlEntered));
            } catch (Exception e) {
              AndroidUtils.showToast(this.mHCEContext, "Invalid URI-Format detected!", true);
            }
          }
        } else {
          // Default URL
          this.mNdefMessage = this.mDefaultNdefMessage;
        }
        break;

      case RB_NDEF_TYPE_VCARD:
        // Both values are set only by a contactPicked run that found a number.
        if (this.mContactName != null && this.mContactNumber != null) {
          try {
            // vCard 2.1 text. The "N:;" prefix leaves the family-name component empty and puts the
            // whole display name in the given-name component.
            String vcardMsg =
                "BEGIN:VCARD\n"
                    + "VERSION:2.1\n"
                    + "N:;"
                    + this.mContactName
                    + "\n"
                    + "TEL;HOME: "
                    + this.mContactNumber
                    + "\n"
                    + "END:VCARD";
            // A MIME media record of type text/x-vcard with an empty id and the vCard as UTF-8
            // payload.
            this.mNdefMessage =
                new NdefMessage(
                    new NdefRecord(
                        NdefRecord.TNF_MIME_MEDIA,
                        "text/x-vcard".getBytes(),
                        new byte[0],
                        vcardMsg.getBytes(StandardCharsets.UTF_8)));
          } catch (Exception e) {
            AndroidUtils.showToast(
                this.mHCEContext, "Invalid MIME-content \"text/x-vcard\" detected!", true);
          }
        } else {
          AndroidUtils.showToast(this.mHCEContext, "Invalid Contact-Data detected!", true);
        }

        break;

      case RB_NDEF_TYPE_TEXT:
        String textEntered = this.mETText.getText().toString();
        // As with the custom URL, empty text builds nothing and keeps the previous message
        // silently.
        if (textEntered.length() != 0) {
          try {
            // A well-known Text record with language tag "en-US" and the entered text.
            this.mNdefMessage =
                new NdefMessage(NdefRecord.createTextRecord("en-US", textEntered));
          } catch (Exception e) {
            AndroidUtils.showToast(this.mHCEContext, "Invalid URI-Format detected!", true);
          }
        }

        break;
    }

    // Restart and confirm only when a message was built. Otherwise the running service keeps its
    // previous message, and so does mNdefMessage.
    if (this.mNdefMessage != null) {
      // Start new HCE-Service
      resetHCEService();

      // Shown only after a message was built and the service restarted.
      AndroidUtils.showToast(this.mHCEContext, "NDEF Message set successfully!", true);
    } else {
      // Puts the previous message back, so mNdefMessage is never left null for a later restart.
      this.mNdefMessage = lastNdefMessage;
    }
  }

  /**
   * This tab emulates a tag instead of reading one, so incoming tag events are ignored.
   */
  @Override
  public void processNfcEvent(Bundle bundleData) {
    // Do nothing here
  }

  // Handle messages from HCE-Service
  private static class IncomingHandler extends Handler {
    /**
     * The Messenger handed to the service holds this handler, and the weak reference keeps that
     * path from holding the fragment in memory.
     */
    private WeakReference<TabFragmentHCE> fragment;

    public IncomingHandler(TabFragmentHCE fragment) {
      // Handle messages on the main thread
      super(Looper.getMainLooper());
      // Built on the main Looper, so handleMessage runs on the UI thread and may touch mTVLog
      // directly.
      this.fragment = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      TabFragmentHCE frag = this.fragment.get();
      // Reports that arrive after the fragment has been garbage-collected are dropped.
      if (frag == null) return;

      Bundle data = msg.getData();
      // The service sends its report string under the same key used for the Messenger extra.
      String hceData = (String) data.get(HCEService.HCE_SERVICE_MESSENGER_EXCHANGE_OBJ);

      // Each selection report replaces the whole log with a fresh header. For example, on the
      // third selection the log becomes "Number of Listen-Mode Activations = 3", a blank line,
      // then this report, and earlier reports are dropped.
      if (hceData.contains("NDEF Application Selected!")) {
        frag.mListenTagCounter++;
        frag.logText = "Number of Listen-Mode Activations = " + frag.mListenTagCounter + "\n\n";
      }
      frag.logText += hceData;
      // Runs on the main thread (see the constructor), so updating the view here is allowed.
      frag.mTVLog.setText(frag.logText);
    }
  }
}
