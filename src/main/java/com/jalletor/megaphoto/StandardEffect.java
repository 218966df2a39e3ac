/*
 * Holds the state and helpers that every effect shares, and the static lists the scenes use to
 * find effects. A frame goes through process. computeExtents sets maxX and maxY from size, the
 * background may draw, then draw runs; by default draw binds the camera through loadAttribs and
 * fills the world rect with a centred crop. currentShader is the program whose attributes
 * loadVertices feeds. One direct FloatBuffer is kept for each attribute location, since GL reads
 * client arrays only at draw time. Subclasses override the hooks for setup, shaders, input and
 * projection.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES11Ext;

import com.jalletor.megaphoto.texture.RenderTexture;
import com.jalletor.megaphoto.texture.Texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The base of every effect, and a plain effect itself: it draws the camera image.
 *
 * World coordinates run over [-maxX, maxX] x [-maxY, maxY], y up, where the shorter half-extent
 * of the effect's size is 1. Source texture coordinates run 0..1 over the upright camera image
 * with v = 0 at its bottom; textureBaseMatrix maps them into the camera texture, with the
 * GlobalMods flips and quarter turns applied first. The hooks are package-private: subclasses
 * redeclare them without a modifier.
 */
public class StandardEffect {
    static boolean loadingProEffects;
    static int gameCountPro, subEffectCountPro, subEffectCountFree, effectCountPro, effectCountFree;
    /**
     * No purchase flow exists, so pro effects stay locked; only a test sets this.
     */
    static boolean proEffectsPurchased;
    /**
     * Effects drawn inside others, such as ApproachingPanels' panels.
     */
    static ArrayList<StandardEffect> embeddableShaders = new ArrayList<StandardEffect>();
    /**
     * Effects that addEffect registered, for effectByClassName.
     */
    static final ArrayList<StandardEffect> registeredEffects = new ArrayList<StandardEffect>();
    static final Random rng = new Random();
    /**
     * Client-side vertex arrays must live until the draw that reads them: one per attribute.
     */
    static final HashMap<Integer, FloatBuffer> attribBuffers = new HashMap<Integer, FloatBuffer>();

    Shader shader;
    /**
     * The shader that loadAttribsForShader last loaded; loadPositionAndTcoord feeds it.
     */
    Shader currentShader;
    CGSize size = CGSize.Make(1, 1), fullSize = CGSize.Make(1, 1), stableSize = CGSize.Make(1, 1);
    float scaleFactor = 1, stableScaleFactor = 1;
    float maxX = 1, maxY = 1;
    /**
     * Refilled by loadMvpMatrix on every loadAttribsForShader.
     */
    float[] mvpMatrix = new float[16];
    /**
     * Overwritten by loadSourceTexture every time the camera is bound.
     */
    float[] textureBaseMatrix = Mat3f.Identity.clone();
    /**
     * Effect time in seconds, and the seconds since the previous step.
     */
    float t, dt;
    boolean fullScreen;
    /**
     * Floats per vertex position in loadPositionAndTcoord; 3 gives x, y, z.
     */
    int posDimension = 2;
    Scene scene;
    /**
     * The MultiEffect a variant belongs to, or the effect itself.
     */
    StandardEffect parentEffect = this;
    StandardEffect preEffect;
    EffectMods effectMods;
    /**
     * Texture offset in y that loadAttribs puts in textureEffectMatrix.
     */
    float tOffsetY;
    /**
     * The flag 4 marks a game.
     */
    int flags;
    boolean needsDepth, useRetina, isPro;
    /**
     * Any unit but 0 makes loadAttribsForShader pick the sampler2D build.
     */
    int sourceTextureUnit;
    Background background;
    Texture label;
    float labelAspect;

    /**
     * Options of process: only the background is a stage here, the other three are accepted
     * and change nothing, since no effect blurs, adjusts or embeds a second effect.
     */
    static class ProcessOptions {
        boolean background;

        ProcessOptions withEmbed() {
            return this;
        }

        ProcessOptions withBackground() {
            background = true;
            return this;
        }

        ProcessOptions withBlur() {
            return this;
        }

        ProcessOptions withAdjustments() {
            return this;
        }
    }

    // ---- hooks ----

    boolean needInterFrames() {
        return false;
    }

    void createShader() {
        shader = Shader.getSimpleTextureShader();
    }

    void setup() {
    }

    void draw() {
        loadAttribs();
        standardDraw();
    }

