package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * The plainest lens: the camera image as it stands behind the lens.
 */
public class StaticGlassesLensEffect extends GlassesLensEffect {

    @Override
    void loadAttribsForLens(Lens l) {
        super.loadAttribsForLens(l);
        GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, glasses.textureBaseMatrix, 0);
        // Local 0..1 over the lens bounds maps onto the lens's own part of the view.
        CGRect tr = l.textureRect;
        float[] m = {tr.size.width, 0, 0, 0, tr.size.height, 0, tr.origin.x, tr.origin.y, 1};
        GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, m, 0);
        GLES20.glUniform1i(shader.uniformWithName("s_texture"), glasses.sourceTextureUnit);
    }

    @Override
    void setup() {
        if (wasSetup)
            return;
        super.setup();
        shader = textureShader();
    }
}
