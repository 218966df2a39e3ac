/*
 * Renders on the GL thread. When a surface is created it has every holder rebuild its GL objects.
 * Each frame it updates the camera source, clears the screen, lets the scene rescale when flagged,
 * advances the scene's time and draws it, then chooses the render mode. scene is static and
 * volatile so another thread can swap it; each callback reads it once into a local, so one frame
 * never mixes two scenes.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import com.jalletor.megaphoto.texture.Texture;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the current scene once a frame on the GL thread, over the latest camera frame.
 */
class MainRenderer implements GLSurfaceView.Renderer {
    static volatile Scene scene;
    final PhotoBoothView view;
    /**
     * Started once for the process: the scene time runs on when the activity is made again, as
     * the effects in MenuScene.effects keep their times.
     */
    static final long start = SystemClock.uptimeMillis();

    MainRenderer(PhotoBoothView view) {
        this.view = view;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new GL context drops every earlier GL object, so each holder recreates its own here.
        Shader.surfaceCreated();
        Texture.surfaceCreated();
        SourceHandler.theHandler().mainSource.surfaceCreated();
        MenuScene.surfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        glViewport(0, 0, width, height);
        Scene s = scene;
        if (s != null)
            s.setScaleFactor();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        SourceHandler h = SourceHandler.theHandler();
        h.mainSource.update();
        // The viewport is reset every frame from the view's size, not only in onSurfaceChanged.
        glViewport(0, 0, view.getWidth(), view.getHeight());
        glClearColor(0, 0, 0, 1);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        Scene s = scene;
        if (s == null)
            return;
        if (s.scaleFactorChanged) {
            s.scaleFactorChanged = false;
            s.setScaleFactor();
        }
        // Cleared before advancing and drawing, so the flag reflects only what this frame's work
        // sets; the render mode chosen below depends on it.
        h.needInterFrames = false;
        // The first argument is seconds since start (2500 ms gives 2.5); the second is wall-clock
        // milliseconds.
        s.advanceTime((SystemClock.uptimeMillis() - start) / 1000f, System.currentTimeMillis());
        s.draw();
        // Still scenes wait for the next camera frame; animated ones draw continuously.
        view.setRenderMode(h.needInterFrames ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
}
