/*
 * Renders the image as text in two passes. draw first shrinks the image into a scratch texture
 * with one texel per character cell. It then draws a full-screen quad whose fragment shader
 * samples that texel and picks a glyph from an atlas texture. The monochrome shader maps luminance
 * to one of numChars glyphs laid out in a single row, while the color shader quantises each
 * channel to 16 levels and indexes a 64 by 64 glyph grid. setup loads the atlas and createShader
 * builds both shaders, and draw uses both.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import com.jalletor.megaphoto.texture.RenderTexture;
import com.jalletor.megaphoto.texture.Texture;
import com.jalletor.megaphoto.texture.TextureFile;

public class AsciiEffect extends StandardEffect {

	/**
	 * Defaults to a 10.5 by 12 pixel monochrome cell with 128 glyphs.
	 */
	AsciiEffect()                            { this(10.5f, 12f, false, "ascii_atlas_apple.png", 128); }
	AsciiEffect(float charW, float charH, boolean color, String file, float numChars) {
		cellW = charW;
		cellH = charH;
		this.color = color;
		atlasName = file;
		this.numChars = numChars;
	}

	/**
	 * Builds six preset variants; the two color ones pass numChars 0 because their shader uses a
	 * fixed 64 by 64 grid.
	 */
	public static StandardEffect [] multiEffectList() {
		return new StandardEffect [] {
				new AsciiEffect(9f,  12f, true,  "ascii_atlas_color.png", 0),
				new AsciiEffect(9f,  12f, false, "ascii_rev_atlas.png", 46),
				new AsciiEffect(9f,  12f, false, "ascii_atlas.png", 23),
				new AsciiEffect(10f, 10f, false, "ascii_atlas_pet.png", 128),
				new AsciiEffect(10.5f, 12f, false, "ascii_atlas_apple.png", 128),
				new AsciiEffect(10f, 10f, true,  "ascii_atlas_64.png", 0),
		};
	}

	// Character cell dimensions in pixels.
	float cellW, cellH;
	boolean color;
	String atlasName;
	/**
	 * Number of glyphs along the atlas row; only the monochrome shader reads it.
	 */
	float numChars;

	Texture asciiAtlas;
	Shader asciiShader;
	Shader asciiColorShader;

	@Override
	boolean supportsHighResolution(boolean saving) { return false; }

	@Override
	void setup() {
		// Fetches the atlas through TextureFile's cache; draw checks loaded() before binding it.
		super.setup();
		asciiAtlas = TextureFile.cachedTextureFile(atlasName);
	}

	@Override
	void createShader() {
		String vertexShader =
				"\n" +
				"attribute vec4 position;\n" +
				"attribute vec2 tcoord;\n" +
				"uniform mat3 textureBaseMatrix;\n" +
				"uniform mat3 textureEffectMatrix;\n" +
				"uniform mat4 matrix;\n\n" +
				"varying vec2 tcoordVarying;\n" +
				"varying vec2 baseTcoordVarying;\n\n" +
				"void main()\n{\n" +
				"    gl_Position = matrix * position;\n" +
				"    baseTcoordVarying = tcoord;\n" +
				"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
				"}\n\n";

		// Example for the monochrome shader: lum 0.5 with numChars 23 gives charIndex
		// floor(0.5*22) = 11. The cell then reads atlas x from 11/23 to 12/23, with y flipped by
		// 1.0 - localUV.y.
		asciiShader = Shader.createShader("SimpleTexture", "Ascii",
				vertexShader,
				"\n" +
						"varying highp vec2 tcoordVarying;\n" +
						"uniform sampler2D s_scratchTexture;\n" +
						"uniform sampler2D s_asciiAtlas;\n" +
						"uniform mediump vec2 uResolution;\n\n" +
						"uniform mediump float uNumChars;\n" +
						"uniform highp vec2 uCellSize;\n\n" +
						"void main()\n{\n" +
						"    // Convert to pixel space, then find which character cell this pixel is in.\n" +
						"    highp vec2 pixelPos = tcoordVarying * uResolution;\n" +
						"    highp vec2 cell     = floor(pixelPos / uCellSize);\n\n" +
						"    // Sample the scratch texture at the center of the cell.  The scratch is\n" +
						"    // sized to ceil(resolution/cellSize) so each texel maps to one cell.\n" +
						"    highp vec2 scratchSize = ceil(uResolution / uCellSize);\n" +
						"    mediump vec3 color = texture2D(s_scratchTexture, (cell + 0.5) / scratchSize).rgb;\n\n" +
						"    mediump float lum       = dot(color, vec3(0.299, 0.587, 0.114));\n" +
						"    mediump float charIndex = floor(lum * (uNumChars - 1.0));\n\n" +
						"    highp vec2   localUV  = pixelPos / uCellSize - cell;\n" +
						"    mediump vec2 atlasUV  = vec2(\n" +
						"        (charIndex + localUV.x) / uNumChars,\n" +
						"        1.0 - localUV.y\n" +
						"    );\n" +
						"    gl_FragColor = texture2D(s_asciiAtlas, atlasUV);\n}\n\n");

		// Example for the color shader: rgb (1, 0.5, 0) quantises to 15, 7, 0. That gives index
		// 15*256+7*16 = 3952, atlas column 3952 mod 64 = 48 and row 61. Indices reach 4095,
		// exactly filling the 64*64 cells.
		asciiColorShader = Shader.createShader("SimpleTexture", "AsciiColor",
				vertexShader,
				"\n" +
						"varying highp vec2 tcoordVarying;\n" +
						"uniform sampler2D s_scratchTexture;\n" +
						"uniform sampler2D s_asciiAtlas;\n" +
						"uniform mediump vec2 uResolution;\n" +
						"uniform highp vec2 uCellSize;\n\n" +
						"const mediump float ATLAS_COLS = 64.0;\n" +
						"const mediump float ATLAS_ROWS = 64.0;\n\n" +
						"void main()\n{\n" +
						"    highp vec2 pixelPos   = tcoordVarying * uResolution;\n" +
						"    highp vec2 cell       = floor(pixelPos / uCellSize);\n" +
						"    highp vec2 scratchSize = ceil(uResolution / uCellSize);\n" +
						"    mediump vec3 color    = texture2D(s_scratchTexture, (cell + 0.5) / scratchSize).rgb;\n\n" +
						"    mediump float r = floor(color.r * 15.0);\n" +
						"    mediump float g = floor(color.g * 15.0);\n" +
						"    mediump float b = floor(color.b * 15.0);\n" +
						"    mediump float index = r * 256.0 + g * 16.0 + b;\n\n" +
						"    mediump float cellX = mod(index, ATLAS_COLS);\n" +
						"    mediump float cellY = floor(index / ATLAS_COLS);\n\n" +
						"    highp vec2 localUV = pixelPos / uCellSize - cell;\n" +
						"    mediump vec2 atlasUV = vec2(\n" +
						"        (cellX + localUV.x) / ATLAS_COLS,\n" +
						"        (cellY + 1.0 - localUV.y) / ATLAS_ROWS\n" +
						"    );\n" +
						"    gl_FragColor = texture2D(s_asciiAtlas, atlasUV);\n}\n\n");

		// the image itself is first drawn with the simple texture shader
		shader = Shader.getSimpleTextureShader();
	}

	@Override
	void draw() {
		// Render the image into a scratch buffer with one pixel per character cell.
		int sw = (int) Math.max(Math.ceil(size.width  / cellW), 1);
		int sh = (int) Math.max(Math.ceil(size.height / cellH), 1);
		// Example: a 1080 by 1920 image with 9 by 12 cells gives a 120 by 160 scratch, and the max
		// keeps it at least 1 by 1 for images smaller than one cell. Both shaders recompute this
		// size as ceil(uResolution / uCellSize), so both sides must use the same cell size.
		RenderTexture scratch = RenderTexture.getScratchRenderTexture(CGSize.Make(sw, sh));
		scratch.saveAndBind();
			loadAttribs();
			standardDraw();
		scratch.restore();

		Shader s = color ? asciiColorShader : asciiShader;
		loadAttribsForShader(s);

		// The quad below is already in clip space and its texture coordinates span 0..1, so all
		// three matrices are identity and tcoordVarying equals tcoord.
		glUniformMatrix4fv(s.uniformWithNameQuiet("matrix"), 1, false, Mat4f.Identity, 0);
		glUniformMatrix3fv(s.uniformWithNameQuiet("textureBaseMatrix"),    1, false, Mat3f.Identity, 0);
		glUniformMatrix3fv(s.uniformWithNameQuiet("textureEffectMatrix"), 1, false, Mat3f.Identity, 0);

		// Bind scratch buffer to unit 1 and pin to NEAREST so each fragment reads exactly
		// one cell's value.
		glActiveTexture(GL_TEXTURE1);
		glBindTexture(GL_TEXTURE_2D, scratch.getName());
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		glUniform1i(s.uniformWithName("s_scratchTexture"), 1);

		// Bind atlas to unit 2 with NEAREST filtering so glyph pixel boundaries stay sharp.
		// Skip binding if the texture isn't loaded yet.
		if (asciiAtlas.loaded()) {
			glActiveTexture(GL_TEXTURE2);
			glBindTexture(GL_TEXTURE_2D, asciiAtlas.getName());
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		}
		glUniform1i(s.uniformWithName("s_asciiAtlas"), 2);

		glUniform2f(s.uniformWithName("uResolution"), size.width, size.height);
		// Only the monochrome shader declares uNumChars.
		glUniform1f(s.uniformWithNameQuiet("uNumChars"), numChars);
		glUniform2f(s.uniformWithName("uCellSize"), cellW, cellH);

		float ys = source().yFlip;
		// A triangle strip covering the viewport, with y multiplied by the source's yFlip.
		loadPositionAndTcoord(
				new float[] { -1,-ys,  1,-ys,  -1,ys,  1,ys },
				new float[] {  0,0,    1,0,     0,1,   1,1   });
		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

		// Hands the scratch target back only after the draw that sampled it from unit 1.
		RenderTexture.releaseScratchRenderTexture(scratch);
	}
}
