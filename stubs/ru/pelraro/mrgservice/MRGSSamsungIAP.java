/*
 * Stand-in for the Samsung store billing backend, a service that is not rebuilt here: it answers
 * unpaid (see StoreBillingStandIn) and keeps the operation mode it was initialised with.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

final class MRGSSamsungIAP extends StoreBillingStandIn {

    private static final MRGSSamsungIAP INSTANCE = new MRGSSamsungIAP();

    String operationMode;

    static MRGSSamsungIAP instance() {
        return INSTANCE;
    }

    void init(Context context, String operationMode) {
        this.operationMode = operationMode;
        init(context);
    }

    @Override
    public String getBillingName() {
        return "samsung";
    }
}
