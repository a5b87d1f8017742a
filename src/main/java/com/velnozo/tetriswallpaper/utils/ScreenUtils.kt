/*
 * Reads the display's full physical size, including system bar areas. If getRealSize is missing at
 * runtime, the caught error leaves a 0 by 0 Point.
 */
package com.velnozo.tetriswallpaper.utils

import android.app.Activity
import android.graphics.Point
import android.util.Log

class ScreenUtils {
    companion object {

        fun getRealScreenSize(activity: Activity): Point {
            val realSize = Point()
            try {
                val windowManager = activity.windowManager
                windowManager.defaultDisplay.getRealSize(realSize)
            } catch (e: NoSuchMethodError) {
                Log.i("error", "it can't work")
            }

            return realSize
        }
    }


}
