/*
 * Draws a pair of glasses over the source image: a frame picture from twenty cached textures, with
 * each of its two lens polygons filled by one lens effect from the list built in buildLensEffects.
 * Inside a MultiEffect, multiEffectList makes one child per lens effect followed by one child per
 * frame. multiEffectSetupWithParent loads the frame textures and must run before any draw.
 * multiEffectSelected stores each pick in the static currentEffectNo or currentFrameNo, which any
 * instance with a negative own index falls back to. In draw, buildLens places each lens using the
 * zoom that rotateBy changes and the point that tapAtPoint sets.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.Texture;
import com.jalletor.megaphoto.texture.TextureFile;

public class GlassesEffect extends StandardEffect {

	/**
	 * Anchor point of the glasses in world coordinates; draw places lens 0's centre at this point.
	 */
	CGPoint framesCenter;
	/**
	 * Own frame and lens effect indices; -1 means follow the shared static selection instead.
	 */
	int framesNo, effectNo;
	float zoom;
	GlassesLensEffect[] lensEffects;
	
	/**
	 * Shared by every instance and indexed by frame number in draw, so it must hold as many
	 * entries as there are frame children.
	 */
	static Texture[] frameTextures;
	/**
	 * Current selections shared by all instances, starting at 0 to match
	 * multiEffectSetupWithParent.
	 */
	static int currentEffectNo, currentFrameNo;

	/**
	 * Returns a new array of new instances on each call. The position in this list is the effect's
	 * index, which effectNo, currentEffectNo and the MultiEffect child positions all refer to, so
	 * inserting an entry shifts every later index.
	 */
	static GlassesLensEffect[] buildLensEffects() {
		return new GlassesLensEffect[] {
				new StaticGlassesLensEffect(),
				new ColorGlassesLensEffect(new float[]{0, 0, 0, 0.5f}),
				new CirclesGlassesLensEffect(),
				new ColorGlassesLensEffect(new float[]{0, 0, 1, 0.5f}),
				new SpiralGlassesLensEffect(),
				new MagnifyGlassesLensEffect(0.4f, 0.4f),
				new MagnifyGlassesLensEffect(2f, 2f),
				new MagnifyGlassesLensEffect(1f, -1f),
				new MagnifyGlassesLensEffect(-1f, 1f),
				new MagnifyGlassesLensEffect(2f, -2f),
				
				new ReverseOneLensEffect(),
				new BallGlassesLensEffect(),
				new ColorGlassesLensEffect(new float[]{1, 1, 0, 0.25f}),
				new ColorGlassesLensEffect(new float[]{0.6f, 0, 0.9f, 0.25f}),
				new ColorGlassesLensEffect(new float[]{1, 0, 0, 0.25f}),
				new ThreeDGlassesLensEffect(),
				
				new SimpleTextureGlassesLensEffect(12),
				new SimpleTextureGlassesLensEffect(5),
				new SimpleTextureGlassesLensEffect(10),
				new SimpleTextureGlassesLensEffect(7),
				
				new SimpleTextureGlassesLensEffect(0),
				new SimpleTextureGlassesLensEffect(3),
				new SimpleTextureGlassesLensEffect(4),
				new SimpleTextureGlassesLensEffect(14),
				new SimpleTextureGlassesLensEffect(11),
				new SimpleTextureGlassesLensEffect(8),
				new SimpleTextureGlassesLensEffect(6),
				
				new SimpleTextureGlassesLensEffect(21),
				new SimpleTextureGlassesLensEffect(22),
				
				new SimpleTextureGlassesLensEffect(1),
				new SimpleTextureGlassesLensEffect(2),
				new SimpleTextureGlassesLensEffect(9),
				new SimpleTextureGlassesLensEffect(13),
				
				new SimpleTextureGlassesLensEffect(15),
				new SimpleTextureGlassesLensEffect(16),
				new SimpleTextureGlassesLensEffect(17),
				new SimpleTextureGlassesLensEffect(18),
				new SimpleTextureGlassesLensEffect(19),
				new SimpleTextureGlassesLensEffect(20),
				new SimpleTextureGlassesLensEffect(23),
				new SimpleTextureGlassesLensEffect(24),
				new SimpleTextureGlassesLensEffect(25),
				new SimpleTextureGlassesLensEffect(26),
				new SimpleTextureGlassesLensEffect(27),
				new SimpleTextureGlassesLensEffect(28),
				new SimpleTextureGlassesLensEffect(29),
				
				new RenderTextureGlassesLensEffect("StrobeEffect", 0),
				new RenderTextureGlassesLensEffect("SphereEffect", 0, true),
				new RenderTextureGlassesLensEffect("TunnelEffect", 0, true),
				new RenderTextureGlassesLensEffect("ColorMapEffectGrayGroup", 0),
				new RenderTextureGlassesLensEffect("ColorMapEffectGrayGroup", 2),
				new RenderTextureGlassesLensEffect("ColorMapEffectGrayGroup", 4),
				new RenderTextureGlassesLensEffect("ColorMapEffectGrayGroup", 10),
				new RenderTextureGlassesLensEffect("ColorMapEffectGrayGroup", 11),
				new RenderTextureGlassesLensEffect("ColorMapEffectGrayGroup", 12),
				new RenderTextureGlassesLensEffect("ColorMapEffectGrayGroup", 14),
				new RenderTextureGlassesLensEffect("ColorMapEffectGrayGroup", 24),
				new RenderTextureGlassesLensEffect("ThermalEffect", 1),
				new RenderTextureGlassesLensEffect("ThermalEffect", 2),
				new RenderTextureGlassesLensEffect("ThermalEffect", 3),
				new RenderTextureGlassesLensEffect("ThermalEffect", 4),
				new RenderTextureGlassesLensEffect("ThermalEffect", 5),
				new RenderTextureGlassesLensEffect("ThermalEffect", 6),
				new RenderTextureGlassesLensEffect("HueShiftEffect", 0),
				new RenderTextureGlassesLensEffect("SketchEffect", 0),
				new RenderTextureGlassesLensEffect("TVEffect", 0),
				new RenderTextureGlassesLensEffect("SandinRainbowEffect", 0),
				new RenderTextureGlassesLensEffect("SandinRainbowEffect", 1),
				new RenderTextureGlassesLensEffect("SandinRainbowEffect", 3),
				new RenderTextureGlassesLensEffect("WavyEffect", 0),
				new RenderTextureGlassesLensEffect("WavyEffect", 7),
	    };
	}

	/**
	 * Children 0 to n-1 are lens effects with framesNo -1, and children n to n+19 are frames with
	 * effectNo -1; for example, frame 3 is child n+3. The 20 must agree with the size of
	 * frameTextures.
	 */
	public static StandardEffect[] multiEffectList() {
		int i;
		int n = buildLensEffects().length; 
		int frameCount = 20;
		StandardEffect[] defaultEffects = new StandardEffect[n+frameCount];
		for (i = 0; i != n; i++) {
			GlassesEffect m = new GlassesEffect();
			m.effectNo = i;
			m.framesNo = -1;
			defaultEffects[i] = m;
		}

		for (i = 0; i != frameCount; i++) {
			GlassesEffect m = new GlassesEffect();
			m.framesNo = i;
			m.effectNo = -1;
			defaultEffects[n+i] = m;
		}
		return defaultEffects;
	}

	/**
	 * A negative framesNo marks a lens effect child. The previously selected child is unhidden
	 * (lens effects come first, so its index equals currentEffectNo), the new index goes into the
	 * static and into the parent's shown effect, and the picked child is hidden. Frames work the
	 * same way, with their child index offset by the lens effect count. The method always returns
	 * false.
	 */
	public static boolean multiEffectSelected(StandardEffect child, int child_i, MultiEffect  multi) {
		GlassesEffect picked = (GlassesEffect) child;
		GlassesEffect current = (GlassesEffect) multi.currentEffect;
		if (picked.framesNo < 0) {
			multi.setHidden(currentEffectNo, false);
			currentEffectNo = picked.effectNo;
			current.effectNo = currentEffectNo;
			multi.setHidden(child_i, true);
		} else {
			multi.setHidden(buildLensEffects().length + currentFrameNo, false);
			currentFrameNo = picked.framesNo;
			current.framesNo = currentFrameNo;
			multi.setHidden(child_i, true);
		}
		return false;
	}

	/**
	 * The shown effect starts on lens effect 0 and frame 0, matching the static defaults, so child
	 * 0 and child n (frame 0) are hidden from the start.
	 */
	public static void multiEffectSetupWithParent(MultiEffect me) {
		GlassesEffect eff = new GlassesEffect();
		me.currentEffect = eff;
		eff.framesNo = 0;
		eff.effectNo = 0;
		me.allChildrenGetTouches = false;

		// Loads frame1.png to frame20.png into indices 0 to 19.
		frameTextures = new Texture[20];
		for (int i = 0; i != frameTextures.length; i++)
			frameTextures[i] = TextureFile
			.cachedTextureFile("frame" + (i + 1) + ".png");

		me.setHidden(0, true);
		me.setHidden(buildLensEffects().length, true);
	}

	// scale a polygon point into the frame and compute its texture coordinate within the polygon bounds
	private static void fillPolyVertex(float[] lensVertices, float[] tcoords, int i, float x, float y, 
			float frameWidth, float frameHeight, float centerX, float centerY, 
			float texPolyX, float texPolyYBottom, float texPolyWidth, float texPolyHeight) {
		lensVertices[2*i] = x*frameWidth + centerX;
		lensVertices[2*i+1] = -y*frameHeight + centerY; // reverse Y coordinate to flip image
		// Texture coordinates are normalised into the polygon's bounding box, with y measured down
		// from its far edge: with texPolyY 0.1 and height 0.4, texPolyYBottom is 0.5, so y 0.1
		// gives 1 and y 0.5 gives 0.
		tcoords[2*i] = (x-texPolyX)/texPolyWidth;
		tcoords[2*i+1] = (texPolyYBottom-y)/texPolyHeight;
	}

	/**
	 * Reads the lens polygon for this frame, whose first point is the lens centre and whose rest
	 * are the rim points. Its bounds are x, y, width and height in the same frame-relative units,
	 * and both are scaled by the frame half-sizes and offset by the frame centre.
	 */
	private GlassesLensEffect.Lens buildLens(int lensNo, int frameNo, float frameWidth, float frameHeight, float centerX, float centerY) {
		GlassesLensEffect.Lens l = new GlassesLensEffect.Lens();
		l.lensNo = lensNo;
		// Each lens takes its own copy of the current mvpMatrix.
		Mat4f.Copy(l.matrix, mvpMatrix);

		float[] polyVertices = LensPolygons.vertices[frameNo][lensNo];
		float[] polyXYsize = LensPolygons.bounds[frameNo][lensNo];
		// One extra vertex slot lets the triangle fan close back onto its first rim point.
		float[] lensVertices = new float[2*(polyVertices.length/2+1)];
		float[] lensTcoords = new float[lensVertices.length];
		int i;
		int vertexCount = polyVertices.length/2;
		float texPolyX = polyXYsize[0];
		float texPolyY = polyXYsize[1];
		float texPolyWidth = polyXYsize[2];
		float texPolyHeight = polyXYsize[3];
		fillPolyVertex(lensVertices, lensTcoords, 0, polyVertices[0], polyVertices[1],
				frameWidth, frameHeight, centerX, centerY, texPolyX, texPolyY+texPolyHeight, texPolyWidth, texPolyHeight);
		for (i = 0; i != vertexCount-1; i++)
			fillPolyVertex(lensVertices, lensTcoords, i+1,	polyVertices[2*i+2], polyVertices[2*i+3], 
					frameWidth, frameHeight, centerX, centerY, texPolyX, texPolyY+texPolyHeight, texPolyWidth, texPolyHeight);
		// Vertex 0 is the fan centre, so the closing slot repeats vertex 1. With 5 polygon points,
		// slot 5 copies slot 1 and the fan draws 6 vertices.
		lensVertices[2*vertexCount] = lensVertices[2];			
		lensVertices[2*vertexCount+1] = lensVertices[3];			
		lensTcoords[2*vertexCount] = lensTcoords[2];			
		lensTcoords[2*vertexCount+1] = lensTcoords[3];			
		l.vertices = lensVertices;
		l.localTcoords = lensTcoords;
		l.vertexCount = vertexCount+1;
		
		// compute lensRect
		float left   = centerX + frameWidth  * texPolyX;
		// Because y is flipped, the polygon's far edge in data units (texPolyY plus height)
		// becomes the rectangle's bottom in world space.
		float bottom = centerY - frameHeight * (texPolyY+texPolyHeight);
		float lensRectWidth  = frameWidth  * texPolyWidth;
		float lensRectHeight = frameHeight * texPolyHeight;
		l.lensRect = CGRect.Make(left, bottom, lensRectWidth, lensRectHeight);
		
		// compute textureRect
		float textureLeft   = 0.5f + left  /(2*maxX);
		// Maps world x in -maxX..maxX and y in -maxY..maxY to 0..1 texture space; with maxX 1, a
		// left edge of -0.5 becomes 0.25.
		float textureBottom = 0.5f + bottom/(2*maxY);
		float textureWidth  = lensRectWidth /(2*maxX);  
		float textureHeight = lensRectHeight/(2*maxY);
		l.textureRect = CGRect.Make(textureLeft, textureBottom, textureWidth, textureHeight);
		
		// compute center
		float centerPointX = centerX + frameWidth  * polyVertices[0];
		// The centre is the polygon's first point, placed with the same y flip as the fan
		// vertices.
		float centerPointY = centerY - frameHeight * polyVertices[1];
		l.center = CGPoint.Make(centerPointX, centerPointY);

		// compute textureCenter
		float textureCenterX = 0.5f + centerPointX/(2*maxX);
		float textureCenterY = 0.5f + centerPointY/(2*maxY);
		l.textureCenter = CGPoint.Make(textureCenterX, textureCenterY);

		// compute frameRect
		l.frameRect = CGRect.Make(centerX-frameWidth, centerY-frameHeight, 2*frameWidth, 2*frameHeight);
		
		return l;
	}
	
	/**
	 * Views wider than 100 keep the inherited projection. Narrower ones get an orthographic box
	 * reaching zoom to each side of framesCenter, with its height scaled by maxY/maxX: zoom 0.8
	 * and a ratio of 1.5 give x in centre±0.8 and y in centre±1.2.
	 */
	void loadMvpMatrix() {
		if (size.width > 100)
			super.loadMvpMatrix();
		else {
			float r = maxY/maxX;
			// fix offsets/aspect ratio
			Mat4f.LoadOrtho(framesCenter.x-zoom, framesCenter.x+zoom, framesCenter.y-zoom*r, framesCenter.y+zoom*r, -1, 1, mvpMatrix);
			flipYMatrix();
		}
	}
	
	/**
	 * The r argument is ignored. amt scales zoom exponentially, so opposite amounts cancel and amt
	 * ln 2 doubles it, and the result is clamped to 0.5..10.
	 */
	void rotateBy(float r, float amt) {
		zoom *= (float) Math.exp(amt);
		if (zoom < .5)
			zoom = .5f;
		if (zoom > 10)
			zoom = 10;
	}

	void setup() {
		super.setup();
		zoom = 0.8f;
		framesCenter = CGPoint.Make(0f, 0.36f);
		// Each instance gets its own lens effect objects.
		lensEffects = buildLensEffects();
	}

	@Override
	void draw() {
		int frameNo, effNo;
		// A negative own index means this instance shows the shared selection.
		frameNo = (framesNo) < 0 ? currentFrameNo : framesNo;
		effNo = (effectNo < 0) ? currentEffectNo : effectNo;
		
		float frameAspectRatio = LensPolygons.frameAspect[frameNo];
		Texture frameTexture = frameTextures[frameNo];

		// The source image is drawn first, so while the frame texture is still loading only that
		// image appears.
		super.draw();

		if (!frameTexture.loaded())
			return;

		float frameWidth = zoom;
		float frameHeight = zoom*frameAspectRatio;

		// Adding lens 0's scaled centre y here cancels the subtraction in buildLens, so that
		// lens's centre lands exactly at framesCenter.y.
		float framePixelTop = LensPolygons.vertices[frameNo][0][1]*frameHeight;
		float frameYCenter = framesCenter.y+framePixelTop;
		float frameXCenter = framesCenter.x;

		loadAttribsForShader(shader, false);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		float frameVertices[] = new float[8];
		float frameTcoords[] = { 0, 0,   0, 1, 1, 0,  1, 1f, };
		// The strip runs top-left, bottom-left, top-right, bottom-right, paired with texture v 0
		// at the top.
		frameVertices[6] = frameVertices[4] = frameXCenter+frameWidth;
		frameVertices[2] = frameVertices[0] = frameXCenter-frameWidth;
		frameVertices[1] = frameVertices[5] = frameYCenter+frameHeight;
		frameVertices[7] = frameVertices[3] = frameYCenter-frameHeight;

		// glasses must be set before drawLens, because loadAttribsForLens reads the source through
		// it; setup runs again on every draw.
		GlassesLensEffect le = lensEffects[effNo];
		le.setup();
		le.glasses = this;
		
		// Lenses are drawn before the frame, so the alpha-blended frame covers the lens edges.
		for (int lensNo = 0; lensNo != 2; lensNo++)
			le.drawLens(buildLens(lensNo, frameNo, frameWidth, frameHeight, frameXCenter, frameYCenter));

		// The base shader is reloaded because lens drawing switches programs. The frame uses
		// texture unit 1 and is unbound afterwards.
		loadAttribsForShader(shader, false);
		GLES20.glUniform1i(shader.uniformWithName("s_texture"), 1);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture.getName());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
		loadPositionAndTcoord(frameVertices, frameTcoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/**
	 * Only x is clamped, keeping zoom worth of frame on each side inside -maxX..maxX: with maxX 1
	 * and zoom 0.8, a tap at 0.5 becomes 0.2. The passed point itself is modified and then kept as
	 * framesCenter.
	 */
	@Override
	void tapAtPoint(CGPoint pt) {
		// prevent tap from causing out of screen position
		if (pt.x-zoom < -maxX)
			pt.x = -maxX+zoom;
		if (pt.x+zoom > maxX)
			pt.x = maxX-zoom;
		framesCenter = pt;
	}
}
