/*
 * Stand-in for the Huawei store billing backend, a service that is not rebuilt here: it answers
 * unpaid (see StoreBillingStandIn).
 */
package ru.pelraro.mrgservice;

final class MRGSHuaweiBilling extends StoreBillingStandIn {

    private static final MRGSHuaweiBilling INSTANCE = new MRGSHuaweiBilling();

    static MRGSHuaweiBilling instance() {
        return INSTANCE;
    }

    @Override
    public String getBillingName() {
        return "huawei";
    }
}
