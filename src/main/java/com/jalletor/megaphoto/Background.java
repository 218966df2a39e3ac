/*
 * Chooses and draws what sits behind an effect: a restore key or a class name picks a subclass,
 * and draw paints into the current viewport. The base draw does nothing, and an unknown name
 * yields null. FileBackground fills the whole viewport with an asset texture and crops its texture
 * coordinates so the picture keeps its aspect. Space3DBackground keeps 200 star positions that
 * each draw call moves by the frame's dt and projects as white points.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import com.jalletor.megaphoto.texture.TextureFile;

/**
 * What process draws behind an effect that asks for one.
 */
class Background {
    /**
     * Only Space3DBackground is known by bare name; any other name, FileBackground included, gives
     * null.
     */
    static Background backgroundByClassName(String name) {
        if (name.equals("Space3DBackground"))
            return new Space3DBackground();
        return null;
    }

    /**
     * A restore key is the class name with its arguments: "FileBackground(graph.jpg,0)" is the
     * picture graph.jpg in fit mode 0, covering the effect, the one mode there is.
     */
    static Background backgroundByRestoreKey(String key) {
        // For "FileBackground(graph.jpg,0)" open is 14, and the text from 15 up to the closing ')'
        // is "graph.jpg,0". Its first comma field is the file; the fit mode and any further
        // arguments are dropped.
        int open = key.indexOf('(');
        if (open < 0)
            return backgroundByClassName(key);
        if (key.startsWith("FileBackground("))
            return new FileBackground(key.substring(open + 1, key.length() - 1).split(",")[0]);
        // Any other key with arguments is looked up by the part before '(' alone.
        return backgroundByClassName(key.substring(0, open));
    }

    /**
     * Draws into the current viewport, which has e's size.
     */
    void draw(StandardEffect e) {
    }

    /**
     * A picture from the assets, covering the effect with its aspect kept.
     */
    static class FileBackground extends Background {
        final TextureFile texture;

        FileBackground(String file) {
            texture = TextureFile.cachedTextureFile(file);
        }

        @Override
        void draw(StandardEffect e) {
            // Nothing is drawn until the texture has loaded, so the viewport keeps whatever is
            // already under it.
            if (!texture.loaded())
                return;
            // va and pa are height over width of the viewport and of the picture. For a 1000x500
            // viewport (va 0.5) and a 400x400 picture (pa 1), va < pa, so w = 1 and h = 0.5.
            // Texture rows .25 to .75 then fill the viewport, cropping the top and bottom instead
            // of letterboxing.
            float va = e.size.height / e.size.width, pa = texture.height / (float) texture.width;
            float w = va > pa ? pa / va : 1, h = va > pa ? 1 : va / pa;
            float l = .5f - w / 2, r = .5f + w / 2, top = .5f - h / 2, bottom = .5f + h / 2;
            // The four clip-space corners -1..1 are listed in the same order as the cropped
            // texture corners, top-left, top-right, bottom-left, bottom-right.
            StandardEffect.drawTexture(texture.getName(), Mat4f.Identity, new float[]{-1, 1, 1, 1, -1, -1, 1, -1},
                    new float[]{l, top, r, top, l, bottom, r, bottom});
        }
    }

    /**
     * White stars flying toward the viewer out of the depth.
     */
    static class Space3DBackground extends Background {
        static final int STARS = 200;
        static final float FAR = 40, SPEED = 4;
        /**
         * Holds x, y, z per star in one flat array, uploaded as is to the three-component position
         * attribute.
         */
        final float[] stars = new float[STARS * 3];

        Space3DBackground() {
            for (int i = 0; i != STARS; i++) {
                // x and y fall in -10..10 and z in -41..-1, between the near plane at depth 1 and
                // FAR beyond it.
                stars[i * 3] = (StandardEffect.randomFloat() - .5f) * 20;
                stars[i * 3 + 1] = (StandardEffect.randomFloat() - .5f) * 20;
                stars[i * 3 + 2] = -1 - StandardEffect.randomFloat() * FAR;
            }
        }

        @Override
        void draw(StandardEffect e) {
            for (int i = 2; i < stars.length; i += 3) {
                // z grows by SPEED per unit of dt, so a star covers the 40-unit depth in 10 units
                // of dt before it wraps.
                stars[i] += SPEED * e.dt;
                // Past the near plane a star goes back to the far end.
                if (stars[i] > -1)
                    stars[i] -= FAR;
            }
            float[] m = new float[16];
            // A near plane of 1 and a far plane of FAR + 1 = 41 enclose every z a star can take,
            // -41..-1.
            Mat4f.LoadPerspective((float) Math.PI / 4, e.maxX / e.maxY, 1, FAR + 1, m);
            Shader s = Shader.plainColorShader();
            s.useProgram(false);
            glUniformMatrix4fv(s.uniformWithName("matrix"), 1, false, m, 0);
            int pos = s.attributeWithName("position"), color = s.attributeWithName("color");
            StandardEffect.loadVertexFloatAttribBuffer(pos, 3, STARS, stars);
            StandardEffect.pfEnableVertexAttribArray(pos);
            // With the colour array disabled, the constant white set next applies to every point.
            StandardEffect.pfDisableVertexAttribArray(color);
            glVertexAttrib4f(color, 1, 1, 1, 1);
            glDrawArrays(GL_POINTS, 0, STARS);
            StandardEffect.pfDisableVertexAttribArray(pos);
        }
    }
}
