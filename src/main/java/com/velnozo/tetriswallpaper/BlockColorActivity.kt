/*
 * Lets the user recolor each of the seven block shapes. Tapping a shape's frame opens a color
 * picker whose dialog id encodes the shape letter. onColorSelected decodes that id, stores the
 * color through ConfigModule, redraws the previews and posts a SettingsChangedEvent. The reset
 * menu item writes the resource default colors back the same way. Views are looked up through
 * findView, which keeps them in viewCache for the activity's lifetime.
 */
package com.velnozo.tetriswallpaper

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.velnozo.tetriswallpaper.event.SettingsChangedEvent
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener

import org.greenrobot.eventbus.EventBus

class BlockColorActivity: AppCompatActivity(), ColorPickerDialogListener {
    /**
     * Created on the first findView call; maps view ids to the views found in this activity's
     * layout.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * One listener serves all seven shape frames, so each frame must hold a ShapeView as its first
     * child or the cast below throws.
     */
    private val shapeClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (ConfigModule.isPremium()) {
                val shapeView = (v as ViewGroup).getChildAt(0) as ShapeView
                val code = shapeView.shape
                // Only the first character survives the round trip: shape "t" gives dialog id 116,
                // which onColorSelected turns back into "t".
                val id = code[0]
                // The dialog id carries the shape's letter, read back in onColorSelected
                ColorPickerDialog.newBuilder()
                        .setColor(ConfigModule.getShapeColor(this@BlockColorActivity, code))
                        .setDialogId(id.toInt())
                        .setShowAlphaSlider(true)
                        .show(this@BlockColorActivity)
            } else {
                Toast.makeText(this@BlockColorActivity, getText(R.string.premium_feature_tips), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_block_color)
        setSupportActionBar(R.id.toolbar.findView<Toolbar>())
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        R.id.layout_shape_i.findView<FrameLayout>().setOnClickListener(shapeClickListener)
        R.id.layout_shape_j.findView<FrameLayout>().setOnClickListener(shapeClickListener)
        R.id.layout_shape_l.findView<FrameLayout>().setOnClickListener(shapeClickListener)
        R.id.layout_shape_o.findView<FrameLayout>().setOnClickListener(shapeClickListener)
        R.id.layout_shape_t.findView<FrameLayout>().setOnClickListener(shapeClickListener)
        R.id.layout_shape_z.findView<FrameLayout>().setOnClickListener(shapeClickListener)
        R.id.layout_shape_s.findView<FrameLayout>().setOnClickListener(shapeClickListener)
        // The upgrade banner is shown only to non-premium users.
        if (ConfigModule.isPremium()) {
            R.id.layout_upgrade_to_premium.findView<FrameLayout>().visibility = View.GONE
        } else {
            R.id.layout_upgrade_to_premium.findView<FrameLayout>().visibility = View.VISIBLE
        }
        // Opens the store listing; if no app can start it, the exception is caught and only
        // logged.
        R.id.text_download.findView<TextView>().setOnClickListener {
            try {
                val uri = Uri.parse("market://details?id=com.example.tetriswallpaper")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    /**
     * Redraws each preview ShapeView after colors are stored, so the previews show the new values.
     */
    private fun invalidateShapes() {
        R.id.shape_i.findView<ShapeView>().invalidate()
        R.id.shape_j.findView<ShapeView>().invalidate()
        R.id.shape_l.findView<ShapeView>().invalidate()
        R.id.shape_o.findView<ShapeView>().invalidate()
        R.id.shape_t.findView<ShapeView>().invalidate()
        R.id.shape_z.findView<ShapeView>().invalidate()
        R.id.shape_s.findView<ShapeView>().invalidate()
    }

    /**
     * Reverses the character encoding from shapeClickListener: id 105 becomes "i", the suffix
     * ConfigModule stores the color under.
     */
    override fun onColorSelected(dialogId: Int, color: Int) {
        val code = dialogId.toChar().toString()
        ConfigModule.setShapeColor(code, color)
        invalidateShapes()
        EventBus.getDefault().post(SettingsChangedEvent())
    }

    override fun onDialogDismissed(dialogId: Int) {

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_reset, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item.itemId == R.id.action_reset) {
            // Writes explicit default colors rather than deleting keys, so later reads return
            // these values. The letters match the color_<letter> resources that getShapeColor
            // falls back to.
            ConfigModule.setShapeColor("i", resources.getColor(R.color.color_i))
            ConfigModule.setShapeColor("j", resources.getColor(R.color.color_j))
            ConfigModule.setShapeColor("l", resources.getColor(R.color.color_l))
            ConfigModule.setShapeColor("z", resources.getColor(R.color.color_z))
            ConfigModule.setShapeColor("s", resources.getColor(R.color.color_s))
            ConfigModule.setShapeColor("t", resources.getColor(R.color.color_t))
            ConfigModule.setShapeColor("o", resources.getColor(R.color.color_o))
            invalidateShapes()
            EventBus.getDefault().post(SettingsChangedEvent())
        }
        return super.onOptionsItemSelected(item)
    }

    // Looks up a view by id, caching the result
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> Int.findView(): T {
        // An id whose lookup returned null is stored as null and searched again on the next call.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[this]
        if (view == null) {
            view = findViewById<View>(this)
            cache[this] = view
        }
        return view as T
    }

}
