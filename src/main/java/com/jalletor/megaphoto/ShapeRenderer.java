package com.jalletor.megaphoto;

/**
 * Batches textured triangles into fixed 1000-float buffers and passes each full batch to the flush
 * block. setBlock must be called before anything is flushed.
 */
class ShapeRenderer {

    ShapeRendererFlushBlock block;
    int tptr, vptr;
    final int SR_FLOATCOUNT = 1000;
    float vertbuf[] = new float[SR_FLOATCOUNT];
    float tcoordbuf[] = new float[SR_FLOATCOUNT];
    int triangleSize;
    
    ShapeRenderer(int vertexSize) {
	// Stores floats per triangle. The draw methods write 9 floats per triangle (3 vertices of
	// x,y,z), so they expect vertexSize 3. Texture coordinates are always 6 per triangle.
	triangleSize = 3*vertexSize;
    }
    
    /**
     * Copies one triangle at a time, so a single call may span several flushes.
     */
    void addTriangles(float vbuf[], float tbuf[], int trianglecount) {
	int i;
	for (i = 0; i != trianglecount; i++) {
	    System.arraycopy(vbuf, i*triangleSize, vertbuf, vptr,triangleSize);
	    System.arraycopy(tbuf, i*6, tcoordbuf, tptr, 6);
	    vptr += triangleSize;
	    tptr += 6;
	    // Flush as soon as one more triangle would not fit. With triangleSize 9 that happens after
	    // 111 triangles (999 floats), when tcoordbuf holds 666 floats.
	    if (vptr + triangleSize > SR_FLOATCOUNT) {
		block.flushBlock(vptr/triangleSize, vertbuf, tcoordbuf);
		tptr = vptr = 0;
	    }
	}
    }
    
    /**
     * Emits the disk as 60 separate triangles, each made of the center, rim point i and rim point
     * i+1.
     */
    void drawCircle(CGPoint center, float radius, float aspectRatio, float angle,
	    int rotateMode, float texOffset[], float depth) {
	int i;
	float vdata[] = new float[60*9];
	float texData[] = new float[60*6];
	// Texture coordinates are centered on .5, and only texOffset[2] and texOffset[5] set their
	// reach.
	float texXScale = (texOffset[2]-.5f)*aspectRatio; /* aspect ratio/size of texture on screen */
	float texYScale = (texOffset[5]-.5f)*aspectRatio;
	float dx = 0, scz = 1, scw = 0;
	
	// In mode 2, x shrinks by cos(angle) and the rim moves in depth by sin(angle). In the other
	// modes the geometry stays flat and only the texture turns.
	if (rotateMode == 2) {  // regular rotation
	    scz = (float) Math.cos(angle);
	    scw = (float) Math.sin(angle);
	} else // rotate textures (irregular) -- this looks better when the view is facing
	    // away from us (looking up or down) because the aspect ratio of the texture
	    // is not affected
	    dx = angle;

	for (i = 0; i != 60; i++) {
	    float theta = i*(float)(Math.PI*2)/60;
	    float cosx = (float) Math.cos(theta);
	    float siny = (float) Math.sin(theta);
	    float cosx2 = (float) Math.cos(theta+dx);
	    float siny2 = (float) Math.sin(theta+dx);
	    float vx = center.x+radius*cosx*scz;
	    float vy = center.y+radius*siny;
	    float vz = depth-radius*cosx*scw;
	    
	    vdata[i*9]   = center.x;
	    vdata[i*9+1] = center.y;
	    vdata[i*9+2] = depth;
	    vdata[i*9+3] = vx;
	    vdata[i*9+4] = vy;
	    vdata[i*9+5] = vz;
	    // This rim point is also the third vertex of the previous triangle.
	    if (i > 0) {
		vdata[i*9-3] = vx;
		vdata[i*9-2] = vy;
		vdata[i*9-1] = vz;
	    }

	    texData[i*6]   = .5f;
	    texData[i*6+1] = .5f;
	    // v uses -sin, the opposite sense of y.
	    texData[i*6+2] = .5f + cosx2*texXScale;
	    texData[i*6+3] = .5f - siny2*texYScale;
	    if (i > 0) {
		texData[i*6-2] = .5f + cosx2*texXScale;
		texData[i*6-1] = .5f - siny2*texYScale;
	    }
	}

	// After the loop i is 60, so the last triangle wraps to the first rim point, closing the ring.
	vdata[i*9-3] = vdata[3];
	vdata[i*9-2] = vdata[4];
	vdata[i*9-1] = vdata[5];
	texData[i*6-2] = texData[2];
	texData[i*6-1] = texData[3];
	addTriangles(vdata, texData, 60);
    }
    
