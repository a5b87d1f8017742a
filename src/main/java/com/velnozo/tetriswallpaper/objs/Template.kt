/*
 * Immutable value for a column count, a theme id and background settings, with an optional
 * background path.
 */
package com.velnozo.tetriswallpaper.objs

data class Template(val columns: Int,
                    val theme: Int,
                    val backgroundType: Int,
                    val backgroundColor: Int,
                    val backgroundPath: String?)
