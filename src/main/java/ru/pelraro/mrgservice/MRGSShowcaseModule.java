/*
 * Connects the showcase singleton to app startup and to the transfer manager's campaign requests.
 * init fetches the shared MRGSShowcase, which must be an MRGSShowcaseImpl for the cast to succeed,
 * and registers for "iuas_check_campaign" and "iuas_test_campaign". The first app start after init
 * triggers a content load. Upload callbacks tagged as showcase requests pass the response map to
 * processContentCheck, or report failure through onRequestFailure.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.showcase.MRGSShowcase;
import ru.pelraro.mrgservice.showcase.MRGSShowcaseImpl;

class MRGSShowcaseModule extends MRGSAdapterModule implements MRGSTransferManager.MRGSTransferManagerDelegate {

    private MRGSShowcaseImpl showcase;
    /**
     * Guards against repeated loads, so content is loaded only on the first onAppStart that finds
     * an initialized showcase.
     */
    private boolean onAppStartCalled = false;

    @Override
    public String getName() {
        return "MRGSShowcaseModule";
    }

    @Override
    public String getVersion() {
        return MRGSShowcaseVersion.FRAMEWORK_VERSION;
    }

    @Override
    public String getBuild() {
        return MRGSShowcaseVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService service, Bundle optionsParams, Bundle params) {
        MRGSIntegrationCheck.getInstance().showcaseEnabled();

        showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();

        service.registerTransferManagerDelegate("iuas_check_campaign", this);
        service.registerTransferManagerDelegate("iuas_test_campaign", this);

        return true;
    }

    @Override
    public void onAppStart(Activity activity) {
        if (showcase != null && !onAppStartCalled) {
            showcase.loadContent(false);
            onAppStartCalled = true;
        }
    }

    @Override
    public void uploadFinished(String response, MRGSMap sendData) {
        if (!isShowcaseRequest(sendData)) {
            return;
        }

        MRGSMap map = MRGSJson.mapWithString(response);
        if (map == null || !map.containsKey("response")) {
            // A missing or unparsable body is treated as a failure and routed through
            // uploadFailed, which passes the same showcase check again.
            uploadFailed(null, "Response is null", sendData);
            return;
        }

        if (showcase != null) {
            // A "response" value that is not a map is ignored silently.
            Object data = map.get("response");
            if (data instanceof MRGSMap) {
                showcase.processContentCheck((MRGSMap) data);
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap udata, String errorMsg, MRGSMap sendData) {
        if (!isShowcaseRequest(sendData)) {
            return;
        }

        if (showcase != null){
            showcase.onRequestFailure(udata, errorMsg, sendData);
        }
    }

    /**
     * A request counts as a showcase request only if its send data carries a "showcase" entry
     * under SENDING_PARAMS; this filters callbacks for both registered actions.
     */
    private boolean isShowcaseRequest(@Nullable MRGSMap sendData) {
        return sendData != null && sendData.getFromPath(
                "SENDING_PARAMS", "showcase") != null;
    }
}
