/*
 * Draws lenses with rings computed per fragment from the distance to the lens centre, using a
 * vertex shader that passes the untransformed position through. setup builds the shader once,
 * after the parent's setup. For each lens, loadAttribsForLens adds the centre, the ring density
 * and a time-driven phase whose sign sets the direction.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * Black and white rings about the lens centre, moving outward in lens 0 and inward in lens 1.
 */
public class CirclesGlassesLensEffect extends GlassesLensEffect {

    @Override
    void loadAttribsForLens(Lens l) {
        super.loadAttribsForLens(l);
        // n is 1 for lens 0 and -1 for any other lens. At t = 1, 4.5 % PI ≈ 1.358, so lens 0 gets
        // an offset of about -2.72 and lens 1 about +2.72. The phase repeats every PI / 4.5 ≈ 0.70
        // units of t.
        int n = l.lensNo == 0 ? 1 : -1;
        // The phase wraps over [0, 2*PI), one ring period, as Spiral's does.
        GLES20.glUniform1f(shader.uniformWithName("offset"), -n * (glasses.t * 4.5f % 3.1415927f) * 2);
        GLES20.glUniform2f(shader.uniformWithName("center"), l.center.x, l.center.y);
        // Radians of ring phase per world unit: one ring pair every 2*PI/60 units.
        GLES20.glUniform1f(shader.uniformWithName("rmult"), 60);
    }

    @Override
    void setup() {
        if (wasSetup)
            return;
        super.setup();
        // positionVarying holds the position before matrix, so distances share the units of
        // l.center. A fragment is black when its phase mod 2*PI is below PI.
        shader = Shader.createShader("GlassesLensPlainColor", "GlassesLensCircles",
                "\nattribute vec4 position;\nuniform mat4 matrix;\n\nvarying vec4 positionVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    positionVarying = position;\n}\n\n",
                "precision mediump float;\n" +
                "uniform vec2 center;\n" +
                "uniform float offset;\n" +
                "uniform float rmult;\n" +
                "varying vec4 positionVarying;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    float ang = length(positionVarying.xy - center) * rmult + offset;\n" +
                "    gl_FragColor = (mod(ang, 6.2831853) < 3.1415927) ? vec4(0., 0., 0., 1.) : vec4(1., 1., 1., 1.);\n" +
                "}\n");
    }
}
