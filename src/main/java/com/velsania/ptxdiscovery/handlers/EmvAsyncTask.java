package com.velsania.ptxdiscovery.handlers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velsania.ptxdiscovery.R;
import com.velsania.ptxdiscovery.components.NfcTag;
import com.velsania.ptxdiscovery.utils.AndroidUtils;
import com.velsania.ptxdiscovery.utils.NfcUtils;
import com.velsania.ptxdiscovery.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;

// AsyncTask container used to perform EMV transaction and format results
class EmvAsyncTask extends AsyncTask<Void, EMVExchangeParams, Boolean> {
	/**
	 * The same timeout applies to every APDU in both flows, including each loopback round trip.
	 */
	private static final int TRANSCEIVE_TIMEOUT_MS = 1000;
	// APDU status word for success (0x9000)
	private static final short SW_SUCCESS = (short) 0x9000;
	private WeakReference<Context> mContext;
	private NfcTag mNfcTag;
	private int mEmvAppType;

	public EmvAsyncTask(Context context, NfcTag tag, int appType) {
		// Save the external context on a weak reference to ensure we
		// don't cause a memory leak if the root Activity is destroyed
		mContext = new WeakReference<>(context);
		mNfcTag = tag;
		mEmvAppType = appType;
	}

	@Override
	protected void onPreExecute() { }

	@Override
	protected Boolean doInBackground(Void...voids) {
		// Stays false for any app type other than TA or LB, for a missing card and for a card that
		// is not EMV.
		boolean isEmvOK = false;

		// connect to the card
		if (mNfcTag.connect()) {

			// check if tag is EMV compatible
			byte[] apduSelectResponse = transceiveAPDU(
					NfcUtils.EMV_APDU_SELECT_PPSE, TRANSCEIVE_TIMEOUT_MS);
			if (NfcUtils.checkStatusWord(apduSelectResponse,
					SW_SUCCESS)) {
				// display message and start step #3 indicator
				publishUpdate(3, R.color.green_light,
						"\n- EMV-compatible Card detected!\n");

				// run EMV transaction or loopback
				String resultMsg = null;
				// Any other app type publishes no step 4 result.
				switch (mEmvAppType) {
					// EMV Transaction
					case TabFragmentMPOS.RB_EMV_APP_TYPE_TA:
						// The assignment is intended: it stores the outcome so that step 4 is
						// colored green or red.
						if (isEmvOK = processEmvTransaction())
							resultMsg = "\n- EMV Transaction OK!";
						else
							resultMsg = "EMV Transaction FAILED!\n";
						break;
					// EMV Loopback
					case TabFragmentMPOS.RB_EMV_APP_TYPE_LB:
						// Loopback starts from the PPSE select response already received.
						if (isEmvOK = processEmvLoopback(apduSelectResponse))
							resultMsg = "\n- EMV Loopback Test = PASS!";
						else
							resultMsg = "EMV Loopback Test = FAIL!\n";
						break;
					default:
						break;
				}
				if (resultMsg != null)
					publishUpdate(4, (isEmvOK ? R.color.green_light : R.color.red), resultMsg);

			} else
				// display message
				publishUpdate(3, R.color.red, "\n- Selected Card is not EMV-compatible!\n");

		} else {
			// display message and halt progress indicator
			publishUpdate(2, null, "\n- No Card present!\n");
		}

		// terminate connection
		mNfcTag.close();

		// Short delay before finishing
		SystemClock.sleep(500);

		// return exchange status
		return isEmvOK;
	}

