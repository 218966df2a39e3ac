/*
 * Base for the lens fills drawn by GlassesEffect, which calls setup, sets glasses, then calls
 * drawLens once per lens with geometry in a Lens. drawLens binds the shader through
 * loadAttribsForLens and then draws the lens polygon as a triangle fan or, when there are no
 * vertices, lensRect as a quad. shader is read without a null check, so it must be assigned, for
 * example from plainColorShader or textureShader, before drawLens.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class GlassesLensEffect {
	Shader shader;
	boolean wasSetup;
	GlassesEffect glasses;
	
	/**
	 * Per-lens geometry from GlassesEffect.buildLens: world-space fan vertices with polygon-local
	 * texture coordinates, the lens bounding box and centre in world and 0..1 texture space, and
	 * the whole frame's rectangle.
	 */
	static class Lens {
		float[] matrix = new float[16], vertices;
		float[] localTcoords;
		int vertexCount;
		int lensNo;
		/**
		 * Texture name bound as the lens mask when the shader declares s_lensMaskTexture.
		 */
		int lensTexture;
		CGRect lensRect;
		CGRect textureRect;
		CGRect lensMaskTextureRect;
		
		CGPoint center;
		CGPoint textureCenter;

		CGRect frameRect;
	}
	
	/**
	 * Fills the lens with the single color uniform, transforming positions only by the matrix
	 * uniform.
	 */
	Shader plainColorShader() {
		return Shader.createShader("GlassesLensPlainColor", "GlassesLensPlainColor",
			"\n" +
			"attribute vec4 position;\n" +
			"uniform mat4 matrix;\n" +
			"\n" +
			"varying vec4 positionVarying;\n" +
			"\n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = matrix * position;\n" +
			"    positionVarying = position;\n" +
			"}\n" +
			"\n", 

			"\n" +
			"uniform mediump vec4 color;\n" +
			"\n" +
			"void main()\n" +
			"{\n" +
			"    gl_FragColor = color;\n" +
			"}\n" +
			"\n");
	}
	
	/**
	 * Samples an external OES texture through both 3x3 texture matrices. fract wraps coordinates
	 * outside 0..1 so they tile, and alpha is forced to 1 so the lens is opaque.
	 */
	Shader textureShader() {
		return Shader.createShader("GlassesLensTexture", "GlassesLensTexture",
				"\n" +
				"attribute vec4 position;\n" +
				"attribute vec2 tcoord;\n" +
				"uniform mat3 textureBaseMatrix;\n" +
				"uniform mat3 textureEffectMatrix;\n" +
				"uniform mat4 matrix;\n" +
				"\n" +
				"varying vec2 tcoordVarying;\n" +
				"\n" +
				"void main()\n" +
				"{\n" +
				"    gl_Position = matrix * position;\n" +
				"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
				"}\n" +
				"\n", 

				"\n" +
				"varying mediump vec2 tcoordVarying;\n" +
				"uniform samplerExternalOES s_texture;\n" +
				"uniform mediump vec4 color;\n" +
				"\n" +
				"void main()\n" +
				"{\n" +
				"    mediump vec4 tcol = texture2D(s_texture, fract(tcoordVarying));\n" +
				"    gl_FragColor = vec4(tcol.rgb, 1.);\n" +
				"}\n" +
				"\n");
	}
	
	void setup()
	{
		// GlassesEffect calls this before drawing lenses on every frame.
		wasSetup = true;
	}
	
	void drawLens(Lens l) {
		loadAttribsForLens(l);
		// Texture coordinates are uploaded only when the shader declares tcoord; plain colour
		// shaders skip them.
		boolean isTextureShader = shader.attributeWithNameQuiet("tcoord") >= 0;
		if (l.vertices != null) {
			StandardEffect.loadVertexFloatAttribBuffer(shader.attributeWithName("position"), 2, l.vertexCount, l.vertices);
			if (isTextureShader)
				StandardEffect.loadVertexFloatAttribBuffer(shader.attributeWithName("tcoord"), 2, l.vertexCount, l.localTcoords);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, l.vertexCount);
			StandardEffect.pfDisableVertexAttribArray(shader.attributeWithName("position"));
			if (isTextureShader)
				StandardEffect.pfDisableVertexAttribArray(shader.attributeWithName("tcoord"));
		} else {
			// Without polygon vertices the lens is drawn as its bounding rectangle, with texture
			// coordinates spanning it from 0 to 1.
			float rectVertices[] = new float[8];
			float rectTcoords[] = { 0, 0,   0, 1, 1, 0,  1, 1f, };
			CGRectToVertices(l.lensRect, rectVertices);
			StandardEffect.loadVertexFloatAttribBuffer(shader.attributeWithName("position"), 2, 4, rectVertices);
			if (isTextureShader)
				StandardEffect.loadVertexFloatAttribBuffer(shader.attributeWithName("tcoord"), 2, 4, rectTcoords);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			StandardEffect.pfDisableVertexAttribArray(shader.attributeWithName("position"));
			if (isTextureShader)
				StandardEffect.pfDisableVertexAttribArray(shader.attributeWithName("tcoord"));
		}
	}

	void loadAttribsForLens(Lens l)
	{
		loadAttribsForLens(l, true);
	}
	
	// reuse the current program only when the source is a surface texture on unit 0
	void loadAttribsForLens(Lens l, boolean sameShaderOK)
	{
		boolean sameShader = glasses.source().hasSurfaceTexture() && glasses.sourceTextureUnit == 0 && sameShaderOK;
		shader.useProgram(sameShader);
		GLES20.glUniformMatrix4fv(shader.uniformWithName("matrix"), 1, false, l.matrix, 0);
		// The mask texture is bound on unit 1 only when the shader declares s_lensMaskTexture.
		if (shader.uniformWithNameQuiet("s_lensMaskTexture") >= 0) {
			GLES20.glUniform1i(shader.uniformWithName("s_lensMaskTexture"), 1);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, l.lensTexture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		}
		StandardEffect.pfEnableVertexAttribArray(shader.attributeWithName("position"));
		if (shader.attributeWithNameQuiet("tcoord") >= 0) {
			StandardEffect.pfEnableVertexAttribArray(shader.attributeWithName("tcoord"));
			// Both texture matrices are reset to identity here, so any transform must be written
			// after this call.
			GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
			GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, Mat3f.Identity, 0);
		}
	}
	
	// convert CGRect to the four vertices of a triangle strip
	void CGRectToVertices(CGRect r, float[] vertices) {
		// Vertex order is (minX,minY), (minX,maxY), (maxX,minY), (maxX,maxY), matching the 0,0 /
		// 0,1 / 1,0 / 1,1 tcoords that drawLens pairs with it.
		vertices[0] = vertices[2] = CGRect.GetMinX(r);
		vertices[6] = vertices[4] = CGRect.GetMaxX(r);
		vertices[5] = vertices[1] = CGRect.GetMinY(r);
		vertices[7] = vertices[3] = CGRect.GetMaxY(r);
	}

	/**
	 * Swaps the y values of vertices 0 and 1 and of 2 and 3 in such a strip, turning the quad
	 * upside down while x stays fixed.
	 */
	void flipVerticesY(float[] vertices) {
		float b = vertices[1];
		vertices[1] = vertices[3];
		vertices[3] = b;
		b = vertices[5];
		vertices[5] = vertices[7];
		vertices[7] = b;
	}


}
