/*
 * Dims the screen with a translucent black overlay and, on a timer, points arrows with help labels
 * at buttons as a tutorial. setTimerForContractedTutorial or setTimerForExpandedTutorial starts
 * the loop. Each tick runs updateView or updateTwoView. The tick places an arrow and label with
 * moveArrow, using the button rect and help text from the EffectScene, advances the tag counters
 * and reposts itself through the shared Handler runnable. The first tick fades the overlay in, and
 * a touch down calls stopTutorial, which cancels the pending tick and fades everything out.
 * initSubviews must run first, because every tick reads the scene it stores.
 */
package com.jalletor.megaphoto;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HelpView extends ViewGroup {

    public interface PhotoBoothViewController {
        // Return help string for the button tag
        String getHelpText(int tag);

        // Return button rect for the button tag
        CGRect getButtonRect(int tag);

        // Scroll the top bar based on the tag
        void scrollTopBar(int tag);
    }

    /**
     * The arrow image is laid out ARROW_THICKNESS_DP wide and ARROW_LENGTH_DP long, scaled by
     * screen density in moveArrow; at density 2 that is 30 by 150 pixels.
     */
    private final static int ARROW_LENGTH_DP = 75;
    private final static int ARROW_THICKNESS_DP = 15;
    /**
     * Passed to TextView.setTextSize(float), which reads it as scaled pixels.
     */
    private final static int FONT_SIZE = 25;
    private final static int LABEL_HEIGHT_DP = 20;
    /**
     * arrowView and labelText follow mCurTag (tags up to 10), while arrowView1 and labelText1
     * follow mTopCurTag (tags from 11) and are only used by the expanded tutorial.
     */
    private ImageView arrowView, arrowView1;
    private TextView labelText, labelText1;

    /**
     * Bound to the main looper, so ticks and the view changes they make run on the UI thread.
     */
    private Handler handler;
    /**
     * The single pending tick; both schedulers replace it, and stopTutorial cancels it.
     */
    private Runnable timerRunnable;

    private EffectScene parentCtrl;

    /**
     * Next tag for the first arrow: it cycles 1 to 5 in the contracted loop and 6 to 10 in the
     * expanded one, while mTopCurTag cycles 11 to 19.
     */
    private int mCurTag = 1;
    private int mTopCurTag = 11;

    /**
     * Set only by the one-argument constructor.
     */
    static HelpView theHelpView;

    private boolean mTutorialFlag = false;

    public HelpView(Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper());
        theHelpView = this;
        init(null);
    }

    public HelpView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        handler = new Handler(Looper.getMainLooper());
        init(attributeSet);
    }

    /**
     * Casts the background to ColorDrawable; the show paths give it one through setBackgroundColor
     * before stopTutorial reads it here.
     */
    private int getBackgroundColor() {
        return ((ColorDrawable)(getBackground())).getColor();
    }

    /**
     * The view and all four children start GONE, and the children are later positioned only by
     * moveArrow.
     */
    private void init(AttributeSet attributeSet) {
        setVisibility(GONE);
        arrowView = new ImageView(getContext());
        arrowView.setImageResource(R.drawable.arrow_left);
        addView(arrowView);
        labelText = new TextView(getContext());
        labelText.setTextSize(FONT_SIZE);
        labelText.setTextColor(Color.WHITE);
        addView(labelText);
        arrowView1 = new ImageView(getContext());
        arrowView1.setImageResource(R.drawable.arrow_left);
        addView(arrowView1);
        labelText1 = new TextView(getContext());
        labelText1.setTextSize(FONT_SIZE);
        labelText1.setTextColor(Color.WHITE);
        addView(labelText1);
        arrowView.setVisibility(View.GONE);
        labelText.setVisibility(View.GONE);
        arrowView1.setVisibility(View.GONE);
        labelText1.setVisibility(View.GONE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Expanded-tutorial tick: both pairs become visible but fully transparent, and they fade in
     * over 500 ms only in the callback, after the top bar has scrolled.
     */
    private void updateTwoView() {
        arrowView.setVisibility(View.VISIBLE);
        labelText.setVisibility(View.VISIBLE);
        arrowView1.setVisibility(View.VISIBLE);
        labelText1.setVisibility(View.VISIBLE);
        arrowView.setAlpha(0.0f);
        labelText.setAlpha(0.0f);
        arrowView1.setAlpha(0.0f);
        labelText1.setAlpha(0.0f);

        // Show the arrows once the top bar has scrolled to the current tag
        parentCtrl.scrollTopBar(mTopCurTag, ()-> {
            ObjectAnimator.ofFloat(arrowView1, "alpha", 0.0f, 1.0f).setDuration((500)).start();
            ObjectAnimator.ofFloat(labelText1, "alpha", 0.0f, 1.0f).setDuration(500).start();
            // The first arrow joins the top arrow only while mTopCurTag is 11 to 15, and it stays
            // transparent for 16 to 19; the check uses the value before the increment below.
            if (mTopCurTag <= 15) {
                moveArrow(mCurTag, arrowView, labelText, false);
                mCurTag++;
                // Wraps 6 to 10, so after 10 the tag goes back to 6.
                if (mCurTag >= 11)
                    mCurTag = 6;
                ObjectAnimator.ofFloat(arrowView, "alpha", 0.0f, 1.0f).setDuration((500)).start();
                ObjectAnimator.ofFloat(labelText, "alpha", 0.0f, 1.0f).setDuration(500).start();
            } else {
                arrowView.setAlpha(0.0f);
                labelText.setAlpha(0.0f);
            }
            moveArrow(mTopCurTag, arrowView1, labelText1, true);
            mTopCurTag++;
            // Wraps 11 to 19; for example, 19 increments to 20 and resets to 11.
            if (mTopCurTag >= 20)
                mTopCurTag = 11;

            mTutorialFlag = true;

            // Runs on the first tick only: black at alpha 191 of 255, with the view's own alpha
            // faded from 0 to 0.75 over 300 ms.
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
                setBackgroundColor(Color.argb(191, 0, 0, 0));
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 0.75f);
                fadeIn.setDuration(300);
                fadeIn.start();
            }
            // Rescheduled from inside the callback, so the 1.5 s wait counts from when the scroll
            // finished.
            startTwoUpdate(1.5f);
        });
    }

    /**
     * Sets the text, then positions arrow and label around the button rect by calling layout on
     * them directly. With no rect it returns after setting the text and leaves the old positions.
     * In portrait, tags up to 10 get a down arrow above the button with the label above the arrow,
     * and larger tags get an up arrow below with the label underneath.
     */
    private void moveArrow(int tag, ImageView arrow, TextView label, boolean leftAlign) {
        float widthPixels = getResources().getDisplayMetrics().widthPixels;

        label.setText(parentCtrl.getHelpText(tag));

        CGRect rect = parentCtrl.getButtonRect(tag);
        if (rect == null)
            return;

        float xCenter = rect.origin.x + rect.width() / 2;
        float yCenter = rect.origin.y + rect.height() / 2;
        float labelWidth = label.getPaint().measureText(label.getText().toString());
        float scale = getResources().getDisplayMetrics().density;
        // Text ascent plus descent, plus 4 dp of padding (2*2*scale).
        float labelHeight = Math.abs(label.getPaint().getFontMetrics().ascent) + Math.abs(label.getPaint().getFontMetrics().descent) + 2 * 2 * scale;
        float widthPx = ARROW_THICKNESS_DP * scale;
        float heightPx = ARROW_LENGTH_DP * scale;
        if (isPortrait()) {
            if (tag <= 10) {
                arrow.setImageResource(R.drawable.arrow_down);
                arrow.layout((int) (xCenter - widthPx / 2), (int) (rect.origin.y - heightPx),
                        (int) (xCenter + widthPx / 2), (int) (rect.origin.y));
                label.layout((int) (xCenter - labelWidth / 2), (int) (rect.origin.y - heightPx - labelHeight),
                        (int) (xCenter + labelWidth / 2), (int) (rect.origin.y - heightPx));
            }
            else {
                arrow.setImageResource(R.drawable.arrow_up);
                arrow.layout((int) (xCenter - widthPx / 2), (int) (rect.bottom()),
                        (int) (xCenter + widthPx / 2), (int) (rect.bottom() + heightPx));
                label.layout((int) (xCenter - labelWidth / 2), (int) (rect.bottom() + heightPx),
                        (int) (xCenter + labelWidth / 2), (int) (rect.bottom() + heightPx + labelHeight));
            }
            // Keeps the label 10 dp inside the screen edges; at density 2, a label whose left edge
            // lands at 5 px is moved to start at 20 px and is left-aligned.
            if (label.getLeft() < 10 * scale) {
                label.setGravity(Gravity.START);
                label.layout((int) (10 * scale), label.getTop(), (int) (10 * scale + labelWidth), label.getBottom());
            }
            else if (label.getRight() > widthPixels - 10 * scale) {
                label.setGravity(Gravity.END);
                label.layout((int) (widthPixels - 10 * scale - labelWidth), label.getTop(), (int) (widthPixels - 10 * scale), label.getBottom());
            }
            else {
                label.setGravity(Gravity.CENTER);
            }
        }
        else {
            // In landscape each label gets half the width left after three button widths, two
            // arrow lengths and 30 dp. For example, width 2000, button 200 and density 2 give
            // 2000-600-300-60 = 1040, so each label is 520 px wide.
            float space = widthPixels - 3 * rect.width() - 2 * heightPx - 30 * scale;
            float labelSpace = space / 2;

            // Tags up to 10 get a right-pointing arrow left of the button with the label further
            // left, and larger tags mirror this on the right side.
            if (tag <= 10) {
                arrow.setImageResource(R.drawable.arrow_right);
                arrow.layout((int) (rect.origin.x - heightPx), (int) (yCenter - widthPx / 2),
                        (int) (rect.origin.x), (int) (yCenter + widthPx / 2));
                label.layout((int) (rect.origin.x - heightPx - labelSpace), (int) (yCenter - labelHeight / 2),
                        (int) (rect.origin.x - heightPx), (int) (yCenter + labelHeight / 2));
            }
            else {
                arrow.setImageResource(R.drawable.arrow_left);
                arrow.layout((int) (rect.right()), (int) (yCenter - widthPx / 2),
                        (int) (rect.right() + heightPx), (int) (yCenter + widthPx / 2));
                label.layout((int) (rect.right() + heightPx), (int) (yCenter - labelHeight / 2),
                        (int) (rect.right() + heightPx + labelSpace), (int) (yCenter + labelHeight / 2));
            }
            // Only the top arrow passes leftAlign true, so its text starts at its arrow, while the
            // other label's text ends at its arrow.
            if (leftAlign)
                label.setGravity(Gravity.START);
            else
                label.setGravity(Gravity.END);
        }
    }

    /**
     * Counter for the contracted loop: 1 to 5, with 5 wrapping back to 1.
     */
    private void nextTag() {
        mCurTag++;
        if (mCurTag >= 6)
            mCurTag = 1;
    }

    /**
     * Cancels any pending tick before posting, so only one loop runs; the delay is in seconds, so
     * 1.5 becomes 1500 ms.
     */
    private void startTwoUpdate(float delay) {
        if (timerRunnable != null)
            handler.removeCallbacks(timerRunnable);
        timerRunnable = ()-> updateTwoView();
        handler.postDelayed(timerRunnable, (long)(delay * 1000.0f));
    }

    private void startUpdate(float delay) {
        if (timerRunnable != null)
            handler.removeCallbacks(timerRunnable);
        timerRunnable = ()-> updateView();
        handler.postDelayed(timerRunnable, (long)(delay * 1000.0f));
    }

    /**
     * Contracted-tutorial tick: one arrow and label faded in over 500 ms, then rescheduled 1.5 s
     * later until stopTutorial runs.
     */
    private void updateView() {
        arrowView.setVisibility(View.VISIBLE);
        labelText.setVisibility(View.VISIBLE);
        arrowView.setAlpha(0.0f);
        labelText.setAlpha(0.0f);

        ObjectAnimator.ofFloat(arrowView, "alpha", 0.0f, 1.0f).setDuration((500)).start();
        ObjectAnimator.ofFloat(labelText, "alpha", 0.0f, 1.0f).setDuration(500).start();

        moveArrow(mCurTag, arrowView, labelText, false);
        nextTag();

        mTutorialFlag = true;

        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            setBackgroundColor(Color.argb(191, 0, 0, 0));
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 0.75f);
            fadeIn.setDuration(300);
            fadeIn.start();
        }

        startUpdate(1.5f);
    }

    /**
     * Must run before either tutorial timer, since ticks read parentCtrl. Adds this view to the
     * activity's rlayout so it covers the whole layout and receives its touches; a second call
     * would fail because the view would already have a parent.
     */
    public void initSubviews(EffectScene scene) {
        parentCtrl = scene;

        RelativeLayout relativeLayout = MainActivity.mainActivity.findViewById(R.id.rlayout);
        RelativeLayout.LayoutParams relativeLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.addView(this, relativeLayoutParam);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Re-applies each child's current bounds, so a layout pass keeps the positions moveArrow
        // set.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        // Any touch down ends the tutorial and is consumed, so it does not reach views beneath the
        // overlay.
        if (action == MotionEvent.ACTION_DOWN) {
            stopTutorial();
            return true;
        }
        else {
            return super.onTouchEvent(motionEvent);
        }
    }

    /**
     * The contracted tutorial begins at tag 1, three seconds from now.
     */
    public void setTimerForContractedTutorial() {
        mTopCurTag = 11;
        mCurTag = 1;

        startUpdate(3.0f);
    }

    /**
     * The expanded tutorial begins at tags 6 and 11, three seconds from now.
     */
    public void setTimerForExpandedTutorial() {
        mTopCurTag = 11;
        mCurTag = 6;

        startTwoUpdate(3.0f);
    }

    /**
     * Cancels the pending tick first so no tick reshows the overlay during the fade. If the
     * overlay is shown, it then fades background alpha and view alpha to zero over 300 ms and
     * hides every child when the fade ends.
     */
    public void stopTutorial() {
        if (timerRunnable != null) {
            handler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
        if (getVisibility() == View.GONE)
            return;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.setDuration(300);
        int startColor = getBackgroundColor();

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = valueAnimator.getAnimatedFraction();
                // Scales the starting alpha down linearly; for example, 191 at progress 0.5 gives
                // 95.
                int newAlpha = (int)(Color.alpha(startColor) * (1 - progress));
                setBackgroundColor(Color.argb(newAlpha, 0, 0, 0));
            }
        });
        valueAnimator.start();
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", getAlpha(), 0.0f);
        fadeOut.setDuration(300);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.GONE);
                arrowView.setVisibility(View.GONE);
                arrowView1.setVisibility(View.GONE);
                labelText.setVisibility(View.GONE);
                labelText1.setVisibility(View.GONE);
            }
        });
        valueAnimator.start();
        fadeOut.start();
    }
}
