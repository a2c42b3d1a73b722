/*
 * Gives MRGSModule implementations empty defaults for start, stop, app start and app stop, so a
 * subclass overrides only the lifecycle events it handles.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;

/** A module that leaves the activity events it does not need empty. */
abstract class MRGSAdapterModule implements MRGSModule {

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onAppStop(Activity activity) {
    }
}
