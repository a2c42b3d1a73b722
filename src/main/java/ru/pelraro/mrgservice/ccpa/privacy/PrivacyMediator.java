/*
 * Records whether external SDKs may share the user's data and logs each choice. The allow and
 * prevent calls both go through one static setter, so the choice is shared by every
 * PrivacyMediator instance for the life of the process. getShareData reads the latest choice, or
 * null if none has been made.
 */
package ru.pelraro.mrgservice.ccpa.privacy;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGSLog;

/**
 * Tells the external SDKs whether the user's data may be shared. No external SDK is linked in this
 * app, so the choice is only kept (for the process, as the SDKs' own settings would be) and logged.
 */
public final class PrivacyMediator {

    @Nullable
    private static volatile Boolean shareData;

    public PrivacyMediator(@NonNull Activity activity) {
    }

    public void preventShareData() {
        tell(false);
    }

    public void allowShareData() {
        tell(true);
    }

    /** What the external SDKs were last told: true share, false don't, null nothing yet. */
    @Nullable
    public static Boolean getShareData() {
        return shareData;
    }

    private static void tell(boolean share) {
        // Stored before logging, so the log line never reports a choice that getShareData would
        // not return.
        shareData = share;
        MRGSLog.vp("PrivacyMediator external SDKs: " + (share ? "data sharing allowed" : "data sharing prevented"));
    }
}