    /**
     * Uses the same layout as drawCircle with nsides triangles, but dx turns the corners as well
     * as the texture. nsides must be at least 1, because the closing step writes at i*9-3.
     */
    void drawPolygon(CGPoint center, float radius, float aspectRatio, float angle,
	    int rotateMode, float texOffset[], float depth, int nsides) {
	int i;
	float vdata[] = new float[9*nsides];
	float texData[] = new float[6*nsides];
	float texXScale = (texOffset[2]-.5f)*aspectRatio; /* aspect ratio/size of texture on screen */
	float texYScale = (texOffset[5]-.5f)*aspectRatio;
	float dx = 0, scz = 1, scw = 0;
	
	if (rotateMode == 2) {  // regular rotation
	    scz = (float) Math.cos(angle);
	    scw = (float) Math.sin(angle);
	} else // rotate textures (irregular) -- this looks better when the view is facing
	    // away from us (looking up or down) because the aspect ratio of the texture
	    // is not affected
	    dx = angle;

	for (i = 0; i != nsides; i++) {
	    double theta = i*(float)(Math.PI*2)/nsides+dx;
	    float cosx = (float) Math.cos(theta);
	    float siny = (float) Math.sin(theta);
	    float vx = center.x+radius*cosx*scz;
	    float vy = center.y+radius*siny;
	    float vz = depth-radius*cosx*scw;
	    
	    vdata[i*9]   = center.x;
	    vdata[i*9+1] = center.y;
	    vdata[i*9+2] = depth;
	    vdata[i*9+3] = vx;
	    vdata[i*9+4] = vy;
	    vdata[i*9+5] = vz;
	    if (i > 0) {
		vdata[i*9-3] = vx;
		vdata[i*9-2] = vy;
		vdata[i*9-1] = vz;
	    }

	    texData[i*6]   = .5f;
	    texData[i*6+1] = .5f;
	    texData[i*6+2] = .5f + cosx*texXScale;
	    texData[i*6+3] = .5f - siny*texYScale;
	    if (i > 0) {
		texData[i*6-2] = .5f + cosx*texXScale;
		texData[i*6-1] = .5f - siny*texYScale;
	    }
	}

	// Wraps the last triangle back to the first corner.
	vdata[i*9-3] = vdata[3];
	vdata[i*9-2] = vdata[4];
	vdata[i*9-1] = vdata[5];
	texData[i*6-2] = texData[2];
	texData[i*6-1] = texData[3];
	addTriangles(vdata, texData, nsides);
    }



    /**
     * Draws the star as 10 triangles. The angle starts at PI/2, so outer point 0 sits on the +y
     * axis.
     */
    void drawStar(CGPoint center, float radius, float aspectRatio, float angle,
	    int rotateMode, float texOffset[], float depth) {
	int i;
	float vdata[] = new float[9*10];
	float texData[] = new float[6*10];
	float texXScale = (texOffset[2]-.5f)*aspectRatio; /* aspect ratio/size of texture on screen */
	float texYScale = (texOffset[5]-.5f)*aspectRatio;
	float dx = 0, scz = 1, scw = 0;
	
	if (rotateMode == 2) {  // regular rotation
	    scz = (float) Math.cos(angle);
	    scw = (float) Math.sin(angle);
	} else // rotate textures (irregular) -- this looks better when the view is facing
	    // away from us (looking up or down) because the aspect ratio of the texture
	    // is not affected
	    dx = angle;

	for (i = 0; i != 10; i++) {
	    double theta = i*(float)(Math.PI*2)/10+(float)(Math.PI/2)+dx;
	    // odd points are the inner corners of the star
	    float r = (i % 2 > 0) ? .38194436f : 1.f;
	    float cosx = (float) (Math.cos(theta));
	    float siny = (float) (Math.sin(theta));
	    float vx = center.x+r*radius*cosx*scz;
	    float vy = center.y+r*radius*siny;
	    float vz = depth-r*radius*cosx*scw;
	    
	    vdata[i*9]   = center.x;
	    vdata[i*9+1] = center.y;
	    vdata[i*9+2] = depth;
	    vdata[i*9+3] = vx;
	    vdata[i*9+4] = vy;
	    vdata[i*9+5] = vz;
	    if (i > 0) {
		vdata[i*9-3] = vx;
		vdata[i*9-2] = vy;
		vdata[i*9-1] = vz;
	    }

	    texData[i*6]   = .5f;
	    texData[i*6+1] = .5f;
	    texData[i*6+2] = .5f + r*cosx*texXScale;
	    texData[i*6+3] = .5f - r*siny*texYScale;
	    if (i > 0) {
		texData[i*6-2] = .5f + r*cosx*texXScale;
		texData[i*6-1] = .5f - r*siny*texYScale;
	    }
	}

	// Wraps the last triangle back to the first outer point.
	vdata[i*9-3] = vdata[3];
	vdata[i*9-2] = vdata[4];
	vdata[i*9-1] = vdata[5];
	texData[i*6-2] = texData[2];
	texData[i*6-1] = texData[3];
	addTriangles(vdata, texData, 10);
    }
    
    /**
     * Flushes whatever remains, possibly zero triangles.
     */
    void finish() {
	block.flushBlock(vptr/triangleSize, vertbuf, tcoordbuf);
	tptr = vptr = 0;
    }
    
    void setBlock(ShapeRendererFlushBlock b) { block = b; }

}
