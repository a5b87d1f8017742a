package com.velnozo.tetriswallpaper.themes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable

import com.velnozo.tetriswallpaper.ConfigModule

class CustomImageManager {

    companion object {

        /**
         * Renders the configured image stretched to the rect's size. The path is required, and the
         * call throws if none is set; an image that cannot be read gives null.
         */
        fun loadCustomImage(context: Context, rect: Rect): Bitmap? {
            // 创建bitmap.默认背景为透明，所以需要把定义为ARGB_8888
            val bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
            // 创建bitmap画布
            val canvas = Canvas(bitmap)
            // 画bitmap
            val path = ConfigModule.getCustomBackground()!!
            val drawable = Drawable.createFromPath(path) ?: return null
            // Bounds cover the whole new bitmap, so the drawable scales to fill it.
            drawable.bounds = canvas.clipBounds
            drawable.draw(canvas)
            return bitmap
        }
    }
}
