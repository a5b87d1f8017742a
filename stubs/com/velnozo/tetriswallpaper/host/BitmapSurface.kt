/*
 * Stand-in for the host's surfaces (Android's window and its compositor), which Robolectric does
 * not provide: its SurfaceView holder gives no canvas and its wallpaper engines get no surface.
 * Here a surface is a Bitmap; its holder calls the SurfaceHolder callbacks as Android's window does
 * and, like a real surface, paces posted frames at about 60 per second of app time. The start and
 * the tests load the two shadows through src/test/resources/robolectric.properties.
 */
package com.velnozo.tetriswallpaper.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import java.util.concurrent.TimeUnit

class BitmapSurfaceHolder : SurfaceHolder {
    private val callbacks = LinkedHashSet<SurfaceHolder.Callback>()
    var bitmap: Bitmap? = null
        private set
    var frames = 0
        private set

    /** Creates the surface, or changes its size, and tells the callbacks as the window does. */
    fun setSize(width: Int, height: Int) {
        val old = bitmap
        if (old != null && old.width == width && old.height == height) return
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        for (callback in callbacks.toList()) {
            if (old == null) callback.surfaceCreated(this)
            callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height)
        }
    }

    fun destroy() {
        if (bitmap == null) return
        for (callback in callbacks.toList()) callback.surfaceDestroyed(this)
        bitmap = null
    }

    override fun addCallback(callback: SurfaceHolder.Callback) {
        callbacks.add(callback)
    }

    override fun removeCallback(callback: SurfaceHolder.Callback) {
        callbacks.remove(callback)
    }

    /**
     * Always false here, while Android's SurfaceView holder returns true while the surfaceCreated
     * callbacks run.
     */
    override fun isCreating() = false
    override fun setType(type: Int) {}
    /**
     * On Android setFixedSize and setFormat change the surface and lead to surfaceChanged; here
     * they are ignored and only setSize changes the bitmap.
     */
    override fun setFixedSize(width: Int, height: Int) {}
    override fun setSizeFromLayout() {}
    override fun setFormat(format: Int) {}
    override fun setKeepScreenOn(screenOn: Boolean) {}

    override fun lockCanvas(): Canvas? = bitmap?.let { Canvas(it) }
    /**
     * The dirty rectangle is ignored and the whole bitmap is handed out, whereas Android locks
     * that region.
     */
    override fun lockCanvas(dirty: Rect?): Canvas? = lockCanvas()
    override fun lockHardwareCanvas(): Canvas? = lockCanvas()

    /** The frame is in the bitmap already; posting waits for the next display frame. */
    override fun unlockCanvasAndPost(canvas: Canvas) {
        frames++
        SystemClock.sleep(16)
    }

    override fun getSurfaceFrame() = Rect(0, 0, bitmap?.width ?: 0, bitmap?.height ?: 0)
    /**
     * Always null, whereas Android's holder returns the Surface object.
     */
    override fun getSurface(): Surface? = null
}

/** A SurfaceView's surface: made by showSurface once the view is laid out, gone when it is detached. */
@Implements(SurfaceView::class)
class ShadowBitmapSurfaceView : ShadowSurfaceView() {
    val holder = BitmapSurfaceHolder()

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    @Implementation
    override fun onAttachedToWindow() {
        realView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                holder.destroy()
            }
        })
    }
}

/** A wallpaper engine's surface. */
@Implements(WallpaperService.Engine::class)
class ShadowBitmapEngine {
    val holder = BitmapSurfaceHolder()

    @Implementation
    fun getSurfaceHolder(): SurfaceHolder = holder
}

/**
 * Does for a new engine of the service what the wallpaper host does: creates the engine, gives it
 * a surface of the given size and makes it visible.
 */
fun showWallpaper(service: WallpaperService, width: Int, height: Int): WallpaperService.Engine {
    val engine = service.onCreateEngine()
    val holder = Shadow.extract<ShadowBitmapEngine>(engine).holder
    engine.onCreate(holder)
    holder.addCallback(object : SurfaceHolder.Callback {
        override fun surfaceCreated(h: SurfaceHolder) = engine.onSurfaceCreated(h)
        override fun surfaceChanged(h: SurfaceHolder, format: Int, w: Int, hh: Int) = engine.onSurfaceChanged(h, format, w, hh)
        override fun surfaceDestroyed(h: SurfaceHolder) = engine.onSurfaceDestroyed(h)
    })
    holder.setSize(width, height)
    engine.onVisibilityChanged(true)
    return engine
}

/**
 * Gives a laid-out SurfaceView its surface, as the window does on its next traversal. It is left to
 * the host rather than done inside Robolectric's traversal, because a view that posts its next frame
 * at once would keep Robolectric's idle() from ever returning: from here on the host runs the main
 * looper with runMainLooper.
 */
fun showSurface(view: SurfaceView): BitmapSurfaceHolder {
    val holder = surfaceOf(view)
    holder.setSize(view.width, view.height)
    return holder
}

/** Runs the main looper for the given app time, task by task, as Android's looper runs in real time. */
fun runMainLooper(millis: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = SystemClock.uptimeMillis() + millis
    while (SystemClock.uptimeMillis() < end) {
        val next = looper.nextScheduledTaskTime.toMillis()
        if (next == 0L || next > end) {
            looper.idleFor(end - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS)
        } else {
            looper.runOneTask()
        }
    }
}

fun surfaceOf(engine: WallpaperService.Engine) = Shadow.extract<ShadowBitmapEngine>(engine).holder

fun surfaceOf(view: SurfaceView) = Shadow.extract<ShadowBitmapSurfaceView>(view).holder
