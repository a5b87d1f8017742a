/*
 * Draws landed and falling cells as pseudo-3D cubes: a front square in the atom color, plus shaded
 * top and right faces shifted up and right by a depth of depthRatio cell widths. renderAtomBitmap
 * paints one cube into an offscreen bitmap and caches it per color and border settings, so
 * drawCell only blits it. For a falling atom, drawCell first asks findSideNeighbors for landed
 * cells in the column to its right, adds each one's cube outline to clipPath with addCubeToPath,
 * and clips that region away before blitting. The Path and RectF fields are reused on every call,
 * so calls must not overlap.
 */
package com.velnozo.tetriswallpaper.themes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region

import com.velnozo.tetriswallpaper.TetrisPlayground
import com.velnozo.tetriswallpaper.TetrisPlayground.Atom
import com.velnozo.tetriswallpaper.utils.ColorUtils

import java.util.HashMap

open class CubeTheme(context: Context) : TetrisPlayground.Theme(context) {

    /**
     * This is the depth of the top and right faces as a fraction of cellWidth: 0.3 on a 40 px cell
     * gives 12 px.
     */
    private var depthRatio = 0.3f
    /**
     * Subclasses set these three in init, and all three are part of cacheKey.
     */
    var borderWidth = 1f
    var hasBorder = true
    var borderColor = Color.BLACK

    private val facePath = Path()
    private val clipPath = Path()
    private val sidePath = Path()
    private val cellRect = RectF()
    /**
     * This cache is keyed only by cacheKey, which holds no cell size, so a bitmap keeps the size
     * of the rect it was first rendered for; nothing here removes entries.
     */
    private val bitmapCache = HashMap<String, Bitmap>()

    /**
     * Joins every setting that alters the rendered cube with the color, e.g.
     * "true--16777216-1.0-0.3-" followed by the color for the default black border.
     */
    fun cacheKey(color: Int): String {
        return "$hasBorder-$borderColor-$borderWidth-$depthRatio-$color"
    }

    internal fun renderAtomBitmap(rect: Rect, atom: Atom, paint: Paint): Bitmap {
        val key = cacheKey(atom.color)
        if (bitmapCache.contains(key)) {
            return bitmapCache[key]!!
        }
        // Depth is capped at one cell width; with the 0.3 ratio the cap only takes effect if
        // depthRatio is raised above 1.
        var renderDepth = depthRatio * this.cellWidth
        if (renderDepth > cellWidth) renderDepth = cellWidth.toFloat()

        // The front square starts depth+border pixels below the bitmap top, leaving room for the
        // top face; a 40x40 rect with depth 12 and border 1 gives (0,13)-(40,53).
        val renderRect = Rect(0, (renderDepth + borderWidth).toInt(), rect.width(), (rect.height() + renderDepth + borderWidth).toInt())
        // Width and height each grow by depth+border for the right and top faces: 40+12+1 = 53 by
        // 53 in the example above.
        val bitmap = Bitmap.createBitmap(
                (renderRect.width() + renderDepth + borderWidth).toInt(), (renderRect.height() + renderDepth + borderWidth).toInt(), Bitmap.Config.ARGB_8888)
        val bitmapCanvas = Canvas(bitmap)
        paint.color = atom.color
        // Inset by half the border so the centred stroke stays inside the front square; integer
        // division makes a 1 px border inset by 0 and a 2 px border by 1.
        renderRect.inset(borderWidth.toInt() / 2, borderWidth.toInt() / 2)

        // 顶部
        facePath.reset()
        // Top face: a parallelogram from the front's top edge to that edge moved depth right and
        // depth up.
        facePath.moveTo(renderRect.left.toFloat(), renderRect.top.toFloat())
        facePath.lineTo(renderRect.left + renderDepth, renderRect.top - renderDepth)
        facePath.lineTo(renderRect.right + renderDepth, renderRect.top - renderDepth)
        facePath.lineTo(renderRect.right.toFloat(), renderRect.top.toFloat())
        facePath.close()
        // The top face uses shade level 50 and the right face level 70, so the three faces get
        // different tones.
        paint.color = ColorUtils.shade(atom.color, 50)
        paint.style = Paint.Style.FILL
        bitmapCanvas.drawPath(facePath, paint)

        if (hasBorder) {
            paint.color = borderColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            bitmapCanvas.drawPath(facePath, paint)
        }

        // 侧面
        facePath.reset()
        // Right face: a parallelogram from the front's right edge to that edge moved depth right
        // and depth up.
        facePath.moveTo(renderRect.right.toFloat(), renderRect.top.toFloat())
        facePath.lineTo(renderRect.right + renderDepth, renderRect.top - renderDepth)
        facePath.lineTo(renderRect.right + renderDepth, renderRect.bottom - renderDepth)
        facePath.lineTo(renderRect.right.toFloat(), renderRect.bottom.toFloat())
        facePath.close()

        paint.color = ColorUtils.shade(atom.color, 70)
        paint.style = Paint.Style.FILL
        bitmapCanvas.drawPath(facePath, paint)

        if (hasBorder) {
            paint.color = borderColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            bitmapCanvas.drawPath(facePath, paint)
        }

        // 正面
        paint.color = atom.color
        paint.style = Paint.Style.FILL
        bitmapCanvas.drawRect(renderRect, paint)

        if (hasBorder) {
            paint.color = borderColor
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            bitmapCanvas.drawRect(renderRect, paint)
        }

        // Storing the bitmap only after drawing means later calls with the same color and settings
        // return it without redrawing.
        bitmapCache[key] = bitmap
        return bitmap
    }

