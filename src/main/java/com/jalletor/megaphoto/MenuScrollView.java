/*
 * Forwards to a delegate every scroll change, and every touch before normal dispatch, with the
 * touch shifted by the scroll offset so the delegate sees content coordinates. The touch still
 * goes on to HorizontalScrollView, so scrolling works whatever the delegate does with it.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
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

    /**
     * The content takes the width its layout params give it (PreviewMenu sets it to all its
     * entries); HorizontalScrollView's own measure leaves the width unbounded, where a plain View
     * is 0 wide.
     */
    @Override
    protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        // A positive lp.width yields an exact measure spec of that width after padding and
        // margins, so the child keeps the width set in its layout params.
        child.measure(getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed, lp.width),
                getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed, lp.height));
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
            // Works on a copy, so the original event handed to super keeps view coordinates. With
            // the view scrolled by 300 px, a touch at x = 20 reaches the delegate at 320. The copy
            // is recycled once the delegate returns, so the delegate must not keep it.
            MotionEvent content = MotionEvent.obtain(ev);
            content.offsetLocation(getScrollX(), getScrollY());
            delegate.scrollViewGotTouch(content);
            content.recycle();
        }
        // The delegate's answer is ignored here; only super's result is returned.
        return super.dispatchTouchEvent(ev);
    }
}
