/*
 * A blank view whose touches all go to the delegate. It consumes an event only when the delegate
 * answers true, and consumes none without a delegate.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * An empty page that hands its touches to the delegate.
 */
class MenuScrollViewChild extends View {
    MenuScrollViewDelegate delegate;

    MenuScrollViewChild(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return delegate != null && delegate.scrollViewGotTouch(event);
    }
}
