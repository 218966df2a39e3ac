/*
 * A base scene with empty hooks. The renderer drives whichever scene MainRenderer.scene holds, and
 * switchScenes hands the clock and pixel size to the next scene before that scene sets up its
 * views.
 */
package com.jalletor.megaphoto;

/**
 * What the renderer draws: the menu or the effect screen. Sizes are in the view's points, with
 * y up from the bottom, except sceneSize, which is in pixels.
 */
public class Scene {
    float t;
    PhotoBoothView view;
    /**
     * 1 x 1 until setScaleFactor reads the view.
     */
    CGSize sceneSize = CGSize.Make(1, 1);
    /**
     * Asks the renderer to read the scene size again before the next frame.
     */
    boolean scaleFactorChanged;

    void advanceTime(float t, long systemTime) {
        this.t = t;
    }

    void draw() {
    }

    void tapAtPoint(CGPoint p, int numTaps) {
    }

    /**
     * Hides the controls while the user plays.
     */
    void disableUI() {
    }

    /**
     * Shows the views this scene uses and hides the others.
     */
    public void setupForCurrentScene() {
    }

    /**
     * The next frame draws s, with this scene's clock and size.
     */
    void switchScenes(Scene s) {
        // Carrying t and sceneSize over lets the new scene draw its first frame with no wait for a
        // size update.
        s.t = t;
        s.sceneSize = sceneSize;
        MainRenderer.scene = s;
        // Runs after the switch, so the views change only once the new scene is current.
        s.setupForCurrentScene();
    }

    void setScaleFactor() {
        // In pixels: a 1080 x 1920 view gives 1080 x 1920 whatever its density.
        sceneSize = CGSize.Make(view.getWidth(), view.getHeight());
    }
}
