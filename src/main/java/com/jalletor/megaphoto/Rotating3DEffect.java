/*
 * Keeps the orientation as two summed angles and rebuilds rotationMatrix from them on every turn,
 * so drags, the released spin and the steady turn all go through rotate. The touch hooks record
 * the last point and the release velocity. update, called once a frame, applies the steady turn
 * plus the slowing spin, scaled by dt. loadMvpMatrix stacks perspective, a pull-back of the camera
 * and the rotation. drawSphereAt places unit-sphere geometry, built once for all instances, in
 * that projection.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

/**
 * A 3-D scene the user turns: a horizontal drag turns it about the vertical axis, a vertical
 * drag tilts it, a released drag keeps spinning and slows down, and xRotationSpeed turns it
 * on its own (radians per second about the vertical axis). update() steps the spin once a draw.
 */
public class Rotating3DEffect extends StandardEffect {
    /**
     * Applied after the camera transform: MultiplyMat4fInPlace(mvp, rotationMatrix).
     */
    float[] rotationMatrix = Mat4f.Identity.clone();
    /**
     * Summed without wrapping; only their sines and cosines matter, through the matrix.
     */
    float angleX, angleY;
    float spinX, spinY;
    float farZ = 10;
    float xRotationSpeed = .2f;
    CGPoint lastTouch;

    static final int SPHERE_STEPS = 16;
    static float[] spherePositions, sphereTcoords;

    /**
     * Turns by x radians about the vertical axis and y about the horizontal one.
     */
    void rotate(float x, float y) {
        angleX += x;
        angleY += y;
        Mat4f.LoadIdentity(rotationMatrix);
        Mat4f.MultXRotationInPlace(rotationMatrix, angleY);
        float[] turn = new float[16];
        Mat4f.LoadYRotation(angleX, turn);
        Mat4f.MultiplyMat4fInPlace(rotationMatrix, turn);
    }

    @Override
    void tapAtPoint(CGPoint p) {
        lastTouch = CGPoint.Make(p.x, p.y);
        // A new touch stops any spin left from an earlier release.
        spinX = spinY = 0;
    }

    @Override
    void dragToPoint(CGPoint p) {
        if (lastTouch != null)
            rotate(p.x - lastTouch.x, lastTouch.y - p.y);
        lastTouch = CGPoint.Make(p.x, p.y);
    }

    @Override
    void dragDone(float xv, float yv) {
        spinX = xv;
        spinY = -yv;
        // Clearing the point makes a later drag that comes with no tap start from its own first
        // point instead of jumping.
        lastTouch = null;
    }

    void update() {
        // With no spin, 0.2 rad/s at dt 1/60 turns about 0.0033 rad a frame, a full turn in about
        // 31 s.
        rotate((xRotationSpeed + spinX) * dt, spinY * dt);
        // The released spin halves in about 0.7 s.
        float decay = (float) Math.exp(-dt);
        spinX *= decay;
        spinY *= decay;
    }

    /**
     * The camera distance: farther back when the view is taller than wide.
     */
    float eyePositionForPortrait(boolean rotatedPortrait) {
        return rotatedPortrait ? -4.5f : -3.5f;
    }

    @Override
    void loadMvpMatrix() {
        // A 45° field of view, aspect maxX / maxY (the effect's width over height), near plane 1
        // and far plane farZ. Geometry shows only between 1 and 10 units from the eye.
        Mat4f.LoadPerspective((float) Math.PI / 4, maxX / maxY, 1, farZ, mvpMatrix);
        // Pushes the scene 3.5 or 4.5 units in front of the eye. The test uses fullSize, not size.
        Mat4f.MultTranslationInPlace(mvpMatrix, 0, 0, eyePositionForPortrait(fullSize.height > fullSize.width));
        Mat4f.MultiplyMat4fInPlace(mvpMatrix, rotationMatrix);
        // The y flip comes last, so it applies to the finished projection.
        flipYMatrix();
    }

    void enableDepthTest() {
        glEnable(GL_DEPTH_TEST);
        glDepthFunc(GL_LESS);
        glDepthMask(true);
    }

    /**
     * A textured sphere of radius r at pos, turned by rot, with the current shader and mvpMatrix.
     * Its texture coordinates run 0..1 around and from pole to pole.
     */
    void drawSphereAt(float[] pos, float[] rot, float r) {
        if (spherePositions == null)
            buildSphere();
        // A copy, so mvpMatrix stays the projection for later draws.
        float[] m = mvpMatrix.clone();
        Mat4f.MultTranslationInPlace(m, pos[0], pos[1], pos[2]);
        Mat4f.MultiplyMat4fInPlace(m, rot);
        float[] scale = Mat4f.Identity.clone();
        // r on the diagonal scales all three axes evenly.
        scale[0] = scale[5] = scale[10] = r;
        Mat4f.MultiplyMat4fInPlace(m, scale);
        // drawVertices sets the shader's matrix to m; the next line puts mvpMatrix back, so later
        // draws that don't set it aren't placed at this sphere.
        drawVertices(spherePositions, 3, sphereTcoords, GL_TRIANGLES, spherePositions.length / 3, m);
        glUniformMatrix4fv(currentShader.uniformWithNameQuiet("matrix"), 1, false, mvpMatrix, 0);
    }

    /**
     * A unit sphere as SPHERE_STEPS x SPHERE_STEPS quads of two triangles.
     */
    static synchronized void buildSphere() {
        int n = SPHERE_STEPS;
        // Six vertices a quad: 18 position floats and 12 texture floats, so 16 x 16 quads give
        // 4608 and 3072.
        float[] pos = new float[n * n * 18], tc = new float[n * n * 12];
        int pi = 0, ti = 0;
        // Offsets of the two triangles of quad (i, j), both wound the same way.
        int[][] corners = {{0, 0}, {1, 0}, {0, 1}, {1, 0}, {1, 1}, {0, 1}};
        for (int i = 0; i != n; i++)
            for (int j = 0; j != n; j++)
                for (int[] c : corners) {
                    float u = (i + c[0]) / (float) n, v = (j + c[1]) / (float) n;
                    // u spans longitude 0..2π; v spans latitude from 0 at the +y pole to π at the
                    // -y pole.
                    double lon = u * 2 * Math.PI, lat = v * Math.PI;
                    pos[pi++] = (float) (Math.sin(lat) * Math.cos(lon));
                    pos[pi++] = (float) Math.cos(lat);
                    pos[pi++] = (float) (Math.sin(lat) * Math.sin(lon));
                    tc[ti++] = u;
                    tc[ti++] = v;
                }
        // drawSphereAt tests only spherePositions, so it is set after sphereTcoords.
        sphereTcoords = tc;
        spherePositions = pos;
    }
}
