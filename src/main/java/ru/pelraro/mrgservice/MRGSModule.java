/*
 * Contract for the parts that MRGService creates in start(). Each part gets init once, then
 * per-activity onStart and onStop calls and app-level onAppStart and onAppStop calls from
 * MRGService's lifecycle callbacks.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/** A part that MRGService creates, inits and tells of the activities' starts and stops. */
interface MRGSModule {

    /**
     * The name and getVersionString() are written into the start log line.
     */
    String getName();

    String getVersion();

    String getBuild();

    String getVersionString();

    /** Called once by the start with its options and params; false when set-up found a problem. */
    boolean init(MRGService service, Bundle optionsParams, Bundle params);

    /** An activity of the app started. */
    void onStart(Activity activity);

    void onStop(Activity activity);

    /** The app came to the foreground (its first started activity). */
    void onAppStart(Activity activity);

    /** The app went to the background (its last started activity stopped). */
    void onAppStop(Activity activity);
}
