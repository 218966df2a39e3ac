/*
 * A mutable record with no behaviour; its fields start null and false.
 */
package com.jalletor.megaphoto;

/**
 * One slot of a PreviewMenu strip. rect is in points, y up, before scrolling.
 */
class PreviewItem {
    CGRect rect;
    boolean hidden;
    boolean hasCloseBox;
}