    /**
     * Lines up the bitmap's front square with rect. Atoms that are neither landed nor falling draw
     * nothing.
     */
    override fun drawCell(canvas: Canvas, paint: Paint, rect: Rect, playground: Array<Array<TetrisPlayground.Atom>>, atom: TetrisPlayground.Atom) {
        var renderDepth = depthRatio * this.cellWidth
        if (renderDepth > cellWidth) {
            renderDepth = cellWidth.toFloat()
        }
        val drawX = rect.left.toFloat()
        // Moving up by depth+border cancels the front square's offset inside the bitmap, so the
        // front lands exactly on rect.top.
        val drawY = rect.top - renderDepth - borderWidth
        if (atom.status == Atom.landed) {
            val bitmap = renderAtomBitmap(rect, atom, paint)
            // drawBitmap takes only alpha and filtering from the paint, so an opaque color leaves
            // the bitmap's pixels as rendered.
            paint.color = Color.BLACK
            canvas.drawBitmap(bitmap, drawX, drawY, paint)
        } else if (atom.status == Atom.falling) {
            // 落下过程中
            // 获取侧面的atom
            val sideAtoms = findSideNeighbors(playground, atom)
            // 裁掉相邻方块所占区域
            clipPath.reset()
            // WINDING makes the overlapping rectangles and faces of several neighbors form one
            // combined region.
            clipPath.fillType = Path.FillType.WINDING
            for (sideAtom in sideAtoms) {
                if (sideAtom != null) {
                    addCubeToPath(sideAtom, renderDepth, borderWidth)
                }
            }
            clipPath.close()
            val saveCount = canvas.save()
            // DIFFERENCE leaves only the area outside the neighbors' cubes drawable, and
            // restoreToCount drops that clip again after this single blit.
            canvas.clipPath(clipPath, Region.Op.DIFFERENCE)
            val bitmap = renderAtomBitmap(rect, atom, paint)
            paint.color = Color.BLACK
            canvas.drawBitmap(bitmap, drawX, drawY, paint)
            canvas.restoreToCount(saveCount)
        }
    }

