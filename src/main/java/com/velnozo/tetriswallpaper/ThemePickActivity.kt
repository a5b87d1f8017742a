/*
 * Shows every theme id in a three-column grid, with each cell previewing a "j" piece in that theme
 * and marking the current one. For premium users, a tap saves the theme, posts
 * SettingsChangedEvent for subscribers such as the wallpaper engine, and closes the screen. Other
 * users get a toast, and an upgrade banner whose download text opens the app's store listing
 * through the market scheme.
 */
package com.velnozo.tetriswallpaper

import android.content.Intent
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
import com.velnozo.tetriswallpaper.event.SettingsChangedEvent
import com.velnozo.tetriswallpaper.free.R
import com.velnozo.tetriswallpaper.themes.ThemeManager
import org.greenrobot.eventbus.EventBus

class ThemePickActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_theme_pick)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val recycler = findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = GridLayoutManager(this, 3)
        recycler.adapter = MyAdapter()

        // The upgrade banner is visible only when isPremium is false.
        if (ConfigModule.isPremium()) {
            findViewById<View>(R.id.layout_upgrade_to_premium).visibility = View.GONE
        } else {
            findViewById<View>(R.id.layout_upgrade_to_premium).visibility = View.VISIBLE
        }
        findViewById<View>(R.id.text_download).setOnClickListener {
            // startActivity throws when no app handles the market scheme, so the exception is
            // caught and printed instead of crashing.
            try {
                val uri = Uri.parse("market://details?id=com.example.tetriswallpaper")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // The Up arrow acts like Back and still falls through to super.
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    inner class MyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Theme ids are read once when the adapter is built, and each grid position indexes this
         * list.
         */
        val themes = ThemeManager.allIds

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.item_theme_pick, parent, false)
            return MyViewHolder(layout)
        }

        override fun getItemCount(): Int {
            return themes.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            ThemeManager.getThemeName(holder.itemView.context, themes[position])
            val shapeView = holder.itemView.findViewById<ShapeView>(R.id.shape)
            // Every cell shows the same piece, so the cells differ only by theme.
            shapeView.shape = "j"
            shapeView.setTheme(themes[position])
            // Both branches set visibility, so a recycled cell never keeps the current-theme
            // marker from its earlier position.
            if (themes[position] == ConfigModule.getTheme()) {
                holder.itemView.findViewById<ImageView>(R.id.image_more).visibility = View.VISIBLE
            } else {
                holder.itemView.findViewById<ImageView>(R.id.image_more).visibility = View.GONE
            }
        }

        inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            init {
                view.setOnClickListener {
                    // 设置主题
                    if (ConfigModule.isPremium()) {
                        // adapterPosition is read at click time, so the holder picks the theme it
                        // currently shows, not the one it was built for.
                        ConfigModule.setTheme(themes[adapterPosition])
                        EventBus.getDefault().post(SettingsChangedEvent())
                        onBackPressed()
                    } else {
                        Toast.makeText(this@ThemePickActivity,
                                getText(R.string.premium_feature_tips),
                                Toast.LENGTH_LONG).show()
                    }
                }
                view.findViewById<ImageView>(R.id.image_more).setOnClickListener {
                }
            }
        }
    }

}
