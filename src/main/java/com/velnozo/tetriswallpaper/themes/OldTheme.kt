/*
 * Draws a monochrome grid on a fixed pale fill. Every grid slot appears as a faint light-outlined
 * cell, and landed or falling cells are drawn over it as dark cells, ignoring the atom's color.
 * Each cell is three nested squares: the outer outline, an inner fill and an inner core in the
 * outline color. The grid backdrop is rendered once into cachedBackground and then blitted on
 * every call. drawsOwnBackground, isAnimated and isCustomColorAllowed are all overridden to return
 * false.
 */
package com.velnozo.tetriswallpaper.themes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import com.velnozo.tetriswallpaper.TetrisPlayground
import com.velnozo.tetriswallpaper.TetrisPlayground.Atom

class OldTheme(context: Context) : TetrisPlayground.Theme(context) {

    private var cachedBackground: Bitmap? = null
    /**
     * The outer margin on each side as a fraction of cellWidth: 0.05 of a 40 px cell is 2 px.
     */
    private val borderRatio = 0.05
    private val darkOutlineColor = "#000000"
    private val lightOutlineColor = "#879372"
    private val innerColor = "#9EAD86"
    private val cellRect = Rect()

    /**
     * With a 40 px cell, the first inset gives a 36 px outline square. The padding is then
     * (36*0.1) = 3, which gives a 30 px inner square, and another 3 gives a 24 px core. Each
     * square is drawn over the centre of the one before it, which leaves rings.
     */
    private fun drawDarkCell(canvas: Canvas, paint: Paint, rect: Rect, atom: Atom) {
        val borderWidth = (cellWidth * borderRatio).toInt()
        rect.inset(borderWidth, borderWidth)
        // 边框
        paint.color = Color.parseColor(darkOutlineColor)
        canvas.drawRect(rect, paint)
        // 内部填充色
        val innerPadding = (rect.width() * 0.1).toInt()
        rect.inset(innerPadding, innerPadding)
        paint.color = Color.parseColor(innerColor)
        canvas.drawRect(rect, paint)
        // 内部边框
        rect.inset(innerPadding, innerPadding)
        paint.color = Color.parseColor(darkOutlineColor)
        canvas.drawRect(rect, paint)
    }

    /**
     * This uses the same nesting as drawDarkCell but with the light outline color, and only the
     * background grid calls it.
     */
    private fun drawLightCell(canvas: Canvas, paint: Paint, rect: Rect, atom: Atom) {
        val borderWidth = (cellWidth * borderRatio).toInt()
        rect.inset(borderWidth, borderWidth)
        // 边框
        paint.color = Color.parseColor(lightOutlineColor)
        canvas.drawRect(rect, paint)
        // 内部填充色
        val innerPadding = (rect.width() * 0.1).toInt()
        rect.inset(innerPadding, innerPadding)
        paint.color = Color.parseColor(innerColor)
        canvas.drawRect(rect, paint)
        // 内部边框
        rect.inset(innerPadding, innerPadding)
        paint.color = Color.parseColor(lightOutlineColor)
        canvas.drawRect(rect, paint)
    }

    /**
     * Landed and falling atoms share one look; empty atoms leave the backdrop showing.
     */
    override fun drawCell(canvas: Canvas, paint: Paint, rect: Rect, playground: Array<Array<Atom>>, atom: Atom) {
        if (atom.status == Atom.landed || atom.status == Atom.falling) {
            drawDarkCell(canvas, paint, rect, atom)
        }
    }

    override fun drawBackground(canvas: Canvas, paint: Paint, rect: Rect, playground: Array<Array<Atom>>) {
        // Built once, at the size of the first canvas, and drawn from the cache on every call.
        if (cachedBackground == null) {
            cachedBackground = Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888)
            val cacheCanvas = Canvas(cachedBackground!!)
            // The fill comes first and then a light cell for every slot, so empty slots show as
            // faint squares.
            cacheCanvas.drawColor(Color.parseColor(innerColor))
            val row = playground.size
            // The column count comes from the first row, so the playground needs at least one row
            // and rows of equal length.
            val column = playground[0].size
            for (i in (row - 1).downTo(0)) {
                for (j in 0 until column) {
                    val atom = playground[i][j]
                    // Slot (i, j) covers cellWidth x cellHeight pixels, offset by left and top;
                    // j=2, i=1 with 40 px cells and zero offsets gives (80,40)-(120,80).
                    cellRect.set(cellWidth * j + left,
                            cellHeight * i + top,
                            j * cellWidth + cellWidth + left,
                            i * cellHeight + cellHeight + top)
                    drawLightCell(cacheCanvas, paint, cellRect, atom)
                }
            }
        }
        paint.color = Color.BLACK
        // The bitmap is copied at the canvas origin, and the opaque paint leaves its pixels
        // unchanged.
        canvas.drawBitmap(cachedBackground!!, 0f, 0f, paint)
    }

    override fun drawsOwnBackground() = false

    override fun isAnimated() = false

    override fun isCustomColorAllowed() = false

}
