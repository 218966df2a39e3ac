/*
 * Draws each lens with the texture shader, sampling the source through a matrix that spans 1/xf
 * and 1/yf of the lens's texture rectangle about its texture centre.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * The image behind the lens scaled by xf and yf about the lens centre. A factor above 1
 * magnifies, below 1 shrinks (the image tiles), and a negative one mirrors.
 */
public class MagnifyGlassesLensEffect extends GlassesLensEffect {
    final float xf, yf;

    MagnifyGlassesLensEffect(float xf, float yf) {
        this.xf = xf;
        this.yf = yf;
    }

    @Override
    void loadAttribsForLens(Lens l) {
        super.loadAttribsForLens(l);
        GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, glasses.textureBaseMatrix, 0);
        // Local (u, v) goes to tc + (textureRect point - tc) / factor.
        CGRect tr = l.textureRect;
        CGPoint tc = l.textureCenter;
        // A column-major 3x3 matrix: the scale is in m[0] and m[4], the offset in m[6] and m[7].
        // For example, with width .4, origin x 0, centre x .2 and xf = 2, u = 0 maps to .1 and u =
        // 1 maps to .3, half the span, so the image is magnified twice.
        float[] m = {tr.size.width / xf, 0, 0, 0, tr.size.height / yf, 0,
                tc.x + (tr.origin.x - tc.x) / xf, tc.y + (tr.origin.y - tc.y) / yf, 1};
        GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, m, 0);
        GLES20.glUniform1i(shader.uniformWithName("s_texture"), glasses.sourceTextureUnit);
    }

    @Override
    void setup() {
        // Returns early on repeat calls, so the shader is looked up only once, after the base
        // setup.
        if (wasSetup)
            return;
        super.setup();
        shader = textureShader();
    }
}
