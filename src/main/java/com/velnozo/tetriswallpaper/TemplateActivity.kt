/*
 * Shows a two-column grid of preset wallpaper templates and applies the one the user taps to
 * ConfigModule. A colour template takes effect at once. An image template is first downloaded,
 * then cropped with UCrop to at most the screen size, and it is applied only in onActivityResult.
 * The template field carries the tapped image template from the click handler to that result. Both
 * paths post a SettingsChangedEvent and leave the screen with onBackPressed.
 */
package com.velnozo.tetriswallpaper

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.velnozo.tetriswallpaper.event.SettingsChangedEvent
import com.velnozo.tetriswallpaper.free.R
import com.velnozo.tetriswallpaper.objs.Template
import com.velnozo.tetriswallpaper.themes.ThemeManager
import com.velnozo.tetriswallpaper.utils.FileCacheHelper
import com.velnozo.tetriswallpaper.utils.ScreenUtils
import com.yalantis.ucrop.UCrop

import org.greenrobot.eventbus.EventBus

class TemplateActivity : AppCompatActivity() {
    /**
     * Image template waiting for its crop result; it stays null until an image download succeeds,
     * and onActivityResult changes nothing without it.
     */
    private var template: Template? = null

    fun setTemplate(template: Template?) {
        this.template = template
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The list is filled before the adapter is attached, so no change notification is needed.
        val adapter = MyAdapter()
        // Six colour templates, each with a null image address.
        adapter.templates.add(Template(30, ThemeManager.cubeStrongBorderId, ConfigModule.getBackgroundTypeCustomColor(), Color.BLACK, null))
        adapter.templates.add(Template(30, ThemeManager.cubeStrongBorderId, ConfigModule.getBackgroundTypeCustomColor(), Color.BLUE, null))
        adapter.templates.add(Template(30, ThemeManager.cubeStrongBorderId, ConfigModule.getBackgroundTypeCustomColor(), Color.BLACK, null))
        adapter.templates.add(Template(30, ThemeManager.cubeStrongBorderId, ConfigModule.getBackgroundTypeCustomColor(), Color.RED, null))
        adapter.templates.add(Template(30, ThemeManager.cubeStrongBorderId, ConfigModule.getBackgroundTypeCustomColor(), Color.GREEN, null))
        adapter.templates.add(Template(30, ThemeManager.cubeStrongBorderId, ConfigModule.getBackgroundTypeCustomColor(), Color.GRAY, null))

        // Six image templates; the address is downloaded on tap, and the image path applies no
        // colour setting.
        adapter.templates.add(Template(30, ThemeManager.cubeStrongBorderId, ConfigModule.getBackgroundTypeCustomImage(), Color.GRAY, "https://images.unsplash.com/photo-1513646981453-ffb069114476?ixlib=rb-1.2.1&q=85&fm=jpg&crop=entropy&cs=srgb&dl=jane-doe-unsplash.jpg"))
        adapter.templates.add(Template(30, ThemeManager.cubeStrongBorderId, ConfigModule.getBackgroundTypeCustomImage(), Color.GRAY, "https://wallpapers.example/purple%20mint%20blue%20iphone%20wallpaper.jpg"))
        adapter.templates.add(Template(30, ThemeManager.defaultStrongBorderId, ConfigModule.getBackgroundTypeCustomImage(), Color.GRAY, "https://wallpapers.example/rainbow%20cityscape%20iphone%20wallpaper%20free.jpg"))
        adapter.templates.add(Template(30, ThemeManager.cubeStrongBorderId, ConfigModule.getBackgroundTypeCustomImage(), Color.GRAY, "https://wallpapers.example/Bollons-wallapaper-for-android.jpg"))
        adapter.templates.add(Template(30, ThemeManager.cubeId, ConfigModule.getBackgroundTypeCustomImage(), Color.GRAY, "https://wallpapers.example/1080-x-1920-HD-Image-Vertical.jpg"))
        adapter.templates.add(Template(30, ThemeManager.cubeId, ConfigModule.getBackgroundTypeCustomImage(), Color.GRAY, "https://wallpapers.example/dark-theme-statue-night-lake-fountain-forest.jpg"))


        val recycler = findViewById<RecyclerView>(R.id.recycler)
        // Two cells per row.
        recycler.layoutManager = GridLayoutManager(this, 2)
        recycler.adapter = adapter
    }

