/*
 * Draws a TetrisPlayground onto this SurfaceView from a Handler loop that reposts this view's own
 * run method. Surface creation subscribes to the event bus and reads the drop mode and interval. A
 * size change rebuilds the playground and starts the loop, and destruction stops it and drops the
 * playground. Bus events and outside scroll and swipe calls change the timing, the game state or
 * the current shape while the loop runs.
 */
package com.velnozo.tetriswallpaper;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velnozo.tetriswallpaper.event.EnableUserPlayEvent;
import com.velnozo.tetriswallpaper.event.SettingsChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TetrisPreviewView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Set by surfaceChanged and cleared by surfaceDestroyed; while it is false, run neither draws
     * nor reposts, which ends the loop.
     */
    private boolean ready;
    private SurfaceHolder holder;
    private Handler handler = new Handler();
    private Canvas canvas;

    private TetrisPlayground playground;

    public TetrisPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupHolder();
    }

    public TetrisPreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        EventBus.getDefault().register(this);
        mode = ConfigModule.INSTANCE.getDropMode();
        delay = ConfigModule.INSTANCE.getDropInterval();
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        ready = true;
        if (playground != null)
            playground.destroy();
        playground = new TetrisPlayground(getContext(), width, height);
        // Every size change builds a fresh playground for the new dimensions, in place of the old
        // one, and starts the draw loop.
        handler.post(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ready = false;
        EventBus.getDefault().unregister(this);
        playground.destroy();
        playground = null;
        stop();
    }

    private int mode = 0;
    private long delay = 500;

    @Override
    public void run() {
        if (!ready)
            return;
        drawFrame();
        // Drops any other queued post of this runnable, so the single repost below is the only one
        // pending.
        handler.removeCallbacks(this);

        // With no playground or a negative game state the loop polls once a second; otherwise
        // smooth mode reposts at once and other modes wait the configured delay.
        if (playground != null && playground.getGameState() >= 0) {
            if (mode == ConfigModule.INSTANCE.getDropModeSmooth())
                handler.post(this);
            else
                handler.postDelayed(this, delay);
        } else {
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * The finally block posts the canvas back whenever it was locked, so a failure while drawing
     * still releases the surface.
     */
    private void drawFrame() {
        canvas = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas = holder.lockHardwareCanvas();
            } else {
                canvas = holder.lockCanvas();
            }
            if (canvas != null && playground != null) {
                playground.drawFrame(canvas);
            }
        } catch (Exception e) {
           e.printStackTrace();
        } finally {
            if (canvas != null)
                holder.unlockCanvasAndPost(canvas);
        }
    }

    private void setupHolder() {
        holder = getHolder();
        holder.addCallback(this);
    }

    @Subscribe
    public void onEvent(SettingsChangedEvent event) {
        mode = ConfigModule.INSTANCE.getDropMode();
        delay = ConfigModule.INSTANCE.getDropInterval();
    }

    @Subscribe
    public void onEvent(EnableUserPlayEvent event) {
        // Turning play on sets state 2 and either a fixed 500 ms step delay or a base speed of
        // 0.06; turning it off restores state 1 and the configured interval or drop speed.
        if (playground == null) return;
        if (event.getEnabled()) {
            playground.setGameState(2);
            if (mode == ConfigModule.INSTANCE.getDropModeStep()) {
                delay = 500;
            } else {
                playground.setBaseSpeed(0.06f);
            }
        } else {
            playground.setGameState(1);
            if (mode == ConfigModule.INSTANCE.getDropModeStep()) {
                delay = ConfigModule.INSTANCE.getDropInterval();
            } else {
                playground.setBaseSpeed(ConfigModule.INSTANCE.getDropSpeed());
            }
        }
    }


    int scrollLimit = Integer.MAX_VALUE;
    int scrollOffset = 0;

    /**
     * Until this runs with a current shape present, scrollLimit stays at Integer.MAX_VALUE and
     * scrollBy ignores input; afterwards one move step is half a cell width.
     */
    public void resetScrollLimit() {
        if (playground == null || playground.getCurrentShape() == null) {
            return;
        }
        scrollOffset = 0;
        scrollLimit = playground.getCellWidth() / 2;
    }

    public void scrollBy(float distance) {
        if (playground == null) {
            return;
        }
        if (scrollLimit == Integer.MAX_VALUE) {
            return;
        }
        // The compound subtraction truncates to int. With a cell width of 40 the limit is 20: an
        // offset of 45 moves 2 steps and keeps 5, -45 moves -2 and keeps -5, and exactly 20 does
        // not move.
        scrollOffset -= distance;
        if (Math.abs(scrollOffset) > scrollLimit) {
            int steps = scrollOffset / scrollLimit;
            scrollOffset %= scrollLimit;
            playground.moveCurrentShape(steps);
        }
    }

    public void onSwipe(float speed) {
        if (playground == null) {
            return;
        }
        // A positive speed above 1000 resets the speed, a positive speed up to 1000 does nothing,
        // and zero or negative rotates the shape.
        if (speed > 0) {
            if (speed > 1000) {
                playground.resetSpeed();
            }
        } else {
            playground.rotateCurrent();
        }
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    public void restart() {
        handler.removeCallbacks(this);
        handler.post(this);
    }

}
