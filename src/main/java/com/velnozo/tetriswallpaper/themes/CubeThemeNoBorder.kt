/*
 * A cube theme with no outlines, where the 2 px border width still spaces the cubes.
 */
package com.velnozo.tetriswallpaper.themes

import android.content.Context

class CubeThemeNoBorder(context: Context) : CubeTheme(context) {

    init {
        borderWidth = 2f
        hasBorder = false
    }
}
