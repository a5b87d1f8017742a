/*
 * Rotates a square grid a ring at a time, outermost ring first; each pass of the inner loop moves
 * four cells a quarter turn in one cycle.
 */
package com.velnozo.tetriswallpaper.utils

object ArrayUtils {

    /**
     * Turns a square array a quarter turn clockwise, in place: the cell at [row][column] ends up at
     * [column][size - 1 - row]. The cells themselves are moved, not copied.
     */
    fun <T> rotate(atoms: Array<Array<T>>) {
        val last = atoms.size - 1
        // A 3×3 grid has one ring (3 / 2 = 1), handled in two four-way swaps, and its centre cell
        // stays put.
        for (layer in 0 until atoms.size / 2) {
            for (i in layer until last - layer) {
                val top = atoms[layer][i]
                atoms[layer][i] = atoms[last - i][layer]
                atoms[last - i][layer] = atoms[last - layer][last - i]
                atoms[last - layer][last - i] = atoms[i][last - layer]
                atoms[i][last - layer] = top
            }
        }
    }
}
