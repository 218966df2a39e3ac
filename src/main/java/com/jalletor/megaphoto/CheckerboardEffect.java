/*
 * Gives StandardEffect a shader pair and marks the effect embeddable. The vertex stage scales the
 * quad's 0..1 tcoord by 8, so each unit of squareVarying is one square, and maps tcoord through
 * the base and effect texture matrices for sampling. The fragment stage uses odd, 0 or 1, to mix
 * between the colour and its negative without a branch.
 */
package com.jalletor.megaphoto;

/**
 * The camera image in an 8 x 8 checkerboard, every other square in negative. Hidden from the
 * menu; other effects draw their geometry with it.
 */
public class CheckerboardEffect extends StandardEffect {
    @Override
    void createShader() {
        // Squares are counted from tcoord before the texture matrices, so they stay fixed to the
        // quad while the image under them turns or flips.
        shader = Shader.createShader("Checkerboard", "Checkerboard",
                "attribute vec4 position;\n" +
                "attribute vec2 tcoord;\n" +
                "uniform mat3 textureBaseMatrix;\n" +
                "uniform mat3 textureEffectMatrix;\n" +
                "uniform mat4 matrix;\n" +
                "varying vec2 tcoordVarying;\n" +
                "varying vec2 squareVarying;\n" +
                "void main()\n{\n" +
                "    gl_Position = matrix * position;\n" +
                "    squareVarying = tcoord * 8.;\n" +
                "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                "}\n",
                "varying mediump vec2 tcoordVarying;\n" +
                "varying mediump vec2 squareVarying;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "void main()\n{\n" +
                "    mediump vec3 c = texture2D(s_texture, tcoordVarying).rgb;\n" +
                "    mediump float odd = mod(floor(squareVarying.x) + floor(squareVarying.y), 2.);\n" +
                "    gl_FragColor = vec4(mix(c, 1. - c, odd), 1.);\n" +
                "}\n");
    }

    @Override
    boolean embeddable() {
        return true;
    }
}
