/*
 * Settings screen for the live Tetris wallpaper, which also hosts a preview surface that the user
 * can switch into a full-screen play mode. Each settings row writes a value through ConfigModule
 * or KeepStorage and then posts a SettingsChangedEvent on the default EventBus. After some of
 * these changes, updateSettingsVisibility shows only the rows that apply to the current drop mode
 * and score setting. A custom background image takes two activity results in turn: the picked
 * image is re-saved as a JPEG and handed to UCrop, and the cropped file's path is stored when
 * UCrop returns. Touches that reach the activity go through a GestureDetector to the preview,
 * which is stopped and restarted along with the activity's pause and resume.
 */
package com.velnozo.tetriswallpaper

import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.velnozo.tetriswallpaper.event.EnableUserPlayEvent
import com.velnozo.tetriswallpaper.event.SettingsChangedEvent
import com.velnozo.tetriswallpaper.themes.ThemeManager
import com.velnozo.tetriswallpaper.utils.ScreenUtils
import com.jaredrummler.android.colorpicker.ColorPickerDialog
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import com.yalantis.ucrop.UCrop
import io.paperdb.Paper
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Implements ColorPickerDialogListener so the two colour pickers opened here report back through
 * onColorSelected, told apart by their dialog id.
 */
class MainActivity : AppCompatActivity(), ColorPickerDialogListener {

