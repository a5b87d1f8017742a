/*
 * Maps integer theme ids to display names and Theme instances. Ids are grouped in tens by family:
 * flat squares 0 to 2, cubes 10 to 12, the old style 20 and the hollow box 40. Any id outside
 * these falls back to the name 默认 and to a bordered DefaultTheme.
 */
package com.velnozo.tetriswallpaper.themes

import android.content.Context

import com.velnozo.tetriswallpaper.TetrisPlayground

class ThemeManager {

    companion object {
        val defaultNoBorderId = 0
        val defaultId = 1
        val defaultStrongBorderId = 2
        val cubeNoBorderId = 10
        val cubeId = 11
        val cubeStrongBorderId = 12
        val oldThemeId = 20
        val boxId = 40

        /**
         * Each id here needs a branch in both getThemeName and createTheme; otherwise it falls
         * through to the defaults.
         */
        val allIds = arrayOf(
                defaultNoBorderId,
                defaultId,
                defaultStrongBorderId,
                cubeNoBorderId,
                cubeId,
                cubeStrongBorderId,
                oldThemeId,
                boxId
        )

        fun getThemeName(context: Context, id: Int): String {
            return when (id) {
                defaultNoBorderId -> "方块 无边框"
                defaultId -> "方块 窄边框"
                defaultStrongBorderId -> "方块 粗边框"
                cubeNoBorderId -> "3D方块 无边框"
                cubeId -> "3D方块 窄边框"
                cubeStrongBorderId -> "3D方块 粗边框"
                oldThemeId -> "怀旧"
                boxId -> "空心"
                else -> "默认"
            }
        }

        /**
         * Builds a new instance on every call, so per-theme state such as CubeTheme's bitmap cache
         * starts empty.
         */
        fun createTheme(context: Context, id: Int): TetrisPlayground.Theme {
            return when (id) {
                defaultNoBorderId -> DefaultThemeNoBorder(context)
                defaultId -> DefaultTheme(context)
                defaultStrongBorderId -> DefaultThemeStrongBorder(context)
                cubeNoBorderId -> CubeThemeNoBorder(context)
                cubeId -> CubeTheme(context)
                cubeStrongBorderId -> CubeThemeStrongBorder(context)
                oldThemeId -> OldTheme(context)
                boxId -> BoxTheme(context)
                else -> DefaultTheme(context)
            }
        }
    }
}
