/*
 * Configures a picture effect from one 791x1024 artwork, with two variants that differ only in
 * their mask texture: type 0 uses the face mask and any other value the mouth mask.
 * multiEffectList returns one of each.
 */
package com.jalletor.megaphoto;

import com.jalletor.megaphoto.texture.TextureFile;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

public class RosieEffect extends PictureEffect {
	
	int type;
	
	static public StandardEffect[] multiEffectList() {
		return new StandardEffect[] { new RosieEffect(0), new RosieEffect(1) };
	}
	
	void setup() {
		super.setup();
		
		// The hole, face and centre values are pixel positions in the 791x1024 artwork.
		origWidth  = 791;
		origHeight = 1024;
		holes[0].holeRect = CGRect.Make(90, 222, 260, 284);
		holes[0].faceRect = CGRect.Make(67,  71, 324, 576);
		color[0] = 0.24411765f;
		color[1] = 0.19313726f;
		color[2] = 0.15686275f;
		centerX = origWidth/2;
		centerY = 340;
		portraitScale = .90f;
		
		if (type == 0)
			texture = TextureFile.cachedTextureFile("rosie-face-alpha.jpg");
		else
			texture = TextureFile.cachedTextureFile("rosie-mouth-alpha.jpg");
		baseTexture = ThumbnailTexture.textureWithThumbnailFile("rosie-thumb.jpg", "rosie.jpg");
	}
	
	RosieEffect(int atype) {
		type = atype;
	}
	
	RosieEffect() { this(0); }
}