    /**
     * Positions the cube from the atom's innerRow and innerColumn, not from a caller rect. The
     * borderWidth parameter hides the field of the same name.
     */
    internal fun addCubeToPath(atom: Atom, depth: Float, borderWidth: Float) {
        val atomRect = getAtomRect(atom, cellRect)
        // With a 1 px border drawn, the rect moves down 1 px and shrinks 0.25 px at top and bottom
        // only; with a 2 px width and no border, it moves down 2 px and shrinks 1 px on every
        // side.
        atomRect.offset(0f, borderWidth)
        if (hasBorder) {
            atomRect.inset(0f, borderWidth / 4)
        } else {
            atomRect.inset(borderWidth / 2, borderWidth / 2)
        }
        clipPath.addRect(atomRect, Path.Direction.CW)
        // top
        sidePath.reset()
        sidePath.moveTo(atomRect.left, atomRect.top)
        sidePath.lineTo(atomRect.left + depth, atomRect.top - depth)
        sidePath.lineTo(atomRect.right + depth, atomRect.top - depth)
        sidePath.lineTo(atomRect.right, atomRect.top)
        sidePath.close()
        clipPath.addPath(sidePath)
        // side
        sidePath.reset()
        sidePath.moveTo(atomRect.right, atomRect.top)
        sidePath.lineTo(atomRect.right + depth, atomRect.top - depth)
        sidePath.lineTo(atomRect.right + depth, atomRect.bottom - depth)
        sidePath.lineTo(atomRect.right, atomRect.bottom)
        sidePath.close()
        clipPath.addPath(sidePath)
    }

    /**
     * Fills three slots in the column to the right: slot 0 for the row above, slot 1 for the
     * atom's floored row, and slot 2 for the next row when innerRow is fractional. For example,
     * innerRow 3.4 checks rows 2, 3 and 4, while 3.0 checks only rows 2 and 3. Slots whose cell is
     * not landed or out of range stay null.
     */
    internal fun findSideNeighbors(playground: Array<Array<Atom>>, atom: Atom): Array<Atom?> {
        val currentRow = atom.innerRow.toInt()
        val target = arrayOfNulls<Atom>(3)
        // 当前话上面 右方格子
        var row = currentRow - 1
        if (row >= 0 && row < playground.size && atom.innerColumn + 1 < playground[row].size) {
            val neighbor = playground[row][atom.innerColumn + 1]
            if (neighbor.status == Atom.landed) {
                // Writes the grid position into the neighbor, because getAtomRect reads it back;
                // this changes atoms inside the playground.
                neighbor.innerRow = row.toDouble()
                neighbor.innerColumn = atom.innerColumn + 1
                target[0] = neighbor
            }
        }
        row = currentRow
        if (row < playground.size && atom.innerColumn + 1 < playground[row].size) {
            val neighbor = playground[row][atom.innerColumn + 1]
            if (neighbor.status == Atom.landed) {
                neighbor.innerRow = row.toDouble()
                neighbor.innerColumn = atom.innerColumn + 1
                target[1] = neighbor
            }
        }
        // ceil gives a row greater than the floored row only for a fractional innerRow, and the
        // next guard relies on that.
        row = Math.ceil(atom.innerRow).toInt()
        if (row > currentRow && row < playground.size && atom.innerColumn + 1 < playground[row].size) {
            val neighbor = playground[row][atom.innerColumn + 1]
            if (neighbor.status == Atom.landed) {
                neighbor.innerRow = row.toDouble()
                neighbor.innerColumn = atom.innerColumn + 1
                target[2] = neighbor
            }
        }
        return target
    }

    /**
     * Maps fractional grid coordinates to pixels from the theme's left and top. Column 2 and row
     * 3.5 with 40 px cells and zero offsets give (80,140)-(120,180).
     */
    internal fun getAtomRect(atom: Atom, rect: RectF): RectF {
        rect.set((atom.innerColumn * cellWidth + left).toFloat(),
                (atom.innerRow * cellHeight + top).toFloat(),
                (atom.innerColumn * cellWidth + cellWidth + left).toFloat(),
                (atom.innerRow * cellHeight + cellHeight + top).toFloat())
        return rect
    }

    override fun drawBackground(canvas: Canvas, paint: Paint, rect: Rect, playground: Array<Array<TetrisPlayground.Atom>>) {
        canvas.drawColor(Color.BLACK)
    }
}
