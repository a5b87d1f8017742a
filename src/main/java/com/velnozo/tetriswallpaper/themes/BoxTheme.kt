/*
 * Draws each non-empty cell as a hollow outline square in the atom's color on a black background.
 */
package com.velnozo.tetriswallpaper.themes

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import com.velnozo.tetriswallpaper.TetrisPlayground

class BoxTheme(context: Context) : TetrisPlayground.Theme(context) {

    private val strokeRatio = 0.1

    override fun drawCell(canvas: Canvas, paint: Paint, rect: Rect, playground: Array<Array<TetrisPlayground.Atom>>, atom: TetrisPlayground.Atom) {
        if (atom.status != TetrisPlayground.Atom.empty) {
            paint.color = atom.color
            paint.style = Paint.Style.STROKE
            // The stroke is a tenth of the cell width, so a 40 px cell gets a 4 px stroke.
            paint.strokeWidth = (rect.width() * strokeRatio).toFloat()
            // Insetting by the whole stroke keeps the centred stroke inside the cell and leaves a
            // gap between boxes; this changes the caller's rect.
            rect.inset(paint.strokeWidth.toInt(), paint.strokeWidth.toInt())
            canvas.drawRect(rect, paint)
        }
    }

    override fun drawBackground(canvas: Canvas, paint: Paint, rect: Rect, playground: Array<Array<TetrisPlayground.Atom>>) {
        canvas.drawColor(Color.BLACK)
    }
}
