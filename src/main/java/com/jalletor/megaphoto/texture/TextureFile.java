/*
 * Loads textures from asset image files, one shared object per path through the cache. decode
 * reads the asset into a bitmap once, under the object's lock, and remembers a failure so an
 * unreadable file is not opened again. loaded then uploads that kept bitmap on the GL thread,
 * making a new texture name whenever the generation has changed. width and height are filled in
 * only once decoding succeeds.
 */
package com.jalletor.megaphoto.texture;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

/**
 * An image from the app's assets, decoded once and uploaded on the GL thread the first time it
 * is bound. Row 0 of the image, its top, lands at v = 0.
 */
public class TextureFile extends Texture {
    static final String TAG = "TextureFile";
    /**
     * Keyed by asset path and never emptied, so each path maps to a single TextureFile for the
     * life of the process.
     */
    static final HashMap<String, TextureFile> cache = new HashMap<String, TextureFile>();
    /**
     * Set by the activity before any texture is drawn.
     */
    public static AssetManager assets;

    final String file;
    private Bitmap bitmap;
    /**
     * Once set, decode returns false at once without opening the asset again.
     */
    private boolean failed;
    public int width, height;

    TextureFile(String file) {
        this.file = file;
    }

    public static synchronized TextureFile cachedTextureFile(String file) {
        TextureFile t = cache.get(file);
        if (t == null) {
            t = new TextureFile(file);
            cache.put(file, t);
        }
        return t;
    }

    /**
     * Reads the image; safe to call from any thread. False when the asset can't be read.
     */
    synchronized boolean decode() {
        if (bitmap == null && !failed) {
            // try-with-resources closes the stream whether or not decoding throws.
            try (InputStream in = assets.open(file)) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeStream(in, null, o);
            } catch (Exception e) {
                Log.e(TAG, "can't read " + file, e);
            }
            // decodeStream can return null without throwing, so both a null result and an
            // exception end up marked as failed here.
            failed = bitmap == null;
            if (!failed) {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
            }
        }
        return !failed;
    }

    synchronized boolean decoded() {
        return bitmap != null;
    }

    @Override
    public boolean loaded() {
        if (super.loaded())
            return true;
        // decode takes this object's lock, so this can wait while a background thread is still
        // decoding the same file.
        if (!decode())
            return false;
        synchronized (this) {
            // The bitmap is kept after the upload, so a later generation can upload it again
            // without reading the asset.
            upload(bitmap);
        }
        return true;
    }
}
