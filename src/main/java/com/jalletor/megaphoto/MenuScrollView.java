package com.jalletor.megaphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A horizontal scroll view that tells its delegate of scrolls, and of touches in the
 * coordinates of its scrolled content.
 */
public class MenuScrollView extends HorizontalScrollView {
    MenuScrollViewDelegate delegate;

    public MenuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setDelegate(MenuScrollViewDelegate d) {
        delegate = d;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (delegate != null)
            delegate.scrollViewDidScroll(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (delegate != null) {
            MotionEvent content = MotionEvent.obtain(ev);
            content.offsetLocation(getScrollX(), getScrollY());
            delegate.scrollViewGotTouch(content);
            content.recycle();
        }
        return super.dispatchTouchEvent(ev);
    }
}
