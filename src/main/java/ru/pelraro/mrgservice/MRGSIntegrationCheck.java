/*
 * Singleton that records integration milestones by name in an insertion-ordered set. Each name is
 * logged at debug level only the first time it is marked, so repeated calls produce one log line.
 * Problems are not stored and are logged as errors on every call.
 */
package ru.pelraro.mrgservice;

import androidx.annotation.NonNull;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Logs which parts the game switched on and called (each once), and the set-up problems found, so
 * the integration can be checked from the log.
 */
public final class MRGSIntegrationCheck {

    private static final MRGSIntegrationCheck INSTANCE = new MRGSIntegrationCheck();

    private final Set<String> marks = new LinkedHashSet<>();

    @NonNull
    public static MRGSIntegrationCheck getInstance() {
        return INSTANCE;
    }

    public void bankEnabled() {
        mark("bankEnabled");
    }

    public void gameCenterEnabled() {
        mark("gameCenterEnabled");
    }

    public void showcaseEnabled() {
        mark("showcaseEnabled");
    }

    public void loadBankProductsCalled() {
        mark("loadBankProductsCalled");
    }

    public void bankBuyProductCalled() {
        mark("bankBuyProductCalled");
    }

    public void showcaseLoadContentCalled() {
        mark("showcaseLoadContentCalled");
    }

    public void showcaseShowContentCalled() {
        mark("showcaseShowContentCalled");
    }

    /**
     * There is no deduplication here: each call writes one error line with its tag.
     */
    public void addProblems(String tag, String problem) {
        MRGSLog.error("MRGSIntegrationCheck " + tag + ": " + problem);
    }

    /**
     * Synchronized because the set is shared across threads; Set.add returns false for a duplicate
     * name, which suppresses the repeated log line.
     */
    private synchronized void mark(String name) {
        if (marks.add(name)) {
            MRGSLog.d("MRGSIntegrationCheck " + name);
        }
    }
}
