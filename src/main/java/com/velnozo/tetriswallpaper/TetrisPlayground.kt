/*
 * Runs a falling-block game that places its own pieces and draws it onto a canvas each frame.
 * drawFrame paints the background, the cached board bitmap, the shapes and the score, then either
 * drops the current shape by currentSpeed or, once it can no longer fall, queues one settle step
 * on a single-thread executor. The settle step writes the shape into board, clears full rows,
 * scores, measures the stack to choose a mode, and picks the next shape by scoring rotations and
 * columns on simulationBoard before saving board and score through KeepStorage. updateLayout sizes
 * the grid and restores saved state; settings events and game over re-run it through the
 * main-thread handler.
 */
package com.velnozo.tetriswallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import androidx.core.content.ContextCompat
import com.velnozo.tetriswallpaper.event.SettingsChangedEvent
import com.velnozo.tetriswallpaper.free.R
import com.velnozo.tetriswallpaper.objs.Position
import com.velnozo.tetriswallpaper.themes.CustomImageManager
import com.velnozo.tetriswallpaper.themes.ThemeManager
import com.velnozo.tetriswallpaper.utils.ArrayUtils
import java.util.Random
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Construction registers this object on the default EventBus and builds the first layout, so
 * destroy must be called to unregister it and stop the executor and handler.
 */
