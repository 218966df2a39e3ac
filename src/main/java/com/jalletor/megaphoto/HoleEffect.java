/*
 * Renders a 3D scene with an image-textured ground plane that has a round hole of radius 1 at its
 * centre, a textured shaft wall below it, and ten textured balls that roll, bounce and collide.
 * Variation 0 rolls balls in from a ring of radius 3 toward the hole, and variation 1 launches
 * them up out of the hole. setup sets the scroll speed and places every ball. Each draw steps the
 * physics, scrolls the texture by phase, then draws the floor rings, the shaft and the spheres
 * with depth testing. Taps and drags set phase directly, and a drag's release velocity becomes the
 * scroll speed.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class HoleEffect extends Rotating3DEffect {
    /**
     * Either 0 or 1; it picks the spawn pattern in placeBall and the sign of the starting scroll
     * speed.
     */
    int variation;

    HBall balls[];
    /**
     * phase is the vertical texture scroll position, and draw advances it by speed*dt each frame.
     */
    float phase, speed;
    final int BALL_COUNT = 10;

    /**
     * Returns one instance for each variation.
     */
    static public StandardEffect[] multiEffectList() {
        StandardEffect[] elist = {
                new HoleEffect(0),
                new HoleEffect(1),
        };
        return elist;
    }

    boolean needInterFrames() {
        return true;
    }

    public HoleEffect() {
        this(0);
    }

    /**
     * Number of angular segments per circle in full-screen mode; otherwise draw uses 16.
     */
    final int ASTEPS=256;

    public HoleEffect(int variation) {
        this.variation = variation;
        int i;
        balls = new HBall[BALL_COUNT];
        for (i = 0; i != BALL_COUNT; i++)
            balls[i] = new HBall();
    }

    void createShader() {
        // The fragment shader wraps coordinates with fract before applying textureBaseMatrix, so
        // coordinates outside 0 to 1, such as the floor's u running from 0.5 down to 0.5-scale,
        // tile the image.
        shader = Shader.createShader("RepeatedTexture", "RepeatedTexture",
                "\n" +
                        "attribute vec4 position;\n" +
                        "attribute vec2 tcoord;\n" +
                        "uniform highp mat3 textureBaseMatrix;\n" +
                        "uniform mat3 textureEffectMatrix;\n" +
                        "uniform mat4 matrix;\n" +
                        "\n" +
                        "varying highp vec2 tcoordVarying;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = matrix * position;\n" +
                        "    tcoordVarying = (textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                        "}\n" +
                        "\n" +
                        "",
                "\n" +
                        "varying mediump vec2 tcoordVarying;\n" +
                        "uniform samplerExternalOES s_texture;\n" +
                        "uniform highp mat3 textureBaseMatrix;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_FragColor = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tcoordVarying), 1.)).xy);\n" +
                        "}\n" +
                        "\n" +
                        ""
        );
    }

    @Override
    void loadMvpMatrix() {
        // 45 degree field of view with near plane 1 and far plane 10; the scene is pushed 4.5
        // units away (3.5 when wider than tall), rotated pi/8 about X, then turned by the user
        // rotation.
        float postxrot = .125f * (float) Math.PI;
        float posttrans = -4.5f;
        if (maxX > maxY)
            posttrans = -3.5f;
        Mat4f.LoadPerspective((float) Math.PI / 4.f, maxX / maxY, 1.0f, 10.0f,
                mvpMatrix);
        Mat4f.MultTranslationInPlace(mvpMatrix, 0, 0, posttrans);
        Mat4f.MultXRotationInPlace(mvpMatrix, postxrot);
        Mat4f.MultiplyMat4fInPlace(mvpMatrix, rotationMatrix);
        flipYMatrix();
    }

    /**
     * pos and vel hold x,y,z, r is the radius, and matx is the 4x4 orientation that builds up as
     * the ball rolls.
     */
    static class HBall {
        float r;
        float pos[], vel[];
        float matx[];

        HBall() {
            pos = new float[3];
            vel = new float[3];
            matx = new float[16];
        }
    }

    @Override
    void rotate(float x, float y) {
        // The horizontal drag component is dropped, and only y reaches the base rotation.
        super.rotate(0, y);
    }

    @Override
    void tapAtPoint(CGPoint p) {
        // Sets the scroll position from the touch y and stops automatic scrolling until dragDone
        // supplies a new speed.
        phase = p.y;
        speed = 0;
        super.tapAtPoint(p);
    }

    @Override
    void dragToPoint(CGPoint p) {
        phase = p.y;
        speed = 0;
        super.dragToPoint(p);
    }

    @Override
    void dragDone(float xv, float yv) {
        speed = yv;
        super.dragDone(xv, yv);
    }

    /**
     * Variation 0 starts a ball on the circle of radius 3 at y=1, heading straight for the centre
     * at a horizontal speed of .3 plus half a randomFloat. Variation 1 starts it at the centre at
     * y=-2, heading outward at that speed and upward at 1.5 plus a randomFloat. matx turns the
     * ball by pi/2-theta about Y.
     */
    void placeBall(HBall b) {
        if (variation == 0) {
            float theta = randomFloat() * 2 * (float) Math.PI;
            b.pos[0] = (float) Math.cos(theta) * 3;
            b.pos[1] = 1;
            b.pos[2] = (float) Math.sin(theta) * 3;
            float vel = .3f + randomFloat() * .5f;
            b.vel[0] = -(float) Math.cos(theta) * vel;
            b.vel[2] = -(float) Math.sin(theta) * vel;
            b.vel[1] = 0;
            b.r = .3f;
            Mat4f.LoadYRotation(.5f * (float) Math.PI - theta, b.matx);
        } else {
            float theta = randomFloat() * 2 * (float) Math.PI;
            b.pos[0] = b.pos[2] = 0;
            b.pos[1] = -2;
            float vel = .3f + randomFloat() * .5f;
            b.vel[0] = (float) Math.cos(theta) * vel;
            b.vel[2] = (float) Math.sin(theta) * vel;
            b.vel[1] = 1.5f + randomFloat();
            b.r = .3f;
            Mat4f.LoadYRotation(.5f * (float) Math.PI - theta, b.matx);
        }
    }

    @Override
    void setup() {
        super.setup();
        // Variation 0 starts scrolling with negative speed and variation 1 with positive speed.
        speed = variation == 0 ? -.5f : .5f;
        for (int i = 0; i != BALL_COUNT; i++)
            placeBall(balls[i]);
    }

    float hypotf3(float x, float y, float z) {
        return (float)Math.sqrt(x * x + y * y + z * z);
    }

    @Override
    void draw() {
        int i, j;

        // Only the fractional part is used, since the shader tiles the texture anyway.
        tOffsetY = -fmodf(phase, 1.f);
        phase += speed * dt;

        // Five physics passes per frame, each moving every ball by the full dt, so the balls cover
        // five dt of motion per frame.
        for (i = 0; i != 5; i++) {
            for (j = 0; j != BALL_COUNT; j++) {
                HBall b = balls[j];
                float xzBefore = (float) Math.hypot(b.pos[0], b.pos[2]);
                int k;
                for (k = 0; k != 3; k++)
                    b.pos[k] += dt * b.vel[k];
                float xzAfter = (float) Math.hypot(b.pos[0], b.pos[2]);
                // Hole radius 1, floor at y=-0.5. Crossing outward past radius 1-r below floor
                // level reverses horizontal velocity with 0.9 damping and puts the ball back on
                // radius 1-r; e.g. r=0.3, xzAfter=0.75 scales the position by 0.7/0.75.
                if (xzBefore < 1 - b.r && xzAfter > 1 - b.r && b.pos[1] < -.5f + b.r) {
                    // bounce off the wall of the hole
                    b.vel[0] *= -.9f;
                    b.vel[2] *= -.9f;
                    b.pos[0] *= (1 - b.r) / xzAfter;
                    b.pos[2] *= (1 - b.r) / xzAfter;
                } else if (b.pos[1] - b.r < -.5f && Math.hypot(b.pos[0], b.pos[2]) > 1) {
                    // bounce off the floor around the hole
                    b.pos[1] = -.5f + b.r;
                    b.vel[1] *= -.9f;
                }
                // Rolls the ball about the horizontal axis (vz,0,-vx), perpendicular to its
                // motion, by .02 times its horizontal speed; the result is multiplied into the
                // orientation on each pass.
                float ax = b.vel[2];
                float ay = 0;
                float az = -b.vel[0];
                float am[] = new float[16];
                Mat4f.LoadAxisRotation((float) Math.hypot(b.vel[0], b.vel[2]) * .02f, new float[]{ax, ay, az}, am);
                Mat4f.MultiplyMat4fInPlace(am, b.matx);
                Mat4f.Copy(b.matx, am);
                for (k = 0; k != BALL_COUNT; k++) {
                    if (k == j)
                        continue;
                    HBall obj = balls[k];
                    float dist = hypotf3(b.pos[0] - obj.pos[0], b.pos[1] - obj.pos[1],
                            b.pos[2] - obj.pos[2]);
                    if (dist > b.r + obj.r)
                        continue;
                    // Moves b back along its own velocity by the overlap divided by its speed,
                    // which is the time that undoes the overlap at that speed. It then takes the
                    // unit normal from obj to b.
                    float f = (b.r + obj.r - dist) / hypotf3(b.vel[0], b.vel[1], b.vel[2]);
                    float n[] = new float[3];
                    int m;
                    for (m = 0; m != 3; m++) {
                        n[m] = (b.pos[m] -= b.vel[m] * f) - obj.pos[m];
                    }
                    float n2 = hypotf3(n[0], n[1], n[2]);
                    for (m = 0; m != 3; m++)
                        n[m] /= n2;
                    // v is b's velocity relative to the pair's mean, projected on the normal;
                    // moving 2v along n from b to obj swaps their normal components. For example,
                    // b at x=0 moving +1 and obj at x=0.5 moving -1 give n=(-1,0,0), v=-1 and
                    // vc=2, so b ends at -1 and obj at +1.
                    float v = 0;
                    for (m = 0; m != 3; m++)
                        v += (b.vel[m] - (b.vel[m] + obj.vel[m]) * .5f) * n[m];
                    for (m = 0; m != 3; m++) {
                        float vc = n[m] * 2 * v;
                        b.vel[m] -= vc;
                        obj.vel[m] += vc;
                    }
                }
                // Gravity pulls at 0.5 per unit of time.
                b.vel[1] -= dt * .5f;
                // Balls that move past radius 6 horizontally or fall below the bottom of the shaft
                // are placed again.
                if (Math.hypot(b.pos[0], b.pos[2]) > 6 || b.pos[1] < -10)
                    placeBall(b);
            }
        }

        // The arrays hold asteps+1 points, so each triangle strip repeats its first angle at 2*pi
        // and closes the circle.
        int asteps = 16;
        if (fullScreen)
            asteps = ASTEPS;

        float[] auv = new float[(asteps + 1) * 4];
        float[] vert = new float[(asteps + 1) * 6];

        enableDepthTest();
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);

        loadAttribs();
        // Positions are x,y,z triples, while texture coordinates stay pairs.
        posDimension = 3;

        // Sets how many times the texture repeats around a circle: 6, or 8 when the view is taller
        // than wide.
        float scale = 6;
        if (size.height > size.width)
            scale = 8;
        // floor
        int passes = 1;
        if (fullScreen)
            passes = 8;
        // The floor lies at y=-0.5 from radius 1 to 6, split into rings with v running from 0 to
        // 2. With 8 passes, the first ring spans radius 1 to 1.625 and v 0 to 0.25.
        for (j = 0; j != passes; j++) {
            float a1 = 1 + 5 * (float) (j) / passes;
            float a2 = 1 + 5 * (float) (j + 1) / passes;
            float y1 = 2 * (float) (j) / passes;
            float y2 = 2 * (float) (j + 1) / passes;
            for (i = 0; i <= asteps; i++) {
                float yv = (float) Math.PI * 2 * i / asteps;
                float xv = (float)Math.cos(yv);
                yv = (float)Math.sin(yv);
                vert[i * 6] = xv * a1;
                vert[i * 6 + 1] = -.5f;
                vert[i * 6 + 2] = yv * a1;
                vert[i * 6 + 3] = xv * a2;
                vert[i * 6 + 4] = -.5f;
                vert[i * 6 + 5] = yv * a2;
                auv[i * 4] = -scale * i / asteps + .5f;
                auv[i * 4 + 1] = y1;
                auv[i * 4 + 2] = -scale * i / asteps + .5f;
                auv[i * 4 + 3] = y2;
            }
            loadPositionAndTcoord(vert, auv);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (asteps + 1) * 2);
        }

        // dirt
        for (i = 0; i <= asteps; i++) {
            float yv = (float) Math.PI * 2 * i / asteps;
            float xv = (float)Math.cos(yv);
            yv = (float)Math.sin(yv);
            // Shaft wall: a cylinder of radius 1 from y=-10 up to the floor at -0.5, with texture
            // v from -10 to 0.
            vert[i * 6] = xv;
            vert[i * 6 + 1] = -10;
            vert[i * 6 + 2] = yv;
            vert[i * 6 + 3] = xv;
            vert[i * 6 + 4] = -.5f;
            vert[i * 6 + 5] = yv;
            auv[i * 4] = -scale * i / asteps + .5f;
            auv[i * 4 + 1] = -10;
            auv[i * 4 + 2] = -scale * i / asteps + .5f;
            auv[i * 4 + 3] = 0;
        }

        loadPositionAndTcoord(vert, auv);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (asteps + 1) * 2);

        // The spheres are drawn with an identity texture-effect matrix, unlike the floor and wall
        // before them.
        GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, Mat3f.Identity, 0);

        for (i = 0; i != BALL_COUNT; i++) {
            HBall b = balls[i];
            drawSphereAt(b.pos, b.matx, b.r);
        }
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        update();
    }
}
