/*
 * Keeps one Shader for each pair of vertex and fragment names in a static cache and compiles its
 * GL programs lazily. useProgram picks the external or 2-D build, rebuilds it when the static
 * generation shows a context loss, and makes it current. Attribute and uniform lookups are cached
 * per build and always refer to the build that useProgram last picked, so a caller must pick the
 * build before asking for locations. The sources of the shared shaders are kept here too.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import android.util.Log;

import java.util.HashMap;

/**
 * A GL program, cached by its vertex and fragment names. Sources that sample a
 * samplerExternalOES are built twice: as written, with the OES extension line, for the camera
 * texture, and with sampler2D for the 2-D textures that callers bind after useProgram(false).
 * Programs are built on first use on the GL thread, and again after the GL context is
 * recreated. Compile and link errors are logged, not thrown.
 */
public class Shader {
    static final String TAG = "Shader";
    static final String OES = "samplerExternalOES";
    /**
     * Keyed by "vertex/fragment"; the first caller's sources are kept, and later sources for the
     * same key are ignored.
     */
    static final HashMap<String, Shader> cache = new HashMap<String, Shader>();
    /**
     * Bumped by surfaceCreated: programs built under an older number belong to a lost context.
     */
    static int generation;

    final String name, vertexSource, fragmentSource;
    final boolean external;
    /**
     * Index 0 holds the source as written, or the only build; index 1 holds the sampler2D copy of
     * an external source.
     */
    final Program[] programs = new Program[2];
    /**
     * The build that useProgram last picked; location() reads from it.
     */
    Program current;

    /**
     * One build of the source, with its attribute and uniform locations.
     */
    static class Program {
        int id, generation;
        final HashMap<String, Integer> locations = new HashMap<String, Integer>();
    }

    private Shader(String name, String vertexSource, String fragmentSource) {
        this.name = name;
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
        // Decides whether a second build can ever be made.
        external = fragmentSource.contains(OES);
    }

    static synchronized Shader createShader(String vertexName, String fragmentName, String vertexSource, String fragmentSource) {
        String key = vertexName + "/" + fragmentName;
        Shader s = cache.get(key);
        if (s == null) {
            // No GL calls here, so this may run off the GL thread; compiling waits for useProgram.
            s = new Shader(key, vertexSource, fragmentSource);
            cache.put(key, s);
        }
        return s;
    }

    static void surfaceCreated() {
        // Only bumps the counter. Each Shader rebuilds a stale program the next time that build is
        // used.
        generation++;
    }

    /**
     * sameShader picks the build as written, for the camera's external texture; false picks the
     * sampler2D build. A source without samplerExternalOES has one build for both.
     */
    void useProgram(boolean sameShader) {
        // Camera build with an external source gives 0, 2-D build gives 1; a source without the
        // sampler always uses 0.
        int variant = external && !sameShader ? 1 : 0;
        Program p = programs[variant];
        if (p == null || p.generation != generation) {
            // The extension line goes first, before anything else in the source. For a source
            // without samplerExternalOES the replace changes nothing.
            p = build(variant == 0 && external ? "#extension GL_OES_EGL_image_external : require\n" + fragmentSource
                    : fragmentSource.replace(OES, "sampler2D"));
            programs[variant] = p;
        }
        current = p;
        glUseProgram(p.id);
    }

    Program build(String fragment) {
        Program p = new Program();
        p.generation = generation;
        p.id = glCreateProgram();
        // Errors don't stop the build: a failed compile is logged, the link then fails and is
        // logged too, and the id is still returned and used.
        glAttachShader(p.id, compile(GL_VERTEX_SHADER, vertexSource));
        glAttachShader(p.id, compile(GL_FRAGMENT_SHADER, fragment));
        glLinkProgram(p.id);
        int[] status = new int[1];
        glGetProgramiv(p.id, GL_LINK_STATUS, status, 0);
        if (status[0] == 0)
            Log.e(TAG, name + " link: " + glGetProgramInfoLog(p.id));
        return p;
    }

