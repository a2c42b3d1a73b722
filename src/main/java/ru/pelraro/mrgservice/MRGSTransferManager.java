/*
 * Public entry point that hands request maps to TransferManager's queue; answers come back through
 * the delegate interface.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

/**
 * Queues requests given as MRGSMaps on TransferManager's one queue. A request looks like
 * {"params": {"GET": {"action": "…", …}, "POST": {…}}, "SENDING_PARAMS": {…flags…}}: it goes to the
 * host's transfer URL for the action, and the whole map comes back to the delegate as sendData.
 */
public final class MRGSTransferManager {

    /** Gets the answers for the actions it is registered for (MRGService.registerTransferManagerDelegate). */
    public interface MRGSTransferManagerDelegate {

        /** The server's answer, JSON text {"action": …, "response": …, "errorText"?, "sq"?}. */
        void uploadFinished(String data, MRGSMap sendData);

        /** The request could not be sent or the server answered with an HTTP error. */
        void uploadFailed(MRGSMap udata, String error, MRGSMap sendData);
    }

    public static void addToSendingBuffer(@NonNull MRGSMap sendData) {
        // Queues the request at the back and triggers a send. The same map object, not a copy, is
        // what the delegate later receives as sendData.
        TransferManager.addSendData(sendData);
    }

    private MRGSTransferManager() {
    }
}
