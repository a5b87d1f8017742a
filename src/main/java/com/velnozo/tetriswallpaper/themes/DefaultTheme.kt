/*
 * Draws each non-empty cell as a solid square in the atom's color, with an optional black outline,
 * on a black background. Subclasses change only borderWidth and hasBorder.
 */
package com.velnozo.tetriswallpaper.themes

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import com.velnozo.tetriswallpaper.TetrisPlayground

open class DefaultTheme(context: Context) : TetrisPlayground.Theme(context) {

    var borderWidth = 1f
    var hasBorder = true

    override fun drawCell(canvas: Canvas, paint: Paint, rect: Rect, playground: Array<Array<TetrisPlayground.Atom>>, atom: TetrisPlayground.Atom) {
        if (atom.status != TetrisPlayground.Atom.empty) {
            paint.color = atom.color
            paint.style = Paint.Style.FILL
            // Inset by half the border so the centred stroke stays inside the cell; integer
            // division makes 1 px inset by 0 and 2 px by 1. This changes the caller's rect.
            rect.inset(borderWidth.toInt() / 2, borderWidth.toInt() / 2)

            canvas.drawRect(rect, paint)
            if (hasBorder) {
                paint.color = Color.BLACK
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = borderWidth
                canvas.drawRect(rect, paint)
            }
        }
    }

    override fun drawBackground(canvas: Canvas, paint: Paint, rect: Rect, playground: Array<Array<TetrisPlayground.Atom>>) {
        canvas.drawColor(Color.BLACK)
    }
}