    /**
     * The 2-D projection of the world rect, with no translation.
     */
    void loadMvpMatrix() {
        // maxX and maxY must already be current, as computeExtents leaves them.
        Mat4f.LoadOrtho(-maxX, maxX, -maxY, maxY, -1, 1, mvpMatrix);
        flipYMatrix();
    }

    void tapAtPoint(CGPoint p) {
    }

    void dragToPoint(CGPoint p) {
    }

    /**
     * The drag ended with this release velocity, in world units per second.
     */
    void dragDone(float xv, float yv) {
    }

    /**
     * A two-finger gesture: r is the turn in radians, amount the log of the scale change.
     */
    void rotateBy(float r, float amount) {
    }

    void returnToMenu() {
    }

    boolean supportsHighResolution(boolean saving) {
        return true;
    }

    String directions() {
        return null;
    }

    boolean drawBehindToolbar() {
        return true;
    }

    Background defaultBackground() {
        return null;
    }

    /**
     * Whether other effects may draw their geometry with this one (addEmbeddable).
     */
    boolean embeddable() {
        return false;
    }

    // ---- what the scenes call ----

    void setupWithArg(Class c) {
        setup();
    }

    void addEffect() {
        // Each call appends, so an effect added twice is listed twice; effectByClassName returns
        // the first match.
        registeredEffects.add(this);
    }

    void addEmbeddable() {
        if (embeddable())
            embeddableShaders.add(this);
    }

    /**
     * A class that gives touch directions is a game.
     */
    void setFlags(Class c) {
        try {
            // getDeclaredMethod finds only methods that c declares itself, not inherited ones.
            // flags is or-ed and never cleared here.
            c.getDeclaredMethod("directions");
            flags |= 4;
        } catch (NoSuchMethodException e) {
        }
    }

    /**
     * The GL context is new: the effect builds its shaders again.
     */
    void surfaceCreated() {
        createShader();
    }

    void advanceTime(float t, long systemTime) {
        // A step is capped at 0.1 s, so an effect that sat in the menu doesn't jump.
        dt = Math.max(0, Math.min(t - this.t, 0.1f));
        this.t = t;
    }

    /**
     * Counts this effect among the free or pro ones; a MultiEffect counts its variants.
     */
    void countEffects() {
        if (isPro)
            subEffectCountPro++;
        else
            subEffectCountFree++;
    }

    boolean disabled() {
        return false;
    }

    boolean needsPreload() {
        return false;
    }

    void flushCache() {
        // The next process with a background asks defaultBackground again.
        background = null;
    }

    StandardEffect effectForFavorite(Favorite f) {
        return this;
    }

    StandardEffect realEffect() {
        return this;
    }

    void positionUIInRect(CGRect r, boolean animate) {
    }

    void setUIHidden(boolean hidden) {
    }

    void setSecondEffect(StandardEffect e) {
        preEffect = e;
    }

    String className() {
        return getClass().getSimpleName();
    }

    /**
     * The name shown under the effect: "ApproachingPanelsEffect" gives "Approaching Panels".
     */
    String name() {
        // A trailing "Effect" is dropped, then a space goes in at each change from lower to upper
        // case: "XRayEffect" gives "XRay", since X to R is upper to upper.
        return className().replaceAll("Effect$", "").replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
    }

    /**
     * Draws one frame into the current viewport, which has the effect's size.
     */
    void process(ProcessOptions o) {
        computeExtents();
        // Only effects that use depth clear it; colour is left to the background or draw.
        if (needsDepth)
            glClear(GL_DEPTH_BUFFER_BIT);
        if (o.background) {
            // A non-null default is kept until flushCache; a null one is asked for again on every
            // frame.
            if (background == null)
                background = defaultBackground();
            if (background != null)
                background.draw(this);
        }
        draw();
    }

    void computeExtents() {
        // 300 x 200 gives maxX 1.5 and maxY 1; 200 x 400 gives maxX 1 and maxY 2; a square takes
        // the first branch. A zero side gives an infinite extent.
        if (size.width >= size.height) {
            maxY = 1;
            maxX = size.width / size.height;
        } else {
            maxX = 1;
            maxY = size.height / size.width;
        }
    }

