package com.velsania.ptxdiscovery.handlers;

import android.os.Bundle;

/**
 * Interface definition for NFC handler.
 */
public interface INfcHandler {

    /**
     * Method used to notify the handler instance that NFC event was detected.
     * @param params NFC event data
     */
    void processNfcEvent(Bundle params);
}
