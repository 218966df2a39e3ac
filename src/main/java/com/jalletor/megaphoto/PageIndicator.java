/*
 * setViewPager makes this view the pager's page listener; it records the selected page, redraws,
 * and passes all three callbacks on to the listener given to setOnPageChangeListener. Other code
 * should register there: calling the pager's own setOnPageChangeListener afterwards would replace
 * this view and stop the dots from updating.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A dot per page under the pager, the current page's filled. It is the pager's page listener
 * and passes every callback on to the listener set on it.
 */
public class PageIndicator extends View implements ViewPager.OnPageChangeListener {
    ViewPager pager;
    ViewPager.OnPageChangeListener listener;
    int page;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setViewPager(ViewPager vp) {
        pager = vp;
        vp.setOnPageChangeListener(this);
        // Takes the pager's current page here, since the pager reports no selection for the page
        // already showing.
        page = vp.getCurrentItem();
        invalidate();
    }

    void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
        listener = l;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        page = position;
        invalidate();
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no pager or no adapter, n is 0 and nothing is drawn.
        int n = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        // The dots have radius a quarter of the view's height and sit 4 radii apart, centred as a
        // row. For a height of 16, a width of 200 and 3 pages: r = 4, step = 16, x = 84, and the
        // dots sit at 84, 100 and 116.
        float r = getHeight() / 4f, step = r * 4, x = (getWidth() - step * (n - 1)) / 2;
        for (int i = 0; i < n; i++) {
            // page changes only in onPageSelected, so the filled dot jumps on selection rather
            // than following a drag.
            paint.setColor(i == page ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * step, getHeight() / 2f, r, paint);
        }
    }
}
