/*
 * Draws a scrolling wall of picture-textured stars, circles or polygons, laid out on a square grid
 * and viewed in perspective through a camera tilted 45 degrees about x. Each draw call advances
 * the grid offset by the drag velocity and wraps it to one cell. It skips cells whose corners all
 * project off screen, and hands each remaining shape to a ShapeRenderer. The renderer passes
 * triangle batches back to flushBlock for upload and drawing. The tilt and perspective come from
 * loadMvpMatrix, and pointIsVisible uses whatever mvpMatrix holds at the time.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

class MultiWall3Effect extends StandardEffect implements ShapeRendererFlushBlock {

    final int PANEL_COUNT = 100;

    // type: low 2 bits pick the shape (1 = star, 2 = circle, otherwise polygon,
    // with 0 also keeping the picture's aspect ratio), 0x10 rotates stars and
    // polygons over time, 0x20 selects shift mode 2, and type/64 % 4 + 3 is the
    // polygon's number of sides.
    MultiWall3Effect(int ty) {
	type = ty;
    }

    /**
     * Seventeen variants. In polygon codes the top two bits set the side count: 0x03 gives 3
     * sides, 0x43 gives 4 and 0xc3 gives 3+3 = 6.
     */
    public static StandardEffect[] multiEffectList() {
	return new StandardEffect[] {
	    new MultiWall3Effect(0x11),
	    new MultiWall3Effect(0x31),
	    new MultiWall3Effect(0x01),
	    new MultiWall3Effect(0x02),
	    new MultiWall3Effect(0x22),
	    new MultiWall3Effect(0x03),
	    new MultiWall3Effect(0x43),
	    new MultiWall3Effect(0x83),
	    new MultiWall3Effect(0xc3),
	    new MultiWall3Effect(0x13),
	    new MultiWall3Effect(0x53),
	    new MultiWall3Effect(0x93),
	    new MultiWall3Effect(0xd3),
	    new MultiWall3Effect(0x33),
	    new MultiWall3Effect(0x73),
	    new MultiWall3Effect(0xb3),
	    new MultiWall3Effect(0xf3),
	};
    }
    
    Background defaultBackground() {
	return Background.backgroundByClassName("Space3DBackground");
    }
    
    /**
     * The release velocity is kept and applied every frame in draw, so the wall keeps sliding
     * after a drag.
     */
    void dragDone(float vx, float vy) {
	this.vx = vx;
	this.vy = vy;
    }
    
    void draw() {
	loadAttribs();
	ShapeRenderer v = new ShapeRenderer(3);
	v.setBlock(this);

	float tc[] = new float[8];
	
	if (!fullScreen)
	    zoom = 4;

	// Panel centres sit 2w apart. Taking the offset modulo 2w keeps it within one cell, and since
	// the grid repeats every 2w, the wrap doesn't show.
	float w = 1/zoom;
	x += vx*dt;
	x = fmodf(x, 2*w);
	y += vy*dt;
	y = fmodf(y, 2*w);

	// These count the cells needed to cover the view at the current zoom, plus one spare; for
	// example zoom 4 and maxX 1.5 give ceil(3)+1 = 4. The loops run wider than that, and cells out
	// of view are dropped by the visibility test.
	int panelsX = (int) Math.ceil(zoom*maxX/2)+1;
	int panelsY = (int) Math.ceil(zoom*maxY/2)+1;

	for (int i = -panelsX*2; i <= panelsX*2; i++)
	    for (int j = -panelsY; j <= panelsY*2; j++) {
		CGPoint pt = CGPoint.Make(i*2*w+x, j*2*w+y);

		if (!(pointIsVisible(pt.x+w, pt.y+w) || pointIsVisible(pt.x-w, pt.y+w) ||
		      pointIsVisible(pt.x+w, pt.y-w) || pointIsVisible(pt.x-w, pt.y-w)))
		    continue;
		float ratio;
		int ty = type;
		// Only shape code 0 keeps the picture's aspect ratio; the other shapes map a square
		// region.
		boolean scaling = (ty % 4) == 0;
		if (scaling)
		    ratio = size.height/size.width;
		else
		    ratio = 1;
		getTextureCoords(tc, ratio, -1);
		int shiftBit;
		switch (ty % 4) {
		case 1: // star
		    shiftBit = (ty & 0x20) > 0 ? 2 : 0;
		    v.drawStar(pt, w, 1, (ty & 0x10) > 0 ? t : 0, shiftBit, tc, 0);
		    break;
		case 2: // circle
		    shiftBit = (ty & 0x20) > 0 ? 2 : 0;
		    // Unlike stars and polygons, circles rotate only when shift mode 0x20 is set.
		    v.drawCircle(pt, w, 1, shiftBit != 0 ? t : 0, shiftBit, tc, 0);
		    break;
		default:
		    float r = (ty & 0x10) > 0 ? t : 0;
		    shiftBit = (ty & 0x20) > 0 ? 2 : 0;
		    int side = ty/64;
		    v.drawPolygon(pt, w, 1, r, shiftBit, tc, 0, side % 4 + 3);
		    break;
		}
	    }

	v.finish();
    }

    /**
     * Draws triangleCount*3 vertices as triangles. posDimension must be 3 before the load, because the
     * positions are xyz.
     */
    public void flushBlock(int triangleCount, float[] vertices, float tcoords[]) {
	posDimension = 3;
	loadPositionAndTcoord(vertices, tcoords);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0,  triangleCount*3);
    }

    void loadMvpMatrix() {
	// A portrait screen puts the eye at -4.5 instead of -3.5, so more of the wall fits.
	boolean rotate = fullSize.height > fullSize.width;
	float zEye = eyePositionForPortrait(rotate);
	Mat4f.LoadPerspective((float) Math.PI/4, maxX/maxY, 1, 10, mvpMatrix);
	Mat4f.MultTranslationInPlace(mvpMatrix, 0, 0, zEye);
	Mat4f.MultXRotationInPlace(mvpMatrix, -(float) Math.PI/4);
	flipYMatrix();
    }

    /**
     * Projects (x, y, 0) with the column-major matrix, so the z column drops out. It is visible
     * when both normalized coordinates fall in [-1, 1].
     */
    boolean pointIsVisible(float x, float y) {
	float nx = mvpMatrix[0]*x + mvpMatrix[4]*y + mvpMatrix[12];
	float ny = mvpMatrix[1]*x + mvpMatrix[5]*y + mvpMatrix[13];
	float nw = mvpMatrix[3]*x + mvpMatrix[7]*y + mvpMatrix[15];
	x = nx/nw;
	y = ny/nw;
	return !(x < -1 || x > 1 || y < -1 || y > 1);
    }

    void rotateBy(float r, float amount) {
	// A pinch scales the zoom exponentially, so amount = 0.1 multiplies it by about 0.905. The
	// zoom is kept within 2..25.
	zoom *= (float) Math.exp(-amount);
	if (zoom < 2)
	    zoom = 2;
	if (zoom > 25)
	    zoom = 25;
    }

    /**
     * Starts at zoom 4 with x decreasing by 0.5 per unit of dt.
     */
    void setup() {
	super.setup();
	zoom = 4;
	vx = -.5f;
	vy = -0;
    }

    /**
     * A tap moves the offset to the tap point and stops the drift.
     */
    void tapAtPoint(CGPoint tap) {
	x = tap.x;
	y = tap.y;
	vx = vy = 0;
    }

    float eyePositionForPortrait(boolean rotatedPortrait) {
	if (!rotatedPortrait)
	    return  -3.5f;
	else
	    // zoom out a bit more for portrait
	    return -4.5f;
    }

    int type;
    /**
     * x and y are the grid offset, and zoom sets the cell pitch, since w = 1/zoom.
     */
    float x, y, zoom;
    float vx, vy;
    boolean needInterFrames() { return true; }
    

}
