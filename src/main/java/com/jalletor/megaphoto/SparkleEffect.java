/*
 * Flashes white star-shaped sparkles on the brightest spots of the source image. createShader must
 * run before draw, because it allocates the sparkle slots and resets the scale. Each draw
 * refreshes at most one slot per frame: a slot restarts once 0.5 time units have passed since its
 * own start and 0.125 since any restart. The new position is the brightest of 20 samples.
 * tapAtPoint focuses the samples near the tap, and rotateBy sizes the flashes.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

class SparkleEffect extends StandardEffect {
    class sparkle {
	CGPoint pt;
	float start;
	sparkle() {
	    pt = CGPoint.Make(0, 0);
	}
    }
    
    float scale;
    CGPoint tapPoint;
    Shader plainShader;
    boolean tapping;
    sparkle sparkles[];
    float lastSparkle;
    
    final int SPARKLE_COUNT = 4;
    
    void createShader() {
	super.createShader();
	plainShader = Shader.plainColorShader();
	scale = 1;
	sparkles = new sparkle[SPARKLE_COUNT];
	int i;
	for (i = 0; i != SPARKLE_COUNT; i++)
	    sparkles[i] = new sparkle();
    }

    void draw() {
	super.draw();
	source();
	float tu = .5f, tv = .5f;
	if (tapping && tapPoint != null) {
	    tu = tapPoint.x/(maxX*2)+.5f;
	    tv = tapPoint.y/(maxY*2)+.5f;
	}
	int i;
	for (i = 0; i != SPARKLE_COUNT; i++) {
	    // Updating lastSparkle right after a restart makes this first test skip every later slot
	    // in the same frame.
	    if (t < lastSparkle+.125f ||
		    t < sparkles[i].start+.5f)
		continue;
	    lastSparkle = t;
	    sparkles[i].start = t;
	    int j;
	    float x = 0, y = 0;
	    float max = -1;
	    // find brightest from 20 random points
	    for (j = 0; j != 20; j++) {
		float xy[] = new float[3];
		xy[0] = randomFloat();
		xy[1] = randomFloat();
		xy[2] = 1;
		if (tapping) {
		    // When tapping, samples fall in a 0.2-wide square around the tap point in 0..1 texture
		    // space.
		    xy[0] = (xy[0]-.5f)*.2f+tu;
		    xy[1] = (xy[1]-.5f)*.2f+tv;
		}

		float dist = (float) Math.hypot(xy[0]-tu, xy[1]-tv);
		byte ar[] = readTextureRect(xy[0], xy[1], xy[0], xy[1]);
		// Summed RGB is weighted by 2-dist, so closer points win. A point at distance 0.5 scores
		// 1.5 times its brightness.
		float bright = ((ar[0]&0xff)+(ar[1]&0xff)+(ar[2]&0xff)) * (2-dist);
		if (bright > max) {
		    max = bright;
		    x = xy[0];
		    y = xy[1];
		}
	    }
	    // Maps texture coordinates 0..1 onto the view range -max..max.
	    sparkles[i].pt = CGPoint.Make(-maxX+maxX*2*x, -maxY+maxY*2*y);
	}
	loadAttribsForShader(plainShader);
	int color =	plainShader.attributeWithName("color");
	pfDisableVertexAttribArray(color);
	GLES20.glVertexAttrib3f(color, 1, 1, 1);
	for (i = 0; i != SPARKLE_COUNT; i++) {
	    sparkle s = sparkles[i];
	    float flashDur = .5f; // total time for flash
	    // 260 floats hold the centre plus 129 rim points. j runs up to 128 inclusive, so the fan
	    // closes on its first rim point.
	    float v[] = new float[128*2+4];
	    v[0] = s.pt.x;
	    v[1] = s.pt.y;
	    float mult = (t-s.start)/flashDur;
	    if (mult < 0 || mult > 1)
		continue;
	    // The size is largest at the start and end of the flash and zero halfway. For example, at
	    // 0.25 into the flash, mult is 0.5, which becomes 0.
	    mult = Math.abs(mult-.5f)/.5f;
	    mult *= .5f*scale;
	    for (int j = 0; j <= 128; j++) {
		float x = (float) Math.cos(j*(float)(Math.PI*2)/128);
		float y = (float) Math.sin(j*(float)(Math.PI*2)/128);
		// Raising cos and sin to the fifth power, keeping the sign, pinches the circle into a
		// four-pointed star.
		if (x < 0)	x = -(float) Math.pow(-x, 5);
		else		x =  (float) Math.pow(x, 5);
		if (y < 0)	y = -(float) Math.pow(-y, 5);
		else		y =  (float) Math.pow(y, 5);
		v[j*2+2] = v[0]+x*mult;
		v[j*2+3] = v[1]+y*mult;
	    }
	    loadPositionAndTcoord(v, null);
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, v.length/2);
	}
    }

    void returnToMenu() {
	tapping = false;
    }
    
    void rotateBy(float by, float scaleBy) {
	// Pinch scaling is exponential, so equal gestures multiply the scale; the result is clamped to
	// 0.01 to 400.
	scale *= (float) Math.exp(scaleBy);
	if (scale < .01f)
	    scale = .01f;
	if (scale > 400)
	    scale = 400;
    }
    
    void tapAtPoint(CGPoint p) {
	tapping = true;
	tapPoint = p;
    }

    void dragDone(float dx, float dy) {
	
    }
    
    boolean needInterFrames() { return true; }

}
