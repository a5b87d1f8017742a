/*
 * Runs a live wallpaper whose engine draws a Tetris playground onto the wallpaper surface and
 * reschedules itself on a Handler. The surface callbacks set up its life cycle: creation registers
 * the engine on EventBus, each size change rebuilds the playground and starts drawing, and
 * destruction stops drawing, unregisters and drops the playground. drawFrame draws one frame, then
 * picks the next delay from the drop mode in ConfigModule. A settings event rereads that mode and
 * interval without restarting anything.
 */
package com.velnozo.tetriswallpaper

import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.SurfaceHolder
import com.velnozo.tetriswallpaper.event.SettingsChangedEvent
import io.paperdb.Paper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class TetrisService : WallpaperService() {

    override fun onCreateEngine(): Engine {
        // Paper is set up before the engine exists, so it is ready when the engine's init block
        // reads ConfigModule.
        Paper.init(this)
        return TetrisEngine()
    }

    inner class TetrisEngine : Engine() {

        private var visible: Boolean = false
        private var playground: TetrisPlayground? = null

        /**
         * A Handler built with no Looper binds to the thread that builds the engine, so every
         * drawTask runs on that thread.
         */
        private val handler = Handler()
        private var speedMode = ConfigModule.getDropModeSmooth()
        private var frameDelay = 500L

        /**
         * One shared Runnable instance lets removeCallbacks cancel whichever frame is pending.
         */
        private val drawTask = Runnable {
            drawFrame()
        }

        init {
            speedMode = ConfigModule.getDropMode()
            frameDelay = ConfigModule.getDropInterval()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            this.visible = visible
            // Showing the wallpaper draws at once, and that draw schedules the next frame; hiding
            // it only cancels the pending frame.
            if (this.visible)
                drawFrame()
            else
                handler.removeCallbacks(drawTask)
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            Log.d("TetrisService","onSurfaceCreated")
            // This is paired with the unregister in onSurfaceDestroyed, so settings events reach
            // only an engine that has a surface.
            EventBus.getDefault().register(this)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            // Each size change builds a playground sized to the new surface, in place of the old
            // one, and restarts drawing.
            this.visible = true
            playground?.destroy()
            playground = TetrisPlayground(this@TetrisService, width, height)
            drawFrame()
            Log.d("TetrisService","onSurfaceChanged:$format,$width,$height")
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            this.visible = false
            // 暂停游戏
            handler.removeCallbacks(drawTask)
            EventBus.getDefault().unregister(this)
            playground?.destroy()
            playground = null
            Log.d("TetrisService","onSurfaceDestroyed")
        }

        override fun onDesiredSizeChanged(desiredWidth: Int, desiredHeight: Int) {
            super.onDesiredSizeChanged(desiredWidth, desiredHeight)
        }

        override fun onDestroy() {
            super.onDestroy()
            this.visible = false
            handler.removeCallbacks(drawTask)
        }

        /**
         * Draws one frame, then queues the next one. On API 26 and up it locks a hardware canvas,
         * and on older versions a software one. A failure while drawing is only printed, and the
         * canvas is posted in finally only if the lock succeeded.
         */
        private fun drawFrame() {
            var canvas: Canvas? = null
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    canvas = surfaceHolder.lockHardwareCanvas()
                else
                    canvas = surfaceHolder.lockCanvas()
                if (canvas != null) playground?.drawFrame(canvas)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas)
                }
            }
            // 下一帧
            handler.removeCallbacks(drawTask)
            if (visible) {
                // A missing playground counts as -1 and falls to the slow path, as does a negative
                // gameState. With frameDelay 500 in the non-smooth mode, the next frame comes
                // after 500 ms, while a negative state retries every 1000 ms.
                if ((playground?.gameState ?: -1) >= 0) {
                    if (speedMode == ConfigModule.getDropModeSmooth())
                        handler.post(drawTask)
                    else
                        handler.postDelayed(drawTask, frameDelay)
                } else {
                    handler.postDelayed(drawTask, 1000L)
                }
            }
        }

        /**
         * With the default posting thread mode, this runs on the thread that posted the event. It
         * changes only the timing used by the next scheduling step.
         */
        @Subscribe
        fun onEvent(event: SettingsChangedEvent) {
            speedMode = ConfigModule.getDropMode()
            frameDelay = ConfigModule.getDropInterval()
        }
    }

}