    /**
     * True while play mode is on; onBackPressed reads it to leave play mode before letting the
     * activity close.
     */
    private var userPlayEnabled = false
    private var gestureDetector: GestureDetector? = null
    /**
     * Request code that onActivityResult matches to tell the image chooser's result apart from the
     * UCrop result.
     */
    private val imagePickRequestCode = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        actionBar?.setTitle(getString(R.string.app_name))
        Paper.init(this)
        // Runs before any listener is attached, so setting the score switch here neither writes
        // back to ConfigModule nor posts an event.
        updateSettingsVisibility()
        if (ConfigModule.isPremium()) {
            findViewById<FrameLayout>(R.id.layout_upgrade_to_premium).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.layout_upgrade_to_premium).visibility = View.VISIBLE
        }
        // Opens the store listing; any exception, such as no app handling the market scheme, is
        // only printed.
        findViewById<TextView>(R.id.text_download).setOnClickListener {
            try {
                val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.tetriswallpaper"))
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(myAppLinkToMarket)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        gestureDetector = GestureDetector(this, gestureListener)
        // Opens the system live wallpaper chooser with this app's TetrisService preselected
        // through EXTRA_LIVE_WALLPAPER_COMPONENT.
        findViewById<FrameLayout>(R.id.layout_enable).setOnClickListener {
            // Enter wallpaper chooser
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
            val compName = ComponentName(this, TetrisService::class.java)
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, compName)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        findViewById<FrameLayout>(R.id.layout_play_self).setOnClickListener {
            // Set user play config
            setUserPlayMode(true)
        }
        findViewById<FrameLayout>(R.id.layout_select_template).setOnClickListener {
            startActivity(Intent(this, TemplateActivity::class.java))
        }
        findViewById<FrameLayout>(R.id.layout_select_style).setOnClickListener {
            startActivity(Intent(this, ThemePickActivity::class.java))
        }
        findViewById<FrameLayout>(R.id.layout_column).setOnClickListener {
            // Offers 10 to 50 columns in steps of 5; the value from the callback is stored and
            // announced right away.
            val columns = arrayOf("10", "15", "20", "25", "30", "35", "40", "45", "50")
            NumberPickerHelper.show(this, getString(R.string.please_set_column), columns, ConfigModule.getColumns()) { newValue ->
                ConfigModule.setColumns(newValue)
                EventBus.getDefault().post(SettingsChangedEvent())
            }
        }
        findViewById<FrameLayout>(R.id.layout_reset).setOnClickListener {
            // Clearing asks for confirmation first; cancel passes a null listener, so the dialog
            // just closes without changes.
            AlertDialog.Builder(this)
                .setTitle(R.string.warn)
                .setMessage(R.string.confirm_to_clear_block)
                .setPositiveButton(R.string.confirm) { _, _ ->
                    KeepStorage.clearPlayground()
                    EventBus.getDefault().post(SettingsChangedEvent())
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        // Both drop-mode rows open the same dialog, and only one of them is visible at a time
        // depending on the stored mode.
        findViewById<FrameLayout>(R.id.layout_smooth_enable).setOnClickListener { showDropModeDialog(it) }
        findViewById<FrameLayout>(R.id.layout_smooth_speed).setOnClickListener {
            val seekTimes = arrayOf("1", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50")
            // The stored speed is a fraction and the picker uses whole numbers, so it is scaled by
            // 50 each way: a speed of 0.2 is passed as 10, and a returned 25 is stored as 0.5.
            // toInt truncates, so 0.33 is passed as 16.
            NumberPickerHelper.show(this, getString(R.string.smooth_drop_speed), seekTimes, (ConfigModule.getDropSpeed()*50).toInt()) { newValue ->
                ConfigModule.setDropSpeed(newValue.toDouble() / 50)
                EventBus.getDefault().post(SettingsChangedEvent())
            }
        }
        findViewById<FrameLayout>(R.id.layout_grid_enable).setOnClickListener {
           showDropModeDialog(it)
        }
        findViewById<FrameLayout>(R.id.layout_grid_jump_speed).setOnClickListener {
            val seekTimes = arrayOf("0", "50", "100", "200", "500", "1000", "1500", "2000")
            // The current interval is passed truncated to Int and the picked value is stored back
            // as Long; the options run from 0 to 2000.
            NumberPickerHelper.show(this, getString(R.string.grid_jump_speed), seekTimes, ConfigModule.getDropInterval().toInt()) { newValue ->
                ConfigModule.setDropInterval(newValue.toLong())
                EventBus.getDefault().post(SettingsChangedEvent())
            }
        }
        findViewById<FrameLayout>(R.id.layout_background).setOnClickListener {
            val colors = arrayOf(
                    getString(R.string.follow_theme),
                    getString(R.string.custom_color),
                    getString(R.string.custom_image)
            )
            // The item index picks the background source: 0 follows the theme and is saved at
            // once, 1 opens the colour picker with id 1 for premium users only, and 2 starts the
            // image chooser, whose result is saved later in onActivityResult.
            AlertDialog.Builder(this).setItems(colors) { _, which ->
                when(which){
                    0 -> {
                        ConfigModule.setBackgroundType(ConfigModule.getBackgroundTypeFollowTheme())
                        EventBus.getDefault().post(SettingsChangedEvent())
                    }
                    1 -> {
                        if(ConfigModule.isPremium()) {
                            ColorPickerDialog.newBuilder().setDialogId(1).setAllowCustom(true).show(this)
                        } else {
                            Toast.makeText(this, getText(R.string.premium_feature_tips), Toast.LENGTH_LONG).show()
                        }
                    }
                    2 ->{
                        openImagePicker()
                    }
                }
            }.show()
        }
        findViewById<FrameLayout>(R.id.layout_set_score).setOnClickListener {
            // Tapping the row toggles the switch through performClick, which fires the
            // checked-change listener below as if the switch itself were tapped.
            findViewById<Switch>(R.id.switch_set_score).performClick()
        }
        findViewById<Switch>(R.id.switch_set_score).setOnCheckedChangeListener { _, isChecked ->
            ConfigModule.setShowScore(isChecked)
            // updateSettingsVisibility sets isChecked to the value just stored, which equals the
            // current state, so CompoundButton does not fire this listener again.
            updateSettingsVisibility()
            EventBus.getDefault().post(SettingsChangedEvent())
        }
        findViewById<FrameLayout>(R.id.layout_set_score_position).setOnClickListener {
            startActivity(Intent(this, ScorePositionSettingsActivity::class.java))
        }
        findViewById<FrameLayout>(R.id.layout_set_score_color).setOnClickListener {
            // Dialog id 2 routes the pick to the score colour in onColorSelected; unlike the
            // background picker, this one has an alpha slider and no premium check.
            ColorPickerDialog.newBuilder().setDialogId(2).setAllowCustom(true).setShowAlphaSlider(true).show(this)
        }
        findViewById<FrameLayout>(R.id.layout_color_of_block).setOnClickListener {
            // A theme object is built from the stored theme on each tap only to ask whether its
            // block colours may be changed.
            if(ThemeManager.createTheme(this, ConfigModule.getTheme()).isCustomColorAllowed()) {
                startActivity(Intent(this, BlockColorActivity::class.java))
            } else {
                Toast.makeText(this, "该主题不允许自定义颜色", Toast.LENGTH_LONG).show()
            }
        }
        findViewById<ImageView>(R.id.layout_back).setOnClickListener {
            // Exit user play mode
            setUserPlayMode(false)
        }
    }

    /**
     * Index 0 selects smooth mode and any other index selects step mode. The event is then posted,
     * and the rows are re-laid out so the smooth and grid rows swap.
     */
    private fun showDropModeDialog(view: View) {
        val items = arrayOf(getString(R.string.smooth_drop), getString(R.string.grid_drop))
        AlertDialog.Builder(this).setItems(items) { _, which ->
            if (which == 0) {
                // 选择丝滑降落
                ConfigModule.setDropMode(ConfigModule.getDropModeSmooth())
            } else {
                // 选择网格降落
                ConfigModule.setDropMode(ConfigModule.getDropModeStep())
            }
            EventBus.getDefault().post(SettingsChangedEvent())
            updateSettingsVisibility()

        }.show()
    }

    /**
     * Wraps a GET_CONTENT request for any image type in a system chooser; if no activity can
     * handle it, a toast is shown and no result arrives.
     */
    private fun openImagePicker() {
        val chooseFile = Intent(Intent.ACTION_GET_CONTENT)
        chooseFile.type = "image/*"
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
        val intent = Intent.createChooser(chooseFile, "Select a File to Upload")
        try {
            startActivityForResult(intent, imagePickRequestCode)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Derives row visibility only from stored config. Smooth mode shows the smooth rows and hides
     * the grid rows, and any other mode does the opposite. The score position and colour rows,
     * with their dividers, follow the show-score flag, and the switch is synced to it too.
     */
    private fun updateSettingsVisibility() {
        // 修改降落模式
        if (ConfigModule.getDropMode() == ConfigModule.getDropModeSmooth()) {
            findViewById<FrameLayout>(R.id.layout_grid_enable).visibility = View.GONE
            findViewById<FrameLayout>(R.id.layout_grid_jump_speed).visibility = View.GONE
            findViewById<FrameLayout>(R.id.layout_smooth_speed).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.layout_smooth_enable).visibility = View.VISIBLE
        } else {
            findViewById<FrameLayout>(R.id.layout_grid_enable).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.layout_grid_jump_speed).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.layout_smooth_speed).visibility = View.GONE
            findViewById<FrameLayout>(R.id.layout_smooth_enable).visibility = View.GONE
        }

        // 修改分数设置
        if (ConfigModule.getShowScore()) {
            findViewById<Switch>(R.id.switch_set_score).isChecked = true
            findViewById<FrameLayout>(R.id.layout_set_score_position).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.layout_set_score_color).visibility = View.VISIBLE
            findViewById<View>(R.id.divider_set_score_color).visibility = View.VISIBLE
            findViewById<View>(R.id.divider_set_score_position).visibility = View.VISIBLE
        } else {
            findViewById<Switch>(R.id.switch_set_score).isChecked = false
            findViewById<FrameLayout>(R.id.layout_set_score_position).visibility = View.GONE
            findViewById<FrameLayout>(R.id.layout_set_score_color).visibility = View.GONE
            findViewById<View>(R.id.divider_set_score_color).visibility = View.GONE
            findViewById<View>(R.id.divider_set_score_position).visibility = View.GONE
        }
    }


    /**
     * The home button only shows the settings list again; the return value still comes from the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                findViewById<LinearLayout>(R.id.layout_scroll).visibility = View.VISIBLE
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("CustomPath", "OnActivityResult"+requestCode+","+resultCode+data)
        if(requestCode == imagePickRequestCode){
            if(resultCode == RESULT_OK){
                if(data != null){
                    val uri = data.data
                    // Decoding and writing the full-size bitmap run on a background executor,
                    // while UCrop is started back on the UI thread through runOnUiThread. Any
                    // exception in the chain is printed, and the crop then never starts.
                    AsyncTask.execute {
                        try {
                            // The real screen size caps UCrop's output, so the saved background is
                            // no larger than the display in either dimension.
                            val screenSize = ScreenUtils.getRealScreenSize(this@MainActivity)
                            val bitmap = loadBitmap(uri)
                            // The picked content is copied to temp.jpg in filesDir so UCrop gets a
                            // file Uri as its source; the crop writes to dist.jpg beside it.
                            val file = saveBitmapToFile(bitmap, "temp")
                            runOnUiThread {
                                UCrop.of(Uri.fromFile(file), Uri.fromFile(getJpgFile("dist")))
                                        .withMaxResultSize(screenSize.x, screenSize.y)
                                        .start(this)
                            }
                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                    }
                }
            }
        }else if (requestCode == UCrop.REQUEST_CROP){
            // Only a non-error result with data is used; the stored path is the file path of
            // UCrop's output Uri, which is the dist.jpg file passed in above.
            if(resultCode != UCrop.RESULT_ERROR && data != null){
                val uri: Uri? = UCrop.getOutput(data)
                if(uri != null && uri.path != null){
                    ConfigModule.setBackgroundType(ConfigModule.getBackgroundTypeCustomImage())
                    ConfigModule.setCustomBackground(uri.path!!)
                    EventBus.getDefault().post(SettingsChangedEvent())
                }
            }
        }
    }

    /**
     * Both helpers name files as name plus ".jpg" in filesDir, so temp.jpg and dist.jpg are
     * overwritten on each pick.
     */
    private fun getJpgFile(name: String): File {
        return File(filesDir, name+".jpg")
    }
    /**
     * Writes the bitmap as JPEG at quality 100 and returns the target File whether or not the
     * write succeeded. Errors are only printed, and the stream is closed in finally.
     */
    private fun saveBitmapToFile(bitmap: Bitmap, name: String): File {
        val f = File(filesDir, name+".jpg")
        var fileOutputStream: OutputStream? = null
        try {
            fileOutputStream = FileOutputStream(f)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
            fileOutputStream.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return f
    }
    /**
     * The whole image is decoded at full size; the descriptor is closed once decoding is done,
     * or has failed.
     */
    private fun loadBitmap(uri: Uri): Bitmap{
        val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r")
        // openFileDescriptor may return null, and the !! turns that into a NullPointerException,
        // which the caller's catch block prints.
        val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
        return try { BitmapFactory.decodeFileDescriptor(fileDescriptor) } finally { parcelFileDescriptor.close() }
    }

    override fun onPause() {
        super.onPause()
        // Stops the preview while the activity is not in front; onResume restarts it, which also
        // happens on first start because onResume follows onCreate.
        findViewById<TetrisPreviewView>(R.id.surface).stop()
    }

    override fun onResume() {
        super.onResume()
        findViewById<TetrisPreviewView>(R.id.surface).restart()
    }

    /**
     * Drives the preview. Each touch-down resets its scroll limit, mostly horizontal scrolls move
     * it by distanceX, and mostly vertical flings are passed on as a swipe with their vertical
     * velocity. All other gestures fall through to the defaults.
     */
    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            findViewById<TetrisPreviewView>(R.id.surface).resetScrollLimit()
            return super.onDown(e)
        }
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Compares magnitudes, so a diagonal drag counts as horizontal only when its x part is
            // larger; for example, distanceX −8 with distanceY 3 scrolls by −8.
            if(Math.abs(distanceX) > Math.abs(distanceY)) {
                findViewById<TetrisPreviewView>(R.id.surface).scrollBy(distanceX)
                return true
            }
            return super.onScroll(e1, e2, distanceX, distanceY)
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if(Math.abs(velocityY) > Math.abs(velocityX)) {
                findViewById<TetrisPreviewView>(R.id.surface).onSwipe(velocityY)
                return true

            }
            return super.onFling(e1, e2, velocityX, velocityY)
        }
    }

    override fun onDialogDismissed(dialogId: Int) {
        // do nothing
    }

    /**
     * Dispatches by dialog id, and ids other than 1 and 2 are ignored. For the background, the
     * colour is saved before the type switches to custom colour, so both are in place when the
     * event is posted.
     */
    override fun onColorSelected(dialogId: Int, color: Int) {
        if(dialogId == 1) {
            ConfigModule.setCustomBackgroundColor(color)
            ConfigModule.setBackgroundType(ConfigModule.getBackgroundTypeCustomColor())
            EventBus.getDefault().post(SettingsChangedEvent())
        }else if(dialogId == 2){
            ConfigModule.setScoreColor(color)
            EventBus.getDefault().post(SettingsChangedEvent())
        }
    }

    /**
     * Adds hide-navigation, fullscreen and IMMERSIVE to the layout flags. With IMMERSIVE, the bars
     * stay hidden until the user swipes from an edge, and touches keep reaching the app meanwhile.
     */
    private fun enterImmersiveMode(){
        val decorView = window!!.decorView
        // Hide the status bar.
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
        decorView.systemUiVisibility = uiOptions
    }

    /**
     * Keeps only the three layout flags, so the bars come back while content stays laid out as if
     * they were hidden, and the layout size does not jump between modes.
     */
    private fun exitImmersiveMode(){
        val decorView = window!!.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        decorView.systemUiVisibility = uiOptions
    }

    /**
     * Swaps the settings list for the back arrow, toggles immersive mode and posts
     * EnableUserPlayEvent with the new state. Calling it twice with the same value repeats the
     * same steps and posts the event again.
     */
    private fun setUserPlayMode(enabled: Boolean) {
        userPlayEnabled = enabled
        if(!enabled) {
            // Enable setting layout
            findViewById<LinearLayout>(R.id.layout_scroll).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.layout_back).visibility = View.GONE
            exitImmersiveMode()
        }else{
            // Disable setting layout
            findViewById<LinearLayout>(R.id.layout_scroll).visibility = View.GONE
            findViewById<ImageView>(R.id.layout_back).visibility = View.VISIBLE
            enterImmersiveMode()
        }
        EventBus.getDefault().post(EnableUserPlayEvent(enabled))
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Activity.onTouchEvent gets only touches that no view consumed, so gestures are detected
        // on those touches only; the detector's result is ignored, and the superclass decides the
        // return value.
        gestureDetector?.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    override fun onBackPressed() {
        // In play mode, back only returns to the settings; a press in settings mode closes the
        // activity as usual.
        if(userPlayEnabled){
            setUserPlayMode(false)
        } else {
            super.onBackPressed()
        }
    }
}
