/*
 * So vertices carries 9 floats and tcoords 6 floats for each of the triangleCount triangles.
 */
package com.jalletor.megaphoto;

/**
 * Receives ShapeRenderer's full batches: triangleCount triangles of xyz positions and of 2 texture
 * floats per vertex.
 */
interface ShapeRendererFlushBlock {
    void flushBlock(int triangleCount, float[] vertices, float[] tcoords);
}
