/*
 * Serves as the base for lazily created GL textures. A texture counts as loaded only while its
 * madeIn matches the shared generation counter. Subclass overrides of loaded create the GL object
 * when the two differ, and getName asks loaded before handing out the name. surfaceCreated
 * advances the counter, so every texture is made again on its next use.
 */
package com.jalletor.megaphoto.texture;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A GL_TEXTURE_2D. Its GL name belongs to the context it was made in; surfaceCreated marks every
 * texture of the old context as gone, so it is made again on first use.
 */
public class Texture {
    /**
     * Starts at 0 while madeIn starts at -1, so a texture never counts as loaded before something
     * has made it.
     */
    static int generation;

    protected int name;
    protected int madeIn = -1;

    public static void surfaceCreated() {
        generation++;
    }

    /**
     * A texture of a picture drawn in code, uploaded the first time it is bound.
     */
    public static Texture textureWithBitmap(final Bitmap bitmap) {
        return new Texture() {
            @Override
            public boolean loaded() {
                // upload sets madeIn to the current generation, so later calls skip the upload
                // until the next surfaceCreated.
                if (!super.loaded())
                    upload(bitmap);
                return true;
            }
        };
    }

    /**
     * True once the texture can be bound. Subclasses make it on the GL thread the first time
     * this is asked.
     */
    public boolean loaded() {
        return madeIn == generation;
    }

    public int getName() {
        // Returns 0, the name GL treats as no texture, while the texture cannot be made.
        return loaded() ? name : 0;
    }

    /**
     * Uploads the bitmap's rows, top row first, into a new texture name.
     */
    protected void upload(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Four bytes per pixel, so the bitmap must be ARGB_8888; a 2 x 3 bitmap takes 24 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(pixels);
        // copyPixelsToBuffer advances the buffer's position, so it is rewound for glTexImage2D to
        // read from the first pixel.
        pixels.position(0);
        int[] names = new int[1];
        glGenTextures(1, names, 0);
        name = names[0];
        glBindTexture(GL_TEXTURE_2D, name);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
        madeIn = generation;
    }
}
