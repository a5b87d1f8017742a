/*
 * Drags the score text on ScorePositionSettingsActivity, checks the stored Position, then resets
 * it from the menu. The touch starts 5 px inside the text, so dropping at (205, 305) puts its left
 * edge at 200 and its top at 300. The stored right margin is screenWidth - 200 - width; for a 1080
 * px screen and a 100 px text that is 780.
 */
package com.velnozo.tetriswallpaper

import android.view.MotionEvent
import android.widget.TextView
import com.velnozo.tetriswallpaper.objs.Position
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScorePositionSettingsActivityTest {

    @Test
    fun dragInTheLowerRightStoresRightAndBottomAndResetStoresTheDefault() {
        resetStorage()
        val activity = Robolectric.buildActivity(ScorePositionSettingsActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.textScore)
        val x = text.translationX + 5
        val y = text.translationY + 5
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 205f, 305f, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 205f, 305f, 0))
        // Placed toward the lower right, only right and bottom are stored, and left and top come
        // back as -1.
        assertEquals(Position(-1, -1, activity.screenWidth - 200 - text.width, activity.screenHeight - 300 - text.height),
                ConfigModule.getScorePosition(activity))

        shadowOf(activity).clickMenuItem(R.id.action_reset)
        // The default is 100 from the top and 40 from the right, with left and bottom at -1.
        assertEquals(Position(-1, 100, 40, -1), ConfigModule.getScorePosition(activity))
    }
}
