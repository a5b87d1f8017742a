/*
 * Robolectric tests of the wallpaper service: each test starts from resetStorage, builds
 * TetrisService, gives a new engine a 320x470 bitmap surface through showWallpaper and drives the
 * main looper in app time. The engine's private playground is read with field, and the global
 * KeepStorage and ConfigModule settings link one engine, or one test step, to the next. Every test
 * ends by destroying the surface and calling awaitJobs on each playground it touched.
 */
package com.velnozo.tetriswallpaper

import com.velnozo.tetriswallpaper.event.SettingsChangedEvent
import com.velnozo.tetriswallpaper.host.runMainLooper
import com.velnozo.tetriswallpaper.host.showWallpaper
import com.velnozo.tetriswallpaper.host.surfaceOf
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class TetrisServiceTest {

    /**
     * Lists compare element by element, unlike arrays, so two boards match when every atom's
     * status matches even though their Atom objects differ.
     */
    private fun statuses(board: Array<Array<TetrisPlayground.Atom>>) = board.map { row -> row.map { it.status } }

    @Test
    fun engineStoresItsGameAndANewEngineStartsFromIt() {
        resetStorage()
        val service = Robolectric.buildService(TetrisService::class.java).create().get()
        val engine = showWallpaper(service, 320, 470)
        // Waits for a landed cell so the board the next engine must restore is not empty; an empty
        // board would also match a freshly started one.
        runUntil { KeepStorage.getPlayground()?.let { landedCells(it) > 0 } == true }
        val first: TetrisPlayground = field(engine, "playground")
        // Destroying the surface is what makes the engine store its game, so the stored board and
        // score are read only after its jobs finish.
        surfaceOf(engine).destroy()
        awaitJobs(first)
        val stored = statuses(KeepStorage.getPlayground()!!)
        val score = KeepStorage.getScore()

        val next = showWallpaper(service, 320, 470)
        val second: TetrisPlayground = field(next, "playground")
        awaitJobs(second)
        assertEquals(stored, statuses(second.board))
        // Its first frame's job adds a pass that clears no line: a tenth of the 32 columns.
        assertEquals(score + 3, second.score)
        surfaceOf(next).destroy()
    }

    @Test
    fun theDropModeDecidesHowOftenTheEngineDraws() {
        resetStorage()
        // With step mode and a 1000 ms interval, 3000 ms of app time allows about one frame per
        // interval plus the first, hence the bound of 4.
        ConfigModule.setDropMode(ConfigModule.getDropModeStep())
        ConfigModule.setDropInterval(1000)
        val service = Robolectric.buildService(TetrisService::class.java).create().get()
        val engine = showWallpaper(service, 320, 470)
        val surface = surfaceOf(engine)
        runMainLooper(3_000)
        assertTrue(surface.frames <= 4)

        ConfigModule.setDropMode(ConfigModule.getDropModeSmooth())
        // The mode change reaches the running engine only through this event; 2000 ms pass before
        // counting so the switch has settled.
        EventBus.getDefault().post(SettingsChangedEvent())
        runMainLooper(2_000)
        val before = surface.frames
        runMainLooper(1_000)
        // Each post sleeps 16 ms, so a second holds at most about 62 frames; more than 30 shows
        // the smooth mode draws continuously.
        assertTrue(surface.frames - before > 30)
        val playground: TetrisPlayground = field(engine, "playground")
        surface.destroy()
        awaitJobs(playground)
    }

    @Test
    fun aResizedSurfaceGetsANewBoardAndReleasesTheOld() {
        resetStorage()
        val service = Robolectric.buildService(TetrisService::class.java).create().get()
        val engine = showWallpaper(service, 320, 470)
        val first: TetrisPlayground = field(engine, "playground")
        // The swapped size differs, so setSize sends surfaceChanged without surfaceCreated; an
        // equal size would return early and send nothing.
        surfaceOf(engine).setSize(470, 320)
        assertFalse(EventBus.getDefault().isRegistered(first))
        assertTrue(field<ExecutorService>(first, "executor").isShutdown)
        val second: TetrisPlayground = field(engine, "playground")
        assertTrue(EventBus.getDefault().isRegistered(second))
        surfaceOf(engine).destroy()
        awaitJobs(first)
        awaitJobs(second)
    }
}
