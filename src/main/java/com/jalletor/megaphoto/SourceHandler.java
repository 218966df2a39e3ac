/*
 * A single instance, made when the class loads, holds the one CameraSource. The flags are
 * volatile, so a write on one thread is seen by the next read on another.
 */
package com.jalletor.megaphoto;

/**
 * Holds the image source every effect draws from, and the flags the scenes share about it.
 */
class SourceHandler {
    private static final SourceHandler handler = new SourceHandler();

    final CameraSource mainSource = new CameraSource();
    /**
     * Hides the effect UI (bars and variant strip) while a game is played; the menu clears it.
     */
    volatile boolean suppressUI;
    /**
     * Asks for frames between camera frames; the renderer reads and clears it every frame.
     */
    volatile boolean needInterFrames;
    volatile boolean recording;

    static SourceHandler theHandler() {
        return handler;
    }
}
