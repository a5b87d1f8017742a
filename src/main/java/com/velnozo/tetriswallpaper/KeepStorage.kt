/*
 * Persists game state between runs in its own Paper book, "keep_storage". It holds the current
 * score, which is 0 if never saved, and the playground grid of TetrisPlayground.Atom cells. The
 * grid is null until it is saved, and again after clearPlayground deletes it.
 */
package com.velnozo.tetriswallpaper

import io.paperdb.Paper

object KeepStorage {
    private val keepStorageBook = Paper.book("keep_storage")

    fun getScore(): Int {
        return keepStorageBook.read("score", 0)
    }

    fun setScore(score: Int) {
        keepStorageBook.write("score", score)
    }

    fun getPlayground(): Array<Array<TetrisPlayground.Atom>>? {
        return keepStorageBook.read("playground", null)
    }

    fun setPlayground(playground: Array<Array<TetrisPlayground.Atom>>) {
        keepStorageBook.write("playground", playground)
    }

    fun clearPlayground() {
        keepStorageBook.delete("playground")
    }

}
