/*
 * Shared helpers for the Robolectric tests. They empty the Paper books, read private fields, poll
 * with the main looper until a condition holds, count landed cells, and wait for a board's
 * executor. runUntil is the tests' only wait for background work.
 */
package com.velnozo.tetriswallpaper

import com.velnozo.tetriswallpaper.host.runMainLooper
import io.paperdb.Paper
import org.junit.Assert.assertTrue
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** Paper's books outlive a test's application, so each test starts from empty ones. */
fun resetStorage() {
    Paper.book("settings").destroy()
    Paper.book("keep_storage").destroy()
}

/** Reads a private field, for assertions on state the app keeps to itself. */
@Suppress("UNCHECKED_CAST")
fun <T> field(owner: Any, name: String): T {
    // getDeclaredField sees only fields declared on the owner's own class and throws
    // NoSuchFieldException for others; the cast is unchecked, so a wrong T fails only where the
    // value is used.
    val f = owner.javaClass.getDeclaredField(name)
    f.isAccessible = true
    return f.get(owner) as T
}

/** Runs the main looper frame by frame, giving background work real time, until the condition holds. */
fun runUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        // The clock is checked before each step, so a condition that never holds fails after 20
        // seconds of wall time instead of hanging.
        assertTrue("condition not met in time", System.currentTimeMillis() < deadline)
        runMainLooper(16)
        Thread.sleep(1)
    }
}

/**
 * Counts landed cells over every row; an empty board gives 0.
 */
fun landedCells(board: Array<Array<TetrisPlayground.Atom>>) =
        board.sumOf { row -> row.count { it.status == TetrisPlayground.Atom.landed } }

/** Lets a board's placement job finish, so that it stores nothing into the next test's books. */
fun awaitJobs(playground: TetrisPlayground?) {
    // A null board returns at once; shutdown lets the queued job finish, and the wait's result is
    // ignored after 10 seconds.
    val executor: ExecutorService = field(playground ?: return, "executor")
    executor.shutdown()
    executor.awaitTermination(10, TimeUnit.SECONDS)
}
