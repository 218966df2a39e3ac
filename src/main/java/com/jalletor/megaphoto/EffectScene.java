/*
 * Runs the full-screen effect screen. createUIInView and connectViews wire up the help view and
 * the bar buttons; loadEffect takes in an effect from the menu, and returnToMenu hands it back and
 * switches scenes. Each frame, advanceTime moves the shared clocks and then the effect's own. draw
 * sets the effect's viewport and sizes before process, then restores the full viewport for the
 * variant strip. touch turns motion events into taps, drags, fling velocities and pinch-turn steps
 * in the effect's world coordinates, and the help methods map numeric tags to buttons, their texts
 * and their rects.
 */
package com.jalletor.megaphoto;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The effect screen: one effect full size, its directions, its variant strip when it is a
 * MultiEffect, and the bars. The lower bar holds back, favourite, camera swap and expand (help
 * tags 1-4 contracted, 6-9 expanded); expanding shows the top bar, whose buttons are named after
 * the GlobalMods changers (tags 11 on). A button's help text is its content description.
 */
public class EffectScene extends Scene {
    /**
     * Null while no effect is shown; most methods copy it into a local and return early on null.
     */
    StandardEffect effect;
    MenuScene menu;
    HelpView helpView;
    boolean dontShowContractedHelp, expanded;
    View backButton, expandButton;
    Button favoriteButton;
    HorizontalScrollView topBar;
    ViewGroup topBarButtons;
    /**
     * Obtained on the first event of a touch and recycled and cleared on up or cancel.
     */
    VelocityTracker tracker;
    /**
     * Finger distance and angle of the last pinch step.
     */
    float pinchDistance, pinchAngle;

    void createUIInView(PhotoBoothView v) {
        view = v;
        helpView = new HelpView(v.activity);
        helpView.initSubviews(this);
    }

    public void connectViews() {
        backButton = view.toolbar.findViewById(R.id.backButton);
        favoriteButton = view.toolbar.findViewById(R.id.favoriteButton);
        expandButton = view.toolbar.findViewById(R.id.expandButton);
        topBar = view.activity.findViewById(R.id.topBar);
        topBarButtons = topBar.findViewById(R.id.topBarButtons);
        backButton.setOnClickListener(b -> returnToMenu());
        favoriteButton.setOnClickListener(b -> toggleFavorite());
        expandButton.setOnClickListener(b -> expandOrContract(!expanded));
        // Swaps cameras on the shared main source, not on the effect.
        view.cameraSwapButton.setOnClickListener(b -> SourceHandler.theHandler().mainSource.swapCameras());
        for (int i = 0; i != topBarButtons.getChildCount(); i++)
            topBarButtons.getChildAt(i).setOnClickListener(b -> MainActivity.globalMods.applyChanger((String) b.getTag()));
    }

    /**
     * Shows e from a menu cell, with the favourite's mods when it came from one.
     */
    void loadEffect(StandardEffect e, MenuScene m, Favorite f) {
        menu = m;
        if (f != null) {
            // A clone of the favourite's mods becomes the app-wide GlobalMods, so the app's later
            // changes go to the clone, not to the saved favourite.
            MainActivity.globalMods = f.mods.globalMods.clone();
            // A variant of -1 keeps the group's current choice.
            if (e instanceof MultiEffect && f.mods.variant >= 0)
                ((MultiEffect) e).select(f.mods.variant);
        }
        if (e instanceof MultiEffect)
            ((MultiEffect) e).previewMenu.createUIInView(view);
        e.fullScreen = true;
        e.scene = this;
        effect = e;
        // Touches map through this rect until draw recomputes it.
        view.effectRectForTouches = centeredEffectRectWithCorrectAspect(true);
        view.directionsView.setText(e.directions());
        updateFavoriteButton();
    }

    /**
     * The view's bounds, or, with leaveToolbar for an effect that is not drawn behind the
     * toolbar, the largest rect of the view's aspect above the toolbar, centred across.
     */
    CGRect centeredEffectRectWithCorrectAspect(boolean leaveToolbar) {
        CGRect r = view.getBounds();
        StandardEffect e = effect;
        if (leaveToolbar && e != null && !e.drawBehindToolbar()) {
            // h is the toolbar height in points, and w the width to remove so the rect keeps the
            // view's aspect. For a 400x800 view with a 120-pixel toolbar at scale 2: h = 60 and w
            // = 30, giving (15, 60, 370, 740), again 1:2. With y up, the origin at height h sits
            // just above the toolbar.
            float h = view.toolbar.getHeight() / view.contentScaleFactor, w = r.size.width * h / r.size.height;
            r = CGRect.Make(w / 2, h, r.size.width - w, r.size.height - h);
        }
        return r;
    }

