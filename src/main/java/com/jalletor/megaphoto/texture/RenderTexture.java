/*
 * Provides offscreen render targets: a GL texture attached as the colour buffer of its own
 * framebuffer, with an optional 16-bit depth renderbuffer. A caller takes one from the shared pool
 * with getScratchRenderTexture, brackets its drawing with saveAndBind and restore, and hands it
 * back with releaseScratchRenderTexture. The GL objects are made lazily in loaded, on the GL
 * thread, and made again once Texture.surfaceCreated advances the generation.
 */
package com.jalletor.megaphoto.texture;

import static android.opengl.GLES20.*;

import com.jalletor.megaphoto.CGSize;

import java.util.ArrayList;

/**
 * An offscreen colour target. Scratch targets come from a pool: a released one of the same
 * size and kind is handed out again.
 */
public class RenderTexture extends Texture {
    /**
     * Only grows, since entries are marked free rather than removed; it ends up holding as many
     * textures of each size and kind as were ever in use at once.
     */
    static final ArrayList<RenderTexture> pool = new ArrayList<RenderTexture>();

    final int width, height, components;
    final boolean depth;
    int framebuffer, depthBuffer;
    /**
     * Read and written under the class lock that the two synchronized pool methods take.
     */
    boolean inUse;
    /**
     * Filled by saveAndBind and read back by restore, one level deep: a second saveAndBind on the
     * same texture before restore overwrites what the first recorded.
     */
    final int[] savedFramebuffer = new int[1], savedViewport = new int[4];

    RenderTexture(int width, int height, int components, boolean depth) {
        this.width = width;
        this.height = height;
        this.components = components;
        this.depth = depth;
    }

    public static RenderTexture getScratchRenderTexture(CGSize size) {
        return getScratchRenderTexture(size, 4, false);
    }

    /**
     * size is in pixels and rounded, to at least 1; components is 4 for RGBA or 3 for RGB, and
     * depth adds a depth buffer.
     */
    public static synchronized RenderTexture getScratchRenderTexture(CGSize size, int components, boolean depth) {
        // Example: a size of 99.6 x 0.3 rounds to 100 x 0, and the height is raised to 1, giving
        // 100 x 1.
        int w = Math.max(1, Math.round(size.width)), h = Math.max(1, Math.round(size.height));
        for (RenderTexture t : pool) {
            // All four properties must match, so RGB and RGBA, or depth and no depth, textures of
            // one size are never handed out for each other.
            if (!t.inUse && t.width == w && t.height == h && t.components == components && t.depth == depth) {
                t.inUse = true;
                return t;
            }
        }
        // No free match exists, so a new entry is made; its GL objects are only created on its
        // first loaded call.
        RenderTexture t = new RenderTexture(w, h, components, depth);
        t.inUse = true;
        pool.add(t);
        return t;
    }

    public static synchronized void releaseScratchRenderTexture(RenderTexture t) {
        // Only the flag is cleared; the texture, framebuffer and depth buffer stay allocated for
        // the next request of the same size and kind.
        t.inUse = false;
    }

    @Override
    public boolean loaded() {
        // Already made in the current generation, so the existing names are still valid.
        if (super.loaded())
            return true;
        int[] ids = new int[1];
        glGenTextures(1, ids, 0);
        name = ids[0];
        int format = components == 3 ? GL_RGB : GL_RGBA;
        glBindTexture(GL_TEXTURE_2D, name);
        glTexImage2D(GL_TEXTURE_2D, 0, format, width, height, 0, format, GL_UNSIGNED_BYTE, null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // The ids array is reused here, which is why the texture name was copied out of it first.
        glGenFramebuffers(1, ids, 0);
        framebuffer = ids[0];
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, name, 0);
        if (depth) {
            glGenRenderbuffers(1, ids, 0);
            depthBuffer = ids[0];
            glBindRenderbuffer(GL_RENDERBUFFER, depthBuffer);
            glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, width, height);
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, depthBuffer);
        }
        // Rebinds what saveAndBind recorded, or framebuffer 0 if loaded runs before any
        // saveAndBind has filled savedFramebuffer.
        glBindFramebuffer(GL_FRAMEBUFFER, savedFramebuffer[0]);
        madeIn = generation;
        return true;
    }

    /**
     * Draws into this texture from now on, over its whole size, until restore.
     */
    public void saveAndBind() {
        // Both queries must come before loaded, because loaded ends by rebinding
        // savedFramebuffer[0] and needs the value just read.
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, savedFramebuffer, 0);
        glGetIntegerv(GL_VIEWPORT, savedViewport, 0);
        // Creates the texture and framebuffer on first use, or again after a surface change,
        // before they are bound.
        loaded();
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glViewport(0, 0, width, height);
    }

    /**
     * Puts back the framebuffer and viewport that saveAndBind found.
     */
    public void restore() {
        glBindFramebuffer(GL_FRAMEBUFFER, savedFramebuffer[0]);
        glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
    }
}
