/*
 * Builds, when the class loads, the lens outlines of every frame from the FRAMES table. shape()
 * makes a unit outline for a kind, lens() scales it and places it for the left or right lens, and
 * the static block stores the result in vertices, its bounding box in bounds and the picture
 * aspect in frameAspect. The static initializer fills all three arrays before any other code can
 * read them, and nothing here rebuilds them afterwards.
 */
package com.jalletor.megaphoto;

/**
 * Lens outlines of the 20 frames; index i belongs to frame(i+1).png. x is in frame half-widths
 * from the frame centre, y in frame half-heights, positive downward. Each lens array holds the
 * fan centre, then the outline (not closed). Lens 0 is on the left and lens 1 mirrors it.
 */
class LensPolygons {
    /**
     * Kinds of shape, stored as the first column of FRAMES and cast back to int in lens(); shape()
     * switches on them, and OVAL falls through to the plain circle.
     */
    static final int OVAL = 0, ROUNDED = 1, POLYGON = 2, AVIATOR = 3, CATEYE = 4, HEART = 5, STAR = 6;

    /**
     * Frame pictures are this wide; FRAMES gives their heights.
     */
    static final int PICTURE_WIDTH = 256;

    /**
     * Per frame: kind, outline points (sides for POLYGON), lens half-width, lens half-height,
     * lens centre x distance from the frame centre, lens centre y, picture height in pixels.
     * A round lens has half-height = half-width * PICTURE_WIDTH / height.
     */
    static final float[][] FRAMES = {
        {OVAL,    36, .36f, .72f, .47f,    0, 128}, // round
        {OVAL,    36, .40f, .62f, .48f,    0, 112},
        {POLYGON,  4, .38f, .60f, .48f, -.05f, 116}, // rectangle
        {ROUNDED, 36, .40f, .66f, .49f,    0, 120},
        {POLYGON,  6, .38f, .70f, .48f,    0, 120}, // hexagon
        {POLYGON,  8, .37f, .72f, .47f,    0, 124}, // octagon
        {AVIATOR, 36, .40f, .70f, .48f,  .05f, 120},
        {CATEYE,  36, .40f, .58f, .49f, -.05f, 112},
        {HEART,   40, .36f, .74f, .46f,    0, 120},
        {STAR,    10, .38f, .78f, .47f,    0, 124},
        {OVAL,    36, .24f, .59f, .34f,    0, 104}, // small round
        {OVAL,    36, .40f, .40f, .50f,    0, 104}, // slit
        {POLYGON,  4, .30f, .76f, .42f,    0, 128}, // tall rectangle
        {ROUNDED, 36, .40f, .56f, .49f,  .05f, 112},
        {POLYGON,  6, .28f, .50f, .40f,    0, 112},
        {POLYGON,  8, .40f, .56f, .49f,    0, 108},
        {AVIATOR, 36, .32f, .60f, .42f,    0, 116},
        {CATEYE,  36, .34f, .50f, .44f,    0, 104},
        {HEART,   40, .28f, .56f, .40f,    0, 108},
        {STAR,    10, .30f, .64f, .42f,    0, 112},
    };

    /**
     * vertices[f][lensNo] is lens()'s output, with the fan centre at indexes 0 and 1 and the
     * outline pairs after it.
     */
    static final float[][][] vertices = new float[FRAMES.length][2][];
    /**
     * {minX, minY (top), width, height} of each outline, centre excluded.
     */
    static final float[][][] bounds = new float[FRAMES.length][2][];
    /**
     * Frame half-height / half-width, the picture's height / width.
     */
    static final float[] frameAspect = new float[FRAMES.length];

    static {
        for (int f = 0; f != FRAMES.length; f++) {
            // FRAMES holds floats, so this divides in floating point; for example a height of 112
            // gives 112 / 256 = 0.4375.
            frameAspect[f] = FRAMES[f][6] / PICTURE_WIDTH;
            for (int lensNo = 0; lensNo != 2; lensNo++) {
                float[] v = lens(f, lensNo);
                // Starts from the first outline point at indexes 2 and 3, so the fan centre at 0
                // and 1 stays out of the box.
                float minX = v[2], maxX = v[2], minY = v[3], maxY = v[3];
                for (int i = 4; i < v.length; i += 2) {
                    minX = Math.min(minX, v[i]);
                    maxX = Math.max(maxX, v[i]);
                    minY = Math.min(minY, v[i + 1]);
                    maxY = Math.max(maxY, v[i + 1]);
                }
                vertices[f][lensNo] = v;
                // The last two values are the extent (max - min), not the far corner.
                bounds[f][lensNo] = new float[] {minX, minY, maxX - minX, maxY - minY};
            }
        }
    }

