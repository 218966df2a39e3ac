/*
 * Picks, at each loaded or getName call, which of two cached TextureFiles to draw. The thumbnail
 * is used until the full file's bitmap exists, and the full file after that.
 */
package com.jalletor.megaphoto.texture;

/**
 * A picture that shows its small thumbnail at once and switches to the full-size file when a
 * background thread has read it.
 */
public class ThumbnailTexture extends Texture {
    final TextureFile thumbnail, full;
    private boolean fullRequested;

    ThumbnailTexture(String thumbnailFile, String fullFile) {
        thumbnail = TextureFile.cachedTextureFile(thumbnailFile);
        full = TextureFile.cachedTextureFile(fullFile);
    }

    public static ThumbnailTexture textureWithThumbnailFile(String thumbnailFile, String fullFile) {
        return new ThumbnailTexture(thumbnailFile, fullFile);
    }

    @Override
    public boolean loaded() {
        if (!fullRequested) {
            fullRequested = true;
            // Only the full file's decoding runs on the background thread, started once on the
            // first loaded call; its upload still happens later, in full.loaded, on the calling
            // thread.
            new Thread(full::decode).start();
        }
        // Until the full bitmap exists, the thumbnail is decoded and uploaded on this thread
        // instead.
        return full.decoded() ? full.loaded() : thumbnail.loaded();
    }

    @Override
    public int getName() {
        // Falls back to the thumbnail whenever the full file is not yet decoded or its upload
        // fails.
        return full.decoded() && full.loaded() ? full.getName() : thumbnail.getName();
    }
}
