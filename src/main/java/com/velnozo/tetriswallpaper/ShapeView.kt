/*
 * Draws one tetromino preview on a 5 by 5 grid of square cells, and a theme paints each cell. The
 * letter in shape comes from the layout attribute or is set in code, and it picks one of seven
 * builder methods. An empty or unknown letter makes createRandomShape choose a piece and store its
 * letter, so later draws repeat that piece. onDraw rebuilds the grid on every pass and sizes the
 * cells from the view width alone. It then hands each cell, with its position and the configured
 * colour for the letter, to the theme built from the current theme id.
 */
package com.velnozo.tetriswallpaper

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import com.velnozo.tetriswallpaper.TetrisPlayground.Atom
import com.velnozo.tetriswallpaper.themes.ThemeManager

import java.util.Random

/**
 * Both constructor parameters are required, so the view must be inflated from XML or given a
 * non-null AttributeSet.
 */
class ShapeView @JvmOverloads constructor(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * One-letter piece code among o, t, s, z, l, j and i; any other value, including empty, means
     * a random pick on the next draw.
     */
    var shape = ""
    /**
     * Theme id handed to ThemeManager.createTheme on each draw; it falls back to the configured
     * theme when the layout sets no previewTheme.
     */
    private var theme: Int = 0

    val rect = Rect()
    val paint = Paint()

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ShapeView)
        shape = a.getString(R.styleable.ShapeView_shape) ?: ""
        theme = a.getInt(R.styleable.ShapeView_previewTheme, ConfigModule.getTheme())
        // Releases the styled attribute array; the values it held are already copied into the
        // fields.
        a.recycle()
    }

    /**
     * Stores the value and asks for the onDraw that applies it.
     */
    fun setTheme(theme: Int) {
        this.theme = theme
        invalidate()
    }

    /**
     * Each builder returns a fresh 5 by 5 grid of default atoms indexed [row][column], with
     * exactly four cells marked falling; here they run down column 2 through rows 1 to 4.
     */
    fun createIShape(atomCount: Int): Array<Array<Atom>> {
        val result = Array<Array<Atom>>(5, { Array<Atom>(5, { Atom() }) })

        result[1][2].status = Atom.falling
        result[2][2].status = Atom.falling
        result[3][2].status = Atom.falling
        result[4][2].status = Atom.falling

        return result
    }

    /**
     * Row 1 holds the stem at column 2, and row 2 holds the bar across columns 1 to 3.
     */
    fun createTShape(atomCount: Int): Array<Array<Atom>> {
        val result = Array<Array<Atom>>(5, { Array<Atom>(5, { Atom() }) })

        result[1][2].status = Atom.falling
        result[2][1].status = Atom.falling
        result[2][2].status = Atom.falling
        result[2][3].status = Atom.falling

        return result
    }

    fun createOShape(atomCount: Int): Array<Array<Atom>> {
        val result = Array<Array<Atom>>(5, { Array<Atom>(5, { Atom() }) })

        result[1][1].status = Atom.falling
        result[1][2].status = Atom.falling
        result[2][1].status = Atom.falling
        result[2][2].status = Atom.falling

        return result
    }

    fun createSShape(atomCount: Int): Array<Array<Atom>> {
        val result = Array<Array<Atom>>(5, { Array<Atom>(5, { Atom() }) })

        result[1][2].status = Atom.falling
        result[1][3].status = Atom.falling
        result[2][1].status = Atom.falling
        result[2][2].status = Atom.falling

        return result
    }

    fun createZShape(atomCount: Int): Array<Array<Atom>> {
        val result = Array<Array<Atom>>(5, { Array<Atom>(5, { Atom() }) })

        result[1][1].status = Atom.falling
        result[1][2].status = Atom.falling
        result[2][2].status = Atom.falling
        result[2][3].status = Atom.falling

        return result
    }

    fun createLShape(atomCount: Int): Array<Array<Atom>> {
        val result = Array<Array<Atom>>(5, { Array<Atom>(5, { Atom() }) })

        // The bar spans row 2, columns 1 to 3, and the extra cell sits above its right end at row
        // 1, column 3.
        result[2][1].status = Atom.falling
        result[2][2].status = Atom.falling
        result[2][3].status = Atom.falling
        result[1][3].status = Atom.falling

        return result
    }

    fun createJShape(atomCount: Int): Array<Array<Atom>> {
        val result = Array<Array<Atom>>(5, { Array<Atom>(5, { Atom() }) })

        // Mirror of the L piece: the extra cell sits above the left end of the row 2 bar.
        result[1][1].status = Atom.falling
        result[2][1].status = Atom.falling
        result[2][2].status = Atom.falling
        result[2][3].status = Atom.falling

        return result
    }

    /**
     * Blank grid of the same size, passed to the theme as the background argument for every cell.
     */
    fun getThemeBackground(): Array<Array<Atom>> {
        return Array<Array<Atom>>(5, { Array<Atom>(5, { Atom() }) })
    }

    /**
     * nextInt(7) yields 0 to 6, so each of the seven pieces is equally likely; the chosen letter
     * is written back to shape, so the next createShape call and the colour lookup in onDraw both
     * use it.
     */
    fun createRandomShape(atomCount: Int): Array<Array<Atom>> {
        return when (Random().nextInt(7)) {
            0 -> {
                shape = "o"
                createOShape(atomCount)
            }
            1 -> {
                shape = "t"
                createTShape(atomCount)
            }
            2 -> {
                shape = "s"
                createSShape(atomCount)
            }
            3 -> {
                shape = "z"
                createZShape(atomCount)
            }
            4 -> {
                shape = "l"
                createLShape(atomCount)
            }
            5 -> {
                shape = "j"
                createJShape(atomCount)
            }
            6 -> {
                shape = "i"
                createIShape(atomCount)
            }
            else -> {
                shape = "o"
                createOShape(atomCount)
            }
        }
    }

    /**
     * Matches the letter case-sensitively, so an upper-case letter falls through to a random pick.
     */
    fun createShape(atomCount: Int): Array<Array<Atom>> {
        when (shape) {
            "o" -> return createOShape(atomCount)
            "t" -> return createTShape(atomCount)
            "l" -> return createLShape(atomCount)
            "i" -> return createIShape(atomCount)
            "j" -> return createJShape(atomCount)
            "s" -> return createSShape(atomCount)
            "z" -> return createZShape(atomCount)
        }
        return createRandomShape(atomCount)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val atomCount = width
        // This local grid shadows the shape field, and the letter is read below as this.shape.
        val shape = createShape(atomCount)

        val row = shape.size
        val column = row

        // Cells are square and sized from width only by integer division: a width of 252 gives 252
        // / 5 = 50, leaving 2 pixels unused at the right, and the grid ends 250 pixels down
        // whatever the height.
        val atomWidth = width / column
        val atomHeight = width / column

        paint.strokeJoin = Paint.Join.ROUND

        val tetrisTheme = ThemeManager.createTheme(context, theme)

        tetrisTheme.cellWidth = atomWidth
        tetrisTheme.cellHeight = atomHeight

        rect.set(0, 0, width, height)

        val background = getThemeBackground()

        // Rows are visited from the bottom (4) up to the top (0), left to right within each row;
        // every cell, empty or falling, goes to drawCell.
        for (i in row - 1 downTo 0)
            for (j in 0 until column) {
                val atom = shape[i][j]
                atom.innerRow = i.toDouble()
                atom.innerColumn = j
                // The colour is looked up by the stored letter, which createShape has already set
                // when the letter was empty or unknown.
                atom.color = ConfigModule.getShapeColor(context, this.shape)
                // Draw Atom
                rect.set(j * atomWidth, i * atomHeight,
                        j * atomWidth + atomWidth, i * atomHeight + atomHeight)
                tetrisTheme.drawCell(canvas, paint, rect, background, atom)
            }

    }
}