class TetrisPlayground(
        private val context: Context,
        private val screenWidth: Int,
        private val screenHeight: Int) {

    val random = Random()
    /**
     * One worker thread runs settle steps one after another off the drawing thread; the
     * calculating flag keeps at most one step queued at a time.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Indexed [row][column] with row 0 at the top; it has totalRows rows, four more than are
     * visible, so pieces can start above the screen.
     */
    var board: Array<Array<Atom>> = Array(0) { Array(0) { Atom() } }
        private set

    /**
     * Scratch grid of the same size as board; findBestMove places and erases trial pieces here so
     * the live board is not touched during the search.
     */
    var simulationBoard: Array<Array<Atom>> = Array(0) { Array(0) { Atom() } }
        private set

    /**
     * Writing the base speed also resets the speed in use, so a new value takes effect on the
     * current piece at once.
     */
    var baseSpeed = 1.0
    set(value) {
        field = value
        currentSpeed = value
    }

    /**
     * Rows the current shape falls per frame; a fractional value leaves Shape.row between whole
     * rows, which gives smooth movement.
     */
    private var currentSpeed = 1.0

    /**
     * Values used here: -1 not started, 1 automatic play, 2 random pieces spawned at the centre,
     * -2 paused, -3 game over.
     */
    var gameState = -1
    /**
     * Set from the stack height after each settle, 0 for the lowest stack and 3 for the highest;
     * it decides which columns and shapes the search tries.
     */
    var mode = 1

    /**
     * Created with no looper argument, so it posts to the thread that built the playground; the
     * executor uses it to hand bitmap redraws and resets back to that thread.
     */
    val handler = Handler()

    val paint = Paint()

    /**
     * Landed cells are drawn once into this bitmap after each settle, so every frame only has to
     * copy it to the screen.
     */
    private var boardBitmap: Bitmap? = null
    var boardCanvas: Canvas? = null
        private set

    /**
     * Only the first rect passed to setBounds is kept; later calls re-run the layout on the same
     * bounds.
     */
    private var bounds: Rect? = null

    private val textBounds = Rect()
    private val scoreBounds = Rect()

    private val shapeCellRect = Rect()
    private val cellRect = Rect()

    var cellWidth = 0
        private set
    /**
     * Always equal to cellWidth, so cells are square.
     */
    private var cellHeight = 0

    private var boardTop = 0
    /**
     * Only ever 0 in this class; it is still added to every cell's x position and handed to the
     * theme.
     */
    private var boardLeft = 0

    private var totalRows = 0
    var visibleRows = 0
        private set
    var columns = 0
        private set

    /**
     * The shape that has just been placed; drawFrame keeps painting it until the main thread has
     * redrawn the board bitmap, so the piece does not vanish for a frame.
     */
    var pendingShape: Shape? = null
    var currentShape: Shape? = null

    /**
     * True from the moment a settle step is queued until it finishes; while it is set, drawFrame
     * neither moves a piece nor queues another step.
     */
    var calculating = false

    private var backgroundType = ConfigModule.getBackgroundTypeFollowTheme()
    private var background: Bitmap? = null
    private var backgroundColor = Color.BLACK

    var score = 0
        private set

    private var showScore = true
    private var scorePosition: Position? = null
    private var scoreColor = Color.WHITE

    /**
     * Counts loop iterations during a settle step; it is reset at the start of each step and only
     * read for logging.
     */
    var operationCount = 0

    /**
     * Type index of the last chosen shape (see nameToIndex); mode 3 leaves this type out of its
     * search, and -1 means none has been chosen yet.
     */
    var lastShapeType = -1

    /**
     * Keeps the first bounds only and always rebuilds the layout.
     */
    private fun setBounds(bounds: Rect) {
        if (this.bounds == null) {
            this.bounds = bounds
        }
        updateLayout()
    }

    /**
     * Colours from the app's resources, used until updateLayout replaces them with the configured
     * shape colours.
     */
    private var colorI = ContextCompat.getColor(context, R.color.color_i)
    private var colorO = ContextCompat.getColor(context, R.color.color_o)
    private var colorL = ContextCompat.getColor(context, R.color.color_l)
    private var colorZ = ContextCompat.getColor(context, R.color.color_z)
    private var colorS = ContextCompat.getColor(context, R.color.color_s)
    private var colorJ = ContextCompat.getColor(context, R.color.color_j)
    private var colorT = ContextCompat.getColor(context, R.color.color_t)

    /**
     * Assigning a theme copies the current board geometry into it, so a theme set from outside
     * draws at the right place straight away.
     */
    var theme: Theme? = null
    set(value) {
        field = value
        value?.top = boardTop
        value?.left = boardLeft
        value?.cellWidth = cellWidth
        value?.cellHeight = cellHeight
    }

    /**
     * Property initialisers, including the resource colours, run before this block, so the
     * setBounds call at its end can safely build the layout.
     */
    init {
        val typeface = Typeface.createFromAsset(context.assets, "RetroComputer.ttf")
        paint.isAntiAlias = true
        paint.typeface = typeface
        paint.strokeJoin = Paint.Join.ROUND
        EventBus.getDefault().register(this)
        setBounds(Rect(0, 0, screenWidth, screenHeight))
    }

    /**
     * Derives the grid from the bounds and the configured column count, creates the bitmap and
     * theme, restores the saved board and score, and reloads speed, background, score and colour
     * settings. It returns early when the bounds are unset or a cell would be zero pixels wide.
     */
    private fun updateLayout() {
        val bounds = bounds ?: return

        // The recomputed column count can exceed the configured one: a width of 100 with 30
        // configured columns gives cellWidth 3, and then columns = 100 / 3 = 33.
        cellWidth = bounds.width() / ConfigModule.getColumns()
        cellHeight = cellWidth

        // Stops here so the divisions by cellHeight and cellWidth below cannot divide by zero.
        if (cellWidth == 0) {
            return
        }

        visibleRows = bounds.height() / cellHeight
        totalRows = visibleRows + 4
        columns = bounds.width() / cellWidth

        // Usually negative, so the four extra rows sit above the screen; height 2000 with
        // cellHeight 100 gives 20 visible rows, 24 in total, and boardTop = 2000 - 2400 = -400.
        boardTop = bounds.height() - totalRows * cellHeight

        boardBitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)
        boardCanvas = Canvas(boardBitmap!!)
        theme = ThemeManager.createTheme(context, ConfigModule.getTheme())
        theme?.top = boardTop
        theme?.left = boardLeft
        theme?.cellWidth = cellWidth
        theme?.cellHeight = cellHeight

        val board = KeepStorage.getPlayground()
        logDebug("Debuging --- > ${board?.size},${totalRows}")
        // A saved board that matches in both rows and columns is reused as it is. Otherwise a
        // fresh grid is made and, when the column count matches, the bottom rows are copied so the
        // stack stays at the floor: 20 saved rows into 24 gives offset 4 and copy[i] = board[i -
        // 4] for i from 23 down to 4; 30 saved rows into 24 gives copy[i] = board[i + 6], dropping
        // the top six. Rows are copied by reference.
        this.board = if (board == null || board.size != totalRows
                || board.first().size != columns) {
            val copy = Array(totalRows) { Array(columns) { Atom() } }
            if (board != null && board.isNotEmpty() && board.first().size == columns) {
                val offset = max(0, totalRows - board.size)
                for (i in totalRows - 1 downTo offset) {
                    copy[i] = board[board.size - totalRows + i]
                }
            }
            copy
        } else {
            board
        }
        // The simulation grid is rebuilt here so its size always matches the new board.
        simulationBoard = copyBoard(this.board)
        // Passing totalRows as the limit redraws every row, including the four hidden ones.
        drawAtoms(boardCanvas!!, paint, this.board, totalRows)
        score = KeepStorage.getScore()

        // Only the smooth drop mode uses the configured speed; any other mode falls one whole row
        // per frame.
        if (ConfigModule.getDropMode() == ConfigModule.getDropModeSmooth()) {
            baseSpeed = ConfigModule.getDropSpeed()
        } else {
            baseSpeed = 1.0
        }

        this.currentSpeed = baseSpeed

        // The old background image is dropped first; a custom image is loaded only for the
        // custom-image type, and the colour is read only for the custom-colour type.
        background = null
        backgroundType = ConfigModule.getBackgroundType()
        if (backgroundType == ConfigModule.getBackgroundTypeCustomColor()) {
            backgroundColor = ConfigModule.getCustomBackgroundColor()
        } else if (backgroundType == ConfigModule.getBackgroundTypeCustomImage()) {
            background = CustomImageManager.loadCustomImage(context, bounds)
        }

        scorePosition = ConfigModule.getScorePosition(context)
        scoreColor = ConfigModule.getScoreColor(context)
        showScore = ConfigModule.getShowScore()
        colorI = ConfigModule.getShapeColor(context, "i")
        colorO = ConfigModule.getShapeColor(context, "o")
        colorL = ConfigModule.getShapeColor(context, "l")
        colorJ = ConfigModule.getShapeColor(context, "j")
        colorS = ConfigModule.getShapeColor(context, "s")
        colorZ = ConfigModule.getShapeColor(context, "z")
        colorT = ConfigModule.getShapeColor(context, "t")
    }

    /**
     * Type 0 to 6 and rotation 0 to 3, sent through createShape; the new shape starts at row 0,
     * column 0.
     */
    fun createRandomShape() = createShape(random.nextInt(7), random.nextInt(4))

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SettingsChangedEvent) {
        // Pauses with -2, then rebuilds the layout 500 ms later on the main thread and restores
        // the state that was active before. An event during the pause is left to the rebuild
        // already pending, which reads the settings then.
        if (this.gameState == -2) return
        // This local copy shadows the property so the delayed rebuild can restore the state that
        // was active before the pause.
        val gameState = gameState
        this.gameState = -2
        handler.postDelayed({
            // Dropping the falling shape means the first frame after the rebuild finds no shape
            // and starts a settle step on the new grid.
            currentShape = null
            updateLayout()
            this.gameState = gameState
        }, 500)
    }

    /**
     * Called once per frame. After drawing, paused and game-over frames only show their message.
     * Otherwise the frame either moves the falling shape down by currentSpeed or, once there is no
     * movable shape, starts a settle step on the executor.
     */
    fun drawFrame(canvas: Canvas) {
        // The first frame after a start or a game-over reset switches to automatic play.
        if (gameState == -1) {
            gameState = 1
        }
        // Drawing order sets the layers: background, then landed cells, then the placed and
        // falling shapes, then the score on top.
        canvas.drawColor(Color.BLACK)
        drawBackground(canvas, paint)
        drawBoardBitmap(canvas, paint)
        pendingShape?.let { drawShape(canvas, paint, it) }
        currentShape?.let { drawShape(canvas, paint, it) }
        drawScore(canvas, paint)
        if (gameState == -2) {
            drawCenteredMessage(canvas, paint, "GAME PAUSED")
            return
        } else if (gameState == -3) {
            drawCenteredMessage(canvas, paint, "GAME OVER")
            return
        }

        currentShape.let {
            // A settle is needed when there is no shape or the shape has landed; while one is
            // running, the frame does not move anything.
            if (it == null || !it.canMoveDown || calculating) {
                // Any speed-up of the previous piece ends here, so the next piece starts at the
                // base speed.
                currentSpeed = baseSpeed
                if (!calculating) {
                    calculating = true
                    // The step runs in this order: place the landed shape, clear full rows and
                    // score, hand the shape to pendingShape, measure the stack, set the mode, then
                    // either end the game or choose the next shape, and finally persist.
                    executor.execute {
                        operationCount = 0
                        it?.let { placeShape(board, it) }
                        clearFullLines(board)

                        // The placed shape moves to pendingShape and currentShape is cleared, so
                        // frames draw it only as the placed piece until the main-thread redraw
                        // below clears pendingShape.
                        pendingShape = currentShape
                        currentShape?.let { synchronized(it) { currentShape = null } }

                        val heightInfo = findMaxHeight(board)
                        val maxHeight = heightInfo[0]
                        val tallestColumn = heightInfo[1]
                        // drawAtoms clears the bitmap first, so limiting the redraw to maxHeight
                        // rows only skips empty rows above the stack.
                        handler.post {
                            drawAtoms(boardCanvas!!, paint, board, maxHeight)
                            pendingShape = null
                        }

                        when {
                            // With 20 visible rows: above 15 gives mode 3, above 10 gives mode 2,
                            // above 5 gives mode 1, and 4 or less gives mode 0. A height of
                            // exactly 5 matches no branch, so the mode stays as it was.
                            maxHeight > visibleRows * 3 / 4 -> mode = 3
                            maxHeight > visibleRows * 2 / 4 -> mode = 2
                            maxHeight > visibleRows * 1 / 4 -> mode = 1
                            maxHeight <= minOf(visibleRows * 1 / 4, 4) -> mode = 0
                        }

                        // Reaching the visible height ends the game. After 3 s the saved board and
                        // score are cleared, the board is rebuilt from them, and state -1 lets the
                        // next frame restart play.
                        if (maxHeight >= visibleRows) {
                            this@TetrisPlayground.gameState = -3
                            handler.postDelayed({
                                KeepStorage.clearPlayground()
                                KeepStorage.setScore(0)
                                updateLayout()
                                this@TetrisPlayground.gameState = -1
                            }, 3000)
                            // Board and score are not saved on this path; clearing the flag lets a
                            // settle start again once the delayed reset sets state -1.
                            calculating = false
                            return@execute
                        }
                        if (this@TetrisPlayground.gameState == 1) {
                            if (mode == 0 && random.nextInt(7) < 1) {
                                currentShape = createRandomShape()
                                currentShape!!.column = random.nextInt(columns - currentShape!!.size)
                            } else {
                                val nextShape = random.nextInt(7)
                                // The scratch grid is refreshed from the live board before each
                                // search.
                                copyBoard(board, simulationBoard)
                                val startTime = System.currentTimeMillis()
                                // Mode 3 scores every type except the last one used and takes the
                                // best overall, so the game picks the piece as well as its place;
                                // any other mode searches a single random type.
                                val bestMove = if (mode == 3) {
                                    val results = (0..6).filter {
                                        it != lastShapeType
                                    }.map {
                                        findBestMove(simulationBoard, it, tallestColumn, maxHeight)
                                    }
                                    results.maxWithOrNull(resultComparator)!!
                                } else {
                                    findBestMove(simulationBoard, nextShape, tallestColumn, maxHeight)
                                }
                                // The chosen shape is still at column 0, so the step found by the
                                // search shifts it to that exact column.
                                tryMoveShape(bestMove.shape as Shape, bestMove.step)
                                logDebug("MeasureCostTime:${System.currentTimeMillis() - startTime},${canvas.isHardwareAccelerated}")
                                currentShape = bestMove.shape as Shape
                                // The name is turned back into a type index so the next mode-3
                                // search can leave this type out.
                                lastShapeType = nameToIndex(currentShape!!.name)
                            }
                        } else if (this@TetrisPlayground.gameState == 2) {
                            // Centred spawn: 10 columns and a 3-wide shape give column (10 - 3) /
                            // 2 = 3.
                            currentShape = createRandomShape()
                            currentShape!!.column = (columns - currentShape!!.size) / 2
                        }
                        // The flag is cleared before saving, so the next frame may queue a step
                        // while the board is still being written out.
                        calculating = false
                        KeepStorage.setScore(score)
                        KeepStorage.setPlayground(board)
                        logDebug("ForTimes:$operationCount")
                    }
                }
            } else {
                dropShapeBy(board, it, currentSpeed)
            }
        }
    }

    /**
     * For each distinct rotation, evaluates every column in the step range on atoms, keeps the
     * best column for that rotation, then returns the best over all rotations with that rotation's
     * shape attached. Ties are settled by resultComparator.
     */
    private fun findBestMove(atoms: Array<Array<Atom>>, shapeType: Int, tallestColumn: Int, maxHeight: Int): CalculateResult {
        return (0 until getRotationCount(shapeType)).map {
            val newShape = createShape(shapeType, it)
            val stepRange: IntRange

            // If the tallest column is in the left half, the left half is tried with chance 4/10;
            // otherwise it is tried with chance 8/10. Modes 2 and 3 try every column.
            if (mode == 0 || mode == 1) {
                // The column range is chosen again for each rotation, so different rotations of
                // the same piece may search different halves.
                val nearLeft = if (tallestColumn < columns / 2) {
                    random.nextInt(10) <= 3
                } else {
                    random.nextInt(10) <= 7
                }
                stepRange = if (nearLeft) {
                    0 until (columns / 2)
                } else {
                    columns / 2 until columns
                }
            } else {
                stepRange = 0 until columns
            }
            // maxY is the board row of the stack's top, so evaluatePlacement can start its column
            // scans just above it instead of at row 0.
            val bestMove = stepRange.map { step ->
                evaluatePlacement(step, atoms, newShape, totalRows - maxHeight)
            }.maxWithOrNull(resultComparator)!!
            // The attached shape is still at column 0; the caller shifts it by the result's step.
            bestMove.shape = newShape
            bestMove
        }.maxWithOrNull(resultComparator)!!
    }

    /**
     * Draws only the falling cells of a shape, from its bottom row upward. Positions use the
     * fractional row, so row 3.5 with cellHeight 100 and boardTop -400 gives a top edge of
     * toCell(350 - 400) = -50. Each atom records its board position before the theme draws it.
     */
    fun drawShape(canvas: Canvas, paint: Paint, shape: Shape) {
        val rowIndex = shape.row
        val columnIndex = shape.column
        val size = shape.size

        for (i in size - 1 downTo 0) {
            for (j in 0 until size) {
                operationCount++
                val r = i + rowIndex
                val c = j + columnIndex
                val atom = shape.atoms[i][j]
                if (atom.status == Atom.falling) {
                    atom.innerColumn = c
                    atom.innerRow = r
                    shapeCellRect.set(
                            c * cellWidth + boardLeft,
                            toCell(r.toDouble() * cellHeight + boardTop),
                            c * cellWidth + cellWidth + boardLeft,
                            toCell(r.toDouble() * cellHeight + cellHeight + boardTop)
                    )
                    theme?.drawCell(canvas, paint, shapeCellRect, board, atom)
                }
            }
        }
    }

    /**
     * A custom image or colour is used only when the theme reports that it draws its own
     * background and the configured type is not follow-theme; the custom-image type with no loaded
     * image falls back to the background colour. Every other case lets the theme draw.
     */
    fun drawBackground(canvas: Canvas, paint: Paint) {
        paint.color = Color.BLACK
        val theme = theme!!
        if (theme.drawsOwnBackground() && backgroundType != ConfigModule.getBackgroundTypeFollowTheme()) {
            if (backgroundType == ConfigModule.getBackgroundTypeCustomImage() && background != null) {
                canvas.drawBitmap(background!!, 0F, 0F, paint)
            } else {
                canvas.drawColor(backgroundColor)
            }
        } else {
            theme.drawBackground(canvas, paint, bounds!!, board)
        }
    }

    /**
     * The bitmap covers the whole bounds and is drawn at the origin.
     */
    fun drawBoardBitmap(canvas: Canvas, paint: Paint) {
        paint.color = Color.WHITE
        canvas.drawBitmap(boardBitmap!!, 0f, 0f, paint)
    }

    /**
     * Wipes the canvas to transparent, then asks the theme to draw every cell, empty or not, of
     * the bottom limitRow rows: totalRows 24 and limitRow 5 draws rows 23 down to 19. The default
     * of 0 only clears.
     */
    fun drawAtoms(canvas: Canvas,
                  paint: Paint,
                  playground: Array<Array<Atom>>,
                  limitRow: Int = 0) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        for (row in (totalRows - 1) downTo totalRows - limitRow) {
            for (column in 0 until columns) {
                operationCount++
                cellRect.set(
                        column * cellWidth + boardLeft,
                        row * cellHeight + boardTop,
                        column * cellWidth + cellWidth + boardLeft,
                        row * cellHeight + cellHeight + boardTop
                )
                val atom = playground[row][column]
                theme?.drawCell(canvas, paint, cellRect, playground, atom)
            }
        }
    }


    /**
     * Draws the score in an outlined box 82 pixels high. A non-negative position.left anchors the
     * box on the left; otherwise it is anchored position.right pixels from the canvas's right
     * edge, and without a position it sits 50 pixels from the right and 100 from the top.
     */
    fun drawScore(canvas: Canvas, paint: Paint) {
        if (!showScore) return
        paint.color = scoreColor
        paint.textSize = 50F
        val scoreWidth = paint.measureText(score.toString()) + 60
        val position = scorePosition
        if (position != null) {
            if (position.left >= 0) {
                // The far edge only ever moves outward, so the box never shrinks between frames:
                // "5" measured at 30 gives width 90 and, at left 40, right 130; a later "100"
                // measured at 90 widens it to right 190.
                scoreBounds.left = position.left
                val right = (position.left + scoreWidth).toInt()
                if (scoreBounds.right == 0 || right > scoreBounds.right) {
                    scoreBounds.right = right
                }
            } else {
                scoreBounds.right = canvas.clipBounds.right - position.right
                val left = (scoreBounds.right - scoreWidth).toInt()
                if (scoreBounds.left == 0 || left < scoreBounds.left) {
                    scoreBounds.left = left
                }
            }
            if (position.top >= 0) {
                scoreBounds.top = position.top
                scoreBounds.bottom = scoreBounds.top + 82
            } else {
                scoreBounds.bottom = position.bottom
                scoreBounds.top = scoreBounds.bottom - 82
            }
        } else {
            scoreBounds.right = canvas.clipBounds.right - 50
            scoreBounds.top = 100
            val left = (scoreBounds.right - scoreWidth).toInt()
            if (scoreBounds.left == 0 || left < scoreBounds.left) {
                scoreBounds.left = left
            }
            scoreBounds.bottom = scoreBounds.top + 82
        }
        // The outline is stroked 10 pixels wide, then the style goes back to fill for the text and
        // for any later drawing.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 10F
        canvas.drawRect(scoreBounds, paint)
        paint.style = Paint.Style.FILL
        drawTextCentered(canvas, paint, score.toString(), scoreBounds.centerX().toFloat(), scoreBounds.centerY().toFloat())
    }

    /**
     * Draws the message in a box reaching 60 pixels beyond the text on each side and textSize + 30
     * above and below the centre. A random shift of up to 10 pixels each frame makes it jitter.
     * Drawing a white rect and then an inset black one leaves a 10-pixel white border.
     */
    private fun drawCenteredMessage(canvas: Canvas, paint: Paint, message: String) {
        paint.textSize = 60F
        val textWidth = paint.measureText(message)
        val rectF = RectF()
        rectF.right = canvas.clipBounds.centerX() + (textWidth / 2) + 60
        rectF.left = canvas.clipBounds.centerX() - (textWidth / 2) - 60
        rectF.top = canvas.clipBounds.centerY() - paint.textSize - 30
        rectF.bottom = canvas.clipBounds.centerY() + paint.textSize + 30

        rectF.offset(random.nextFloat() * 10, random.nextFloat() * 10)

        paint.color = Color.WHITE
        canvas.drawRect(rectF, paint)
        paint.color = Color.BLACK
        rectF.inset(10F, 10F)
        canvas.drawRect(rectF, paint)
        paint.color = Color.WHITE
        drawTextCentered(canvas, paint, message, rectF.centerX(), rectF.centerY())
    }

    /**
     * getTextBounds gives the glyph bounds relative to the baseline origin, so subtracting their
     * exact centre puts the visible text's centre on (centerX, centerY).
     */
    fun drawTextCentered(canvas: Canvas, paint: Paint, text: String, centerX: Float, centerY: Float) {
        paint.getTextBounds(text, 0, text.length, textBounds)
        canvas.drawText(text, centerX - textBounds.exactCenterX(), centerY - textBounds.exactCenterY(), paint)
    }

    /**
     * Returns [height of the tallest column, index of that column]. Each column is scanned from
     * the top to its first landed cell, whose height is totalRows - row; a landed cell at row 20
     * of 24 gives 4. A column that reaches the bottom row without one reports 1. Ties keep the
     * leftmost column, and the index stays -1 only when there are no columns.
     */
    private fun findMaxHeight(board: Array<Array<Atom>>): Array<Int> {
        var tallestColumn = -1
        var maxHeight = 0
        for (column in 0 until columns) {
            var maxY = 0
            for (row in 0 until totalRows) {
                if (board[row][column].status == Atom.landed || row == totalRows - 1) {
                    maxY = totalRows - row
                    break
                }
            }
            if (maxHeight < maxY) {
                maxHeight = maxY
                tallestColumn = column
            }
        }
        return arrayOf(maxHeight, tallestColumn)
    }

    /**
     * Orders results by score; equal scores fall back to stepColumnHeight, so maxWith prefers the
     * placement whose target column ends up taller.
     */
    val resultComparator = Comparator<CalculateResult> { o1, o2 -> if (o1.score == o2.score) o1.stepColumnHeight - o2.stepColumnHeight else if (o1.score > o2.score) 1 else -1 }

    /**
     * Shifts a copy of the shape from column 0 to newColumn, drops it row by row until it stops,
     * and writes it into board. It then measures column heights, holes, bumpiness and complete
     * lines, erases the piece again and scores the result. A shift that fails returns a very low
     * score, so that column is chosen only if every column fails.
     */
    private fun evaluatePlacement(newColumn: Int, board: Array<Array<Atom>>, oldShape: Shape, maxY: Int): CalculateResult {
        val shape = copyShape(oldShape)
        if (!tryMoveShape(shape, newColumn)) {
            return CalculateResult(-99999999.0, 0, 0, 0, 0, 0, 0)
        }
        while (shape.canMoveDown) {
            dropShapeBy(board, shape, 1.0)
        }
        placeShape(board, shape)
        // Counts landed cells per row; a row whose count reaches columns is a complete line.
        val lineNoEmpty = IntArray(totalRows)
        var aggregateHeight = 0
        var completeLine = 0
        var maxHeight = 0
        var minHeight = Integer.MAX_VALUE

        var bumpiness = 0
        var lastColumnHeight = -1

        var hole = 0
        var step = 0
        for (column in 0 until columns) {
            // The placed piece can rise at most its own size above the previous stack top, so each
            // column scan starts there, clamped at row 0.
            var row = max(0, maxY - shape.size)
            while (row < totalRows) {
                if (board[row][column].status == Atom.landed || row == totalRows - 1) {
                    // Here a column with no landed cell counts as height 0, unlike findMaxHeight,
                    // which reports 1.
                    val h = if (board[row][column].status == Atom.landed) totalRows - row else 0
                    // stepColumnHeight records the height of the column at the shape's left edge,
                    // which resultComparator uses as the tie-breaker.
                    if (column == newColumn) {
                        step = h
                    }
                    aggregateHeight += h
                    if (maxHeight < h) {
                        maxHeight = h
                    }
                    if (minHeight > h) {
                        minHeight = h
                    }
                    //计算平坦度，取相邻列高之差之和
                    if (lastColumnHeight >= 0) {
                        bumpiness += abs(lastColumnHeight - h)
                    }
                    if (board[row][column].status == Atom.landed) lineNoEmpty[row]++
                    row++
                    if (row < totalRows && h > 0) {
                        while (row < totalRows) {
                            val atom = board[row][column]
                            if (atom.status == Atom.empty) {
                                hole++
                            } else if (atom.status == Atom.landed) {
                                lineNoEmpty[row]++
                            }
                            row++
                        }
                    }
                    lastColumnHeight = h
                    break
                }
                row++
            }
        }
        for (i in lineNoEmpty) {
            if (i == columns) completeLine++
        }
        // Removing the trial piece returns the scratch grid to its state before this call, so the
        // next column is scored on the same board.
        eraseShape(board, shape)

        // Unevenness is the gap between the tallest and the shortest column.
        val score = computeBoardScore(aggregateHeight, completeLine, maxHeight - minHeight, hole, bumpiness)
        return CalculateResult(score, aggregateHeight, completeLine, hole, bumpiness, newColumn, step)
    }

    /**
     * Moves a shape down by a whole or fractional number of rows and then rechecks whether it can
     * fall further; a shape that has already landed is left alone.
     */
    private fun dropShapeBy(board: Array<Array<Atom>>, shape: Shape, delta: Double) {
        if (!shape.canMoveDown) return
        shape.row += delta
        updateCanMoveDown(board, shape)
    }

    /**
     * A shift that would collide or leave the board is undone, so the shape keeps its column.
     */
    fun moveCurrentShape(step: Int) {
        currentShape?.let {
            tryMoveShape(it, step)
        }
    }

    /**
     * Shifts the shape first, then checks each non-empty cell against the side walls and against
     * board at its truncated row. On the first conflict it undoes the shift and returns false. The
     * check always reads the board property rather than a board passed in.
     */
    private fun tryMoveShape(shape: Shape, step: Int): Boolean {
        shape.column = shape.column + step
        val atoms = shape.atoms
        for (column in shape.size - 1 downTo 0) {
            for (row in 0 until shape.size) {
                val y = row + shape.row
                val x = shape.column + column
                if (atoms[row][column].status != Atom.empty
                        && (x < 0 || x > columns - 1 || board[toCell(y)][x].status != Atom.empty)) {
                    shape.column = shape.column - step
                    return false
                }
            }
        }
        return true
    }

    /**
     * Sets the fall speed to 1.0 whatever baseSpeed is; the next settle puts baseSpeed back.
     */
    fun resetSpeed() {
        this.currentSpeed = 1.0
    }

    /**
     * Rotates the current shape's cell grid and puts the old layout back if the rotated shape
     * would hit a wall, the floor or a landed cell.
     */
    fun rotateCurrent() {
        val shape = currentShape ?: return
        val oldAtoms = shape.atoms
        val size = oldAtoms.size
        //先保存源值
        val tmp = Array(size) { Array(size) { Atom() } }
        for (y in 0 until size) {
            for (x in 0 until size) {
                tmp[y][x] = oldAtoms[y][x]
            }
        }
        //旋转
        ArrayUtils.rotate(oldAtoms)
        //是否冲突
        if (hasCollision(shape)) {
            for (y in 0 until size) {
                for (x in 0 until size) {
                    oldAtoms[y][x] = tmp[y][x]
                }
            }
        }
    }

    /**
     * Same test as tryMoveShape plus a floor check, without moving the shape.
     */
    private fun hasCollision(shape: Shape): Boolean {
        val atoms = shape.atoms
        for (column in shape.size - 1 downTo 0) {
            for (row in 0 until shape.size) {
                val y = row + shape.row
                val x = shape.column + column
                if (atoms[row][column].status != Atom.empty
                        && (x < 0 || x > columns - 1 || toCell(y) > totalRows - 1 || board[toCell(y)][x].status != Atom.empty)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Copies status and colour into other, or into a new grid when other is null, and returns the
     * target. Row count comes from the source and column count from the target's first row;
     * innerRow and innerColumn are not copied.
     */
    private fun copyBoard(board: Array<Array<Atom>>,
                          other: Array<Array<Atom>>? = null): Array<Array<Atom>> {
        val newBoard = other ?: Array(board.size) { Array(board.first().size) { Atom() } }
        for (row in 0 until board.size) {
            for (column in 0 until newBoard.first().size) {
                operationCount++
                newBoard[row][column].status = board[row][column].status
                newBoard[row][column].color = board[row][column].color
            }
        }
        return newBoard
    }

    /**
     * The copy gets new Atom objects holding the same status and colour, so trial moves never
     * change the original; canMoveDown starts as true.
     */
    private fun copyShape(shape: Shape): Shape {
        val result = Shape(shape.name, shape.size)
        result.row = shape.row
        result.column = shape.column
        for (row in 0 until shape.size) {
            for (column in 0 until shape.size) {
                operationCount++
                result.atoms[row][column] = Atom(shape.atoms[row][column])
            }
        }
        return result
    }

    /**
     * For each falling cell, looks at the cell below it. When that cell is past the last row or
     * not empty, the shape is marked as landed and its row is truncated to a whole row, so 7.6
     * becomes 7.0. It returns false in that case and true otherwise.
     */
    private fun updateCanMoveDown(board: Array<Array<Atom>>, shape: Shape): Boolean {
        val r = toCell(shape.row)
        val c = shape.column
        for (row in 0 until shape.size) {
            for (column in 0 until shape.size) {
                operationCount++
                val y = row + r
                val x = column + c
                if (shape.atoms[row][column].status == Atom.falling) {
                    if (y >= totalRows - 1) {
                        shape.canMoveDown = false
                        shape.row = shape.row.toInt().toDouble()
                        return false
                    }
                    if (board[y + 1][x].status != Atom.empty) {
                        shape.canMoveDown = false
                        shape.row = shape.row.toInt().toDouble()
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Writes the shape's falling cells into board as landed, in the shape's colour, at the
     * truncated row.
     */
    private fun placeShape(board: Array<Array<Atom>>, shape: Shape) {
        val r = toCell(shape.row)
        val c = shape.column
        for (row in 0 until shape.size) {
            for (column in 0 until shape.size) {
                operationCount++
                val y = row + r
                val x = column + c
                if (shape.atoms[row][column].status == Atom.falling) {
                    board[y][x].status = Atom.landed
                    board[y][x].color = shape.color
                }
            }
        }
    }

    /**
     * Undoes placeShape by setting the same cells back to empty and black.
     */
    private fun eraseShape(board: Array<Array<Atom>>, shape: Shape) {
        val r = toCell(shape.row)
        val c = shape.column
        for (row in 0 until shape.size) {
            for (column in 0 until shape.size) {
                operationCount++
                val y = row + r
                val x = column + c
                if (shape.atoms[row][column].status == Atom.falling) {
                    board[y][x].status = Atom.empty
                    board[y][x].color = Color.BLACK
                }
            }
        }
    }

    /**
     * Walks up from the bottom row. Each full row is moved to the top and reset while every row
     * above it shifts down one, then the same index is checked again. The points are the
     * multiplier times columns: with 10 columns, two lines give 3 × 10 = 30, and no line gives 0.1
     * × 10 = 1. With fewer than 10 columns, 0.1 × columns truncates to 0.
     */
    private fun clearFullLines(board: Array<Array<Atom>>) {
        var clearCount = 0
        var row = totalRows - 1
        while (row >= 0) {
            operationCount++
            val rowAtoms = board[row]
            val atomCount = rowAtoms.count {
                it.status != Atom.empty
            }
            if (atomCount == columns) {
                clearCount++
                val cacheAtoms = board[row]
                for (moveRow in row downTo 1) {
                    board[moveRow] = board[moveRow - 1]
                }
                board[0] = cacheAtoms
                for (atom in board[0]) {
                    atom.reset()
                    operationCount++
                }
                // currentShape is still the piece that was just placed, and its row for this board
                // row is cleared so the frames drawing it meanwhile match the board.
                dropRowInShape(currentShape!!, row)
                // The rows above moved down, so the same row is checked again
                continue
            }
            row--
        }
        var multi = when (clearCount) {
            1 -> 1F
            2 -> 3F
            3 -> 6F
            0 -> 0.1F
            else -> 10F
        }
        multi *= columns
        score += multi.toInt()
    }

    /**
     * Maps a board row to the shape's own row: shape.row 18.0 and dropRow 20 give row 2. Rows
     * outside the shape are ignored; otherwise that row's cells are reset and the shape moves down
     * one row.
     */
    private fun dropRowInShape(shape: Shape, dropRow: Int) {
        val row = dropRow - toCell(shape.row)
        if (row < 0 || row >= shape.size) return
        val shapeRowAtoms = currentShape!!.atoms[row]
        for (column in shapeRowAtoms) {
            column.reset()
        }
        shape.row += 1
    }

    /**
     * Weighted sum where lower is worse. Heights, unevenness, holes and bumpiness count against a
     * placement and complete lines for it, with holes weighted most heavily. Heights 40, 1 line,
     * unevenness 3, no holes and bumpiness 6 score about -20.403 + 0.761 - 0.3 - 1.107 = -21.049.
     */
    private fun computeBoardScore(aggregateHeight: Int,
                                  completeLine: Int,
                                  unevenness: Int,
                                  hole: Int,
                                  bumpiness: Int): Double {
        return aggregateHeight * -0.510066 +
                completeLine * 0.760666 +
                unevenness * -0.1 +
                hole * -3.5663 +
                bumpiness * -0.184483
    }

    /**
     * Truncates toward zero, so rows between -1 and 0 map to 0.
     */
    fun toCell(v: Double): Int {
        return v.toInt()
    }

    /**
     * Inverse of the type numbering in createShape; "i" and any unknown name map to 0.
     */
    fun nameToIndex(name: String) = when (name) {
        "j" -> 1
        "l" -> 2
        "o" -> 3
        "s" -> 4
        "t" -> 5
        "z" -> 6
        else -> 0
    }

    /**
     * Maps a type (0 I, 1 J, 2 L, 3 O, 4 S, 5 T, 6 Z) and a rotation to a fresh shape. Types with
     * two orientations treat rotations 0 and 2 as one and 1 and 3 as the other, O ignores
     * rotation, and an unknown type builds an I.
     */
    fun createShape(shapeType: Int, rotation: Int): Shape {
        return when (shapeType) {
            0 -> {
                return if (rotation == 0 || rotation == 2) {
                    createIHorizontal()
                } else {
                    createIVertical()
                }
            }
            1 -> {
                return when (rotation) {
                    0 -> createJShapeA()
                    1 -> createJShapeB()
                    2 -> createJShapeC()
                    else -> createJShapeD()
                }
            }
            2 -> {
                return when (rotation) {
                    0 -> createLShapeA()
                    1 -> createLShapeB()
                    2 -> createLShapeC()
                    else -> createLShapeD()
                }
            }
            3 -> {
                createOShape()
            }
            4 -> {
                return if (rotation == 0 || rotation == 2) {
                    createSShapeA()
                } else {
                    createSShapeB()
                }
            }
            5 -> {
                return when (rotation) {
                    0 -> createTUp()
                    1 -> createTLeft()
                    2 -> createTDown()
                    else -> createTRight()
                }
            }
            6 -> {
                return if (rotation == 0 || rotation == 2) {
                    createZShapeA()
                } else {
                    createZShapeB()
                }
            }
            else -> {
                return if (rotation == 0 || rotation == 2) {
                    createIHorizontal()
                } else {
                    createIVertical()
                }
            }
        }
    }

    /**
     * A square grid of atoms whose falling cells form the piece; row is fractional for smooth
     * falling while column is whole.
     */
    inner class Shape(val name: String, val size: Int) {
        val atoms = Array(size) { Array(size) { Atom() } }
        var row = 0.0
        var column = 0

        var canMoveDown = true
        /**
         * Setting the colour also repaints every atom in the grid, empty ones included.
         */
        var color = Color.WHITE
        set(value) {
            field = value
            for (atomsRow in atoms)
                for (atom in atomsRow) {
                    atom.color = field
                }
        }

        override fun toString(): String {
            return "Shape(size=$size, row=$row, column=$column, canMoveDown=$canMoveDown)"
        }
    }

    /**
     * Each factory sets the colour first, so every atom takes it, and then marks the piece's cells
     * as falling in a fresh grid at row 0, column 0.
     */
    fun createIHorizontal(): Shape {
        val t = Shape("i", 4)
        t.color = colorI
        t.atoms[1][0].status = Atom.falling
        t.atoms[1][1].status = Atom.falling
        t.atoms[1][2].status = Atom.falling
        t.atoms[1][3].status = Atom.falling
        return t
    }

    fun createIVertical(): Shape {
        val t = Shape("i", 4)
        t.color = colorI
        t.atoms[0][0].status = Atom.falling
        t.atoms[1][0].status = Atom.falling
        t.atoms[2][0].status = Atom.falling
        t.atoms[3][0].status = Atom.falling
        return t
    }

    fun createTUp(): Shape {
        val t = Shape("t", 3)
        t.color = colorT
        t.atoms[0][1].status = Atom.falling
        t.atoms[1][0].status = Atom.falling
        t.atoms[1][1].status = Atom.falling
        t.atoms[1][2].status = Atom.falling
        return t
    }

    fun createTLeft(): Shape {
        val t = Shape("t", 3)
        t.color = colorT
        t.atoms[0][0].status = Atom.falling
        t.atoms[1][0].status = Atom.falling
        t.atoms[2][0].status = Atom.falling
        t.atoms[1][1].status = Atom.falling
        return t
    }

    fun createTDown(): Shape {
        val t = Shape("t", 3)
        t.color = colorT
        t.atoms[1][0].status = Atom.falling
        t.atoms[1][1].status = Atom.falling
        t.atoms[1][2].status = Atom.falling
        t.atoms[2][1].status = Atom.falling
        return t
    }

    fun createTRight(): Shape {
        val t = Shape("t", 3)
        t.color = colorT
        t.atoms[0][1].status = Atom.falling
        t.atoms[1][0].status = Atom.falling
        t.atoms[1][1].status = Atom.falling
        t.atoms[2][1].status = Atom.falling
        return t
    }

    fun createLShapeA(): Shape {
        val shape = Shape("l", 3)
        shape.color = colorL
        shape.atoms[1][0].status = Atom.falling
        shape.atoms[1][1].status = Atom.falling
        shape.atoms[1][2].status = Atom.falling
        shape.atoms[0][2].status = Atom.falling
        return shape
    }

    fun createLShapeB(): Shape {
        val shape = Shape("l", 3)
        shape.color = colorL
        shape.atoms[0][0].status = Atom.falling
        shape.atoms[1][0].status = Atom.falling
        shape.atoms[2][0].status = Atom.falling
        shape.atoms[2][1].status = Atom.falling
        return shape
    }

    fun createLShapeC(): Shape {
        val shape = Shape("l", 3)
        shape.color = colorL
        shape.atoms[1][0].status = Atom.falling
        shape.atoms[1][1].status = Atom.falling
        shape.atoms[1][2].status = Atom.falling
        shape.atoms[2][0].status = Atom.falling
        return shape
    }

    fun createLShapeD(): Shape {
        val shape = Shape("l", 3)
        shape.color = colorL
        shape.atoms[0][0].status = Atom.falling
        shape.atoms[0][1].status = Atom.falling
        shape.atoms[1][1].status = Atom.falling
        shape.atoms[2][1].status = Atom.falling
        return shape
    }

    fun createJShapeA(): Shape {
        val shape = Shape("j", 3)
        shape.color = colorJ
        shape.atoms[0][0].status = Atom.falling
        shape.atoms[1][0].status = Atom.falling
        shape.atoms[1][1].status = Atom.falling
        shape.atoms[1][2].status = Atom.falling
        return shape
    }

    fun createJShapeB(): Shape {
        val shape = Shape("j", 3)
        shape.color = colorJ
        shape.atoms[0][0].status = Atom.falling
        shape.atoms[0][1].status = Atom.falling
        shape.atoms[1][0].status = Atom.falling
        shape.atoms[2][0].status = Atom.falling
        return shape
    }

    fun createJShapeC(): Shape {
        val shape = Shape("j", 3)
        shape.color = colorJ
        shape.atoms[1][0].status = Atom.falling
        shape.atoms[1][1].status = Atom.falling
        shape.atoms[1][2].status = Atom.falling
        shape.atoms[2][2].status = Atom.falling
        return shape
    }

    fun createJShapeD(): Shape {
        val shape = Shape("j", 3)
        shape.color = colorJ
        shape.atoms[0][1].status = Atom.falling
        shape.atoms[1][1].status = Atom.falling
        shape.atoms[2][0].status = Atom.falling
        shape.atoms[2][1].status = Atom.falling
        return shape
    }

    /**
     * The only 2x2 shape, so its column range reaches one cell further right than the 3-wide
     * shapes.
     */
    fun createOShape(): Shape {
        val shape = Shape("o", 2)
        shape.color = colorO
        shape.atoms[0][0].status = Atom.falling
        shape.atoms[0][1].status = Atom.falling
        shape.atoms[1][0].status = Atom.falling
        shape.atoms[1][1].status = Atom.falling
        return shape
    }

    fun createSShapeA(): Shape {
        val shape = Shape("s", 3)
        shape.color = colorS
        shape.atoms[0][1].status = Atom.falling
        shape.atoms[0][2].status = Atom.falling
        shape.atoms[1][0].status = Atom.falling
        shape.atoms[1][1].status = Atom.falling
        return shape
    }

    fun createSShapeB(): Shape {
        val shape = Shape("s", 3)
        shape.color = colorS
        shape.atoms[0][0].status = Atom.falling
        shape.atoms[1][0].status = Atom.falling
        shape.atoms[1][1].status = Atom.falling
        shape.atoms[2][1].status = Atom.falling
        return shape
    }

    fun createZShapeA(): Shape {
        val shape = Shape("z", 3)
        shape.color = colorZ
        shape.atoms[0][0].status = Atom.falling
        shape.atoms[0][1].status = Atom.falling
        shape.atoms[1][1].status = Atom.falling
        shape.atoms[1][2].status = Atom.falling
        return shape
    }

    fun createZShapeB(): Shape {
        val shape = Shape("z", 3)
        shape.color = colorZ
        shape.atoms[0][1].status = Atom.falling
        shape.atoms[1][0].status = Atom.falling
        shape.atoms[1][1].status = Atom.falling
        shape.atoms[2][0].status = Atom.falling
        return shape
    }

    /**
     * One grid cell, used both on the board and inside shapes. A new atom is empty and opaque
     * white. innerRow and innerColumn are set only when drawShape draws the atom.
     */
    open class Atom {
        var status = Atom.empty
        var color = 0xffffffff.toInt()
        var innerRow = 0.0
        var innerColumn = 0

        constructor()

        /**
         * Copies only status and colour; the drawing position keeps its defaults.
         */
        constructor(atom: Atom) {
            this.status = atom.status
            this.color = atom.color
        }

        companion object {
            private val EMPTY_STATUS = 0
            private val LANDED_STATUS = 1
            private val FALLING_STATUS = 2
            val empty: Int
                get() {
                    return EMPTY_STATUS
                }

            val landed: Int
                get() {
                    return LANDED_STATUS
                }

            val falling: Int
                get() {
                    return FALLING_STATUS
                }
        }

        fun reset() {
            this.status = Atom.empty
            // Alpha 0, so a reset cell is fully transparent.
            this.color = 0x00ffffff
        }

        override fun toString(): String {
            return "Atom(status=$status, color=$color, innerRow=$innerRow, innerColumn=$innerColumn)"
        }
    }

    /**
     * step is the target column and stepColumnHeight that column's height after the placement.
     * equals and hashCode leave out shape, which is set after construction.
     */
    class CalculateResult(val score: Double, val aggregateHeight: Int, val completeLine: Int,
                          val hole: Int, val bumpiness: Int, val step: Int, val stepColumnHeight: Int) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is CalculateResult) return false

            if (score.compareTo(other.score) != 0) return false
            if (aggregateHeight != other.aggregateHeight) return false
            if (completeLine != other.completeLine) return false
            if (hole != other.hole) return false
            if (bumpiness != other.bumpiness) return false
            if (step != other.step) return false
            if (stepColumnHeight != other.stepColumnHeight) return false

            return true
        }

        override fun hashCode(): Int {
            var result = score.hashCode()
            result = 31 * result + aggregateHeight
            result = 31 * result + completeLine
            result = 31 * result + hole
            result = 31 * result + bumpiness
            result = 31 * result + step
            result = 31 * result + stepColumnHeight
            return result
        }

        /**
         * Typed as Any?, so callers cast it to Shape.
         */
        var shape: Any? = null

        override fun toString(): String {
            return "CalculateResult(score=$score, aggregateHeight=$aggregateHeight, completeLine=$completeLine, hole=$hole, bumpiness=$bumpiness, step=$step, stepColumnHeight=$stepColumnHeight)"
        }

    }

    /**
     * Unregisters from the event bus, stops the worker thread after its current step, removes
     * pending handler posts and drops the theme and bitmaps.
     */
    fun destroy() {
        EventBus.getDefault().unregister(this)
        executor.shutdown()
        handler.removeCallbacksAndMessages(null)
        theme = null
        boardBitmap = null
        background = null
    }

    fun logDebug(text: String) {
        // Debug output is turned off
    }

    /**
     * Number of distinct orientations per type, matching the cases createShape tells apart.
     */
    fun getRotationCount(shapeType: Int) = when(shapeType) {
        0 -> 2
        1 -> 4
        2 -> 4
        3 -> 1
        4 -> 2
        5 -> 4
        6 -> 2
        else -> 4
    }

    /**
     * Draws cells and backgrounds for the playground. top, left, cellWidth and cellHeight are
     * written by the playground whenever the layout or the theme changes.
     */
    abstract class Theme(private val context: Context) {

        var top = 0
        var left = 0

        var cellWidth = 0
        var cellHeight = 0

        open fun isAnimated() = true

        /**
         * When false, drawBackground always hands the background to the theme and ignores the
         * custom settings.
         */
        open fun drawsOwnBackground() = true

        /**
         * Themes that paint each cell in the atom's colour allow custom block colours.
         */
        open fun isCustomColorAllowed() = true

        /**
         * Called for landed board cells and for falling shape cells, each time with the live board
         * grid.
         */
        abstract fun drawCell(canvas: Canvas, paint: Paint, rect: Rect, atoms: Array<Array<Atom>>, atom: Atom)

        abstract fun drawBackground(canvas: Canvas, paint: Paint, bounds: Rect, atoms: Array<Array<Atom>>)

    }
}
