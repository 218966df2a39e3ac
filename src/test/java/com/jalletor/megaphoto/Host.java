/*
 * Runs MainActivity under Robolectric with fake cameras and drives it the way the device would: it
 * calls the renderer's surface callbacks and onDrawFrame by hand, advances the main looper's clock
 * between frames and dispatches touches through the window. A test makes a Host, draws some
 * frames, then touches screen points or menu cells. tapCell first pages the menu so the cell is on
 * screen, and then converts its rect to window pixels.
 */
package com.jalletor.megaphoto;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

/**
 * The host's part of a run: Robolectric runs no GL thread, so this does its work, calling the
 * renderer as GLSurfaceView would, with the main looper idled between frames.
 */
class Host {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final PhotoBoothView view;

    Host() {
        this(1);
    }

    /**
     * Starts the app on a device with that many cameras, the first facing back.
     */
    Host(int cameras) {
        for (int i = 0; i != cameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i;
            ShadowCamera.addCameraInfo(i, info);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.photoBoothView;
        // The GL arguments are null because no GL context exists here, so the renderer is sized to
        // the view's current size.
        view.renderer.onSurfaceCreated(null, null);
        view.renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
    }

    /**
     * Draws n frames, 1/30 s apart.
     */
    void frames(int n) {
        for (int i = 0; i != n; i++) {
            view.renderer.onDrawFrame(null);
            // Advances the looper clock by 33 ms and runs whatever falls due, so timed UI work
            // keeps pace with the frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
    }

    MenuScene menu() {
        return MenuScene.theMenuScene;
    }

    /**
     * Touches the window at (x, y) pixels, y down, as a finger would: down then up.
     */
    void touch(float x, float y) {
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work the touch posted, so callers see its effect at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The menu cell of e, or of its favourite when fav.
     */
    MenuScene.EffectView cell(StandardEffect e, boolean fav) {
        // Returns the first cell whose effect matches and whose favourite status matches fav.
        for (MenuScene.EffectView ev : menu().views)
            if (ev.effect == e && (ev.favorite != null) == fav)
                return ev;
        throw new AssertionError("no cell for " + e);
    }

    void tapCell(StandardEffect e) {
        tapCell(cell(e, false));
    }

    /**
     * Pages the menu to the cell and taps its middle.
     */
    void tapCell(MenuScene.EffectView ev) {
        frames(1);
        float w = view.frame.size.width;
        // The page is the cell's x divided by the page width. The +1 moves an origin just short of
        // a boundary onto the next page: with a width of 360, an x of 719 gives page 2.
        view.viewPager.setCurrentItem((int) Math.floor((ev.initialRect.origin.x + 1) / w), false);
        frames(1);
        CGRect r = ev.rect;
        float s = view.contentScaleFactor;
        // Cell rects use points with y up from the bottom, so y is flipped against the frame
        // height, and both coordinates are then scaled to pixels.
        touch((r.origin.x + r.size.width / 2) * s, (view.frame.size.height - r.origin.y - r.size.height / 2) * s);
    }
}
