/*
 * Flat squares with a 2 px black outline instead of 1 px.
 */
package com.velnozo.tetriswallpaper.themes

import android.content.Context

class DefaultThemeStrongBorder(context: Context) : DefaultTheme(context) {

    init {
        borderWidth = 2f
        hasBorder = true
    }
}
