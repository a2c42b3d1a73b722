/*
 * Gives access to the campaign showcase through a singleton bound to MRGService's app context.
 * Callers set the new-content and show listeners, check canShowContent, then call showContent. The
 * clear methods drop the loaded data or the cached files. The work itself is done by
 * MRGSShowcaseImpl.
 */
package ru.pelraro.mrgservice.showcase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGService;

/**
 * The showcase of the game's campaigns: its content is loaded by the showcase module, shown on the
 * showcase screen and reported to the listeners set here.
 */
public abstract class MRGSShowcase {

    public static final String TAG = "MRGSShowcase";

    /**
     * Guarded by the class lock through the synchronized getInstance, together with the context it
     * was made for.
     */
    private static MRGSShowcase instance;
    private static Context instanceContext;

    /**
     * The single showcase of the started app, made on first use with the app context that
     * MRGService keeps (a start for another app context gets a new one).
     */
    @NonNull
    public static synchronized MRGSShowcase getInstance() {
        Context context = MRGService.getAppContext();
        // Compares contexts by identity. When the app context changes, a fresh MRGSShowcaseImpl
        // replaces the old one, and listeners set on the old one are not carried over.
        if (instance == null || instanceContext != context) {
            instance = new MRGSShowcaseImpl(context);
            instanceContext = context;
        }
        return instance;
    }

    public abstract void setNewContentListener(@Nullable OnNewContentListener listener);

    public abstract void setShowListener(@Nullable OnShowListener listener);

    public abstract boolean canShowContent();

    public abstract void showContent();

    public abstract void clearLoadedData();

    public abstract void clearCache();

    public interface OnNewContentListener {
        /** Called with the number of campaign recipients not yet shown. */
        void onNewContent(int count);
    }

    public interface OnShowListener {
        /** Called when the showcase screen has closed. */
        void onShowFinished();
    }
}