	@Override
	protected void onProgressUpdate(EMVExchangeParams...params) {
		super.onProgressUpdate(params);
		// If the activity is gone, progress updates are dropped.
		Context context = mContext.get();
		if (context != null)
			processEmvExchangeParams(context, params[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		Context context = mContext.get();
		if (context != null) {
			// notify user
			AndroidUtils.showToast(context, "Please remove Card!", true);

			// reset values
			publishUpdate(2, null, null);
			publishUpdate(3, null, null);
			publishUpdate(4, null, null);
		}
	}

	/**
	 * Both directions are logged; a null or empty response adds no R-APDU entry.
	 */
	private byte[] transceiveAPDU(byte[] commandApdu, int timeout) {
		// publish sent APDU
		publishApduLog(true, commandApdu);
		// send and get response
		byte[] result = mNfcTag.transceiveAPDU(commandApdu, timeout);
		// publish received APDU
		publishApduLog(false, result);

		return result;
	}

	private void publishUpdate(Integer stepNumber, Integer stepColor, String logEntry) {
		EMVExchangeParams emvExchangeParams = new EMVExchangeParams();
		emvExchangeParams.StepNumber = stepNumber;
		emvExchangeParams.StepColor = stepColor;
		emvExchangeParams.LogEntry = logEntry;
		publishProgress(emvExchangeParams);
	}

	private void publishApduLog(boolean isCommand, byte[] apdu) {
		// A failed exchange that returns nothing leaves no empty log block.
		if (apdu == null || apdu.length == 0)
			return;

		// The formatter gets a copy, not the array the caller keeps using.
		apdu = apdu.clone();
		String logEntry = (isCommand ? "C-APDU:" : "R-APDU:");
		logEntry += "\n" + StringUtils.byteArrayToBlock(apdu, 8, false, 0, false);

		// publish log
		publishUpdate(null, null, logEntry);
	}

	/**
	 * Stops at the first response without status 0x9000; later commands are not sent.
	 */
	private boolean processEmvTransaction() {
		byte[] apduResponse;

		// Select EMV Application
		apduResponse = transceiveAPDU(NfcUtils.EMV_APDU_SELECT_EMV, TRANSCEIVE_TIMEOUT_MS);
		if (!NfcUtils.checkStatusWord(apduResponse, SW_SUCCESS))
			return false;

		// GPO (Get Processing Options)
		apduResponse = transceiveAPDU(NfcUtils.EMV_APDU_GET_PO, TRANSCEIVE_TIMEOUT_MS);
		if (!NfcUtils.checkStatusWord(apduResponse, SW_SUCCESS))
			return false;

		// Read Records
		apduResponse = transceiveAPDU(NfcUtils.EMV_APDU_READ_RECORD, TRANSCEIVE_TIMEOUT_MS);
		if (!NfcUtils.checkStatusWord(apduResponse, SW_SUCCESS))
			return false;

		// if we got here, EMV transaction flow was good
		return true;
	}

	/**
	 * Each response, minus its 2-byte status word, is sent back as the next command. The loop ends
	 * only on a non-0x9000 status or on a second byte of 0x70. It has no round limit.
	 */
	private boolean processEmvLoopback(byte[] apduResponse) {
		// apduResponse is already populated with result from SELECT_PPSE command
		apduResponse = apduResponse.clone();

		// initialize EMV loopback local vars
		boolean isEMVOK = false;
		boolean isExitCondition = false;
		byte[] commandApdu = null;

		// run an actual EMV-Loopback sequence
		while (!isExitCondition) {
			if (commandApdu == null)
				commandApdu = Arrays.copyOfRange(apduResponse, 0, apduResponse.length - 2);
			apduResponse = transceiveAPDU(commandApdu, TRANSCEIVE_TIMEOUT_MS);

			if (NfcUtils.checkStatusWord(apduResponse, SW_SUCCESS)) {
				// Responses under 6 bytes, such as a bare 2-byte status, restart from SELECT PPSE.
				// The length check also keeps the index 1 read in range.
				if (apduResponse.length < 6)
					commandApdu = NfcUtils.EMV_APDU_SELECT_PPSE;
				else if (apduResponse[1] == 0x70) {
					isEMVOK = true;
					isExitCondition = true;
				} else
					commandApdu = null;
			} else {
				isExitCondition = true;
				commandApdu = null;
			}
		}

		return isEMVOK;
	}

	// UI update routine used during processing EMV transaction results
	private void processEmvExchangeParams(Context context, EMVExchangeParams emvExchangeParams) {
		if (emvExchangeParams != null) {
			TextView txtStep2, txtStep3, txtStep4, txtPosLog;
			// The context must be a FragmentActivity whose layout holds these view ids.
			FragmentActivity activity = (FragmentActivity) context;
			txtStep2 = activity.findViewById(R.id.pos_emv_Step2);
			txtStep3 = activity.findViewById(R.id.pos_emv_Step3);
			txtStep4 = activity.findViewById(R.id.pos_emv_Step4);
			txtPosLog = activity.findViewById(R.id.pos_log);

			// update step indicator
			if (emvExchangeParams.StepNumber != null) {
				TextView txtView = null;
				// Step numbers other than 2, 3 and 4 leave every indicator unchanged.
				switch (emvExchangeParams.StepNumber) {
					case 2: txtView = txtStep2; break;
					case 3: txtView = txtStep3; break;
					case 4: txtView = txtStep4; break;
				}
				if (txtView != null) {
					if (emvExchangeParams.StepColor != null)
						txtView.setBackgroundColor(context.getResources()
								.getColor(emvExchangeParams.StepColor));
					else
						txtView.setBackground(context
								.getDrawable(R.drawable.textview_border));
				}
			}
			// update log entry
			if (emvExchangeParams.LogEntry != null)
				txtPosLog.append(emvExchangeParams.LogEntry + "\n");
		}
	}
}
