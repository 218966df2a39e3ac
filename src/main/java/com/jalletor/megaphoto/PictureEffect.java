/*
 * Draws a framed picture in three passes. First it fills the effect with color. Then it stretches
 * a camera crop over the hole, and last it blends the picture on top, taking alpha from the red
 * channel of the mask texture. All three passes share one mapping from picture pixels to world
 * units, which draw picks from the orientation. Subclasses supply the hole rects, picture size,
 * centre and textures; setup only makes one Hole with unset rects and a black color.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import com.jalletor.megaphoto.texture.Texture;

/**
 * A picture with a hole the camera shows through. Rects and centres are in pixels of the
 * origWidth x origHeight picture, y down from its top. The camera's face region, the middle of
 * its image cropped to faceRect's shape, fills faceRect and is drawn where it meets holeRect;
 * the picture goes over it through texture, a mask whose dark parts in the hole let the camera
 * show. The picture covers the effect; in portrait it is scaled by portraitScale about
 * (centerX, centerY), which then sits in the middle, and color fills what it leaves bare.
 */
public class PictureEffect extends StandardEffect {
    static class Hole {
        CGRect holeRect, faceRect;
    }

    Hole[] holes;
    float origWidth, origHeight, centerX, centerY, portraitScale = 1;
    float[] color;
    Texture texture, baseTexture;
    Shader maskShader, plainShader;

    @Override
    void setup() {
        holes = new Hole[]{new Hole()};
        color = new float[3];
    }

    @Override
    void createShader() {
        super.createShader();
        plainShader = Shader.plainColorShader();
        // Colour comes from s_texture and alpha from the red channel of s_mask; draw binds these
        // samplers to units 1 and 2.
        maskShader = Shader.createShader("SimpleTexture", "PictureMask", Shader.TEXTURE_VERTEX,
                "varying mediump vec2 tcoordVarying;\n" +
                "uniform sampler2D s_texture;\n" +
                "uniform sampler2D s_mask;\n" +
                "void main()\n{\n" +
                "    gl_FragColor = vec4(texture2D(s_texture, tcoordVarying).rgb, texture2D(s_mask, tcoordVarying).r);\n" +
                "}\n");
    }

    /**
     * World x of picture column px.
     */
    float worldX(float px, float cx, float scale) {
        // Picture x and world x both grow to the right, so only the centre is taken off: with cx
        // 400 and scale 0.005, column 600 lands at world x 1.
        return (px - cx) * scale;
    }

    float worldY(float py, float cy, float scale) {
        // Picture y grows downward and world y upward, hence cy - py: with cy 300 and scale 0.005,
        // row 100 lands at world y 1.
        return (cy - py) * scale;
    }

    @Override
    void draw() {
        // World units per picture pixel: the picture covers the effect.
        float scale = Math.max(2 * maxX / origWidth, 2 * maxY / origHeight), cx = origWidth / 2, cy = origHeight / 2;
        // In portrait the chosen centre and extra scale are used; otherwise the picture's middle
        // is centred.
        if (size.height > size.width) {
            scale *= portraitScale;
            cx = centerX;
            cy = centerY;
        }

        loadAttribsForShader(plainShader);
        // With the colour array turned off, the constant set next applies to every vertex.
        pfDisableVertexAttribArray(plainShader.attributeWithName("color"));
        glVertexAttrib4f(plainShader.attributeWithName("color"), color[0], color[1], color[2], 1);
        // With tc null, tcoord is disabled, so this quad is a flat fill of the whole world rect.
        loadPositionAndTcoord(new float[]{-maxX, maxY, maxX, maxY, -maxX, -maxY, maxX, -maxY}, null);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        // The camera is drawn over the hole only, with the part of the face crop that falls there.
        CGRect f = holes[0].faceRect, h = holes[0].holeRect;
        float[] face = new float[8], tc = new float[8], v = new float[8];
        loadAttribs();
        // face gets the centred source crop in the shape of faceRect, corners TL, TR, BL, BR. So
        // face[0] and face[2] are its left and right u, and face[1] and face[5] its top and bottom
        // v.
        getTextureCoords(face, f.size.height / f.size.width, -1);
        float[][] corners = {{CGRect.GetMinX(h), CGRect.GetMinY(h)}, {CGRect.GetMaxX(h), CGRect.GetMinY(h)},
                {CGRect.GetMinX(h), CGRect.GetMaxY(h)}, {CGRect.GetMaxX(h), CGRect.GetMaxY(h)}};
        for (int i = 0; i != 4; i++) {
            // s and d give where a hole corner lies across faceRect, from 0 at its left or top to
            // 1 at its right or bottom. Example: faceRect x 100 width 200 and a corner at x 150
            // give s = 0.25. A hole that reaches past the face gives values outside 0..1.
            float s = (corners[i][0] - f.origin.x) / f.size.width, d = (corners[i][1] - f.origin.y) / f.size.height;
            v[i * 2] = worldX(corners[i][0], cx, scale);
            v[i * 2 + 1] = worldY(corners[i][1], cy, scale);
            tc[i * 2] = face[0] + (face[2] - face[0]) * s;
            // v runs from the crop's top to its bottom as picture y grows downward.
            tc[i * 2 + 1] = face[1] + (face[5] - face[1]) * d;
        }
        loadPositionAndTcoord(v, tc);
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        // Without both textures loaded, the frame shows only the fill and the camera.
        if (!baseTexture.loaded() || !texture.loaded())
            return;
        // The mask source has no external sampler, so both flags give the same build; the call
        // still sets matrix and binds the camera.
        loadAttribsForShader(maskShader, false);
        // loadAttribsForShader left the camera's base matrix here, but the picture's texture
        // coordinates need none.
        glUniformMatrix3fv(maskShader.uniformWithName("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, baseTexture.getName());
        glUniform1i(maskShader.uniformWithName("s_texture"), 1);
        glActiveTexture(GL_TEXTURE2);
        glBindTexture(GL_TEXTURE_2D, texture.getName());
        glUniform1i(maskShader.uniformWithName("s_mask"), 2);
        // The full picture in world units; it reaches past the effect along the axis where it is
        // relatively longer.
        float l = worldX(0, cx, scale), r = worldX(origWidth, cx, scale);
        float top = worldY(0, cy, scale), bottom = worldY(origHeight, cy, scale);
        glEnable(GL_BLEND);
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
        loadPositionAndTcoord(new float[]{l, top, r, top, l, bottom, r, bottom}, new float[]{0, 0, 1, 0, 0, 1, 1, 1});
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        glDisable(GL_BLEND);
        // Unit 0 is left active again, the same as drawTexture leaves it.
        glActiveTexture(GL_TEXTURE0);
    }
}
