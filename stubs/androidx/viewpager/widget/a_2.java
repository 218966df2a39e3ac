package androidx.viewpager.widget;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for androidx's PagerAdapter, which no registry here serves as a jar, under the name
 * the app's code calls. The pager asks it for its pages; notifyDataSetChanged makes the pager
 * ask again.
 */
public abstract class a_2 {
    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;
    ViewPager pager;

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("instantiateItem was not overridden");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem was not overridden");
    }

    public void startUpdate(ViewGroup container) {
    }

    public void finishUpdate(ViewGroup container) {
    }

    /**
     * POSITION_NONE makes the pager drop the page and make it again.
     */
    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public Parcelable saveState() {
        return null;
    }

    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    public void notifyDataSetChanged() {
        if (pager != null)
            pager.dataSetChanged();
    }
}
