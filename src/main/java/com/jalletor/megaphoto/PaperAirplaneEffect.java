package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class PaperAirplaneEffect extends Rotating3DEffect {

    float[] origPos;          // 2D xy of polygon corners before folding (one pt per
    // vertex, shared across triangles)
    float[] work;             // working 3D vertex positions during animation
    int[] idx;                // triangle indices (3 per triangle)
    int nVerts, nTris;
    float[] vBuf;             // 3 floats per triangle vertex (for drawVertices)
    float[] tBuf;             // 2 floats per triangle vertex

    // Physical paper: US letter ratio, drawn at a scale
    static final float PW = 8.5f, PH = 11f;
    static final float W = PW / 2, H = PH / 2;   // half-width, half-height
    static final float SCALE = 0.18f;

    // Animation timing
    static final int FOLD_STEPS = 9;
    static final float FOLD_DUR = 1.20f;
    static final float PRE_FLIGHT_PAUSE = 0.5f;
    static final float FLIGHT_DUR = 3.0f;
    static final float POST_FLIGHT_PAUSE = 1.5f;
    /**
     * 9 * 1.2 + 0.5 + 3 + 1.5 = 15.8 seconds per loop.
     */
    static final float TOTAL_DUR = FOLD_STEPS * FOLD_DUR + PRE_FLIGHT_PAUSE +
            FLIGHT_DUR + POST_FLIGHT_PAUSE;

    float[] baseTcoords = new float[8];

    // Split a polygon by the line through A and B; returns the polygon parts on
    // either side (points on the line go to both).
    @SuppressWarnings("unchecked")
    private static java.util.List<float[]>[] splitPolyByLine(java.util.List<float[]> poly,
                                                             float[] A, float[] B) {
        float dx = B[0] - A[0], dy = B[1] - A[1];
        java.util.List<float[]> pos = new java.util.ArrayList<>();
        java.util.List<float[]> neg = new java.util.ArrayList<>();
        int n = poly.size();
        for (int i = 0; i < n; i++) {
            float[] P = poly.get(i), Q = poly.get((i + 1) % n);
            float dp = dx * (P[1] - A[1]) - dy * (P[0] - A[0]);
            float dq = dx * (Q[1] - A[1]) - dy * (Q[0] - A[0]);
            // The 1e-9 tolerance sends points on the line to both sides.
            if (dp >= -1e-9f) pos.add(P);
            if (dp <= 1e-9f) neg.add(P);
            // An intersection point is added only when the edge strictly crosses the line. t =
            // dp/(dp-dq) then lies in (0, 1).
            if ((dp > 1e-9f && dq < -1e-9f) || (dp < -1e-9f && dq > 1e-9f)) {
                float t = dp / (dp - dq);
                float[] I = {P[0] + t * (Q[0] - P[0]), P[1] + t * (Q[1] - P[1])};
                pos.add(I);
                neg.add(I);
            }
        }
        return new java.util.List[]{pos, neg};
    }

    // Fold angles (radians): just under pi for the creases and the center fold,
    // just under pi/2 for the wing tips.
    static final float HALF_ANGLE = 3.0787609f;   // 0.98 pi
    static final float WING_ANGLE = 1.5393804f;   // 0.49 pi

    // Mirror P across the line through A and B.
    private static float[] reflectPoint(float[] P, float[] A, float[] B) {
        float dx = B[0] - A[0], dy = B[1] - A[1];
        float den = dx * dx + dy * dy;
        // The projection parameter is doubled to reach the mirror image. A and B must differ, or
        // den is zero.
        float t = 2f * (dx * (P[0] - A[0]) + dy * (P[1] - A[1])) / den;
        return new float[]{(A[0] + t * dx) - (P[0] - A[0]), (A[1] + t * dy) - (P[1] - A[1])};
    }

    private void buildMesh() {
        // --- Start with the four corners of the paper, split by each fold line.
        java.util.List<java.util.List<float[]>> polys = new java.util.ArrayList<>();
        java.util.List<float[]> sq = new java.util.ArrayList<>();
        sq.add(new float[]{-W, -H});
        sq.add(new float[]{W, -H});
        sq.add(new float[]{W, H});
        sq.add(new float[]{-W, H});
        polys.add(sq);

        // Each line {P0,P1} splits every current polygon; polygons that end up
        // degenerate on one side are dropped.
        float[][][] lineList = {
                {{0, H}, {-W, H - W}},   // first nose crease, left
                {{0, H}, {W, H - W}},   // first nose crease, right
                {{0, H}, {-W, -0.875f}},   // second nose crease, left
                {{0, H}, {W, -0.875f}},   // second nose crease, right
                {{W / 2, -6.5f}, {W / 2, 6.5f}},  // wing-fold line right
                {{-W / 2, -6.5f}, {-W / 2, 6.5f}},  // wing-fold line left
                {{0, -6.5f}, {0, 6.5f}}, // center hinge
        };

        // Also split by each line reflected across every subset of the earlier
        // lines, so the mesh has creases where folded-over paper meets later folds.
        java.util.List<float[][]> seenLines = new java.util.ArrayList<>();
        for (int i = 0; i < lineList.length; i++) seenLines.add(lineList[i]);
        // Each mask is a nonempty subset of the lines before i, giving 2+4+8+16+32+64-6 = 120
        // extra lines, or 127 with the originals.
        for (int i = 1; i < lineList.length; i++) {
            for (int mask = 1; mask < (1 << i); mask++) {
                float[] p0 = lineList[i][0].clone();
                float[] p1 = lineList[i][1].clone();
                for (int k = i - 1; k >= 0; k--) {
                    if ((mask & (1 << k)) != 0) {
                        p0 = reflectPoint(p0, lineList[k][0], lineList[k][1]);
                        p1 = reflectPoint(p1, lineList[k][0], lineList[k][1]);
                    }
                }
                seenLines.add(new float[][]{p0, p1});
            }
        }
        for (float[][] line : seenLines) {
            java.util.List<java.util.List<float[]>> newPolys = new java.util.ArrayList<>();
            for (java.util.List<float[]> poly : polys) {
                java.util.List<float[]>[] sides = splitPolyByLine(poly, line[0], line[1]);
                // A side with fewer than 3 points is only a touch on the line, and keeping it
                // would add degenerate triangles.
                if (sides[0].size() >= 3) newPolys.add(sides[0]);
                if (sides[1].size() >= 3) newPolys.add(sides[1]);
            }
            polys = newPolys;
        }

        // --- Fan-triangulate and collect vertices.
        java.util.List<float[]> vl = new java.util.ArrayList<>();
        java.util.List<Integer> tl = new java.util.ArrayList<>();
        // Fan triangulation works because cutting a convex polygon by lines leaves convex pieces.
        // Each polygon gets its own copies of its corners, so a shared corner is counted once per
        // polygon.
        for (java.util.List<float[]> poly : polys) {
            int b = vl.size();
            vl.addAll(poly);
            for (int i = 1; i < poly.size() - 1; i++) {
                tl.add(b);
                tl.add(b + i);
                tl.add(b + i + 1);
            }
        }
        nVerts = vl.size();
        nTris = tl.size() / 3;
        origPos = new float[nVerts * 2];
        for (int i = 0; i < nVerts; i++) {
            origPos[i * 2] = vl.get(i)[0];
            origPos[i * 2 + 1] = vl.get(i)[1];
        }
        idx = new int[nTris * 3];
        for (int i = 0; i < idx.length; i++) idx[i] = tl.get(i);
        work = new float[nVerts * 3];
        // 3 vertices per triangle: 9 position floats and 6 texture floats.
        vBuf = new float[nTris * 9];
        tBuf = new float[nTris * 6];
    }

    // Rotate the vertices on the `side` (±1) of the line from (cx,cy) to
    // (L0x,L0y) about that line by `amount` of the fold angle, lifting them in z.
    // Steps 2 and 3 fold to 95% of the angle.
    private void foldAlongLine(int step, float cx, float cy, float L0x, float L0y,
                               int side, float amount) {
        // The crease must have nonzero length, or ax and ay become NaN.
        float dx = L0x - cx, dy = L0y - cy;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        float ax = dx / len, ay = dy / len;
        float angle = HALF_ANGLE * amount;
        if (step == 2 || step == 3) angle *= 0.95f;
        float cosA = (float) Math.cos(angle), sinA = (float) Math.sin(angle);
        for (int i = 0; i < nVerts; i++) {
            float x = work[i * 3] - cx, y = work[i * 3 + 1] - cy;
            // Points exactly on the crease (cross 0) stay put.
            float cross = side * (dx * y - dy * x);
            if (cross <= 0) continue;
            // Split (x,y) into components along and perpendicular to the line.
            float along = x * ax + y * ay;
            float perX = x - along * ax, perY = y - along * ay;
            float d = (float) Math.sqrt(perX * perX + perY * perY);
            // Near 0.98 pi, cosA is about -0.998, so the point is mirrored across the crease. sinA
            // is about 0.063, which lifts it slightly so layers stay apart. The lift adds to any
            // earlier z.
            float newPerX = perX * cosA;
            float newPerY = perY * cosA;
            float newZ = d * sinA;
            work[i * 3] = cx + along * ax + newPerX;
            work[i * 3 + 1] = cy + along * ay + newPerY;
            work[i * 3 + 2] += newZ;
        }
    }


    // Fold the right half (x > 0) over onto the left half, rotating about the
    // y-axis.
    private void foldHalf(float amount) {
        float angle = HALF_ANGLE * amount;
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        for (int i = 0; i < nVerts; i++) {
            // The side is chosen by the flat position, so vertices moved by earlier folds still go
            // with their original half.
            if (origPos[i * 2] <= 0) continue;   // left half stays put
            float x = work[i * 3], z = work[i * 3 + 2];
            work[i * 3] = c * x + s * z;
            work[i * 3 + 2] = -s * x + c * z;
        }
    }

    // Fold a wing up around the line x = pivotX. side selects the +x or -x wing.
    private void foldWing(float pivotX, int side, float amount) {
        float angle = WING_ANGLE * amount;
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        for (int i = 0; i < nVerts; i++) {
            float x = origPos[i * 2];
            // Both the flat and the current x must be on the wing side, so paper folded across the
            // pivot by the nose creases is left alone.
            if ((x - pivotX) * side <= 0) continue;
            float dx = work[i * 3] - pivotX;
            if (side * dx <= 0) continue;
            // Rotate (dx, z) about the y-axis passing through (pivotX, *).
            float nx = c * dx;
            // Using abs(dx) lifts both wings upward, while c*dx keeps each wing on its own side.
            float nz = s * Math.abs(dx);
            work[i * 3] = nx + pivotX;
            work[i * 3 + 2] += nz;
        }
    }

    // Reset the work positions to the flat sheet, then apply every fold step up to
    // `step`: earlier steps fully, the current one at `prog`.
    private void applyCurrentFold(int step, float prog) {
        // Folds are recomputed from the flat sheet every frame, so nothing accumulates between
        // frames.
        for (int i = 0; i < nVerts; i++) {
            work[i * 3] = origPos[i * 2];
            work[i * 3 + 1] = origPos[i * 2 + 1];
            work[i * 3 + 2] = 0;
        }
        // Steps 7 and 8 fold nothing here; draw turns the whole plane during them.
        for (int s = 0; s <= step; s++)
            applyFoldStep(s, s < step ? 1 : prog);
    }

    // Apply fold step `s` at progress `prog` (0 to 1) to the current work positions.
    private void applyFoldStep(int s, float prog) {
        switch (s) {
            case 0: // First nose crease, left side.
                foldAlongLine(0, 0, H, -W, H - W, -1, prog);
                break;
            case 1: // First nose crease, right side.
                foldAlongLine(1, 0, H, W, H - W, +1, prog);
                break;
            case 2: // Second nose crease, left side.
                foldAlongLine(2, 0, H, -W, -0.875f, -1, prog);
                break;
            case 3: // Second nose crease, right side.
                foldAlongLine(3, 0, H, W, -0.875f, +1, prog);
                break;
            case 4: // Fold right wing up, around x = W/2.
                foldWing(W / 2, +1, prog);
                break;
            case 5: // Fold left wing up, around x = -W/2.
                foldWing(-W / 2, -1, prog);
                break;
            case 6: // Fold the paper in half along the center line.
                foldHalf(prog);
                break;
            default:
        }
    }

    void draw() {
        parentEffect.flags |= 0x100000;
        loadAttribs();
        selectTextureForShader(shader, -1, baseTcoords, PH / PW);

        // --- Animation timing.
        float cycle = t % TOTAL_DUR;
        float foldPhase = FOLD_STEPS * FOLD_DUR;      // t=0 at step 0, t=total at fully folded
        float flightStart = foldPhase + PRE_FLIGHT_PAUSE;
        int activeStep;           // which fold step is actively animating (0..)
        float stepProg;           // progress within active step (0..1)
        float zoomPull = 0;       // 0..1 eased flight distance
        float xTurn = 0;     // 0..1 for quarter-turn about x
        float zTurn = 0;       // 0..1 for quarter-turn about z
        if (cycle < foldPhase) {
            // For example, cycle 5.0 gives step 4 with progress (5 - 4.8)/1.2 ≈ 0.17. The clamp on
            // the next line covers rounding at the phase end.
            activeStep = (int) (cycle / FOLD_DUR);
            if (activeStep >= FOLD_STEPS) activeStep = FOLD_STEPS - 1;
            stepProg = (cycle - activeStep * FOLD_DUR) / FOLD_DUR;
            // Step 7 turns the plane about x, step 8 then turns it about z.
            if (activeStep == FOLD_STEPS - 2) {
                xTurn = stepProg;
            } else if (activeStep == FOLD_STEPS - 1) {
                xTurn = 1;
                zTurn = stepProg;
            }
        } else {
            activeStep = FOLD_STEPS - 1;
            stepProg = 1;
            xTurn = 1;
            zTurn = 1;
            if (cycle > flightStart) {
                // Clamping to 1 holds the plane 20 units away through the post-flight pause, until
                // the cycle wraps.
                float ft = Math.min((cycle - flightStart) / FLIGHT_DUR, 1f);
                zoomPull = ft * ft;                                    // ease-in
            }
        }
        // Apply folds with their progress.
        applyCurrentFold(activeStep, stepProg);

        // --- Project 3D work positions into output vertex buffer with UVs based on
        // original (pre-fold) 2D positions: u = uL + (x origin + W)/(2W) * (uR - uL),
        //                                    v = vTop + (H - y origin)/(2H) * (vBot - vTop).
        // uL/uR/vTop/vBot come from the loaded texture.
        float uL = baseTcoords[0], uR = baseTcoords[2], vTop = baseTcoords[1], vBot = baseTcoords[5];
        float du = uR - uL, dv = vBot - vTop;
        for (int i = 0; i < nTris; i++)
            for (int j = 0; j < 3; j++) {
                int k = idx[i * 3 + j];
                vBuf[i * 9 + j * 3 + 0] = work[k * 3 + 0] * SCALE;
                vBuf[i * 9 + j * 3 + 1] = work[k * 3 + 1] * SCALE;
                vBuf[i * 9 + j * 3 + 2] = work[k * 3 + 2] * SCALE;
                float ox = origPos[k * 2], oy = origPos[k * 2 + 1];
                tBuf[i * 6 + j * 2 + 0] = uL + (ox + W) / (2f * W) * du;
                tBuf[i * 6 + j * 2 + 1] = vTop + (H - oy) / (2f * H) * dv;
            }

        // --- Build MVP: perspective * cameraTranslate * modelRotation, then flipY.
        float[] mvp = new float[16];
        boolean rotate = fullSize.height > fullSize.width;
        float zEye = eyePositionForPortrait(rotate);
        Mat4f.LoadPerspective((float) Math.PI / 4, maxX / maxY, 1, farZ, mvp);
        Mat4f.MultTranslationInPlace(mvp, 0, 0, zEye);
        // Matrices are multiplied on the right, so vertices get the x turn first, then the z turn,
        // the flight shift and rotationMatrix.
        Mat4f.MultiplyMat4fInPlace(mvp, rotationMatrix);
        // Flight: move the plane up to 20 units along -z in model space.
        if (zoomPull > 0)
            Mat4f.MultTranslationInPlace(mvp, 0, 0, -zoomPull * 20);
        // Quarter turns about z and x in model space.
        if (zTurn > 0)
            Mat4f.MultZRotationInPlace(mvp, -zTurn * (float) Math.PI / 2);
        if (xTurn > 0)
            Mat4f.MultXRotationInPlace(mvp, -xTurn * (float) Math.PI / 2);
        flipYMatrix(mvp);

        // Folded layers lie on top of each other; depth test with polygon offset
        // sorts them out.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
        // Offsets depth so nearly coplanar layers don't flicker.
        GLES20.glPolygonOffset(1, 1);
        drawVertices(vBuf, 3, tBuf, GLES20.GL_TRIANGLES, nTris * 3, mvp);
        GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        update();
    }

    void setup() {
        super.setup();
        needsDepth = true;
        farZ = 50;
        // Allocates origPos, work, idx and the buffers, so it must run before draw.
        buildMesh();
        // Stop the automatic x rotation.
        xRotationSpeed = 0;
    }

    boolean needInterFrames() {
        return true;
    }
}