    /**
     * Centre and outline of one lens.
     */
    static float[] lens(int frame, int lensNo) {
        float[] p = FRAMES[frame];
        float[] s = shape((int) p[0], (int) p[1]);
        // Lens 0 negates x, so it lies left of the frame centre and mirrors lens 1 about x = 0.
        // Because the shape's u grows away from the nose, u = 1 is the outer edge of either lens.
        float side = lensNo == 0 ? -1 : 1;
        float[] v = new float[s.length];
        for (int i = 0; i < s.length; i += 2) {
            // For frame 0 (half-width .36, offset .47), u = -1 gives x = ±.11 next to the nose and
            // u = 1 gives ±.83 at the outer edge.
            v[i] = side * (p[4] + p[2] * s[i]);
            // For frame 2 (half-height .60, centre y -.05), v = -1 gives y = -.65 at the top and v
            // = 1 gives .55 at the bottom.
            v[i + 1] = p[5] + p[3] * s[i + 1];
        }
        return v;
    }

    /**
     * The centre and n outline points of a shape, its outline fitted to the box -1..1. u grows
     * away from the nose and v downward.
     */
    static float[] shape(int kind, int n) {
        // Slots 0 and 1 stay at the raw centre (0, 0), and outline point k goes to 2k + 2.
        double[] s = new double[2 * n + 2];
        for (int k = 0; k != n; k++) {
            // The n points sit at even angles, starting at angle 0 where u = 1 and v = 0. Every
            // kind below reshapes or replaces this circle point.
            double a = 2 * Math.PI * k / n;
            double c = Math.cos(a), sn = Math.sin(a), u = c, v = sn;
            switch (kind) {
            case ROUNDED: {
                // A superellipse of power 4, since (r·c)^4 + (r·s)^4 = 1. At 45° the sum c^4 + s^4
                // is 0.5, so r = 0.5^-0.25 ≈ 1.19, which pushes the diagonals out toward square
                // corners.
                double r = Math.pow(Math.pow(c, 4) + Math.pow(sn, 4), -.25);
                u = r * c;
                v = r * sn;
                break;
            }
            case POLYGON: {
                // flat top and bottom
                double b = Math.PI / 2 - Math.PI / n + a;
                u = Math.cos(b);
                v = Math.sin(b);
                break;
            }
            case AVIATOR:
                // flat top, bottom drooping toward the nose
                v = sn < 0 ? -Math.pow(-sn, .6) : sn * (1 - .35 * c);
                break;
            case CATEYE:
                // outer side swept up
                if (c > 0)
                    v = sn - .35 * c * c * c;
                break;
            case HEART:
                // The parametric heart curve, with v negated because v grows downward here. Its
                // raw size, with u up to 16, does not matter, because the outline is rescaled to
                // -1..1 below.
                u = 16 * Math.pow(sn, 3);
                v = -(13 * c - 5 * Math.cos(2 * a) - 2 * Math.cos(3 * a) - Math.cos(4 * a));
                break;
            case STAR: {
                // points alternate between tips and notches, the first tip at the top
                double b = -Math.PI / 2 + a, r = k % 2 == 0 ? 1 : .5;
                u = r * Math.cos(b);
                v = r * Math.sin(b);
                break;
            }
            }
            s[2 * k + 2] = u;
            s[2 * k + 3] = v;
        }
        // The box covers the outline points only, from index 2 on, not the raw centre.
        double minU = s[2], maxU = s[2], minV = s[3], maxV = s[3];
        for (int i = 4; i < s.length; i += 2) {
            minU = Math.min(minU, s[i]);
            maxU = Math.max(maxU, s[i]);
            minV = Math.min(minV, s[i + 1]);
            maxV = Math.max(maxV, s[i + 1]);
        }
        // The centre, raw (0, 0), moves with the outline.
        float[] out = new float[s.length];
        for (int i = 0; i < s.length; i += 2) {
            // Maps min to -1 and max to 1 on each axis, and maps the centre with the same formula.
            // For a raw range of -1..1.5, the centre goes to (0 + 1 - 1.5) / 2.5 = -0.2, so the
            // fan centre of an uneven shape moves off 0.
            out[i] = (float) ((2 * s[i] - minU - maxU) / (maxU - minU));
            out[i + 1] = (float) ((2 * s[i + 1] - minV - maxV) / (maxV - minV));
        }
        return out;
    }
}
