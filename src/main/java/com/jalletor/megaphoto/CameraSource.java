/*
 * Owns the camera, its SurfaceTexture and the GL texture the preview fills. On the GL thread,
 * surfaceCreated makes the texture and the SurfaceTexture, then startCamera opens the camera at
 * cameraId and records its rotation and facing. Once a frame, update latches the newest image and
 * rebuilds matrix from the SurfaceTexture transform, the quarter turns and, for a front camera, a
 * mirror. start and stop synchronise on this object and matrix is written under its own lock;
 * swapCameras stops, advances cameraId and starts again.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.util.Log;
import android.view.Surface;

/**
 * The device camera, previewing into a SurfaceTexture on an external OES texture that the
 * effects sample. matrix maps the upright image's 0..1 coordinates, v up, to the texture's.
 */
class CameraSource {
    static final String TAG = "CameraSource";

    boolean takingPictureOrVideo;
    /**
     * The y direction of the image; the SurfaceTexture matrix already puts it upright.
     */
    float yFlip = 1;
    int textureName;
    SurfaceTexture surfaceTexture;
    Camera camera;
    int cameraId;
    int previewWidth = 640, previewHeight = 480;
    /**
     * Quarter turns from the sensor to the display, and whether the image is mirrored.
     */
    int quarterTurns;
    boolean mirrored;
    /**
     * Scratch space for getTransformMatrix, a column-major 4x4 reused each frame.
     */
    final float[] transform = new float[16];
    /**
     * A column-major 3x3 that update overwrites while holding its lock.
     */
    final float[] matrix = Mat3f.Identity.clone();
    /**
     * The callback reads this once into a local, so clearing it from another thread between the
     * check and the call cannot lead to a call on null.
     */
    Runnable frameListener;

    boolean canSwapCameras() {
        return Camera.getNumberOfCameras() > 1;
    }

    boolean hasSurfaceTexture() {
        return surfaceTexture != null;
    }

    /**
     * GL thread: makes the external texture of the new context and starts the camera on it.
     */
    void surfaceCreated() {
        // A new context needs a new texture name, so the camera is stopped before the texture it
        // previews into is replaced.
        stopCamera();
        int[] names = new int[1];
        glGenTextures(1, names, 0);
        textureName = names[0];
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureName);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // The old SurfaceTexture, bound to the old texture, is released before one is made on the
        // new name.
        if (surfaceTexture != null)
            surfaceTexture.release();
        surfaceTexture = new SurfaceTexture(textureName);
        surfaceTexture.setOnFrameAvailableListener(st -> {
            Runnable l = frameListener;
            if (l != null)
                l.run();
        });
        startCamera();
    }

    synchronized void startCamera() {
        // Does nothing while a camera is open, or before surfaceCreated has made a SurfaceTexture.
        if (camera != null || surfaceTexture == null)
            return;
        try {
            camera = Camera.open(cameraId);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            mirrored = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            int display = displayDegrees();
            // A front camera adds the display rotation to the sensor's; a back camera subtracts
            // it, adding 360 to stay non-negative. A back sensor at 90 with the display at 270
            // gives 180, so two quarter turns. A front sensor at 270 with the display at 90 gives
            // 360 % 360 = 0.
            int degrees = mirrored ? info.orientation + display : info.orientation - display + 360;
            quarterTurns = degrees % 360 / 90;
            Camera.Size s = camera.getParameters().getPreviewSize();
            previewWidth = s.width;
            previewHeight = s.height;
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "can't start camera " + cameraId, e);
            camera = null;
        }
    }

    synchronized void stopCamera() {
        if (camera == null)
            return;
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Moves to the next camera.
     */
    void swapCameras() {
        if (!canSwapCameras())
            return;
        stopCamera();
        // Wraps from the last camera index back to 0.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        startCamera();
    }

    int displayDegrees() {
        MainActivity a = MainActivity.mainActivity;
        // Without an activity the display is taken as unrotated.
        if (a == null)
            return 0;
        switch (a.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    /**
     * GL thread, once a frame: latches the newest camera frame and its matrix.
     */
    void update() {
        if (surfaceTexture == null)
            return;
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transform);
        // Drops the z row and column of the column-major 4x4, keeping the 3x3 affine part for 2D
        // coordinates.
        float[] m = {transform[0], transform[1], transform[3], transform[4], transform[5], transform[7],
                transform[12], transform[13], transform[15]};
        float[] turn = new float[9];
        loadQuarterTurns(quarterTurns, turn);
        Mat3f.Multiply(m, turn, m);
        if (mirrored)
            Mat3f.Multiply(m, FLIP_U, m);
        // m is built in a local and copied under the lock, so a reader holding the lock sees one
        // frame's complete matrix.
        synchronized (matrix) {
            System.arraycopy(m, 0, matrix, 0, 9);
        }
    }

    /**
     * Height over width of the upright image.
     */
    float aspect() {
        // An odd number of quarter turns swaps width and height: a 640x480 preview turned once is
        // 480 wide and 640 high, about 1.33.
        return quarterTurns % 2 == 0 ? previewHeight / (float) previewWidth : previewWidth / (float) previewHeight;
    }

    /**
     * Column-major 3x3s: FLIP_U takes u to 1 - u, FLIP_V takes v to 1 - v.
     */
    static final float[] FLIP_U = {-1, 0, 0, 0, 1, 0, 1, 0, 1};
    static final float[] FLIP_V = {1, 0, 0, 0, -1, 0, 0, 1, 1};

    /**
     * k quarter turns of 0..1 coordinates about their centre: one turn takes (u, v) to (1 - v, u).
     */
    static void loadQuarterTurns(int k, float[] m) {
        Mat3f.LoadIdentity(m);
        float[] turn = {0, 1, 0, -1, 0, 0, 1, 0, 1};
        // (k % 4 + 4) % 4 brings negative k into 0..3, so k = -1 gives three turns.
        for (int i = 0; i < (k % 4 + 4) % 4; i++)
            Mat3f.Multiply(m, turn, m);
    }
}
