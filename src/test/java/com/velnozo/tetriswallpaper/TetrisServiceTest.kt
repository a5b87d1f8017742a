package com.velnozo.tetriswallpaper

import com.velnozo.tetriswallpaper.host.showWallpaper
import com.velnozo.tetriswallpaper.host.surfaceOf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TetrisServiceTest {

    private fun statuses(board: Array<Array<TetrisPlayground.Atom>>) = board.map { row -> row.map { it.status } }

    @Test
    fun engineStoresItsGameAndANewEngineStartsFromIt() {
        resetStorage()
        val service = Robolectric.buildService(TetrisService::class.java).create().get()
        val engine = showWallpaper(service, 320, 470)
        runUntil { KeepStorage.getPlayground()?.let { landedCells(it) > 0 } == true }
        val first: TetrisPlayground = field(engine, "playground")
        surfaceOf(engine).destroy()
        runUntil { !first.calculating }
        Thread.sleep(200)

        val next = showWallpaper(service, 320, 470)
        val second: TetrisPlayground = field(next, "playground")
        assertEquals(KeepStorage.getScore(), second.score)
        assertEquals(statuses(KeepStorage.getPlayground()!!), statuses(second.board))
        surfaceOf(next).destroy()
    }
}
