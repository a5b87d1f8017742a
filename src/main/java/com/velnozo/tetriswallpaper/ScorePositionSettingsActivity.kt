/*
 * Lets the user drag the score label across a full-screen preview and saves where it ends. The
 * stored Position anchors each axis to the nearer screen edge, with -1 on the other side.
 * updateScorePosition turns that back into translations, and onTouchEvent turns a finished drag
 * into it. Leaving by back or by the toolbar's up button posts a SettingsChangedEvent so listeners
 * can reload settings.
 */
package com.velnozo.tetriswallpaper

import android.graphics.Point
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.velnozo.tetriswallpaper.event.SettingsChangedEvent
import com.velnozo.tetriswallpaper.objs.Position

import org.greenrobot.eventbus.EventBus

class ScorePositionSettingsActivity : AppCompatActivity() {
    /**
     * Distance from the finger to the label's top-left corner at touch-down, kept so the label
     * does not jump under the finger.
     */
    private var touchOffsetX = 0f
    private var touchOffsetY = 0f
    /**
     * Full display size from getRealSize, including system bars.
     */
    var screenWidth = 0
        private set
    var screenHeight = 0
        private set
    private var textWidth = 0
    private var textHeight = 0
    private var viewCache: HashMap<Int, View?>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_score_position_settings)
        setSupportActionBar(R.id.toolbar.findView<Toolbar>())
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        val size = Point()
        windowManager.defaultDisplay.getRealSize(size)
        screenWidth = size.x
        screenHeight = size.y

        updateScorePosition()
    }

    fun updateScorePosition() {
        val position = ConfigModule.getScorePosition(this)
        // Posted to the label so it runs after layout, when measuredWidth and measuredHeight are
        // known for right and bottom anchoring.
        R.id.textScore.findView<TextView>().post {
            // Right-anchor example: screen width 1080, label width 200 and right 40 give
            // translationX 1080 - 200 - 40 = 840.
            R.id.textScore.findView<TextView>().translationX = (if (position.left >= 0)
                position.left
            else
                screenWidth - R.id.textScore.findView<TextView>().measuredWidth - position.right).toFloat()
            R.id.textScore.findView<TextView>().translationY = (if (position.top >= 0)
                position.top
            else
                screenHeight - R.id.textScore.findView<TextView>().measuredHeight - position.bottom).toFloat()
        }
    }

    /**
     * Receives the touches that no child view consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                textWidth = R.id.textScore.findView<TextView>().width
                textHeight = R.id.textScore.findView<TextView>().height
                touchOffsetX = event.x - R.id.textScore.findView<TextView>().translationX
                touchOffsetY = event.y - R.id.textScore.findView<TextView>().translationY
            }
            MotionEvent.ACTION_MOVE -> {
                var newX = event.x - touchOffsetX
                var newY = event.y - touchOffsetY
                // Clamping keeps the whole label on screen, using the size captured at
                // ACTION_DOWN.
                if (newX < 0) {
                    newX = 0f
                } else if (newX > screenWidth - textWidth) {
                    newX = (screenWidth - textWidth).toFloat()
                }
                if (newY < 0) {
                    newY = 0f
                } else if (newY > screenHeight - textHeight) {
                    newY = (screenHeight - textHeight).toFloat()
                }
                R.id.textScore.findView<TextView>().translationX = newX
                R.id.textScore.findView<TextView>().translationY = newY
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                var left = -1
                var top = -1
                var right = -1
                var bottom = -1
                // Picks the nearer edge by which half the label's corner lies in (screenWidth / 2
                // is integer division). Example: translationX 840 on a 1080 screen is past 540, so
                // right = 1080 - (840 + 200) = 40 and left stays -1.
                if (R.id.textScore.findView<TextView>().translationX < screenWidth / 2) {
                    left = R.id.textScore.findView<TextView>().translationX.toInt()
                } else {
                    right = screenWidth - (R.id.textScore.findView<TextView>().translationX + textWidth).toInt()
                }
                if (R.id.textScore.findView<TextView>().translationY < screenHeight / 2) {
                    top = R.id.textScore.findView<TextView>().translationY.toInt()
                } else {
                    bottom = screenHeight - (R.id.textScore.findView<TextView>().translationY + textHeight).toInt()
                }
                val position = Position(left, top, right, bottom)
                // Saved on every finger lift, so the position is kept even without pressing back.
                ConfigModule.setScorePosition(position)
            }
            else -> {
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_reset, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        } else if (item.itemId == R.id.action_reset) {
            // Same default as ConfigModule.getScorePosition.
            ConfigModule.setScorePosition(Position(-1, 100, 40, -1))
            updateScorePosition()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The toolbar's up button also routes here, so both exits post the event.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        EventBus.getDefault().post(SettingsChangedEvent())
    }

    // Looks up a view by id, caching the result
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> Int.findView(): T {
        // A null lookup is cached as null and retried on the next call.
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var view = cache[this]
        if (view == null) {
            view = findViewById<View>(this)
            cache[this] = view
        }
        return view as T
    }
}