    int compile(int type, String source) {
        int s = glCreateShader(type);
        glShaderSource(s, source);
        glCompileShader(s);
        int[] status = new int[1];
        glGetShaderiv(s, GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0)
            Log.e(TAG, name + " compile: " + glGetShaderInfoLog(s));
        return s;
    }

    /**
     * Locations are those of the build last chosen by useProgram, which builds the camera one
     * when nothing was chosen yet.
     */
    int location(String key, boolean uniform) {
        // Falls back to the camera build when nothing is current or the current one is stale; for
        // an external source that is variant 0, not the 2-D one.
        if (current == null || current.generation != generation)
            useProgram(true);
        Integer loc = current.locations.get(key);
        if (loc == null) {
            // A missing name is cached as -1 as well, so each name is queried once per build.
            loc = uniform ? glGetUniformLocation(current.id, key) : glGetAttribLocation(current.id, key);
            current.locations.put(key, loc);
        }
        return loc;
    }

    int attributeWithNameQuiet(String n) {
        return location(n, false);
    }

    int attributeWithName(String n) {
        int loc = attributeWithNameQuiet(n);
        // Only logs: the -1 goes back to the caller, and the pf helpers skip it.
        if (loc < 0)
            Log.w(TAG, name + ": no attribute " + n);
        return loc;
    }

    int uniformWithNameQuiet(String n) {
        return location(n, true);
    }

    int uniformWithName(String n) {
        int loc = uniformWithNameQuiet(n);
        if (loc < 0)
            Log.w(TAG, name + ": no uniform " + n);
        return loc;
    }

    /**
     * Positions go through matrix. Texture coordinates get the effect matrix first and then the
     * base matrix before interpolation.
     */
    static final String TEXTURE_VERTEX =
            "attribute vec4 position;\n" +
            "attribute vec2 tcoord;\n" +
            "uniform mat3 textureBaseMatrix;\n" +
            "uniform mat3 textureEffectMatrix;\n" +
            "uniform mat4 matrix;\n" +
            "varying vec2 tcoordVarying;\n" +
            "void main()\n{\n" +
            "    gl_Position = matrix * position;\n" +
            "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
            "}\n";

    /**
     * position, a constant or per-vertex color, and matrix. Points are drawn 2 pixels wide.
     */
    static Shader plainColorShader() {
        // color may be fed per vertex or, with its array disabled, as one constant from
        // glVertexAttrib4f.
        return createShader("PlainColor", "PlainColor",
                "attribute vec4 position;\n" +
                "attribute vec4 color;\n" +
                "uniform mat4 matrix;\n" +
                "varying vec4 colorVarying;\n" +
                "void main()\n{\n" +
                "    gl_Position = matrix * position;\n" +
                "    gl_PointSize = 2.;\n" +
                "    colorVarying = color;\n" +
                "}\n",
                "varying mediump vec4 colorVarying;\n" +
                "void main()\n{\n" +
                "    gl_FragColor = colorVarying;\n" +
                "}\n");
    }

    static Shader getSimpleTextureShader() {
        // Serves both the camera, through the external build, and 2-D textures, through
        // useProgram(false).
        return createShader("SimpleTexture", "SimpleTexture", TEXTURE_VERTEX,
                "varying mediump vec2 tcoordVarying;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "void main()\n{\n" +
                "    gl_FragColor = texture2D(s_texture, tcoordVarying);\n" +
                "}\n");
    }

    /**
     * The texel, with alpha forced to 1, times colorMatrix as a row vector: group j of the 16
     * floats holds the weights of output channel j, and its 4th weight acts as an offset.
     */
    static Shader getSwapColorsShader() {
        // Example: groups (0,0,1,0), (0,1,0,0), (1,0,0,0), (0,0,0,1) swap red and blue and leave
        // alpha at 1.
        return createShader("SimpleTexture", "SwapColors", TEXTURE_VERTEX,
                "varying mediump vec2 tcoordVarying;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "uniform mediump mat4 colorMatrix;\n" +
                "void main()\n{\n" +
                "    mediump vec4 texel = vec4(texture2D(s_texture, tcoordVarying).rgb, 1.);\n" +
                "    gl_FragColor = texel * colorMatrix;\n" +
                "}\n");
    }
}
