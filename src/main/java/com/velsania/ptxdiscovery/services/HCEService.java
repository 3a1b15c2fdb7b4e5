/*
 * Emulates an NFC Forum Type 4 tag that serves one NDEF message through Android host card
 * emulation. onStartCommand builds a capability container (CC) buffer from CC_FILE_TEMPLATE and an
 * NDEF file buffer from the NdefMessage in the start intent, and takes a Messenger for log text.
 * The platform passes each command APDU to processCommandApdu, which logs it, gets the reply from
 * processLocalAPDU and logs that too. processLocalAPDU keeps state across calls: a SELECT by name
 * of the NDEF application sets mIsSelected, and a later SELECT by file ID points mActiveFile at
 * one of the two buffers. READ BINARY and UPDATE BINARY then act on that buffer at the offset
 * given in P1-P2.
 */
package com.velsania.ptxdiscovery.services;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.velsania.ptxdiscovery.utils.JCUtil;
import com.velsania.ptxdiscovery.utils.StringUtils;

public class HCEService extends HostApduService
{
    public static final String TAG = "HCEService";

    /**
     * Key for two things: the Messenger extra read in onStartCommand, and the log string put in
     * each Message Bundle by sendLog.
     */
    public static final String HCE_SERVICE_MESSENGER_EXCHANGE_OBJ = "HCE_SERVICE_MESSENGER_EXCHANGE_OBJ";

    /**
     * Key of the NdefMessage extra that onStartCommand turns into the NDEF file.
     */
    public static final String HCE_SERVICE_NDEF_EXCHANGE_OBJ = "HCE_SERVICE_NDEF_EXCHANGE_OBJ";

    /**
     * P1 values that processLocalAPDU accepts for SELECT; any other P1 gets 6A86.
     */
    private static final byte SELECT_OPTION_P1_BY_FILEID = (byte) 0x00;
    private static final byte SELECT_OPTION_P1_BY_NAME   = (byte) 0x04;

    private static final byte INS_SELECT = (byte) 0xA4;
    private static final byte INS_READ_BINARY = (byte) 0xB0;
    private static final byte INS_UPDATE_BINARY = (byte) 0xD6;

    private static final byte CC_FILE_T4T_VNO = (byte) 0x20;      // Mapping Version 2.0
    private static final byte CC_FILE_T4T_MLE = (byte) 0x40;      // Read  MLe = 0x0040
    private static final byte CC_FILE_T4T_MLC = (byte) 0x40;      // Write MLc = 0x0040

    /**
     * SELECT by file ID needs P2 0x0C and SELECT by name needs P2 0x00; any other P2 gets 6A86.
     */
    private static final byte SELECT_OPTION_P2_FILEID_FIRST_ONLY_OCC = (byte) 0x0C;
    private static final byte SELECT_OPTION_P2_NAME_FIRST_ONLY_OCC   = (byte) 0x00;

    /**
     * Length of the NDEF file buffer, also written into the CC as the maximum file size: 8192 =
     * 0x2000, stored as bytes 0x20 0x00.
     */
    private static final short NDEF_TLV_FILE_SIZE = 8192;

    private static final byte NDEF_TLV_TAG = (byte) 0x04;
    /**
     * The TLV length of 6 covers the file ID (2 bytes), the maximum size (2) and the read and
     * write access bytes (2).
     */
    private static final byte NDEF_TLV_LENGTH = (byte) 0x06;
    private static final byte NDEF_TLV_READ_ACCESS = (byte) 0x00;
    private static final byte NDEF_TLV_WRITE_ACCESS = (byte) 0x00;

    /**
     * Parsed from hex once, when the class loads; SELECT compares the command data against these
     * arrays.
     */
    public static final byte[] NDEF_APPLICATION_AID = StringUtils.stringOfHexTobytes("D2760000850101");
    public static final byte[] CC_FILE_ID = StringUtils.stringOfHexTobytes("E103");
    public static final byte[] NDEF_FILE_ID = StringUtils.stringOfHexTobytes("E104");

