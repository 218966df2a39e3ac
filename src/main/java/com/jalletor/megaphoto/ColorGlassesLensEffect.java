/*
 * Keeps the colour array by reference, so later changes to it show on the next draw. setup takes
 * the plain colour shader once, and each lens uploads rgba as the "color" uniform after the
 * parent's per-lens attributes.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * Tints the lens with one colour; its alpha sets how much of the image shows through.
 */
public class ColorGlassesLensEffect extends GlassesLensEffect {
    final float[] rgba;

    ColorGlassesLensEffect(float[] rgba) {
        this.rgba = rgba;
    }

    @Override
    void loadAttribsForLens(Lens l) {
        super.loadAttribsForLens(l);
        GLES20.glUniform4fv(shader.uniformWithName("color"), 1, rgba, 0);
    }

    @Override
    void setup() {
        if (wasSetup)
            return;
        super.setup();
        shader = plainColorShader();
    }
}
