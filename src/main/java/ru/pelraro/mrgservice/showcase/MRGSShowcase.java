package ru.pelraro.mrgservice.showcase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.MRGService;

/**
 * The showcase of the game's campaigns: its content is loaded by the showcase module, shown on the
 * showcase screen and reported to the listeners set here.
 */
public abstract class MRGSShowcase {

    public static final String TAG = "MRGSShowcase";

    private static MRGSShowcase instance;

    /**
     * The single showcase, made on first use with the app context that MRGService keeps.
     */
    @NonNull
    public static synchronized MRGSShowcase getInstance() {
        if (instance == null) {
            instance = new MRGSShowcaseImpl(MRGService.getAppContext());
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
