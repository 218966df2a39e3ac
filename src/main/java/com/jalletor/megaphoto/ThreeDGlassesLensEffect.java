/*
 * Sets up the colour lens with red at alpha .35 for every lens. When lens 1 is drawn, it then
 * uploads cyan at the same alpha to the shader's colour uniform.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * 3-D glasses: lens 0 red, lens 1 cyan.
 */
public class ThreeDGlassesLensEffect extends ColorGlassesLensEffect {
    static final float[] CYAN = {0, 1, 1, .35f};

    ThreeDGlassesLensEffect() {
        super(new float[]{1, 0, 0, .35f});
    }

    @Override
    void loadAttribsForLens(Lens l) {
        super.loadAttribsForLens(l);
        // This runs after super, so for lens 1 any colour the parent loaded into the uniform is
        // replaced; lens 0 keeps red.
        if (l.lensNo == 1)
            GLES20.glUniform4fv(shader.uniformWithName("color"), 1, CYAN, 0);
    }
}
