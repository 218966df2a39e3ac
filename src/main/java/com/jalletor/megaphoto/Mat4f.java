/*
 * Builds and combines 4x4 transforms stored column-major, with element (row, col) at col * 4 +
 * row. The Load* methods overwrite their target; the Mult* methods multiply into the target in
 * place, using temporaries so the inputs are not corrupted.
 */
package com.jalletor.megaphoto;

/**
 * 4x4 matrices as column-major float[16], the layout glUniformMatrix4fv takes. The Mult*InPlace
 * helpers multiply on the right (m = m·X), so the last one applied acts first on a vertex.
 */
class Mat4f {
    /**
     * Shared; callers must not write to it.
     */
    static final float[] Identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    static void LoadIdentity(float[] m) {
        System.arraycopy(Identity, 0, m, 0, 16);
    }

    /**
     * Destination first.
     */
    static void Copy(float[] dst, float[] src) {
        System.arraycopy(src, 0, dst, 0, 16);
    }

    /**
     * glOrtho's argument order.
     */
    static void LoadOrtho(float l, float r, float b, float t, float n, float f, float[] m) {
        LoadIdentity(m);
        // For l = 0 and r = 4, m[0] = .5 and m[12] = -1, so x = 0 maps to -1 and x = 4 maps to 1.
        m[0] = 2 / (r - l);
        m[5] = 2 / (t - b);
        // Negative because the view looks down -z: z = -n maps to -1 and z = -f maps to 1.
        m[10] = -2 / (f - n);
        m[12] = -(r + l) / (r - l);
        m[13] = -(t + b) / (t - b);
        m[14] = -(f + n) / (f - n);
    }

    /**
     * gluPerspective: the eye looks down -z and w is -z, so a point at eye depth z maps to
     * x * m[0] / -z.
     */
    static void LoadPerspective(float fovy, float aspect, float near, float far, float[] m) {
        // fovy is in radians, since it goes to Math.tan; fovy = π/2 gives f = 1.
        float f = 1 / (float) Math.tan(fovy / 2);
        // Zeroes everything first, so m[15] is 0 and w comes only from m[11] = -1.
        java.util.Arrays.fill(m, 0, 16, 0);
        m[0] = f / aspect;
        m[5] = f;
        // With w = -z, z = -near maps to -1 and z = -far maps to 1.
        m[10] = (far + near) / (near - far);
        m[11] = -1;
        m[14] = 2 * far * near / (near - far);
    }

    static void LoadYRotation(float a, float[] m) {
        LoadIdentity(m);
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        m[0] = c;
        // Gives x' = c·x + s·z and z' = -s·x + c·z, so a = π/2 turns +z onto +x.
        m[2] = -s;
        m[8] = s;
        m[10] = c;
    }

    /**
     * The axis need not be unit length. A zero axis gives the identity.
     */
    static void LoadAxisRotation(float a, float[] axis, float[] m) {
        LoadIdentity(m);
        float len = (float) Math.sqrt(axis[0] * axis[0] + axis[1] * axis[1] + axis[2] * axis[2]);
        if (len == 0)
            return;
        // Rodrigues' rotation on the normalized axis. With a = π/2 and axis (0, 0, 2), m[1] = 1
        // and m[4] = -1, which turns x onto y, the same as MultZRotationInPlace.
        float x = axis[0] / len, y = axis[1] / len, z = axis[2] / len;
        float c = (float) Math.cos(a), s = (float) Math.sin(a), k = 1 - c;
        m[0] = x * x * k + c;
        m[1] = y * x * k + z * s;
        m[2] = z * x * k - y * s;
        m[4] = x * y * k - z * s;
        m[5] = y * y * k + c;
        m[6] = z * y * k + x * s;
        m[8] = x * z * k + y * s;
        m[9] = y * z * k - x * s;
        m[10] = z * z * k + c;
    }

    /**
     * m = m·b.
     */
    static void MultiplyMat4fInPlace(float[] m, float[] b) {
        float[] r = new float[16];
        for (int c = 0; c != 4; c++)
            for (int row = 0; row != 4; row++)
                r[c * 4 + row] = m[row] * b[c * 4] + m[4 + row] * b[c * 4 + 1] + m[8 + row] * b[c * 4 + 2] + m[12 + row] * b[c * 4 + 3];
        Copy(m, r);
    }

    static void MultTranslationInPlace(float[] m, float x, float y, float z) {
        // m·T changes only the last column, which becomes column 0 times x, plus column 1 times y,
        // plus column 2 times z, plus itself; this skips a full product. Row 3 is updated too, so
        // it also holds for projective m.
        for (int row = 0; row != 4; row++)
            m[12 + row] += m[row] * x + m[4 + row] * y + m[8 + row] * z;
    }

    static void MultXRotationInPlace(float[] m, float a) {
        float[] r = new float[16];
        LoadIdentity(r);
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        // Gives y' = c·y - s·z and z' = s·y + c·z; MultZRotationInPlace below builds its rotation
        // the same way in x and y.
        r[5] = c;
        r[6] = s;
        r[9] = -s;
        r[10] = c;
        MultiplyMat4fInPlace(m, r);
    }

    static void MultZRotationInPlace(float[] m, float a) {
        float[] r = new float[16];
        LoadIdentity(r);
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        r[0] = c;
        r[1] = s;
        r[4] = -s;
        r[5] = c;
        MultiplyMat4fInPlace(m, r);
    }
}
