package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * 3-D glasses: lens 0 red, lens 1 cyan.
 */
public class ThreeDGlassesLensEffect extends GlassesLensEffect {

    @Override
    void loadAttribsForLens(Lens l) {
        super.loadAttribsForLens(l);
        if (l.lensNo == 0)
            GLES20.glUniform4f(shader.uniformWithName("color"), 1, 0, 0, .35f);
        else
            GLES20.glUniform4f(shader.uniformWithName("color"), 0, 1, 1, .35f);
    }

    @Override
    void setup() {
        if (wasSetup)
            return;
        super.setup();
        shader = plainColorShader();
    }
}
