/*
 * Robolectric tests of the template picker. Each test starts from emptied storage with 10 columns
 * and a MockWebServer. A colour template is applied at once and closes the screen. An image
 * template is downloaded behind a dialog, handed to UCrop, and applied only when the crop result
 * returns. A failed download closes the dialog and leaves the settings untouched.
 */
package com.velnozo.tetriswallpaper

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.velnozo.tetriswallpaper.objs.Template
import com.velnozo.tetriswallpaper.themes.ThemeManager
import com.yalantis.ucrop.UCrop
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TemplateActivityTest {
    private val server = MockWebServer()

    @Before
    fun start() {
        resetStorage()
        ConfigModule.setColumns(10)
        // Any path containing "missing" gets a 404, and every other path gets the bytes 0 to 63,
        // so a complete download is exactly 64 bytes.
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                    if (request.path.contains("missing")) MockResponse().setResponseCode(404)
                    else MockResponse().setBody(Buffer().write(ByteArray(64) { it.toByte() }))
        })
        server.start()
    }

    @After
    fun stop() = server.shutdown()

    /** Opens the screen with the given template in the first cell, and clicks it. */
    private fun clickFirst(template: Template?): TemplateActivity {
        // Only created here, so the template can be swapped into the adapter before start and
        // resume bind the first cell.
        val controller = Robolectric.buildActivity(TemplateActivity::class.java).create()
        val adapter = controller.get().findViewById<RecyclerView>(R.id.recycler).adapter as TemplateActivity.MyAdapter
        template?.let { adapter.templates[0] = it }
        val activity = controller.start().resume().visible().get()
        // Clicks the first holder's item view, which exists only once the RecyclerView has laid it
        // out after visible().
        activity.findViewById<RecyclerView>(R.id.recycler).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return activity
    }

    /**
     * A 20-column, strong-border, custom-image template whose URL points at the mock server; a
     * name containing "missing" gets the 404.
     */
    private fun imageTemplate(name: String) = Template(20, ThemeManager.defaultStrongBorderId,
            ConfigModule.getBackgroundTypeCustomImage(), Color.GRAY, server.url("/$name").toString())

    @Test
    fun colourTemplateIsStoredAndCloses() {
        // White is set first so the test can see the first built-in template replace it with
        // black.
        ConfigModule.setCustomBackgroundColor(Color.WHITE)
        val activity = clickFirst(null)
        assertEquals(ConfigModule.getBackgroundTypeCustomColor(), ConfigModule.getBackgroundType())
        assertEquals(Color.BLACK, ConfigModule.getCustomBackgroundColor())
        // The first built-in template also sets 30 columns and the cube strong-border theme.
        assertEquals(30, ConfigModule.getColumns())
        assertEquals(ThemeManager.cubeStrongBorderId, ConfigModule.getTheme())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun imageTemplateIsDownloadedCroppedAndApplied() {
        val activity = clickFirst(imageTemplate("template-bg.jpg"))
        // Waits for the download to finish and UCrop to be requested.
        runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode)
        val file = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)!!
        // The crop input is the downloaded file with all 64 bytes, and the progress dialog is
        // already closed.
        assertEquals(64L, java.io.File(file.path!!).length())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // Only the crop result applies the template: the type, the image path, 20 columns and its
        // theme, after which the screen finishes.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, file))
        assertEquals(ConfigModule.getBackgroundTypeCustomImage(), ConfigModule.getBackgroundType())
        assertEquals(file.path, ConfigModule.getCustomBackground())
        assertEquals(20, ConfigModule.getColumns())
        assertEquals(ThemeManager.defaultStrongBorderId, ConfigModule.getTheme())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aHolderRecycledFromAnImageToAColourShowsNoImage() {
        val activity = Robolectric.buildActivity(TemplateActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler)
        val adapter = recycler.adapter as TemplateActivity.MyAdapter
        val holder = adapter.onCreateViewHolder(recycler, 0)
        val image = holder.itemView.findViewById<ImageView>(R.id.image_bg)
        // Position 6 is an image template, so binding it sets a drawable; rebinding the same
        // holder to colour position 0 must clear it.
        adapter.onBindViewHolder(holder, 6)
        assertNotNull(image.drawable)
        adapter.onBindViewHolder(holder, 0)
        assertNull(image.drawable)
    }

    @Test
    fun failedDownloadClosesTheDialogAndChangesNothing() {
        val activity = clickFirst(imageTemplate("missing.jpg"))
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        // Polls until the dialog closes after the 404.
        runUntil { !dialog.isShowing }
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals(ConfigModule.getBackgroundTypeFollowTheme(), ConfigModule.getBackgroundType())
        // The columns stay at the 10 set in start, and the screen stays open.
        assertEquals(10, ConfigModule.getColumns())
        assertFalse(activity.isFinishing)
    }
}
