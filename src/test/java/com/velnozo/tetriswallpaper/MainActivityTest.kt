/*
 * Robolectric tests of the main settings screen. Each test opens a fresh MainActivity over emptied
 * storage and finds the TetrisPreviewView. It then drives rows, dialogs and touches, and reads the
 * results back from ConfigModule, KeepStorage, started intents and the preview's private
 * playground. Tests that need the board running call showSurface first and then poll with
 * runUntil, because placement work runs off the main thread. Teardown destroys the preview's
 * surface and then waits for the playground's executor, so no background job writes into the next
 * test's storage.
 */
package com.velnozo.tetriswallpaper

import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.NumberPicker
import androidx.fragment.app.DialogFragment
import com.velnozo.tetriswallpaper.host.showSurface
import com.velnozo.tetriswallpaper.host.surfaceOf
import com.velnozo.tetriswallpaper.themes.ThemeManager
import com.yalantis.ucrop.UCrop
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var preview: TetrisPreviewView

    @Before
    fun open() {
        resetStorage()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        preview = activity.findViewById(R.id.surface)
    }

    @After
    fun close() {
        // Typed as nullable so that a preview with no board passes null on to awaitJobs, which
        // then returns at once.
        val playground: TetrisPlayground? = field(preview, "playground")
        surfaceOf(preview).destroy()
        awaitJobs(playground)
    }

    /**
     * Read on every call rather than cached, so polls see whichever board the preview holds at
     * that moment.
     */
    private fun playground(): TetrisPlayground = field(preview, "playground")

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** Picks the item in the number dialog that the click opened and confirms it. */
    private fun pickNumber(row: Int, item: String) {
        click(row)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val picker = dialog.findViewById<NumberPicker>(R.id.numberPicker)
        // The picker's value is an index into its displayed strings, so the item is looked up by
        // its text.
        picker.value = picker.displayedValues.indexOf(item)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs whatever the confirmation posted before the caller asserts.
        shadowOf(activity.mainLooper).idle()
    }

    private fun chooseItem(row: Int, index: Int) {
        click(row)
        // Clicks the entry at that index in the list dialog the row opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        shadowOf(activity.mainLooper).idle()
    }

    /** A touch that no view takes, as in play mode, where the settings are gone. */
    private fun touch(action: Int, x: Float, y: Float, time: Long) {
        val now = SystemClock.uptimeMillis()
        // Down time is now and event time is now + time, so the 0, 20 and 40 ms steps below form
        // one gesture with a real duration; each event goes straight to the activity's
        // onTouchEvent.
        activity.onTouchEvent(MotionEvent.obtain(now, now + time, action, x, y, 0))
    }

    @Test
    fun previewPlaysOnOpening() {
        showSurface(preview)
        // Polls the board saved in KeepStorage until at least one cell has landed, which shows
        // that shapes are being placed and stored.
        runUntil { KeepStorage.getPlayground()?.let { landedCells(it) > 0 } == true }
        assertTrue(KeepStorage.getScore() > 0)
        // The stored score and the live board's score must agree.
        assertEquals(KeepStorage.getScore(), playground().score)
    }

    @Test
    fun setWallpaperRowOpensTheLiveWallpaperChooser() {
        click(R.id.layout_enable)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
        // The chooser comes preselected with this app's TetrisService component.
        assertEquals(ComponentName(activity, TetrisService::class.java),
                intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
    }

    @Test
    fun playYourselfMovesAndTurnsTheShape() {
        showSurface(preview)
        click(R.id.layout_play_self)
        // Entering play mode hides the settings scroll and shows the back control.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_scroll).visibility)
        assertTrue(visible(R.id.layout_back))
        val board = playground()
        // Waits for state 2, with a shape that can still fall and no placement running, so the
        // gestures act on a shape the game is not moving by itself.
        runUntil { board.gameState == 2 && board.currentShape?.canMoveDown == true && !board.calculating }
        val shape = board.currentShape!!
        val column = shape.column
        // Each half cell dragged to the right moves the shape one column.
        val halfCell = board.cellWidth / 2f
        touch(MotionEvent.ACTION_DOWN, 100f, 300f, 0)
        touch(MotionEvent.ACTION_MOVE, 100f + 4.5f * halfCell, 300f, 20)
        touch(MotionEvent.ACTION_UP, 100f + 4.5f * halfCell, 300f, 40)
        // 4.5 half cells make 4 whole column steps.
        assertEquals(column + 4, shape.column)

        val before = shape.atoms.map { row -> row.map { it.status } }
        // An upward swipe from y 400 to 250 within 20 ms is the turning gesture.
        touch(MotionEvent.ACTION_DOWN, 100f, 400f, 0)
        touch(MotionEvent.ACTION_MOVE, 100f, 350f, 10)
        touch(MotionEvent.ACTION_UP, 100f, 250f, 20)
        val n = before.size
        // A clockwise quarter turn sends the cell at [r][c] to [c][n - 1 - r], the same mapping as
        // ArrayUtils.rotate.
        for (r in 0 until n) for (c in 0 until n) {
            assertEquals(before[r][c], shape.atoms[c][n - 1 - r].status)
        }

        // Back leaves play mode: the settings return, the back control hides, and the board
        // returns to state 1.
        activity.onBackPressed()
        assertTrue(visible(R.id.layout_scroll))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_back).visibility)
        assertEquals(1, board.gameState)
    }

    @Test
    fun columnsPickerRebuildsThePreviewCells() {
        showSurface(preview)
        // Waits for the board to reach state 1 before changing the column count.
        runUntil { playground().gameState == 1 }
        pickNumber(R.id.layout_column, "20")
        assertEquals(20, ConfigModule.getColumns())
        // The cell width is the preview width divided by 20 with integer division; a 1080 px
        // preview would give 54 px cells.
        runUntil { playground().cellWidth == preview.width / 20 }
    }

    @Test
    fun resetConfirmedClearsTheStoredBoard() {
        // Stores a 3×3 board of default atoms so the reset has something to clear.
        KeepStorage.setPlayground(Array(3) { Array(3) { TetrisPlayground.Atom() } })
        click(R.id.layout_reset)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertNull(KeepStorage.getPlayground())
    }

    @Test
    fun dropModeAndSpeedsAreStoredAndOnlyTheChosenModesRowsShow() {
        // Item 1 of the drop-mode list selects step mode, after which only the step-speed row
        // shows.
        chooseItem(R.id.layout_smooth_enable, 1)
        assertEquals(ConfigModule.getDropModeStep(), ConfigModule.getDropMode())
        assertTrue(visible(R.id.layout_grid_jump_speed) && !visible(R.id.layout_smooth_speed))
        pickNumber(R.id.layout_grid_jump_speed, "1000")
        assertEquals(1000L, ConfigModule.getDropInterval())

        // In step mode the drop-mode list is reached through layout_grid_enable; item 0 switches
        // to smooth mode, which hides that row again.
        chooseItem(R.id.layout_grid_enable, 0)
        assertEquals(ConfigModule.getDropModeSmooth(), ConfigModule.getDropMode())
        assertTrue(visible(R.id.layout_smooth_speed) && !visible(R.id.layout_grid_enable))
        pickNumber(R.id.layout_smooth_speed, "25")
        // The picker's displayed "25" is stored as a drop speed of 0.5.
        assertEquals(0.5, ConfigModule.getDropSpeed(), 0.0)
    }

    @Test
    fun backgroundFollowThemeCustomColourAndCustomImage() {
        // Starting from custom image shows that item 0 really switches back to following the
        // theme.
        ConfigModule.setBackgroundType(ConfigModule.getBackgroundTypeCustomImage())
        chooseItem(R.id.layout_background, 0)
        assertEquals(ConfigModule.getBackgroundTypeFollowTheme(), ConfigModule.getBackgroundType())

        // Item 1, a custom colour, only shows the premium tip and keeps the previous type.
        chooseItem(R.id.layout_background, 1)
        assertEquals(activity.getString(R.string.premium_feature_tips), ShadowToast.getTextOfLatestToast())
        assertEquals(ConfigModule.getBackgroundTypeFollowTheme(), ConfigModule.getBackgroundType())

        val picked = File(activity.cacheDir, "picked.png")
        val image = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888)
        image.eraseColor(Color.RED)
        FileOutputStream(picked).use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Item 2 starts an image picker for result. After the picked URI comes back, UCrop is
        // requested later, hence the poll, and temp.jpg exists in filesDir.
        chooseItem(R.id.layout_background, 2)
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        var crop: Intent? = null
        runUntil { crop = shadowOf(activity).nextStartedActivityForResult?.intent; crop != null }
        assertEquals(UCropActivityName, crop!!.component!!.className)
        assertTrue(File(activity.filesDir, "temp.jpg").exists())

        showSurface(preview)
        val cropped = File(activity.filesDir, "dist.jpg")
        FileOutputStream(cropped).use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Returning UCrop's output URI stores the cropped path and switches to custom image; the
        // preview then draws the red image, checked at pixel (5, 5).
        shadowOf(activity).receiveResult(crop, android.app.Activity.RESULT_OK,
                Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)))
        assertEquals(ConfigModule.getBackgroundTypeCustomImage(), ConfigModule.getBackgroundType())
        assertEquals(cropped.path, ConfigModule.getCustomBackground())
        runUntil { surfaceOf(preview).bitmap!!.getPixel(5, 5) == Color.RED }
    }

    @Test
    fun aPickedImageThatCannotBeOpenedStartsNoCropAndDoesNotEscape() {
        // Runs the decoding task where an exception it lets out would end the app's worker thread.
        var escaped: Exception? = null
        // The replacement executor runs each task on the calling thread and keeps any exception
        // instead of throwing it.
        AsyncTask.setDefaultExecutor { task -> try { task.run() } catch (e: Exception) { escaped = e } }
        try {
            chooseItem(R.id.layout_background, 2)
            val pick = shadowOf(activity).nextStartedActivityForResult
            // A file URI under cacheDir that was never written, so opening it fails.
            val gone = Uri.fromFile(File(activity.cacheDir, "gone.png"))
            shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(gone))
            shadowOf(activity.mainLooper).idle()
            assertNull(escaped)
            // No crop activity may start after the failure.
            assertNull(shadowOf(activity).nextStartedActivityForResult)
        } finally {
            // Restores the serial executor so later tests do not inherit the catching one.
            AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR)
        }
    }

    @Test
    fun scoreSwitchHidesTheScoreRowsAndTheBoardsScore() {
        showSurface(preview)
        val surface = surfaceOf(preview)
        // The score box's right edge: 40 px from the right, 100 to 182 px from the top.
        val scoreEdge = { surface.bitmap!!.getPixel(preview.width - 42, 140) == Color.WHITE }
        runUntil(scoreEdge)
        // Turning the score off hides its position row and a divider, and the board redraws
        // without the box.
        click(R.id.layout_set_score)
        assertEquals(false, ConfigModule.getShowScore())
        assertTrue(!visible(R.id.layout_set_score_position) && !visible(R.id.divider_set_score_color))
        runUntil { !scoreEdge() }
        click(R.id.layout_set_score)
        assertTrue(ConfigModule.getShowScore() && visible(R.id.layout_set_score_color))

        // The score colour opens as a DialogFragment; executing pending transactions makes it the
        // single fragment, so it can be fetched.
        click(R.id.layout_set_score_color)
        activity.supportFragmentManager.executePendingTransactions()
        val picker = activity.supportFragmentManager.fragments.single() as DialogFragment
        (picker.dialog as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting the picker stores a colour other than white, which the poll waits for.
        runUntil { ConfigModule.getScoreColor(activity) != Color.WHITE }
    }

    @Test
    fun blockColourRowNeedsAThemeThatAllowsCustomColours() {
        // A theme that forbids custom colours answers with a toast and starts nothing; cubeId
        // allows them and opens BlockColorActivity.
        ConfigModule.setTheme(ThemeManager.oldThemeId)
        click(R.id.layout_color_of_block)
        assertEquals("该主题不允许自定义颜色", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        ConfigModule.setTheme(ThemeManager.cubeId)
        click(R.id.layout_color_of_block)
        assertEquals(BlockColorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun upgradeLinkOpensTheStore() {
        click(R.id.text_download)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Only the market scheme is checked, not the rest of the URI.
        assertEquals("market", intent.data!!.scheme)
    }

    companion object {
        /**
         * Compared as a string against the started intent's component class name.
         */
        const val UCropActivityName = "com.yalantis.ucrop.UCropActivity"
    }
}
