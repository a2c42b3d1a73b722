/*
 * Loads the game center data from the game-services server and keeps the latest answer. The
 * constructor picks the test or live action and records itself as the instance returned by
 * getInstance. The DataProvider queues a request through MRGSTransferManager. The answer arrives
 * later through proceedData, or a failure through dataLoadingError, and getData returns whatever
 * was stored last. The DataProvider's methods share one lock, so loading, storing and reading
 * never interleave.
 */
package ru.pelraro.mrgservice.gc;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;

/**
 * The game center. Its data provider asks the game-services server for the game center data under
 * the test or the live action (the one MRGSGameCenterModule registers for the answers) and keeps
 * what the answer brings.
 */
public final class MRGSGameCenter {

    private static final String ACTION_TEST = "iuas_test_gamecenter";
    private static final String ACTION_LIVE = "iuas_get_gamecenter";

    @Nullable
    private static volatile MRGSGameCenter instance;

    private final DataProvider dataProvider;

    public MRGSGameCenter(@NonNull Context context, boolean useTestServer) {
        dataProvider = new DataProvider(useTestServer ? ACTION_TEST : ACTION_LIVE);
        // Each construction replaces the static instance, so getInstance returns the most recently
        // constructed game center.
        instance = this;
    }

    /** The game center that MRGService's start made; null before the start. */
    @Nullable
    public static MRGSGameCenter getInstance() {
        return instance;
    }

    @NonNull
    public DataProvider getDataProvider() {
        return dataProvider;
    }

    /** Loads the game center data and keeps the last data that came. */
    public static final class DataProvider {

        private final String action;
        /**
         * Null until the first proceedData; a failed load never clears it.
         */
        @Nullable
        private MRGSMap data;

        DataProvider(String action) {
            this.action = action;
        }

        /** Queues the request, unless data is kept and force is false. */
        public synchronized void loadData(boolean force) {
            if (data != null && !force) {
                return;
            }
            // Builds the nested map {"params": {"GET": {"action": action}}} and hands it to the
            // transfer manager's sending buffer; the answer comes back through proceedData rather
            // than as a return value.
            MRGSMap get = new MRGSMap();
            get.put("action", action);
            MRGSMap params = new MRGSMap();
            params.put("GET", get);
            MRGSMap sendData = new MRGSMap();
            sendData.put("params", params);
            MRGSTransferManager.addToSendingBuffer(sendData);
        }

        public synchronized void proceedData(@NonNull MRGSMap data) {
            this.data = data;
            MRGSLog.v("MRGSGameCenter data loaded: " + data.asJsonString());
        }

        /** The request failed: the kept data stays. */
        public synchronized void dataLoadingError() {
            MRGSLog.error("MRGSGameCenter data loading failed");
        }

        @Nullable
        public synchronized MRGSMap getData() {
            return data;
        }
    }
}
