/*
 * The start, in place of Android: Robolectric is the host. It creates the Application named in the
 * manifest, the activity that the MAIN/LAUNCHER filter names and the live wallpaper service, gives
 * the settings screen's preview and the wallpaper engine their surfaces (BitmapSurface.kt), lets
 * the main looper run some seconds of app time, then writes what both show to target/preview.png
 * and target/wallpaper.png and prints the score each board holds. Run: mvn -q test-compile exec:exec
 */
package com.velnozo.tetriswallpaper.host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.service.wallpaper.WallpaperService
import android.view.SurfaceView
import com.velnozo.tetriswallpaper.R
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        val wallpaperInfo = app.packageManager.queryIntentServices(
                Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.packageName), PackageManager.GET_META_DATA).first()
        val serviceClass = Class.forName(wallpaperInfo.serviceInfo.name).asSubclass(WallpaperService::class.java)
        val service = Robolectric.buildService(serviceClass).create().bind().get()
        val screen = activity.resources.displayMetrics
        val engine = showWallpaper(service, screen.widthPixels, screen.heightPixels)

        val preview = activity.findViewById<SurfaceView>(R.id.surface)
        showSurface(preview)
        runMainLooper(30_000)
        save(surfaceOf(preview).bitmap!!, "target/preview.png")
        save(surfaceOf(engine).bitmap!!, "target/wallpaper.png")
        println("Preview score: ${scoreOf(preview)}")
        println("Wallpaper score: ${scoreOf(engine)}")
    }

    private fun save(bitmap: Bitmap, path: String) {
        FileOutputStream(File(path)).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote $path (${bitmap.width}x${bitmap.height})")
    }

    /** The score held by the board that the preview or the engine draws. */
    private fun scoreOf(owner: Any): Int {
        val field = owner.javaClass.getDeclaredField("playground")
        field.isAccessible = true
        val playground = field.get(owner) as com.velnozo.tetriswallpaper.TetrisPlayground
        return playground.score
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
