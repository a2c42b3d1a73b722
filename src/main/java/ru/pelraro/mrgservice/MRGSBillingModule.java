/*
 * Bridges the service's module lifecycle and network transfer callbacks to the billing singleton.
 * init registers this object as the transfer delegate for "BankCheckReceipt". It then lets
 * updateOptions create the MRGSBilling instance and updateSdkParams load Samsung settings. After
 * that it starts whichever store client matches the configured billing name. Activity start and
 * stop become billing resume and pause. Server answers and network failures for receipt checks
 * become requestSuccess or requestFail calls on that instance.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

class MRGSBillingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    private static final String TAG = "MRGSBilling";

    /**
     * Holds the Samsung store settings that updateSdkParams fills in; init then reads them to
     * decide whether to start the Samsung client and in which operation mode.
     */
    private MRGSSamsungSDK samsungBillingSdk = new MRGSSamsungSDK();

    public String getName(){
        return "MRGSBillingModule";
    }

    public String getVersion(){
        return MRGSBillingVersion.FRAMEWORK_VERSION;
    }

    public String getBuild(){
        return MRGSBillingVersion.FRAMEWORK_BUILD;
    }

    public String getVersionString() {
        return this.getVersion() + ":" + this.getBuild();
    }

    public boolean init(MRGService service, Bundle optionsParams, Bundle sdkParams){
        MRGSIntegrationCheck.getInstance().bankEnabled();
        service.registerTransferManagerDelegate("BankCheckReceipt", this);
        // The non-short-circuit & runs both updates even when the options are rejected, so Samsung
        // params are loaded before the store checks below; the result is true only if both
        // succeed.
        boolean callResult = (updateOptions(optionsParams)&updateSdkParams(sdkParams));

        if (MRGSBilling.getInstance().getBillingName().equals("google")){
            MRGSGoogleBillingV2.instance().init(MRGService.getAppContext());
        }

        if (MRGSBilling.getInstance().getBillingName().equals("samsung")) {
            if (samsungBillingSdk.isEnable())
                MRGSSamsungIAP.instance().init(MRGService.getAppContext(), samsungBillingSdk.getOperationMode());
        }

        if (MRGSBilling.getInstance().getBillingName().equals("huawei")){
            MRGSHuaweiBilling.instance().init(MRGService.getAppContext());
        }

        return callResult;
    }

    /**
     * Activity start and stop map to billing resume and pause, and do nothing until an MRGSBilling
     * instance exists.
     */
    public void onStart(Activity activity){
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.getInstance().onResume();
        }
    }

    public void onStop(Activity activity){
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.getInstance().onPause();
        }
    }

    public void onAppStart(Activity activity){
    }

    public void onAppStop(Activity activity){
    }

    /**
     * Creates the MRGSBilling singleton. useMyGamesBillingOnly wins and uses the name "unknown";
     * otherwise the "billing" value becomes the store name. A null or empty bundle, or one without
     * "billing", is logged as an integration problem and returns false without creating an
     * instance.
     */
    boolean updateOptions(final Bundle optionsParams){
        MRGSLog.function();

        if (optionsParams == null || optionsParams.isEmpty()) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "optionsParams is null or empty");
            MRGSLog.error(TAG + "optionsParams is null or empty");
            return false;
        }

        if (optionsParams.getBoolean("useMyGamesBillingOnly", false)) {
            MRGSBilling.createInstance("unknown", true);
            return true;
        }

        if (optionsParams.containsKey("billing")) {
            MRGSBilling.createInstance((String)(optionsParams.get("billing")), false);
            return true;
        } else {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "optionsParams does not contain a \"billing\" param");
            MRGSLog.error(TAG + "optionsParams does not contain a \"billing\" param");
            return false;
        }
    }

    boolean updateSdkParams(final Bundle sdkParams){
        MRGSLog.function();

        // Only the sub-bundle keyed by the Samsung SDK name is read, and each of its entries is
        // copied as a string param; if that sub-bundle is absent, nothing is set.
        Bundle samsungParams = sdkParams.getBundle(samsungBillingSdk.getSdkName());
        if (samsungParams != null)
            for (String key: samsungParams.keySet()){
                samsungBillingSdk.setParam(key, samsungParams.getString(key));
            }

        return true;
    }

    public void uploadFinished(final String data, final MRGSMap sendData){
        MRGSLog.v("MRGSBillingModule uploadFinished");

        MRGSMap map = MRGSJson.mapWithString(data);
        // Responses that are not JSON, or that carry no "action", are dropped.
        if ((map == null) || (map.valueForKey("action") == null)) return;

        if (MRGSBilling.isInstantiated()) {

            // PAYMENT_STAT_ONLY marks a request whose answer is not awaited. True skips handling,
            // while false or an absent flag sets slowAnswer; for example, a missing entry returns
            // null and so gives true.
            Object fastResult = sendData.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");

            boolean slowAnswer = false;
            if (fastResult != null)
                slowAnswer = !(Boolean)fastResult;
            else
                slowAnswer = true;

            if (slowAnswer) {
                Object errorText = map.valueForKey("errorText");
                Object sq = map.valueForKey("sq");

                if (errorText != null) {
                    String errorStr;
                    errorStr = errorText.toString();

                    // Server-reported errors map to code 5 with a "[SrvAns]" prefix; sq is passed
                    // back as a string when present and as an empty string otherwise.
                    MRGSBilling.getInstance().requestFail(5, "[SrvAns]" + errorStr, (sq != null ? sq.toString() : ""), sendData);
                } else {
                    MRGSBilling.getInstance().requestSuccess(map.valueForKey("response").toString(), (sq != null ? sq.toString() : ""), sendData);
                }
            }
        } else {
            MRGSLog.v("MRGSBillingModule no billing instance");
        }
    }

    /**
     * Reports a network failure as code 6 only when udata holds params.GET.action and billing
     * exists. The message is built from the action name and the error text, or "unknown" when the
     * error is null, and no sq is passed.
     */
    @Override
    public void uploadFailed(MRGSMap udata, String errorMessage, MRGSMap sendData) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + errorMessage);

        if (udata != null) {
            MRGSMap params = (MRGSMap) udata.valueForKey("params");
            if (params != null) {
                MRGSMap get = (MRGSMap) params.valueForKey("GET");
                if (get != null) {
                    String action = (String) get.valueForKey("action");

                    if (MRGSBilling.isInstantiated()) {
                        MRGSPayLog.log("uploadFailed", action + " - " + errorMessage);
                        if (errorMessage != null) {
                            MRGSBilling.getInstance().requestFail(6, "[NetProblem] " + action + " - " + errorMessage, null, sendData);
                        } else {
                            MRGSBilling.getInstance().requestFail(6, "[NetProblem] " + action + " - unknown", null, sendData);
                        }
                    }
                }
            }
        }
    }
}
