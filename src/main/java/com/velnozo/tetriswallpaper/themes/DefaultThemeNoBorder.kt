/*
 * Flat squares with no outline, each inset 1 px so gaps show between cells.
 */
package com.velnozo.tetriswallpaper.themes

import android.content.Context

class DefaultThemeNoBorder(context: Context) : DefaultTheme(context) {

    init {
        borderWidth = 2f
        hasBorder = false
    }
}
