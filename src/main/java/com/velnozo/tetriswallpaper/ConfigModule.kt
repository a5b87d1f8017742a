/*
 * Holds the app's user settings as keys in the Paper book "settings". Every getter returns its
 * default when the key has never been written, and every setter overwrites the key. Paper must be
 * initialized before this object is first touched, because settingsBook is created when the object
 * initializes; MApplication.onCreate does that. The mode and background-type constants are private
 * and exposed through getter functions.
 */
package com.velnozo.tetriswallpaper

import android.content.Context
import android.graphics.Color

import com.velnozo.tetriswallpaper.objs.Position
import com.velnozo.tetriswallpaper.themes.ThemeManager

import io.paperdb.Paper

object ConfigModule {
    private val settingsBook = Paper.book("settings")
    /**
     * Values stored under "dropMode"; smooth is the default.
     */
    private val DROP_MODE_SMOOTH = 0
    private val DROP_MODE_STEP = 1
    /**
     * Values stored under "backgroundType"; following the theme is the default.
     */
    private val BACKGROUND_TYPE_FOLLOW_THEME = 0
    private val BACKGROUND_TYPE_CUSTOM_IMAGE = 1
    private val BACKGROUND_TYPE_CUSTOM_COLOR = 2

    fun getDropModeSmooth() = DROP_MODE_SMOOTH

    fun getDropModeStep() = DROP_MODE_STEP

    fun getBackgroundTypeFollowTheme() = BACKGROUND_TYPE_FOLLOW_THEME
    fun getBackgroundTypeCustomImage() = BACKGROUND_TYPE_CUSTOM_IMAGE
    fun getBackgroundTypeCustomColor() = BACKGROUND_TYPE_CUSTOM_COLOR

    fun getColumns(): Int {
        return settingsBook.read("columns", 30)
    }

    fun setColumns(columns: Int) {
        settingsBook.write("columns", columns)
    }

    fun getDropMode(): Int {
        return settingsBook.read("dropMode", DROP_MODE_SMOOTH)
    }

    fun setDropMode(dropMode: Int) {
        settingsBook.write("dropMode", dropMode)
    }

    fun getDropSpeed(): Double {
        return settingsBook.read("dropSpeed", 1.0)
    }

    fun setDropSpeed(speed: Double) {
        settingsBook.write("dropSpeed", speed)
    }

    fun getDropInterval(): Long {
        return settingsBook.read("dropInterval", 500L)
    }

    fun setDropInterval(interval: Long) {
        settingsBook.write("dropInterval", interval)
    }

    fun getBackgroundType(): Int {
        return settingsBook.read("backgroundType", BACKGROUND_TYPE_FOLLOW_THEME)
    }

    fun setBackgroundType(type: Int) {
        settingsBook.write("backgroundType", type)
    }

    /**
     * Null until a custom image path has been saved.
     */
    fun getCustomBackground(): String? {
        return settingsBook.read("customBackground", null)
    }

    fun setCustomBackground(filePath: String) {
        settingsBook.write("customBackground", filePath)
    }

    fun getCustomBackgroundColor(): Int {
        return settingsBook.read("customBackgroundColor", Color.BLACK)
    }

    fun setCustomBackgroundColor(color: Int) {
        settingsBook.write("customBackgroundColor", color)
    }

    fun getShowScore(): Boolean {
        return settingsBook.read("showScore", true)
    }

    fun setShowScore(show: Boolean) {
        settingsBook.write("showScore", show)
    }

    // Compares this build's package with the full version's package
    fun isPremium(): Boolean {
        return "com.example.tetriswallpaper.free" == "com.example.tetriswallpaper"
    }

    fun setScorePosition(position: Position) {
        settingsBook.write("scorePosition", position)
    }

    /**
     * The default Position(-1, 100, 40, -1) is in the order ScorePositionSettingsActivity builds
     * it (left, top, right, bottom), with -1 marking the unused side of each axis. The score
     * therefore sits 100 px below the top and 40 px in from the right edge.
     */
    fun getScorePosition(context: Context): Position {
        return settingsBook.read<Position>("scorePosition", Position(-1, 100, 40, -1))
    }

    fun setScoreColor(color: Int) {
        settingsBook.write("scoreColor", color)
    }

    fun getScoreColor(context: Context): Int {
        return settingsBook.read<Int>("scoreColor", Color.WHITE)
    }

    fun getTheme() : Int {
        return settingsBook.read<Int>("theme", ThemeManager.cubeId)
    }

    fun setTheme(type: Int) {
        settingsBook.write("theme", type)
    }

    fun setShapeColor(shape: String, color: Int) {
        settingsBook.write("shape_$shape", color)
    }

    /**
     * The key is "shape_" plus the letter, such as "shape_z". The fallback color comes from the
     * color resource named color_z and is resolved before the read, even when a value is stored.
     * getColor throws if no resource of that name exists.
     */
    fun getShapeColor(context: Context, shape: String): Int {
        return settingsBook.read<Int>("shape_$shape", context.resources.getColor(context.resources.getIdentifier("color_$shape", "color", context.packageName)))
    }
}