    void updateExpandButtonRotation() {
        expandButton.setRotation(expanded ? 180 : 0);
    }

    /**
     * Expanding shows the top bar and starts its tutorial; contracting hides both.
     */
    void expandOrContract(boolean expand) {
        expanded = expand;
        view.setHidden(topBar, !expand);
        expandButton.setContentDescription(view.activity.getString(expand ? R.string.help_contract : R.string.help_expand));
        updateExpandButtonRotation();
        if (expand) {
            // Once the user has expanded, the contracted-bar help is no longer shown.
            dontShowContractedHelp = true;
            helpView.setTimerForExpandedTutorial();
        } else
            helpView.stopTutorial();
    }

    /**
     * UI thread, once the zoom into the effect has ended.
     */
    void transitionDone() {
        StandardEffect e = effect;
        if (e == null)
            return;
        // Directions show only when the effect has some.
        view.setHidden(view.directionsView, e.directions() == null);
        if (e instanceof MultiEffect)
            ((MultiEffect) e).previewMenu.recreateWidgets();
    }

    /**
     * Back to the menu, which zooms the effect back into its cell.
     */
    void returnToMenu() {
        StandardEffect e = effect;
        if (e == null)
            return;
        // Contracting first hides the top bar and stops any tutorial before leaving.
        expandOrContract(false);
        e.fullScreen = false;
        e.returnToMenu();
        // The menu continues from this scene's time, so the zoom back starts where this scene is.
        menu.t = t;
        menu.transitionFromEffect(e);
        // Cleared before switching, so later frames and touches on this scene do nothing.
        effect = null;
        switchScenes(menu);
    }

    void toggleFavorite() {
        // Keyed on effect and variant, so each variant in a group can be a favourite on its own.
        Favorite.toggle(effect, variant());
        updateFavoriteButton();
    }

    int variant() {
        return effect instanceof MultiEffect ? ((MultiEffect) effect).variant() : -1;
    }

    void updateFavoriteButton() {
        favoriteButton.setText(Favorite.find(effect, variant()) != null ? R.string.unfavorite : R.string.favorite);
    }

    /**
     * A game is being played: the bars go until the user returns to the menu.
     */
    @Override
    void disableUI() {
        SourceHandler.theHandler().suppressUI = true;
        view.setHidden(view.toolbar, true);
        view.setHidden(topBar, true);
        view.setHidden(view.directionsView, true);
        view.setHidden(view.cameraSwapButton, true);
    }

    // ---- help ----

    View button(int tag) {
        View[] lower = {backButton, favoriteButton, view.cameraSwapButton, expandButton};
        // Tags 1-5 and 6-10 both index the four lower buttons (1 and 6 are back, 4 and 9 expand);
        // 5 and 10 have no button and give null. From 11 on, tags index the top bar's children, so
        // 13 is the third.
        int i = tag <= 5 ? tag - 1 : tag <= 10 ? tag - 6 : -1;
        if (i >= 0)
            return i < lower.length ? lower[i] : null;
        i = tag - 11;
        return i < topBarButtons.getChildCount() ? topBarButtons.getChildAt(i) : null;
    }

    String getHelpText(int tag) {
        View b = button(tag);
        // Null when the tag has no button, or the button has no content description.
        return b == null || b.getContentDescription() == null ? null : b.getContentDescription().toString();
    }

    /**
     * The shown button's rect in HelpView's pixels, y down; null when no button shows for tag.
     */
    CGRect getButtonRect(int tag) {
        View b = button(tag);
        // isShown is false when the view or any ancestor is hidden, so a top bar button gives null
        // while the bar is contracted.
        if (b == null || !b.isShown())
            return null;
        int[] at = new int[2], help = new int[2];
        b.getLocationInWindow(at);
        helpView.getLocationInWindow(help);
        // Both locations are in window pixels, so their difference places the button relative to
        // HelpView.
        return CGRect.Make(at[0] - help[0], at[1] - help[1], b.getWidth(), b.getHeight());
    }

    /**
     * Scrolls the top bar so tag's button is in the middle, then runs callback on the UI thread.
     */
    void scrollTopBar(int tag, Runnable callback) {
        View b = button(tag);
        if (b != null && tag > 10)
            topBar.scrollTo(Math.max(0, b.getLeft() - (topBar.getWidth() - b.getWidth()) / 2), 0);
        // Posted to the UI queue, so callback runs after this call returns, not inside it.
        topBar.post(callback);
    }

    // ---- frames and touches ----

    @Override
    void advanceTime(float t, long systemTime) {
        super.advanceTime(t, systemTime);
        // The shared effect clocks advance before the current effect's own.
        StandardEffect.advanceTimes(t, systemTime);
        StandardEffect e = effect;
        if (e != null)
            e.advanceTime(t, systemTime);
    }

