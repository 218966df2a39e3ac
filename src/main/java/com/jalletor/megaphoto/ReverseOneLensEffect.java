/*
 * Draws both lenses from the shared source texture, with lens 1 sampling a mirrored copy of lens
 * 0's area.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class ReverseOneLensEffect extends GlassesLensEffect {
	
	@Override
	void loadAttribsForLens(Lens lens) {
		super.loadAttribsForLens(lens);
		GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, glasses.textureBaseMatrix, 0);
		float[] tematrix = new float[9];
		
		Mat3f.LoadIdentity(tematrix);
		CGRect tr = lens.textureRect;
		// dir -1 negates both scales about the texture centre: with centre 0.5 and width 0.2, lens
		// 0 maps u to 0.2u+0.4 and lens 1 to -0.2u+0.6.
		float dir = lens.lensNo == 0 ? 1 : -1;
	    	float d[] = { tr.size.width, tr.size.height };
	    	CGPoint tc = lens.textureCenter;
	    	tematrix[6] = tc.x-.5f*d[0]*dir;
	    	tematrix[7] = tc.y-.5f*d[1]*dir;
    	 	tematrix[0] = d[0]*dir;
    	 	tematrix[4] = d[1]*dir;
		
		GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, tematrix, 0);
		GLES20.glUniform1i(shader.uniformWithName("s_texture"), glasses.sourceTextureUnit);
	}
	
	@Override
	void setup() {
		if (wasSetup)
			return;
		super.setup();
		shader = textureShader();
	}
}
