/*
 * Checks the math and GL helpers the effects share. These are CGRect geometry and copies, and
 * Mat4f products checked against a local column-major transform. The file also checks the
 * perspective and ortho projections, the Shader cache with its per-context programs, and the
 * scratch RenderTexture pool.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.*;

import com.jalletor.megaphoto.texture.RenderTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The geometry, matrices, shaders and render targets every effect draws with.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    /**
     * Tolerance for float comparisons.
     */
    static final float E = 1e-5f;

    @Test
    public void rectGeometry() {
        CGRect r = CGRect.Make(10, 20, 100, 50);
        // Insetting by 25 on each side and 5 at top and bottom moves x from 10 to 35 and shrinks
        // the width from 100 to 50.
        CGRect inset = CGRect.Inset(r, 25, 5);
        assertEquals(35, inset.origin.x, E);
        assertEquals(50, inset.size.width, E);
        // Halfway between a 100-wide rect and its 50-wide inset is 75 wide.
        assertEquals(75, CGRect.interpCGRect(r, inset, .5f).size.width, E);
        // Interpolation leaves its input rect unchanged.
        assertEquals(10, r.origin.x, E);

        CGRect c = r.copy();
        c.origin.x += 5;
        c.size.height -= 5;
        // The copy is deep: changing its origin and size leaves r as it was.
        assertEquals(10, r.origin.x, E);
        assertEquals(50, r.size.height, E);

        // y 69 lies inside r's span from 20 to 70, but x 110 is r's right edge and counts as
        // outside.
        assertTrue(CGRect.ContainsPoint(r, CGPoint.Make(10, 69)));
        assertFalse(CGRect.ContainsPoint(r, CGPoint.Make(110, 30)));
        assertTrue(CGRect.ContainsRect(r, inset));
        assertFalse(CGRect.ContainsRect(inset, r));
        assertFalse(CGRect.IntersectsRect(r, CGRect.Make(110, 20, 10, 10)));
        // A zero-size rect inside r does not count as intersecting.
        assertFalse(CGRect.IntersectsRect(r, CGRect.Make(50, 40, 0, 0)));
        // This rect overlaps r only in the corner from x 100 to 110 and y 60 to 70.
        assertTrue(CGRect.IntersectsRect(r, CGRect.Make(100, 60, 50, 50)));
        assertEquals(70, CGRect.GetMaxY(r), E);
        // HelpView's rects are pixels with y down: bottom is the larger y.
        assertEquals(70, r.bottom(), E);
        assertEquals(110, r.right(), E);
    }

    /**
     * Multiplies a column-major matrix, element m[col * 4 + row], by the point (x, y, z, 1).
     */
    static float[] transform(float[] m, float x, float y, float z) {
        float[] v = new float[4];
        for (int row = 0; row != 4; row++)
            v[row] = m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row];
        return v;
    }

    @Test
    public void matrixProductsAndInverseMapping() {
        // m·T: the translation acts on the vertex before the rotation.
        float[] m = Mat4f.Identity.clone();
        Mat4f.MultZRotationInPlace(m, (float) Math.PI / 2);
        Mat4f.MultTranslationInPlace(m, 1, 0, 0);
        // The origin is first moved to (1, 0, 0) and then turned a quarter turn to (0, 1, 0).
        float[] v = transform(m, 0, 0, 0);
        assertEquals(0, v[0], E);
        assertEquals(1, v[1], E);

        float[] a = Mat4f.Identity.clone(), b = new float[16];
        Mat4f.MultXRotationInPlace(a, .3f);
        // The axis (5, 0, 0) is not of unit length, yet the result matches a plain X rotation, so
        // the axis is normalized.
        Mat4f.LoadAxisRotation(.3f, new float[]{5, 0, 0}, b);
        assertArrayEquals(a, b, E);
        // A zero angle about a zero axis gives the identity.
        Mat4f.LoadAxisRotation(0, new float[]{0, 0, 0}, b);
        assertArrayEquals(Mat4f.Identity, b, E);

        // ApproachingPanels maps a screen point back to a panel at depth z as x * z / (m[0] * maxX).
        float[] p = new float[16];
        float maxX = 1.5f, maxY = 1;
        // A field of view of π/4, aspect 1, near 1 and far 100.
        Mat4f.LoadPerspective((float) Math.PI / 4, 1, 1, 100, p);
        float[] clip = transform(p, 2, -3, -40);
        // Screen coordinates are the clip point divided by w, scaled by maxX and maxY.
        float screenX = clip[0] / clip[3] * maxX, screenY = clip[1] / clip[3] * maxY;
        // Depth 40 is -z; the mapping recovers x 2 and y -3 to within 1e-4.
        assertEquals(2, screenX * 40 / (p[0] * maxX), 1e-4f);
        assertEquals(-3, screenY * 40 / (p[5] * maxY), 1e-4f);

        float[] o = new float[16];
        // x in [-2, 2] and y in [-1, 1] both map to [-1, 1], so the point (2, 1) lands at (1, 1).
        Mat4f.LoadOrtho(-2, 2, -1, 1, -1, 1, o);
        assertEquals(1, transform(o, 2, 1, 0)[0], E);
        assertEquals(1, transform(o, 2, 1, 0)[1], E);
    }

    @Test
    public void shaderCacheAndVariants() {
        String v = "attribute vec4 position;\nvoid main() { gl_Position = position; }\n";
        Shader oes = Shader.createShader("TestV", "TestOES", v, "uniform samplerExternalOES s_texture;\nvoid main() {}\n");
        // Shaders are cached by name: the same names return the first shader and the new fragment
        // source is ignored.
        assertSame(oes, Shader.createShader("TestV", "TestOES", v, "ignored"));
        assertNotSame(oes, Shader.createShader("TestV", "TestOther", v, "void main() {}\n"));

        oes.useProgram(true);
        Shader.Program camera = oes.current;
        oes.useProgram(false);
        Shader.Program plain = oes.current;
        // useProgram(true) and useProgram(false) pick different programs for a shader that samples
        // an external OES texture; picking true again returns the same program object.
        assertNotEquals(camera.id, plain.id);
        oes.useProgram(true);
        assertSame(camera, oes.current);

        Shader one = Shader.plainColorShader();
        one.useProgram(true);
        Shader.Program p = one.current;
        one.useProgram(false);
        // The plain colour shader uses one program for both choices.
        assertSame(p, one.current);

        // A new GL context builds the programs again.
        Shader.surfaceCreated();
        oes.useProgram(true);
        // After surfaceCreated, the same choice yields a new program object.
        assertNotSame(camera, oes.current);
    }

    @Test
    public void scratchTexturesAreReused() {
        RenderTexture a = RenderTexture.getScratchRenderTexture(CGSize.Make(9.6f, 0.2f));
        RenderTexture b = RenderTexture.getScratchRenderTexture(CGSize.Make(10, 1));
        // Both textures are held, so the two requests get distinct ones.
        assertNotSame(a, b);
        RenderTexture.releaseScratchRenderTexture(a);
        // Once a is released, a request for 10 by 1 gets a back, although a was asked for at 9.6
        // by 0.2.
        assertSame(a, RenderTexture.getScratchRenderTexture(CGSize.Make(10, 1)));
        assertNotSame(b, RenderTexture.getScratchRenderTexture(CGSize.Make(10, 1), 4, true));
        RenderTexture.releaseScratchRenderTexture(b);
        // A released texture is not handed out for a different size.
        assertNotSame(b, RenderTexture.getScratchRenderTexture(CGSize.Make(11, 1)));
    }
}
