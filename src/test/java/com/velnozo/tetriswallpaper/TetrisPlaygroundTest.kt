/*
 * Drives TetrisPlayground directly on a 320 × 470 bitmap canvas with 10 columns over emptied
 * storage. Tests set cells on the public board, place shapes by hand and call drawFrame. A frame
 * can start a placement job on the board's executor, so frameWithJob polls calculating until it
 * clears. Each test destroys its board and waits for the executor, so no job outlives it.
 */
package com.velnozo.tetriswallpaper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.velnozo.tetriswallpaper.TetrisPlayground.Atom
import com.velnozo.tetriswallpaper.event.SettingsChangedEvent
import com.velnozo.tetriswallpaper.host.runMainLooper
import com.velnozo.tetriswallpaper.themes.ThemeManager
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Rules of the board, on 10 columns of 32 px: 14 visible rows, 18 in all. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TetrisPlaygroundTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * 320 px over the 10 columns set in setUp gives 32 px cells.
     */
    private val canvas = Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888))
    private lateinit var playground: TetrisPlayground

    @Before
    fun setUp() {
        resetStorage()
        ConfigModule.setColumns(10)
    }

    @After
    fun tearDown() {
        playground.destroy()
        awaitJobs(playground)
    }

    /**
     * Keeps the board in the field so tearDown can destroy it; every test must call this before
     * tearDown reads it.
     */
    private fun newPlayground() = TetrisPlayground(context, 320, 470).also { playground = it }

    private fun land(row: Int, columns: IntRange) {
        // Sets statuses directly; colours are left unchanged.
        for (column in columns) playground.board[row][column].status = Atom.landed
    }

    /** Draws frames until the placement job that the next frame starts has finished. */
    private fun frameWithJob() {
        playground.drawFrame(canvas)
        runUntil { !playground.calculating }
    }

    /**
     * Counts each column's empty cells from its topmost landed cell down. Landed at rows 15 and 17
     * with 16 empty gives 1, and a column with nothing landed gives 0.
     */
    private fun holes(board: Array<Array<Atom>>) = (0 until 10).sumOf { column ->
        val top = board.indexOfFirst { it[column].status == Atom.landed }
        if (top < 0) 0 else (top until board.size).count { board[it][column].status == Atom.empty }
    }

    @Test
    fun fullLinesAreClearedAndScoredByCount() {
        newPlayground()
        land(17, 1..9)
        land(16, 1..9)
        // Rows 16 and 17 lack only column 0; the shape is held at row 14 and marked unable to
        // fall, so the next frame lands it and fills both rows.
        playground.currentShape = playground.createShape(0, 1).apply { row = 14.0; canMoveDown = false }
        frameWithJob()
        // Two lines give three times the column count; the I's two upper cells fall to the bottom.
        assertEquals(30, playground.score)
        assertEquals(2, landedCells(playground.board))
        assertEquals(Atom.landed, playground.board[17][0].status)
        assertEquals(Atom.landed, playground.board[16][0].status)
    }

    @Test
    fun aFullBoardEndsTheGameThenPlayStartsAgainFromAnEmptyBoard() {
        KeepStorage.setScore(50)
        newPlayground()
        land(17, 0..0)
        for (row in 3..16) land(row, 0..0)
        frameWithJob()
        // A single column of landed cells from row 3 to row 17 puts the board in state -3 after
        // one frame.
        assertEquals(-3, playground.gameState)
        // Three seconds of main-looper time bring state -1, with the stored 50 score and the board
        // both cleared; the next frame then starts play in state 1.
        runMainLooper(3_000)
        assertEquals(-1, playground.gameState)
        assertEquals(0, playground.score)
        assertEquals(0, landedCells(playground.board))
        playground.drawFrame(canvas)
        assertEquals(1, playground.gameState)
    }

    @Test
    fun placementLeavesNoHoleWhereItCan() {
        newPlayground()
        // A tower of 8 (so every column is tried) and steps of one at both sides of the floor.
        for (row in 10..17) land(row, 0..0)
        land(17, 1..1)
        land(17, 9..9)
        playground.random.setSeed(1) // an S, which makes a hole anywhere on flat ground
        frameWithJob()
        assertEquals("s", playground.currentShape!!.name)
        val before = landedCells(playground.board)
        // Draws frames until the landed count changes, that is, until the S has landed.
        while (landedCells(playground.board) == before) frameWithJob()
        assertEquals(0, holes(playground.board))
    }

    @Test
    fun movesAndTurnsThatLeaveTheBoardOrHitABlockAreUndone() {
        newPlayground()
        val shape = playground.createShape(0, 1).apply { row = 5.0 }
        playground.currentShape = shape
        // Column 0 is the left edge, so the move left is undone.
        playground.moveCurrentShape(-1)
        assertEquals(0, shape.column)
        land(6, 1..1)
        // The landed cell at row 6, column 1 blocks the move right, which is undone as well.
        playground.moveCurrentShape(1)
        assertEquals(0, shape.column)

        shape.column = 9
        val before = shape.atoms.map { row -> row.map { it.status } }
        // At column 9 the turn would leave the board, so the atoms stay as they were.
        playground.rotateCurrent()
        assertEquals(before, shape.atoms.map { row -> row.map { it.status } })

        // Standing up a flat I that lies on the floor would take it below the board.
        val flat = playground.createShape(0, 0).apply { row = 16.0 }
        playground.currentShape = flat
        playground.rotateCurrent()
        // The cell still falling at [1][0] shows the turn was undone.
        assertEquals(Atom.falling, flat.atoms[1][0].status)
    }

    @Test
    fun twoSettingsChangesInOnePauseStillResumeTheGame() {
        newPlayground().drawFrame(canvas)
        runUntil { !playground.calculating }
        EventBus.getDefault().post(SettingsChangedEvent())
        // Two changes are posted back to back; after one second of looper time the board must be
        // back in state 1.
        EventBus.getDefault().post(SettingsChangedEvent())
        runMainLooper(1_000)
        assertEquals(1, playground.gameState)
    }

    @Test
    fun aCustomImageThatCannotBeReadLeavesTheBoardPlaying() {
        ConfigModule.setBackgroundType(ConfigModule.getBackgroundTypeCustomImage())
        ConfigModule.setCustomBackground("/no/such/image.jpg")
        newPlayground().drawFrame(canvas)
        // The unreadable path must not stop the first frame from leaving the board in state 1.
        assertEquals(1, playground.gameState)
    }

    @Test
    fun aStoredBoardOfAnotherHeightIsLaidBottomAligned() {
        val stored = Array(13) { Array(10) { Atom() } }
        stored[0][0].status = Atom.landed
        stored[12][9].status = Atom.landed
        KeepStorage.setPlayground(stored)
        // The stored board has 13 rows against 18, so it shifts down by 18 - 13 = 5: stored row 0
        // goes to row 5 and row 12 to row 17.
        newPlayground()
        assertEquals(18, playground.board.size)
        assertEquals(Atom.landed, playground.board[5][0].status)
        assertEquals(Atom.landed, playground.board[17][9].status)
        assertEquals(2, landedCells(playground.board))
    }

    @Test
    fun aNewBoardUsesTheStoredBlockColours() {
        ConfigModule.setShapeColor("i", Color.MAGENTA)
        // createShape(0, 0) takes the colour stored under "i" rather than its default.
        assertEquals(Color.MAGENTA, newPlayground().createShape(0, 0).color)
    }

    @Test
    fun everyThemeDrawsLandedAndFallingCells() {
        newPlayground()
        val board = Array(5) { Array(5) { Atom() } }
        // Pairs every theme id with both statuses; each pair is drawn on a fresh 100 × 100 bitmap
        // into the cell rect from (40, 40) to (60, 60), with 20 px cells.
        for (id in ThemeManager.allIds) for (status in listOf(Atom.landed, Atom.falling)) {
            val theme = ThemeManager.createTheme(context, id)
            theme.cellWidth = 20
            theme.cellHeight = 20
            val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
            val atom = Atom().apply { this.status = status; color = Color.RED; innerRow = 2.0; innerColumn = 2 }
            theme.drawCell(Canvas(bitmap), playground.paint, Rect(40, 40, 60, 60), board, atom)
            // Reads the 20 × 20 cell area; any non-zero pixel means something was drawn there.
            val colours = IntArray(400).also { bitmap.getPixels(it, 0, 20, 40, 40, 20, 20) }.toSet()
            assertTrue("theme $id, status $status", colours.any { it != 0 })
            if (id == ThemeManager.cubeId) {
                // The front face in the block's colour, the top a shade darker, the side darker still.
                val faces = IntArray(10000).also { bitmap.getPixels(it, 0, 100, 0, 0, 100, 100) }.toSet()
                // 127 and 76 are 255 * 50 / 100 and 255 * 30 / 100, which ColorUtils.shade gives
                // for 50 and 70 percent.
                assertTrue(faces.containsAll(listOf(Color.RED, Color.rgb(127, 0, 0), Color.rgb(76, 0, 0))))
            }
        }
    }
}
