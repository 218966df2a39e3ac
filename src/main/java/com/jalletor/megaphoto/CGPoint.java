/*
 * Holds an x, y pair whose fields callers read and write directly; Make and Zero only wrap the
 * constructor, and toString prints "(x, y)".
 */
package com.jalletor.megaphoto;

/**
 * A mutable point, modelled on CoreGraphics. Factories return new objects.
 */
public class CGPoint {
    public float x, y;

    public CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    static CGPoint Make(float x, float y) {
        return new CGPoint(x, y);
    }

    static CGPoint Zero() {
        return new CGPoint(0, 0);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
