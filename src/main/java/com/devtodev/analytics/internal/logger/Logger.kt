/*
 * Every level logs under the tag Analytics. The throwable may be null, and Log then prints the
 * message alone.
 */
package com.devtodev.analytics.internal.logger

import android.util.Log

/**
 * The analytics log, printed through android.util.Log.
 */
object Logger {
    private const val TAG = "Analytics"

    fun debug(message: String, throwable: Throwable?) {
        Log.d(TAG, message, throwable)
    }

    fun info(message: String, throwable: Throwable?) {
        Log.i(TAG, message, throwable)
    }

    fun error(message: String, throwable: Throwable?) {
        Log.e(TAG, message, throwable)
    }
}
