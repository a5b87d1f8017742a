/*
 * A cube theme that outlines every face with a 2 px black border instead of the default 1 px.
 */
package com.velnozo.tetriswallpaper.themes

import android.content.Context
import android.graphics.Color

class CubeThemeStrongBorder(context: Context): CubeTheme(context) {

    init {
        borderWidth = 2f
        hasBorder = true
        borderColor = Color.BLACK
    }
}
