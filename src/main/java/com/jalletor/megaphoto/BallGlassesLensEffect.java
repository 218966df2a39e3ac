/*
 * Replaces the static lens's shader with one that bulges the image, keeping
 * StaticGlassesLensEffect's setup otherwise. setup runs once, guarded by wasSetup, and builds its
 * shader only after super.setup(), so the shader assigned here is the one that remains.
 */
package com.jalletor.megaphoto;

/**
 * The image behind the lens bulged as through a glass ball: magnified at the centre and
 * squeezed toward the rim of the ellipse inscribed in the lens bounds. The matrices are the
 * static lens's; the bulge is its own shader's.
 */
public class BallGlassesLensEffect extends StaticGlassesLensEffect {

    @Override
    void setup() {
        if (wasSetup)
            return;
        // The fragment shader maps tcoord to -1..1 and scales points inside the unit circle by .4
        // + .6r². A fragment at r = .5 therefore samples at .275 from the centre, about 1.8x.
        // Points outside the circle are left alone, and fract wraps any lookup that leaves 0..1.
        super.setup();
        // The bulge is per fragment, so tcoord passes through unchanged.
        shader = Shader.createShader("GlassesLensBall", "GlassesLensBall",
                "attribute vec4 position;\n" +
                "attribute vec2 tcoord;\n" +
                "uniform mat4 matrix;\n" +
                "varying vec2 tcoordVarying;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = matrix * position;\n" +
                "    tcoordVarying = tcoord;\n" +
                "}\n",
                "precision mediump float;\n" +
                "varying vec2 tcoordVarying;\n" +
                "uniform mat3 textureBaseMatrix;\n" +
                "uniform mat3 textureEffectMatrix;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    vec2 p = tcoordVarying * 2. - 1.;\n" +
                "    float r = length(p);\n" +
                // |q| = .4r + .6r^3: 2.5x at the centre, the same point at r = 1.
                "    vec2 q = r < 1. ? p * (.4 + .6 * r * r) : p;\n" +
                "    vec2 tc = (textureBaseMatrix * textureEffectMatrix * vec3(q * .5 + .5, 1.)).xy;\n" +
                "    gl_FragColor = vec4(texture2D(s_texture, fract(tc)).rgb, 1.);\n" +
                "}\n");
    }
}
