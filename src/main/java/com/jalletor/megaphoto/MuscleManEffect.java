/*
 * Composites the user's face into a fixed photo. setup gives the picture size as 1024 by 826, plus
 * the hole and face rectangles, reference centre and colour in that picture's pixels, and loads
 * the overlay and thumbnail textures.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class MuscleManEffect extends PictureEffect {

    MuscleManEffect() {
        this(0);
    }

    MuscleManEffect(int ty) {
        type = ty;
    }

    public static StandardEffect[] multiEffectList() {
        return new StandardEffect[]{
                new MuscleManEffect(0),
                new MuscleManEffect(1),
        };
    }

    void setup() {
        super.setup();
        origWidth = 1024;
        origHeight = 826;
        holes[0].holeRect = CGRect.Make(393, 161, 203, 204);
        holes[0].faceRect = CGRect.Make(368, 28, 255, 453);
        // The third component is 40/255, about 0.157.
        color[0] = 0.24411765f;
        color[1] = 0.19313726f;
        color[2] = 40f / 255;
        centerX = 491;
        portraitScale = .8f;
        centerY = 340;
        // Type 0 loads the JPEG overlay; any other type loads the PNG variant.
        if (type == 0)
            texture = TextureFile.cachedTextureFile("muscleman-alpha.jpg");
        else
            texture = TextureFile.cachedTextureFile("muscleman-mouth-alpha.png");
        baseTexture = ThumbnailTexture.textureWithThumbnailFile("muscleman-thumb.jpg", "muscleman.jpg");
    }

    int type;
}