    /**
     * The effect's name along the bottom of the current viewport.
     */
    void drawLabel() {
        if (label == null) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(32);
            p.setColor(Color.WHITE);
            String n = name();
            // The text's width in pixels, rounded up and at least 1, by 40 high, with the baseline
            // at 30.
            Bitmap b = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(p.measureText(n))), 40, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.argb(128, 0, 0, 0));
            new Canvas(b).drawText(n, 0, 30, p);
            // Width over height of the bitmap, so the drawn label keeps the text's proportions.
            labelAspect = b.getWidth() / 40f;
            label = Texture.textureWithBitmap(b);
        }
        // 12 points tall, centred, and as wide as the text within the cell.
        float h = 24 / size.height, w = Math.min(1, 12 * labelAspect / size.width);
        drawTexture(label.getName(), Mat4f.Identity, new float[]{-w, -1 + h, w, -1 + h, -w, -1, w, -1},
                new float[]{0, 0, 1, 0, 0, 1, 1, 1});
    }

    // ---- the source ----

    CameraSource source() {
        return SourceHandler.theHandler().mainSource;
    }

    GlobalMods globalMods() {
        // The effect's own mods take precedence over the app-wide ones.
        return effectMods != null && effectMods.globalMods != null ? effectMods.globalMods : MainActivity.globalMods;
    }

    /**
     * The camera's matrix after the GlobalMods flips and quarter turns.
     */
    void sourceTextureMatrix(float[] m) {
        GlobalMods g = globalMods();
        float[] mods = new float[9];
        CameraSource.loadQuarterTurns(g.getLargeRotation(), mods);
        // A negative value means that flip is on.
        if (g.getFlipVertical() < 0)
            Mat3f.Multiply(CameraSource.FLIP_V, mods, mods);
        if (g.getFlipHorizontal() < 0)
            Mat3f.Multiply(CameraSource.FLIP_U, mods, mods);
        CameraSource src = source();
        synchronized (src.matrix) {
            Mat3f.Multiply(src.matrix, mods, m);
        }
    }

    /**
     * Height over width of the source as shown, after the quarter turns.
     */
    float sourceAspect() {
        float a = source().aspect();
        // Example: 0.75 stays 0.75 after an even number of quarter turns and becomes 1.333 after
        // an odd one. A negative odd count also counts as odd, since its remainder is -1.
        return globalMods().getLargeRotation() % 2 == 0 ? a : 1 / a;
    }

    /**
     * Binds the camera texture on sourceTextureUnit for s, with its base matrix.
     */
    void loadSourceTexture(Shader s) {
        sourceTextureMatrix(textureBaseMatrix);
        glUniformMatrix3fv(s.uniformWithNameQuiet("textureBaseMatrix"), 1, false, textureBaseMatrix, 0);
        glActiveTexture(GL_TEXTURE0 + sourceTextureUnit);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, source().textureName);
        glUniform1i(s.uniformWithNameQuiet("s_texture"), sourceTextureUnit);
    }

    // ---- drawing helpers ----

    void loadAttribs() {
        loadAttribsForShader(shader);
    }

    void loadAttribsForShader(Shader s) {
        loadAttribsForShader(s, true);
    }

    /**
     * Makes s current with this effect's matrix and the camera texture. sameShaderOK false
     * picks the sampler2D build, for callers that bind a 2-D texture themselves.
     */
    void loadAttribsForShader(Shader s, boolean sameShaderOK) {
        currentShader = s;
        // The camera build needs the source's SurfaceTexture and the camera on unit 0; otherwise
        // the sampler2D build is used.
        s.useProgram(sameShaderOK && source().hasSurfaceTexture() && sourceTextureUnit == 0);
        // Recomputed every time, so a rotation or size change shows in the very next draw.
        loadMvpMatrix();
        glUniformMatrix4fv(s.uniformWithNameQuiet("matrix"), 1, false, mvpMatrix, 0);
        loadSourceTexture(s);
        float[] em = Mat3f.Identity.clone();
        // Index 7 is the y translation in column-major order, so v is shifted by tOffsetY before
        // the base matrix.
        em[7] = tOffsetY;
        glUniformMatrix3fv(s.uniformWithNameQuiet("textureEffectMatrix"), 1, false, em, 0);
    }

    /**
     * Feeds posDimension floats a vertex, and 2 texture floats when tc is given.
     */
    void loadPositionAndTcoord(float[] pos, float[] tc) {
        loadVertices(pos, posDimension, tc);
    }

    void loadVertices(float[] pos, int dimension, float[] tc) {
        int p = currentShader.attributeWithNameQuiet("position");
        // The vertex count is floats over dimension: 8 floats at dimension 2 give 4 vertices.
        loadVertexFloatAttribBuffer(p, dimension, pos.length / dimension, pos);
        pfEnableVertexAttribArray(p);
        int a = currentShader.attributeWithNameQuiet("tcoord");
        // Disabling tcoord when tc is null keeps a plain draw from reading texture coordinates
        // left from an earlier draw.
        if (tc != null) {
            loadVertexFloatAttribBuffer(a, 2, tc.length / 2, tc);
            pfEnableVertexAttribArray(a);
        } else
            pfDisableVertexAttribArray(a);
    }

    /**
     * Draws the source over the whole viewport, cropped to the effect's aspect.
     */
    void standardDraw() {
        float[] tc = new float[8];
        // Cropped to the effect's own height over width, so the camera image is never stretched.
        getTextureCoords(tc, size.height / size.width, -1);
        loadVertices(new float[]{-maxX, maxY, maxX, maxY, -maxX, -maxY, maxX, -maxY}, 2, tc);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Binds the image for s and fills tc with its corners (top-left, top-right, bottom-left,
     * bottom-right) cropped to aspect, height over width. Every index names the camera image,
     * the one picture the app has.
     */
    void selectTextureForShader(Shader s, int which, float[] tc, float aspect) {
        loadSourceTexture(s);
        getTextureCoords(tc, aspect, which);
    }

    /**
     * The largest centred crop of the source whose height over width is ratio, as corners
     * top-left, top-right, bottom-left, bottom-right.
     */
    void getTextureCoords(float[] tc, float ratio, int which) {
        // Example: source aspect 0.75 and ratio 1 give w 0.75, so u runs 0.125..0.875 over the
        // full height. Ratio 0.5 gives h 0.667, so v runs 0.167..0.833.
        float a = sourceAspect(), w = 1, h = 1;
        if (ratio > a)
            w = a / ratio;
        else
            h = ratio / a;
        float l = .5f - w / 2, r = .5f + w / 2, b = .5f - h / 2, top = .5f + h / 2;
        float[] c = {l, top, r, top, l, b, r, b};
        // Copied into the caller's array, so its reference stays valid.
        System.arraycopy(c, 0, tc, 0, 8);
    }

    /**
     * The source's colour at the middle of a rect of texture coordinates, as r, g, b, a bytes.
     */
    byte[] readTextureRect(float u0, float v0, float u1, float v1) {
        // Squeezing the whole rect into one pixel samples only its middle, not an average.
        RenderTexture rt = RenderTexture.getScratchRenderTexture(CGSize.Make(1, 1));
        rt.saveAndBind();
        Shader s = Shader.getSimpleTextureShader();
        // loadAttribsForShader replaces currentShader, so the caller's shader is saved here and
        // put back below.
        Shader saved = currentShader;
        loadAttribsForShader(s);
        // The identity matrix replaces the effect's projection, so the quad fills the 1 x 1
        // target.
        glUniformMatrix4fv(s.uniformWithNameQuiet("matrix"), 1, false, Mat4f.Identity, 0);
        // v1 goes to the top corners, since v 0 is the bottom of the image.
        loadVertices(new float[]{-1, 1, 1, 1, -1, -1, 1, -1}, 2, new float[]{u0, v1, u1, v1, u0, v0, u1, v0});
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        ByteBuffer px = ByteBuffer.allocateDirect(4);
        // Read before restore, while the scratch target is still bound.
        glReadPixels(0, 0, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, px);
        rt.restore();
        RenderTexture.releaseScratchRenderTexture(rt);
        currentShader = saved;
        byte[] rgba = new byte[4];
        px.get(rgba);
        return rgba;
    }

    /**
     * This effect draws another effect's geometry with its own shader, in the host's projection.
     */
    void drawVertices(float[] v, int dimension, float[] tc, int mode, int count, StandardEffect host) {
        // size is overwritten with the host's, so from now on this effect's extents follow the
        // host.
        size = host.size;
        computeExtents();
        loadAttribs();
        // The host's projection is used in place of this effect's own.
        drawVertices(v, dimension, tc, mode, count, host.mvpMatrix);
    }

    void drawVertices(float[] v, int dimension, float[] tc, int mode, int count, float[] mvp) {
        // The matrix goes to currentShader, the one that loadAttribs or the caller last made
        // current.
        glUniformMatrix4fv(currentShader.uniformWithNameQuiet("matrix"), 1, false, mvp, 0);
        loadVertices(v, dimension, tc);
        glDrawArrays(mode, 0, count);
    }

    void flipYMatrix() {
        flipYMatrix(mvpMatrix);
    }

    /**
     * Scales the y row of m by the source's y direction.
     */
    void flipYMatrix(float[] m) {
        // Indices 1, 5, 9 and 13 are the y row in column-major order. A yFlip of -1 negates clip y
        // and turns the image upside down.
        float f = source().yFlip;
        m[1] *= f;
        m[5] *= f;
        m[9] *= f;
        m[13] *= f;
    }

    // ---- statics ----

    /**
     * Non-negative, like C's random().
     */
    static int random() {
        // Clearing the sign bit is not abs: Integer.MIN_VALUE becomes 0, and -1 becomes
        // Integer.MAX_VALUE.
        return rng.nextInt() & Integer.MAX_VALUE;
    }

    /**
     * Uniform in [0, 1).
     */
    static float randomFloat() {
        return rng.nextFloat();
    }

    /**
     * C's fmodf: the remainder keeps the dividend's sign.
     */
    static float fmodf(float a, float b) {
        // Java's float % acts the same way: -5.5 % 2 is -1.5.
        return a % b;
    }

    static String NSLocalizedString(String key, Object comment) {
        // Returns the key unchanged; comment is ignored.
        return key;
    }

    /**
     * The registered effect with that simple class name (a group's is its class's), or null.
     */
    static StandardEffect effectByClassName(String name) {
        for (StandardEffect e : registeredEffects)
            if (e.className().equals(name))
                return e;
        return null;
    }

    static boolean allowProEffects() {
        return proEffectsPurchased;
    }

    /**
     * Steps the effects that are only drawn inside others, which no scene steps itself.
     */
    static void advanceTimes(float t, long systemTime) {
        for (StandardEffect e : embeddableShaders)
            e.advanceTime(t, systemTime);
    }

    /**
     * No effect keeps a zoom outside its own fields, so there is nothing shared to reset.
     */
    static void resetZoom() {
    }

    /**
     * Points attrib at count vertices of size floats; it does not enable the array.
     */
    static void loadVertexFloatAttribBuffer(int attrib, int size, int count, float[] data) {
        if (attrib < 0)
            return;
        // n never passes data's length, so a count too large is cut to the data given.
        int n = Math.min(data.length, size * count);
        FloatBuffer b = attribBuffers.get(attrib);
        // Buffers only grow; a smaller load reuses the larger buffer.
        if (b == null || b.capacity() < n) {
            b = ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            attribBuffers.put(attrib, b);
        }
        b.clear();
        b.put(data, 0, n);
        // Rewound so that GL reads from the first float.
        b.position(0);
        glVertexAttribPointer(attrib, size, GL_FLOAT, false, 0, b);
    }

    /**
     * Draws a 2-D texture, blended, on a triangle strip of x, y positions, with the sampler2D
     * build of the simple texture shader.
     */
    static void drawTexture(int name, float[] matrix, float[] pos, float[] tc) {
        Shader s = Shader.getSimpleTextureShader();
        // Picks the 2-D build, since name is a GL_TEXTURE_2D texture.
        s.useProgram(false);
        glUniformMatrix4fv(s.uniformWithNameQuiet("matrix"), 1, false, matrix, 0);
        glUniformMatrix3fv(s.uniformWithNameQuiet("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
        glUniformMatrix3fv(s.uniformWithNameQuiet("textureEffectMatrix"), 1, false, Mat3f.Identity, 0);
        // Unit 1 is used, so the camera binding on unit 0 is left alone.
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, name);
        glUniform1i(s.uniformWithNameQuiet("s_texture"), 1);
        int p = s.attributeWithNameQuiet("position"), a = s.attributeWithNameQuiet("tcoord");
        loadVertexFloatAttribBuffer(p, 2, pos.length / 2, pos);
        loadVertexFloatAttribBuffer(a, 2, tc.length / 2, tc);
        pfEnableVertexAttribArray(p);
        pfEnableVertexAttribArray(a);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        // The vertex count comes from pos, two floats a vertex.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, pos.length / 2);
        glDisable(GL_BLEND);
        glActiveTexture(GL_TEXTURE0);
    }

    static void pfEnableVertexAttribArray(int attrib) {
        // Skips the -1 that a lookup of a missing name returns.
        if (attrib >= 0)
            glEnableVertexAttribArray(attrib);
    }

    static void pfDisableVertexAttribArray(int attrib) {
        if (attrib >= 0)
            glDisableVertexAttribArray(attrib);
    }
}
