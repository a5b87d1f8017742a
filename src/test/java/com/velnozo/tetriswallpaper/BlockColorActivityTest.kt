package com.velnozo.tetriswallpaper

import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BlockColorActivityTest {

    @Test
    fun aPickShowsThePremiumTipAndResetStoresTheDefaultColours() {
        resetStorage()
        // A non-default colour, so both the unchanged value after the tap and the change after
        // reset can be seen.
        ConfigModule.setShapeColor("i", Color.MAGENTA)
        val activity = Robolectric.buildActivity(BlockColorActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.layout_shape_i).performClick()
        assertEquals(activity.getString(R.string.premium_feature_tips), ShadowToast.getTextOfLatestToast())
        assertEquals(Color.MAGENTA, ConfigModule.getShapeColor(activity, "i"))

        shadowOf(activity).clickMenuItem(R.id.action_reset)
        // Reset must replace magenta with the color_i resource.
        assertEquals(activity.getColor(R.color.color_i), ConfigModule.getShapeColor(activity, "i"))
    }
}
