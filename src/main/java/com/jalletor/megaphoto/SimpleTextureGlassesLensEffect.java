/*
 * Fills each glasses lens with a cropped, mirrored region of one fixed photo. The constructor
 * picks a FileInfo row by index, setup loads the texture shader and the cached image once, and
 * drawLens does nothing until that image has loaded. setup must therefore run before drawLens,
 * because texture stays null until then. For each lens, loadAttribsForLens builds a 3x3 texture
 * matrix that maps the lens rectangle onto the photo's window area and binds the image to texture
 * unit 2.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.Texture;
import com.jalletor.megaphoto.texture.TextureFile;

public class SimpleTextureGlassesLensEffect extends GlassesLensEffect {
    
    /**
     * Pixel geometry of one photo: its full size, the horizontal window to use (left edge and
     * width), the row the lens is centred on, and whether the two lenses swap sides.
     */
    private static class FileInfo {
	final String fname;
	final int fullWidth, fullHeight, centerY, windowLeft, windowWidth;
	final boolean flipX;
	FileInfo(String s, int fw, int fh, int winw, int left, int cy, boolean f) {
	    fname = s;
	    fullWidth = fw;
	    fullHeight = fh;
	    windowWidth = winw;
	    windowLeft = left;
	    centerY = cy;
	    flipX = f;
	}
    };
    
    private final static FileInfo FILES[] = {
	new FileInfo("bachmann.jpg", 273, 237, 148, 74, 120, false),
	new FileInfo("bugeye.jpg", 198, 226, 105, 50, 116, false),
	new FileInfo("eyesocket.jpg", 738, 972, 738, 0, 453, true),
	new FileInfo("statue.jpg", 1000, 1410, 675, 179, 678, true),
	new FileInfo("cat.jpg", 1000, 1166, 800, 100, 556, true),
	new FileInfo("prettygreen.jpg", 1086, 1000, 1086, 0, 469, false),
	new FileInfo("tiger.jpg", 582, 735, 582, 0, 369, true),
	new FileInfo("rainboweye.jpg", 1055, 1000, 1055, 0, 500, true),
	new FileInfo("oldcross.jpg", 540, 642, 540, 0, 321, false),
	new FileInfo("bloodshot.jpg", 1000, 667, 1000, 0, 333, true),
	new FileInfo("purpledraw.jpg", 1100, 768, 1100, 0, 384, false),
	new FileInfo("reptile.jpg", 1100, 788, 1100, 0, 394, true),
	new FileInfo("prettyblue.jpg", 620, 620, 620, 0, 310, true),
	new FileInfo("weirdanimal.jpg", 858, 837, 858, 0, 418, true),
	new FileInfo("bluecross.jpg", 680, 740, 680, 0, 370, true),
	new FileInfo("eyeball.jpg", 1000, 873, 1000, 0, 436, true),
	new FileInfo("bigblue.jpg", 672, 776, 672, 0, 388, true),
	new FileInfo("crazyblood.jpg", 1000, 669, 703, 117, 334, true),
	new FileInfo("bluedraw.jpg", 1100, 768, 1100, 0, 384, false),
	new FileInfo("violetdraw.jpg", 1100, 759, 1100, 0, 379, false),
	new FileInfo("purpleanime.jpg", 1100, 900, 946, 128, 534, true),
	new FileInfo("blueanime.jpg", 819, 1000, 819, 0, 500, true),
	new FileInfo("greenanime.jpg", 819, 1000, 819, 0, 500, true),
	new FileInfo("drawneye1.jpg", 800, 800, 526, 82, 474, true),
	new FileInfo("drawneye2.jpg", 652, 696, 652, 0, 418, true),
	new FileInfo("drawneye3.jpg", 652, 808, 652, 0, 483, true),
	new FileInfo("drawneye4.jpg", 800, 800, 715, 34, 483, true),
	new FileInfo("drawneye5.jpg", 634, 696, 634, 0, 419, true),
	new FileInfo("drawneye6.jpg", 622, 768, 566, 0, 419, true),
	new FileInfo("drawneye7.jpg", 826, 900, 826, 0, 528, true)
    };

    private final FileInfo fi;
    private Texture texture;
    
    /**
     * idx must be a valid index into FILES, or the array access throws.
     */
    SimpleTextureGlassesLensEffect(int idx) {
	super();
	fi = FILES[idx];
    }

    void drawLens(Lens l) {
	if (!texture.loaded())
	    return;
	super.drawLens(l);
    }

    void loadAttribsForLens(Lens l) {
	super.loadAttribsForLens(l, false);

	GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);

	float m[] = new float[9];
	Mat3f.LoadIdentity(m);
	int lens = l.lensNo;
	if (fi.flipX)
	    lens = 1-lens;
	CGSize size = l.lensRect.size;

	// The horizontal scale fills the window width. The vertical span is twice the smaller distance
	// from centerY to the top or bottom edge, so the crop never leaves the image. For bachmann
	// with a 100x50 lens: sc=1.48, span=min(240,234)=234, sch=4.68, so sc stays 1.48.
	float sc = fi.windowWidth/size.width;
	float span = fi.centerY*2;
	span = Math.min(span, (fi.fullHeight-fi.centerY)*2);
	float sch = span/size.height;
	if (sch < sc)
	    sc = sch;
	float pgy = fi.centerY;
	// In the same example, ptop=120-25*1.48=83 and pbot=157, giving 74 photo rows centred on row
	// 120.
	final float ptop = pgy-size.height*.5f*sc;
	final float pbot = pgy+size.height*.5f*sc;
	final float pedge = lens == 0 ? fi.windowLeft : fi.windowLeft+fi.windowWidth;
	// With transpose false the array is column-major, so m[6] and m[7] are the translation. Lens 0
	// starts at the window's left edge; the other lens starts at the right edge and uses a negated
	// x scale, which mirrors it.
	m[6] = pedge/fi.fullWidth;
	m[7] = pbot /fi.fullHeight;
	final float texScaleX = (float) fi.windowWidth /fi.fullWidth;
	// Negative, so texture v runs upward from pbot to ptop.
	final float texScaleY = -(pbot-ptop)/fi.fullHeight;
	m[0] = texScaleX;
	m[4] = texScaleY;
	if (lens != 0)
	    m[0] = -texScaleX;

	GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, m, 0);

	// Sampler unit 2 must match the GL_TEXTURE2 activated below.
	GLES20.glUniform1i(shader.uniformWithName("s_texture"), 2);
	GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getName());
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, 
		GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, 
		GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }
    
    void setup() {
	if (wasSetup)
	    return;
	super.setup();
	shader = textureShader();
	texture = TextureFile.cachedTextureFile(fi.fname);
    }
}