    inner class MyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        val templates = ArrayList<Template>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // attachToRoot is false because RecyclerView adds the item view itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_template, parent, false)
            return MyViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
            val template = templates[pos]
            val imageView = holder.itemView.findViewById<ImageView>(R.id.image_bg)
            val shapeView = holder.itemView.findViewById<ShapeView>(R.id.shape)

            // A template of any other type sets no background here. A colour drops the image that
            // a recycled holder may still load or show.
            if (template.backgroundType == ConfigModule.getBackgroundTypeCustomColor()) {
                Glide.with(holder.itemView.context).clear(imageView)
                imageView.setImageDrawable(null)
                imageView.setBackgroundColor(template.backgroundColor)
            } else if (template.backgroundType == ConfigModule.getBackgroundTypeCustomImage()) {
                // Glide replaces any earlier request on this view, and the placeholder shows until
                // the image arrives.
                Glide.with(holder.itemView.context)
                        .load(template.backgroundPath)
                        .placeholder(R.drawable.placeholder)
                        .into(imageView)
            }
            // Set on every bind because holders are reused across positions; setTheme triggers a
            // redraw of the preview.
            shapeView.setTheme(template.theme)
        }

        override fun getItemCount(): Int {
            return templates.size
        }

        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            init {
                // The listener is set once per holder and reads the template at adapterPosition at
                // click time, so it follows later rebinding.
                view.setOnClickListener {
                    val c = templates[adapterPosition]
                    if (c.backgroundType == ConfigModule.getBackgroundTypeCustomImage()) {
                        // Dialog shown while the image downloads; the success and failure
                        // callbacks both close it.
                        val dialog = ProgressDialog.show(it.context, "Loading...", null)
                        // The progress callback is empty. Success receives the downloaded file;
                        // failure closes the dialog and shows the error.
                        FileCacheHelper.download(c.backgroundPath, {}, {
                            dialog.dismiss()
                            // Clip Image
                            val screenSize = ScreenUtils.getRealScreenSize(this@TemplateActivity)
                            // The source and destination are the same file, so the crop overwrites
                            // the download; the result returns through onActivityResult with
                            // UCrop.REQUEST_CROP.
                            UCrop.of(Uri.fromFile(it), Uri.fromFile(it))
                                    .withMaxResultSize(screenSize.x, screenSize.y)
                                    .start(this@TemplateActivity)
                            // Stored right after the crop is started, which is still before the
                            // activity result can arrive.
                            setTemplate(c)
                        }, {
                            dialog.dismiss()
                            Toast.makeText(this@TemplateActivity, it, Toast.LENGTH_LONG).show()
                        })
                    } else {
                        // Colour templates are applied directly as type, colour, column count and
                        // theme, and the event that follows tells listeners to reload the
                        // settings.
                        ConfigModule.setBackgroundType(c.backgroundType)
                        ConfigModule.setCustomBackgroundColor(c.backgroundColor)
                        ConfigModule.setColumns(c.columns)
                        ConfigModule.setTheme(c.theme)
                        EventBus.getDefault().post(SettingsChangedEvent())
                        Toast.makeText(this@TemplateActivity, R.string.picked_template, Toast.LENGTH_LONG).show()
                        onBackPressed()
                    }

                }
            }
        }
    }

    /**
     * The home arrow closes the screen, and the call still returns the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home)
            onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code other than UCrop.RESULT_ERROR goes on, but settings change only when the
        // intent holds an output path and an image template was stored.
        if (requestCode == UCrop.REQUEST_CROP && resultCode != UCrop.RESULT_ERROR) {
            if (data != null) {
                val path = UCrop.getOutput(data)
                if (path?.path != null && template != null) {
                    // The cropped file path becomes the custom background, the columns and theme
                    // come from the stored template, and its colour is not applied.
                    ConfigModule.setBackgroundType(ConfigModule.getBackgroundTypeCustomImage())
                    ConfigModule.setCustomBackground(path.path!!)
                    ConfigModule.setColumns(template!!.columns)
                    ConfigModule.setTheme(template!!.theme)
                    EventBus.getDefault().post(SettingsChangedEvent())
                    Toast.makeText(this, R.string.picked_template, Toast.LENGTH_LONG).show()
                    onBackPressed()

                }
            }
        }
    }
}
