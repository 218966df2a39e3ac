/*
 * Helpers for 3x3 matrices stored column-major, with element (row, col) at col * 3 + row.
 */
package com.jalletor.megaphoto;

/**
 * 3x3 matrices as column-major float[9], the layout glUniformMatrix3fv takes.
 */
class Mat3f {
    /**
     * Shared; callers must not write to it.
     */
    static final float[] Identity = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    static void LoadIdentity(float[] m) {
        System.arraycopy(Identity, 0, m, 0, 9);
    }

    /**
     * m = a·b; m may be a or b.
     */
    static void Multiply(float[] a, float[] b, float[] m) {
        // Works in a temporary array, so that m may be the same array as a or b without
        // overwriting inputs partway through the product.
        float[] r = new float[9];
        for (int c = 0; c != 3; c++)
            for (int row = 0; row != 3; row++)
                r[c * 3 + row] = a[row] * b[c * 3] + a[3 + row] * b[c * 3 + 1] + a[6 + row] * b[c * 3 + 2];
        System.arraycopy(r, 0, m, 0, 9);
    }
}
