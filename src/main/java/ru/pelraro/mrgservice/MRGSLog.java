/*
 * Static wrappers over android.util.Log that write every line under one tag. String.valueOf turns
 * a null message into "null", so Log never receives a null string.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

/** The game-services log (tag "MRGService"). */
public final class MRGSLog {

    private static final String TAG = "MRGService";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void v(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    /** Verbose lines that are shown to the game's developer. */
    public static void vp(String message) {
        // Written at info level, one step above debug and verbose.
        Log.i(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, String.valueOf(message), error);
    }

    /** Logs the calling method's name. */
    public static void function() {
        function(false);
    }

    /** Logs the calling method's name, as an error when asked. */
    public static void function(boolean asError) {
        String caller = "?";
        // Walks a fresh stack trace from the innermost frame and takes the first frame outside
        // MRGSLog. This skips both function overloads and names the caller as Class#method; "?"
        // remains only if every frame belongs to MRGSLog.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(MRGSLog.class.getName())) {
                caller = element.getClassName() + "#" + element.getMethodName();
                break;
            }
        }
        if (asError) {
            error(caller);
        } else {
            d(caller);
        }
    }

    private MRGSLog() {
    }
}