    @Override
    void draw() {
        StandardEffect e = effect;
        if (e == null)
            return;
        CGRect r = centeredEffectRectWithCorrectAspect(true);
        // The drawn rect also becomes the touch rect, so touches always map to what was last
        // drawn.
        view.effectRect = view.effectRectForTouches = r;
        view.setFlippedViewportGL(r);
        e.size = r.size;
        e.fullSize = view.frame.size;
        e.stableSize = r.size;
        e.scaleFactor = sceneSize.width / view.getWidth();
        e.sourceTextureUnit = 0;
        e.effectMods = null;
        e.scene = this;
        SourceHandler.theHandler().needInterFrames = e.needInterFrames();
        try {
            // Exceptions are printed and reported, not thrown, so a failing effect loses one frame
            // and the viewport reset below still runs.
            e.process(new StandardEffect.ProcessOptions().withEmbed().withBackground().withBlur().withAdjustments());
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        // Restores the whole view so the variant strip can draw outside the effect rect.
        view.setFlippedViewportGL(view.getBounds());
        if (e instanceof MultiEffect)
            ((MultiEffect) e).previewMenu.draw();
    }

    /**
     * A point in points, y up, mapped into the world the effect last drew, whose extents it may
     * have changed itself (Qbert letterboxes its own).
     */
    CGPoint world(CGPoint p) {
        CGRect r = view.effectRectForTouches;
        StandardEffect e = effect.realEffect();
        // Maps the touch rect onto -maxX..maxX and -maxY..maxY. With rect (15, 60, 370, 740), the
        // point (200, 430) is the rect's centre and becomes (0, 0) whatever maxX and maxY are.
        return CGPoint.Make(((p.x - r.origin.x) / r.size.width * 2 - 1) * e.maxX, ((p.y - r.origin.y) / r.size.height * 2 - 1) * e.maxY);
    }

    CGPoint viewPoint(MotionEvent ev, int i) {
        // Converts pixels to points and flips y, so it grows upward from the bottom of the frame.
        return CGPoint.Make(ev.getX(i) / view.contentScaleFactor, view.frame.size.height - ev.getY(i) / view.contentScaleFactor);
    }

    @Override
    void tapAtPoint(CGPoint p, int numTaps) {
        StandardEffect e = effect;
        if (e != null)
            e.tapAtPoint(world(p));
    }

    /**
     * A touch goes down as a tap, moves as a drag and leaves with its velocity; two fingers
     * pinch and turn.
     */
    boolean touch(MotionEvent ev) {
        StandardEffect e = effect;
        if (e == null)
            return false;
        if (tracker == null)
            tracker = VelocityTracker.obtain();
        tracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every first finger down counts as a single tap, even when a drag follows.
                tapAtPoint(viewPoint(ev, 0), 1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch; its distance and angle are the baseline for the
                // next move.
                float[] start = pinch(ev);
                pinchDistance = start[0];
                pinchAngle = start[1];
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() > 1) {
                    float[] p = pinch(ev);
                    // Passes the change in angle in radians and the log of the distance ratio.
                    // Spreading from 100 to 200 pixels gives ln 2 ≈ 0.69 and closing back gives
                    // -0.69, so the steps sum to zero.
                    e.rotateBy(p[1] - pinchAngle, (float) Math.log(p[0] / pinchDistance));
                    pinchDistance = p[0];
                    pinchAngle = p[1];
                } else
                    e.dragToPoint(world(viewPoint(ev, 0)));
                break;
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second.
                tracker.computeCurrentVelocity(1000);
                // Mapping the velocity as a point and subtracting the world image of the origin
                // keeps only the scale. y is negated because screen y grows downward.
                CGPoint o = world(CGPoint.Make(0, 0)), v = world(CGPoint.Make(tracker.getXVelocity() / view.contentScaleFactor,
                        -tracker.getYVelocity() / view.contentScaleFactor));
                e.dragDone(v.x - o.x, v.y - o.y);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Reached from both up and cancel, so the tracker is returned whenever a gesture
                // ends.
                tracker.recycle();
                tracker = null;
                break;
        }
        return true;
    }

    /**
     * Distance and angle between the first two fingers.
     */
    float[] pinch(MotionEvent ev) {
        // Only pointer indices 0 and 1 count; further fingers are ignored. Raw pixels serve
        // because only ratios and angle differences are used.
        float dx = ev.getX(1) - ev.getX(0), dy = ev.getY(1) - ev.getY(0);
        return new float[]{(float) Math.hypot(dx, dy), (float) Math.atan2(dy, dx)};
    }
}