    /**
     * The byte counts add up to 2+1+2+2+1+1+2+2+2 = 15, which matches the CCLEN value 0x000F in
     * the first two bytes.
     */
    private static final byte[] CC_FILE_TEMPLATE =
    {
            0x00, 0x0F,                             // CCLEN => Length             / 2 Bytes
            CC_FILE_T4T_VNO,                        // Mapping Version             / 1 Byte
            0x00, CC_FILE_T4T_MLE,                  // MLe[2 Bytes], MLc[2 Bytes]  / Total 4 Bytes
            0x00, CC_FILE_T4T_MLC,

            NDEF_TLV_TAG,                           // Tag Field TLV Block (NDEF)  / 1 Byte
            NDEF_TLV_LENGTH,                        // Tag Field Length            / 1 Byte
            NDEF_FILE_ID[0], NDEF_FILE_ID[1],       // NDEF File ID                / 2 Bytes
            (byte)((NDEF_TLV_FILE_SIZE & 0xFF00) >> 8), (byte)(NDEF_TLV_FILE_SIZE & 0x00FF),  // Max File Size
            NDEF_TLV_READ_ACCESS, NDEF_TLV_WRITE_ACCESS                                       // Read/Write Access
    };

    /**
     * Set only in onStartCommand; until then sendLog fails inside its own catch and nothing is
     * logged.
     */
    private Messenger mMessenger;
    private NdefMessage mNdefMessage;
    /**
     * Points to mCCFile, to mNDEFFile or to null, never to a copy, so writes reach the NDEF buffer
     * and the identity check in UPDATE BINARY works.
     */
    private byte[] mActiveFile;
    private byte[] mCCFile;
    private byte[] mNDEFFile;
    /**
     * Set by a matching application SELECT and cleared in onStartCommand; file SELECT, READ and
     * UPDATE are refused while it is false.
     */
    private boolean mIsSelected;

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras)
    {
        // This check only drives the log line. Just the first six AID bytes are compared here; the
        // selection state changes in processLocalAPDU, which also answers a too short command.
        if (commandApdu.length > 1 && commandApdu[1] == INS_SELECT)
        {
            // Requiring 11 bytes keeps indexes 5 to 10 inside the array.
            if (commandApdu.length >= 11
                    && commandApdu[5] == (byte)0xD2 && commandApdu[6] == (byte)0x76 && commandApdu[7] == (byte)0x00
                    && commandApdu[8] == (byte)0x00 && commandApdu[9] == (byte)0x85 && commandApdu[10] == (byte)0x01)
            {
                Log.d(TAG, "NDEF Application Selected");
                sendLog("NDEF Application Selected!\n\n");
            }
        }

        Log.d(TAG, "C-APDU: " + StringUtils.byteArrayToString(commandApdu, null));
        sendLog("C-APDU\n" + StringUtils.byteArrayToBlock(commandApdu, 8, false, 0, false) + "\n");

        // process command APDU
        byte[] responseApdu = processLocalAPDU(commandApdu);

        // An empty command makes processLocalAPDU throw, so that exception leaves this method
        // before anything is logged or returned.
        Log.d(TAG, "R-APDU: " + StringUtils.byteArrayToString(responseApdu, null));
        sendLog("R-APDU\n" + StringUtils.byteArrayToBlock(responseApdu, 8, false, 0, false) + "\n");

        return responseApdu;
    }

    /**
     * Wraps the text in a Bundle under the shared key and sends it to the Messenger. Any
     * exception, including a null messenger, is swallowed, so logging cannot change the APDU
     * reply.
     */
    private void sendLog(final String message)
    {
        try
        {
            Message msg = Message.obtain();

            Bundle data = new Bundle();
            data.putString(HCE_SERVICE_MESSENGER_EXCHANGE_OBJ, message);
            msg.setData(data);

            mMessenger.send(msg);
        }
        catch(Exception ex)
        {
            // Do nothing..
            // Deliver failed => So what just do not log...
        }
    }

    /**
     * Works out the reply from the command bytes and the selection state. Each reply ends in a
     * two-byte status word; READ BINARY puts the file data before 9000.
     */
    private byte[] processLocalAPDU(final byte[] rxData)
    {
        // A null or empty command throws instead of getting a status word.
        if(rxData == null)
            throw new NullPointerException("Error - Null-Pointer detected! => \"rxData\"");

        if(rxData.length <= 0)
            throw new ArrayIndexOutOfBoundsException("Error - Invalid Length detected! => \"rxData.length\"");

        // Fewer than 4 bytes cannot hold CLA, INS, P1 and P2.
        if(rxData.length < 4)
        {
            // "WRONG_LENGTH";
            return shortToByteArray((short) 0x6700);
        }

        // Only class byte 0x00 is accepted.
        if(rxData[0] != 0)
        {
            // "CLASS_NOT_SUPPORTED";
            return shortToByteArray((short) 0x6E00);
        }

        byte p1 = rxData[2];
        byte p2 = rxData[3];

        byte ins = rxData[1];

        switch(ins)
        {
            case INS_SELECT:
                // SELECT needs at least the Lc byte and one data byte.
                if (rxData.length < 6) 
                {
                    // "WRONG_LENGTH";
                    return shortToByteArray((short) 0x6700);
                }

                switch(p1)
                {
                    case SELECT_OPTION_P1_BY_NAME:

                        if(p2 != SELECT_OPTION_P2_NAME_FIRST_ONLY_OCC)
                        {
                            // "INCORRECT_P1_P2";
                            return shortToByteArray((short) 0x6A86);
                        }

                        try
                        {
                            // Lc is not checked. The 7 AID bytes are compared from index 5, so a
                            // trailing Le is allowed: 00 A4 04 00 07 D2 76 00 00 85 01 01 00
                            // matches and gets 9000. Too few bytes make arrayCompare throw, and
                            // the catch below turns that into 6A82.
                            if (JCUtil.arrayCompare(rxData, (short)5, NDEF_APPLICATION_AID, (short)0, (short) NDEF_APPLICATION_AID.length) == 0)
                            {
                                // Clears any earlier file choice, so a READ after a new
                                // application SELECT gets 6986 until a file is selected.
                                mActiveFile = null;
                                mIsSelected = true;

                                return shortToByteArray((short) 0x9000);
                            }
                            else
                            {
                                // "FILE_OR_APPLICATION_NOT_FOUND";
                                return shortToByteArray((short) 0x6A82);
                            }
                        }
                        catch (Exception ex)
                        {
                            // "FILE_OR_APPLICATION_NOT_FOUND";
                            return shortToByteArray((short) 0x6A82);
                        }

                    case SELECT_OPTION_P1_BY_FILEID :

                        // A file ID is looked up only after the NDEF application is selected;
                        // otherwise the reply is 6A82.
                        if (mIsSelected)
                        {
                            if(p2 != SELECT_OPTION_P2_FILEID_FIRST_ONLY_OCC)
                            {
                                // "INCORRECT_P1_P2";
                                return shortToByteArray((short) 0x6A86);
                            }

                            // Lc must be 2, since a file ID is two bytes, and both bytes must follow.
                            if(rxData[4] != 2 || rxData.length < 7)
                            {
                                // "FILE_OR_APPLICATION_NOT_FOUND";
                                return shortToByteArray((short) 0x6A82);
                            }

                            // For example, 00 A4 00 0C 02 E1 03 selects the CC buffer.
                            if (JCUtil.arrayCompare(rxData, (short)5, CC_FILE_ID, (short)0, (short) CC_FILE_ID.length) == 0)
                            {
                                mActiveFile = mCCFile;
                                return shortToByteArray((short) 0x9000);
                            }
                            else if (JCUtil.arrayCompare(rxData, (short)5, NDEF_FILE_ID, (short)0, (short) NDEF_FILE_ID.length) == 0)
                            {
                                mActiveFile = mNDEFFile;
                                return shortToByteArray((short) 0x9000);
                            }

                            // "FILE_OR_APPLICATION_NOT_FOUND";
                            return shortToByteArray((short) 0x6A82);
                        }

                        // "FILE_OR_APPLICATION_NOT_FOUND";
                        return shortToByteArray((short) 0x6A82);
                }

                // "INCORRECT_P1_P2";
                return shortToByteArray((short) 0x6A86);

            case INS_READ_BINARY:

                // READ needs both an application selection and a file selection.
                if (!mIsSelected || mActiveFile == null)
                {
                    // "COMMAND_NOT_ALLOWED";
                    return shortToByteArray((short) 0x6986);
                }

                // READ must be exactly CLA INS P1 P2 Le, with no data.
                if (rxData.length != 5)
                {
                    // "WRONG_LENGTH";
                    return shortToByteArray((short) 0x6700);
                }

                // P1-P2 is read as a signed short, so P1 0x80 or above gives a negative offset.
                // checkArray rejects it, and the catch returns 6986.
                short offset = JCUtil.getShort(rxData, (short)2);
                // Le is masked to 0..255. Le 0 copies no bytes and returns only 9000, not 256
                // bytes.
                int le = rxData[4] & 0xFF;

                try
                {
                    byte[] response = new byte[le + 2];

                    // The copy throws if offset + Le passes the end of the file. On the 15-byte
                    // CC, offset 0 with Le 0x0F works, but Le 0x10 gets 6986.
                    JCUtil.arrayCopy(mActiveFile, offset, response, (short)0, (short) le);
                    JCUtil.setShort(response, (short) le, (short) 0x9000);

                    return response;
                }
                catch (Exception ex)
                {
                    // "COMMAND_NOT_ALLOWED";
                    return shortToByteArray((short) 0x6986);
                }

            case INS_UPDATE_BINARY:

                if (!mIsSelected || mActiveFile == null)
                {
                    // "COMMAND_NOT_ALLOWED";
                    return shortToByteArray((short) 0x6986);
                }

                // UPDATE needs at least one data byte.
                if (rxData.length < 6)
                {
                    // "WRONG_LENGTH";
                    return shortToByteArray((short) 0x6700);
                }

                // Lc is a signed byte, so a value of 0x80 or more is negative and can never equal
                // the positive length below. This limits one UPDATE to 127 bytes.
                int lc = rxData[4];

                // Lc must match the data exactly, so no Le byte may follow the data.
                if (lc != (rxData.length - 5))
                {
                    // "WRONG_LENGTH";
                    return shortToByteArray((short) 0x6700);
                }

                // The CC buffer is read-only; this is an identity check on the array reference.
                if (mActiveFile == mCCFile)
                {
                    // "COMMAND_NOT_ALLOWED";
                    return shortToByteArray((short) 0x6986);
                }

                short noff = JCUtil.getShort(rxData, (short)2);

                try
                {
                    // checkArray runs before the copy, so an out-of-range write changes nothing
                    // and returns 6986. The first two bytes of the NDEF file are the message
                    // length, so writing 00 00 at offset 0 empties the message.
                    JCUtil.arrayCopy(rxData, (short)5, mActiveFile, noff, (short) lc);
                    return shortToByteArray((short) 0x9000);
                }
                catch (Exception ex)
                {
                    // "COMMAND_NOT_ALLOWED";
                    return shortToByteArray((short) 0x6986);
                }

            default:

                // "INSTRUCTION_CODE_NOT_SUPPORTED_OR_INVALID";
                return shortToByteArray((short) 0x6D00);
        }
    }

    /**
     * Only logs the cause; the selection state and both buffers stay as they were.
     */
    @Override
    public void onDeactivated(int reason)
    {
        Log.d(TAG, "Deactivated" + ((reason == DEACTIVATION_LINK_LOSS) ? ": link loss" : ""));

        if (reason == DEACTIVATION_LINK_LOSS)
        {
            sendLog("Device Deactivated; Reason = Link-Loss\n\n");
        }
        else
        {
            sendLog("Device Deactivated; Reason = Deactivated by Remote Reader\n\n");
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Resets the selection state and rebuilds both buffers from the intent's extras.
     * START_NOT_STICKY means the system does not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand: " + intent);

        mIsSelected = false;
        mActiveFile = null;

        mCCFile = new byte[CC_FILE_TEMPLATE.length];
        // The template is copied, so the static array is never the buffer that readers see.
        JCUtil.arrayCopy(CC_FILE_TEMPLATE, (short)0, mCCFile, (short)0, (short) mCCFile.length);

        mMessenger = intent.getParcelableExtra(HCE_SERVICE_MESSENGER_EXCHANGE_OBJ);

        mNdefMessage = intent.getParcelableExtra(HCE_SERVICE_NDEF_EXCHANGE_OBJ);
        // If the NDEF extra is missing, mNdefMessage is null and this call throws.
        byte[] ndefByteStream = mNdefMessage.toByteArray();

        // Layout: a 2-byte big-endian length, then the message, then zeros. A 20-byte message
        // gives 00 14, then the message at bytes 2..21. A message longer than 8190 bytes makes
        // arrayCopy throw.
        mNDEFFile = new byte[NDEF_TLV_FILE_SIZE];
        JCUtil.arrayCopy(ndefByteStream, (short)0, mNDEFFile, (short)2, (short) ndefByteStream.length);
        JCUtil.setShort(mNDEFFile, (short) 0, (short) ndefByteStream.length);

        return HostApduService.START_NOT_STICKY;
    }

    /**
     * Status word to two big-endian bytes: 0x6A82 becomes {0x6A, 0x82}.
     */
    private byte[] shortToByteArray(final short value)
    {
        byte[] byteArray = new byte[2];
        JCUtil.setShort(byteArray, (short)0, value);
        return byteArray;
    }
}
