/*
 * Darkens colours by scaling each RGB channel with integer arithmetic.
 */
package com.velnozo.tetriswallpaper.utils

import android.graphics.Color

object ColorUtils {

    /**
     * Darkens each RGB channel toward black by the given percent and keeps the alpha, so shade 50
     * halves every channel and shade 100 gives black.
     */
    fun shade(color: Int, percent: Int): Int {
        // Percent 50 on red 255 gives 255 * 50 / 100 = 127, and percent 70 keeps 30, giving 76.
        val keep = 100 - percent
        return Color.argb(Color.alpha(color),
                Color.red(color) * keep / 100,
                Color.green(color) * keep / 100,
                Color.blue(color) * keep / 100)
    }
}
