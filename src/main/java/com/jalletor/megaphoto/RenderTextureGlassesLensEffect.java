/*
 * Looks up another effect by class name, or the effect at effectIndex inside a MultiEffect,
 * renders it into a scratch render texture, and lets the lens shader sample that texture on unit
 * 2. The texture is rendered when lens 0 is drawn, reused for lens 1 and released after lens 1, so
 * lenses must be drawn in the order 0 then 1. A failed lookup or missing texture leaves the lens
 * undrawn.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RenderTexture;

// Render the effect onto an offscreen texture, and use that texture as a base texture for the masks.
public class RenderTextureGlassesLensEffect extends GlassesLensEffect {
	private final String effectClassName;
	private final int effectIndex; // if applicable, which effect in an array of effects to use
	private final boolean renderToLensSize; // if true, render to size of lens. if false, render to size of effect
	
	/**
	 * Cached after the first successful lookup; while it is null, the lookup is retried on every
	 * draw.
	 */
	private StandardEffect effect;
	private RenderTexture cachedTexture;
	
	RenderTextureGlassesLensEffect(String wclassName, int windex, boolean renderToLens) {
		effectClassName = wclassName;
		effectIndex = windex;
		renderToLensSize = renderToLens;
	}
	
	RenderTextureGlassesLensEffect(String wclassName, int windex) {
		this(wclassName, windex, false);
	}
	
	RenderTextureGlassesLensEffect(String wclassName) {
		this(wclassName, 0);
	}
	
	/**
	 * Returns null when no effect has the class name, or when effectIndex is past the end of a
	 * MultiEffect's list.
	 */
	private StandardEffect findEffect() {
		StandardEffect p;
		
		p = StandardEffect.effectByClassName(effectClassName);
		if (p == null) {
			return null;
		}
		if (p instanceof MultiEffect) {
			MultiEffect me = ((MultiEffect) p);
			if (effectIndex < me.effects.size())
				return me.effects.get(effectIndex);
			return null;
		}
		return p;
	}
	
	private RenderTexture renderEffect(Lens lens) {
		if (effect == null)
			return null;
		CGSize size;
		
		if (renderToLensSize) {
			CGSize lensSize = lens.textureRect.size;
			// The lens rect is scaled by the glasses size, so 0.3x0.2 of 1000x800 gives 300x160;
			// each side is clamped to at least 1.
			size = new CGSize(lensSize.width*glasses.size.width, lensSize.height*glasses.size.height);
			size.width = Math.max(1, size.width);
			size.height = Math.max(1, size.height);
		} else
			size = glasses.size;
		RenderTexture tex = RenderTexture.getScratchRenderTexture(size, 
					4, false);
		tex.saveAndBind();
		
		// Clearing to transparent leaves any area the effect does not draw see-through.
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		
		// The effect's sizes are overwritten so that it draws to fill the scratch texture.
		effect.stableSize = effect.size = size;
		effect.fullSize = glasses.fullSize;
		effect.scaleFactor = glasses.scaleFactor;

		effect.draw();
		
		tex.restore();
		return tex;
	}
	
	@Override
	void drawLens(Lens lens) {
		if (effect == null)
			effect = findEffect();
		if (lens.lensNo == 0)
			cachedTexture = renderEffect(lens);
		
		if (cachedTexture != null)
			super.drawLens(lens);
		
		if (lens.lensNo == 1) {
			// Released after the second lens, and the field is cleared so that the next frame
			// renders afresh.
			if (cachedTexture != null)
				RenderTexture.releaseScratchRenderTexture(cachedTexture);
			cachedTexture = null;
		}
	}
	
	@Override
	void loadAttribsForLens(Lens lens) {
		super.loadAttribsForLens(lens, false);
		GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
		float[] tematrix = new float[9];
		
		Mat3f.LoadIdentity(tematrix);
		
		// In the column-major 3x3 matrix, indices 0 and 4 scale and indices 6 and 7 translate; at
		// full-effect size this selects the lens's area, so origin (0.1,0.2) with size (0.3,0.4)
		// maps u to 0.3u+0.1. At lens size the identity maps the whole texture onto the lens.
		if (!renderToLensSize) {
			CGRect r = lens.textureRect;
			tematrix[0] = r.size.width;
			tematrix[4] = r.size.height;
			tematrix[6] = r.origin.x;
			tematrix[7] = r.origin.y;
		}
		
		GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, tematrix, 0);
		GLES20.glUniform1i(shader.uniformWithName("s_texture"), 2);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		// cachedTexture is non-null here because drawLens calls super.drawLens only when a texture
		// exists.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cachedTexture.getName());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	}
	
	@Override
	void setup() {
		if (wasSetup)
			return;
		super.setup();
		shader = textureShader();
	}
}
