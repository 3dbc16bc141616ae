/*
 * Logs ad messages under one tag, and only in debug builds, so release builds drop them.
 */
package com.rennovo.client

import android.util.Log

internal object AdLog {
    private const val TAG = "NOID-AdMob"

    fun debug(message: String) {
        if (BuildConfig.DEBUG) Log.d(TAG, message)
    }

    fun warning(message: String) {
        if (BuildConfig.DEBUG) Log.w(TAG, message)
    }
}
