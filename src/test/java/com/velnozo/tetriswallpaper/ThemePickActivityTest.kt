/*
 * Robolectric test of ThemePickActivity: with the box theme stored, the list has one row per id in
 * ThemeManager.allIds and only the box row shows image_more; clicking the first row shows the
 * premium tip toast, keeps box as the stored theme and leaves the activity open.
 */
package com.velnozo.tetriswallpaper

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.velnozo.tetriswallpaper.themes.ThemeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ThemePickActivityTest {

    @Test
    fun listsEveryThemeMarksTheChosenOneAndAPickShowsThePremiumTip() {
        resetStorage()
        ConfigModule.setTheme(ThemeManager.boxId)
        val activity = Robolectric.buildActivity(ThemePickActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        val ids = ThemeManager.allIds
        assertEquals(ids.size, recycler.adapter!!.itemCount)
        for (position in ids.indices) {
            // A view holder exists only for a laid-out row, so this loop needs every theme row to
            // fit on the screen.
            val item = recycler.findViewHolderForAdapterPosition(position)!!.itemView
            val marked = item.findViewById<View>(R.id.image_more).visibility == View.VISIBLE
            assertEquals(ids[position] == ThemeManager.boxId, marked)
        }

        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(activity.getString(R.string.premium_feature_tips), ShadowToast.getTextOfLatestToast())
        assertEquals(ThemeManager.boxId, ConfigModule.getTheme())
        assertFalse(activity.isFinishing)
    }
}
