/*
 * Lazily creates one shared MyGamesBilling behind a double-checked lock.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

public abstract class MRGSMyGamesBilling extends MRGSBilling {

    static final String TAG = "MRGSMyGamesBilling";

    private static volatile MRGSMyGamesBilling instance;

    @NonNull
    public static MRGSMyGamesBilling getInstance() {
        // The volatile field is read once into a local on the fast path, and the recheck inside
        // the lock stops two threads from each creating an instance.
        MRGSMyGamesBilling localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyGamesBilling.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MyGamesBilling();
                }
            }
        }
        return localInstance;
    }

}
