package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * Stand-in for androidx's ViewPager, which no registry here serves as a jar, with the members the
 * app's code calls under the names it calls them: i_2 is the page-change listener and
 * M(int, boolean) sets the page, false meaning without animation. Its adapter (a_2) makes every
 * page, laid side by side; a finger drags them and a release settles on the nearest page, or the
 * next one in the fling's direction. The listener hears of scrolls, selections and state changes.
 */
public class ViewPager extends ViewGroup {
    public interface i_2 {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    static final int SCROLL_STATE_IDLE = 0, SCROLL_STATE_DRAGGING = 1, SCROLL_STATE_SETTLING = 2;

    a_2 adapter;
    i_2 listener;
    int current, state;
    final ArrayList<Object> items = new ArrayList<Object>();
    final Scroller scroller;
    final int touchSlop, minFling;
    VelocityTracker tracker;
    float downX, lastX;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minFling = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setAdapter(a_2 a) {
        if (adapter != null) {
            adapter.pager = null;
            removeItems();
        }
        adapter = a;
        current = 0;
        scroller.abortAnimation();
        scrollTo(0, 0);
        if (a != null) {
            a.pager = this;
            populate();
        }
    }

    public a_2 getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(i_2 l) {
        listener = l;
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        M(item, true);
    }

    public void M(int item, boolean smoothScroll) {
        if (adapter == null)
            return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != current;
        current = item;
        int x = item * getWidth();
        scroller.abortAnimation();
        if (smoothScroll && getWidth() > 0) {
            setState(SCROLL_STATE_SETTLING);
            scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0);
            postInvalidateOnAnimation();
        } else
            scrollTo(x, 0);
        if (changed && listener != null)
            listener.onPageSelected(item);
    }

    /**
     * Pages whose adapter position is POSITION_NONE, or a new count, make all pages again.
     */
    void dataSetChanged() {
        boolean keep = items.size() == adapter.getCount();
        for (Object o : items)
            keep &= adapter.getItemPosition(o) != a_2.POSITION_NONE;
        if (!keep) {
            removeItems();
            populate();
            M(current, false);
        }
    }

    void removeItems() {
        adapter.startUpdate(this);
        for (int i = 0; i != items.size(); i++)
            adapter.destroyItem(this, i, items.get(i));
        items.clear();
        adapter.finishUpdate(this);
    }

    void populate() {
        adapter.startUpdate(this);
        for (int i = 0; i != adapter.getCount(); i++)
            items.add(adapter.instantiateItem(this, i));
        adapter.finishUpdate(this);
        requestLayout();
    }

    void setState(int s) {
        if (s != state) {
            state = s;
            if (listener != null)
                listener.onPageScrollStateChanged(s);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = getDefaultSize(0, widthSpec), h = getDefaultSize(0, heightSpec);
        setMeasuredDimension(w, h);
        for (int i = 0; i != getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        for (int i = 0; i != getChildCount(); i++) {
            View child = getChildAt(i);
            for (int p = 0; p != items.size(); p++)
                if (adapter.isViewFromObject(child, items.get(p)))
                    child.layout(p * w, 0, (p + 1) * w, b - t);
        }
        if (scroller.isFinished())
            scrollTo(current * w, 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int w = getWidth();
        if (listener != null && w > 0)
            listener.onPageScrolled(l / w, (l % w) / (float) w, l % w);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        } else if (state == SCROLL_STATE_SETTLING)
            setState(SCROLL_STATE_IDLE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                return false;
            case MotionEvent.ACTION_MOVE:
                return Math.abs(ev.getX() - downX) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null)
            return false;
        if (tracker == null)
            tracker = VelocityTracker.obtain();
        tracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                downX = lastX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                setState(SCROLL_STATE_DRAGGING);
                int max = Math.max(0, (adapter.getCount() - 1) * getWidth());
                scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (lastX - ev.getX()))), 0);
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracker.computeCurrentVelocity(1000);
                float v = tracker.getXVelocity();
                int w = Math.max(1, getWidth()), page = Math.round(getScrollX() / (float) w);
                if (Math.abs(v) > minFling)
                    page = v < 0 ? getScrollX() / w + 1 : getScrollX() / w;
                tracker.recycle();
                tracker = null;
                M(page, true);
                if (scroller.isFinished())
                    setState(SCROLL_STATE_IDLE);
                break;
        }
        return true;
    }
}
