/*
 * Sends all app logging through one fixed tag, with one function per level, so the lines can be
 * filtered together in logcat.
 */
package com.velnozo.tetriswallpaper.utils

import android.util.Log

/**
 * Writes the app's log lines to android.util.Log under one tag.
 */
object Ln {
    private const val TAG = "TetrisWallpaper"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }
}
