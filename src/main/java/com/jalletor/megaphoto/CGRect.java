/*
 * Stores an origin point and a size, and answers geometric questions through static helpers that
 * read those two objects; the instance methods give the same extents. Max edges are derived as
 * origin plus size, so a negative width or height puts max below min, and then no point is
 * contained.
 */
package com.jalletor.megaphoto;

/**
 * A mutable rectangle, modelled on CoreGraphics: origin is the corner with the smallest x and y.
 * The menu uses points with y up from the bottom; HelpView reads pixel rects with y down from
 * the top, where bottom() is the larger y. Every factory returns a new rect and changes no
 * argument.
 */
public class CGRect {
    public CGPoint origin;
    public CGSize size;

    CGRect(float x, float y, float w, float h) {
        origin = new CGPoint(x, y);
        size = new CGSize(w, h);
    }

    static CGRect Make(float x, float y, float w, float h) {
        return new CGRect(x, y, w, h);
    }

    static CGRect Zero() {
        return new CGRect(0, 0, 0, 0);
    }

    /**
     * Shrinks both sides by dx and dy, so the width loses 2*dx.
     */
    static CGRect Inset(CGRect r, float dx, float dy) {
        // Inset (0,0,100,50) by 10 and 5 gives (10,5,80,40). A dx over half the width yields a
        // negative width.
        return new CGRect(r.origin.x + dx, r.origin.y + dy, r.size.width - 2 * dx, r.size.height - 2 * dy);
    }

    static float GetMinX(CGRect r) {
        return r.origin.x;
    }

    static float GetMaxX(CGRect r) {
        return r.origin.x + r.size.width;
    }

    static float GetMinY(CGRect r) {
        return r.origin.y;
    }

    static float GetMaxY(CGRect r) {
        return r.origin.y + r.size.height;
    }

    static boolean ContainsPoint(CGRect r, CGPoint p) {
        // Half open: a point on a max edge is outside, so two rects that touch never both contain
        // it.
        return p.x >= GetMinX(r) && p.x < GetMaxX(r) && p.y >= GetMinY(r) && p.y < GetMaxY(r);
    }

    /**
     * Whether outer covers all of inner.
     */
    static boolean ContainsRect(CGRect outer, CGRect inner) {
        // Closed on every edge, so a rect contains itself.
        return GetMinX(inner) >= GetMinX(outer) && GetMaxX(inner) <= GetMaxX(outer)
                && GetMinY(inner) >= GetMinY(outer) && GetMaxY(inner) <= GetMaxY(outer);
    }

    /**
     * Rects that only share an edge do not intersect, and neither does an empty rect.
     */
    static boolean IntersectsRect(CGRect a, CGRect b) {
        // Comparisons are strict, so (0,0,10,10) and (10,0,5,5), which share x = 10, do not
        // intersect.
        return a.size.width > 0 && a.size.height > 0 && b.size.width > 0 && b.size.height > 0
                && GetMinX(a) < GetMaxX(b) && GetMinX(b) < GetMaxX(a)
                && GetMinY(a) < GetMaxY(b) && GetMinY(b) < GetMaxY(a);
    }

    /**
     * Linear interpolation of origin and size: t 0 gives a, t 1 gives b.
     */
    static CGRect interpCGRect(CGRect a, CGRect b, float t) {
        // t outside 0..1 extrapolates; nothing clamps it.
        return new CGRect(a.origin.x + (b.origin.x - a.origin.x) * t, a.origin.y + (b.origin.y - a.origin.y) * t,
                a.size.width + (b.size.width - a.size.width) * t, a.size.height + (b.size.height - a.size.height) * t);
    }

    CGRect copy() {
        // Builds new point and size objects, so changing the copy leaves this rect alone.
        return new CGRect(origin.x, origin.y, size.width, size.height);
    }

    CGSize getSize() {
        // Returns this rect's own CGSize object, so writing to it resizes the rect.
        return size;
    }

    float width() {
        return size.width;
    }

    float height() {
        return size.height;
    }

    float right() {
        return origin.x + size.width;
    }

    float bottom() {
        return origin.y + size.height;
    }

    @Override
    public String toString() {
        return "[" + origin + " " + size + "]";
    }
}
