/*
 * MenuScrollView and MenuScrollViewChild call these methods, and the child returns the touch
 * answer as its onTouchEvent result.
 */
package com.jalletor.megaphoto;

import android.view.MotionEvent;

/**
 * Told of a MenuScrollView's scrolls and of the touches on it or its pages.
 */
interface MenuScrollViewDelegate {
    void scrollViewDidScroll(MenuScrollView scrollView);

    boolean scrollViewGotTouch(MotionEvent e);
}
