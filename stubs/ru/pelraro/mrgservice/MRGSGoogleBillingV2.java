/*
 * Stand-in for the Google store billing backend, a service that is not rebuilt here: it answers
 * unpaid (see StoreBillingStandIn).
 */
package ru.pelraro.mrgservice;

final class MRGSGoogleBillingV2 extends StoreBillingStandIn {

    private static final MRGSGoogleBillingV2 INSTANCE = new MRGSGoogleBillingV2();

    static MRGSGoogleBillingV2 instance() {
        return INSTANCE;
    }

    @Override
    public String getBillingName() {
        return "google";
    }
}
