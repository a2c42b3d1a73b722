/*
 * Wires the game center into the service lifecycle and the transfer manager. init reads testMode
 * from the "MRGSGameCenter" sub-bundle, creates MRGSGameCenter with it and registers for the
 * matching action, "iuas_test_gamecenter" or "iuas_get_gamecenter". Each activity start asks the
 * data provider to load data. The transfer callbacks hand the parsed response map back to that
 * provider, or tell it that loading failed.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mrgservice.gc.MRGSGameCenter;

class MRGSGameCenterModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    private MRGSGameCenter gameCenter;

    @Override
    public String getName() {
        return "MRGSGameCenterModule";
    }

    @Override
    public String getVersion() {
        return MRGSGameCenterVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild() {
        return MRGSGameCenterVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService service, Bundle optionsParams, Bundle params) {
        MRGSIntegrationCheck.getInstance().gameCenterEnabled();

        boolean useTestServer = isTestMode(params);
        gameCenter = new MRGSGameCenter(MRGService.getAppContext(), useTestServer);

        String gameCenterAction = useTestServer ? "iuas_test_gamecenter" : "iuas_get_gamecenter";
        service.registerTransferManagerDelegate(gameCenterAction, this);
        return true;
    }

    /**
     * Every missing level yields false, namely null params, no "MRGSGameCenter" bundle or no
     * "testMode" key, so the non-test action is the default.
     */
    private boolean isTestMode(Bundle params) {
        if (params == null) {
            return false;
        }

        Bundle gameCenterBundle = params.getBundle("MRGSGameCenter");
        if (gameCenterBundle == null) {
            return false;
        }

        return gameCenterBundle.getBoolean("testMode", false);
    }

    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onAppStop(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
        // Requires init to have run first, because gameCenter is only assigned there.
        gameCenter.getDataProvider().loadData(false);
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void uploadFinished(String response, MRGSMap sendData) {
        MRGSMap map = MRGSJson.mapWithString(response);
        if (map == null) {
            return;
        }

        // Only a "response" value that is itself a map is forwarded; any other shape is ignored
        // and no error is reported.
        if (map.containsKey("response") && gameCenter != null && map.get("response") instanceof MRGSMap ) {
            MRGSMap data = (MRGSMap)map.get("response");
            gameCenter.getDataProvider().proceedData(data);
        }
    }

    @Override
    public void uploadFailed(MRGSMap response, String errorMsg, MRGSMap sendData) {
        MRGSLog.error("MRGSGameCenterModule.uploadFailed error = " + errorMsg);
        if (null != gameCenter) {
            gameCenter.getDataProvider().dataLoadingError();
        }
    }
}
