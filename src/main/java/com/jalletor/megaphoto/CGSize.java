/*
 * Holds a width and height pair with public fields written in place; Make only wraps the
 * constructor, and toString prints width, "x", height, e.g. "640.0x480.0".
 */
package com.jalletor.megaphoto;

/**
 * A mutable size, modelled on CoreGraphics. Public because the texture package sizes its
 * render targets with it.
 */
public class CGSize {
    public float width, height;

    public CGSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static CGSize Make(float width, float height) {
        return new CGSize(width, height);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
