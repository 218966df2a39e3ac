/*
 * Paints each lens with black and white spiral bands. The fragment shader picks a colour by
 * whether angle + radius*rmult + offset, taken mod 2π, falls in the first half. The two lenses get
 * opposite signs, so they mirror and spin in opposite directions.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class SpiralGlassesLensEffect extends GlassesLensEffect {

    void loadAttribsForLens(Lens l) {
	super.loadAttribsForLens(l);
	int n = l.lensNo == 0 ? 1 : -1;
	// The expression parses as ((t*4.5) % π) * 2, so the phase cycles through 0..2π.
	GLES20.glUniform1f(shader.uniformWithName("offset"), 
		-n*(glasses.t*4.5f % (3.1415927f)*2));
	GLES20.glUniform2f(shader.uniformWithName("center"), l.center.x, l.center.y);
	GLES20.glUniform1f(shader.uniformWithName("rmult"), n*75);
    }

    void setup() {
	if (wasSetup)
	    return;
	super.setup();
	shader = Shader.createShader("GlassesLensPlainColor", "GlassesLensSpiral",
		"\nattribute vec4 position;\nuniform mat4 matrix;\n\nvarying vec4 positionVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    positionVarying = position;\n}\n\n",
		"\nuniform mediump vec4 color;\nuniform mediump vec2 center;\nuniform mediump float offset;\nuniform mediump float rmult;\nvarying mediump vec4 positionVarying;\n\nmediump float div2 = 3.14159 / .5;\nmediump float div1 = 3.14159 / 1.;\n\nvoid main()\n{\n    mediump vec2 pos = positionVarying.xy - center;\n    mediump float r = length(pos);\n    mediump float ang = atan(pos.y, pos.x) + r*rmult + offset;\n    gl_FragColor = (mod(ang, div2) < div1) ? vec4(0., 0., 0., 1.) : vec4(1., 1., 1., 1.);\n}\n\n");
    }
    
}
