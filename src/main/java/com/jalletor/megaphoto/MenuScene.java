/*
 * Lays out, draws and animates a paged grid of live effect previews with OpenGL. createEffects
 * builds the shared static effect list once; the constructor wraps its first EFFECT_COUNT entries
 * in EffectView cells, appends favorites, and hooks up a ViewPager whose blank pages only supply
 * paging. Pager callbacks set scrollPage and scrollOffset, which pagerDidScroll turns into scrollX
 * and shifted cell rects. draw issues GL calls, re-lays the grid when its size or page count
 * changes, and posts pager changes back with runOnUiThread; layout and scrolling both rewrite cell
 * rects, so they synchronize on this. A tap starts transitionToEffectView, doTransition animates
 * the cell into the effect scene, and transitionFromEffect plays the same animation backwards.
 */
package com.jalletor.megaphoto;

import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MenuScene extends Scene implements ViewPager.OnPageChangeListener, MenuScrollViewDelegate {
    /**
     * Cells on pages below freePageCount are free; 128 at 8 effects per page (3x3 grid) gives 16
     * free pages, and at 16 per page gives 8.
     */
    static final int FREE_EFFECT_COUNT = 128;
    /**
     * Shared by every menu and filled once by createEffects; the constructor iterates it, so
     * createEffects must run first.
     */
    static ArrayList<StandardEffect> effects;
    static MenuScene theMenuScene;
    static int EFFECT_COUNT = 0;
    static final String TAG = "MenuScene";
    /**
     * Order sets grid order and the index that createEffects compares with FREE_EFFECT_COUNT;
     * entries from CheckerboardEffect on are created but get no menu cell.
     */
    static final Class[] effectsList = {SparkleEffect.class, ApproachingPanelsEffect.class, GlassesEffect.class, HoleEffect.class, MuscleManEffect.class, RosieEffect.class, MultiWall3Effect.class, DoodleJumpEffect.class, AsciiEffect.class, QbertEffect.class, FroggerEffect.class, PaperAirplaneEffect.class, CheckerboardEffect.class};
    static int preloadCounter = 0;

    static {
        int x = 0;

        // effects from CheckerboardEffect onwards are not shown in the menu
        for (Class c : effectsList) {
            if (c == CheckerboardEffect.class) {
                break;
            }
            x++;
        }

        // With the list above the loop stops at index 12, so EFFECT_COUNT is 12; without
        // CheckerboardEffect every entry would count.
        EFFECT_COUNT = x;
    }

    /**
     * Static initializers run in text order, so this reads EFFECT_COUNT after the block above has
     * set it.
     */
    public static int PRO_EFFECT_COUNT = EFFECT_COUNT - FREE_EFFECT_COUNT;
    /**
     * Length of the grid-to-effect animation in the units of t.
     */
    final float TRANSITION_DURATION = 0.2857143F;
    float adTimer;
    boolean admobBannerShown;
    /**
     * Cell height from the last layout; setting it to 0 forces resizeEffectGrid to place every
     * cell again.
     */
    float effectHeight;
    int effectViewsPerPage;
    int effectsPerPage;
    int effectsPerRow;
    int favoritePageCount;
    /**
     * Free units granted through addMoreFreeEffects; each unlocks nine cells.
     */
    int freeEffectsAdded;
    int freePageCount;
    boolean iadBannerShown;
    int pageCount;
    int proPageCount;
    boolean recording;
    /**
     * Fraction of the way to the next page, from onPageScrolled.
     */
    float scrollOffset;
    int scrollPage;
    /**
     * Horizontal shift applied to every cell's initialRect, in view units.
     */
    float scrollX;
    EffectScene effectScene;
    /**
     * Cell animating to or from the effect scene; null while the menu is idle.
     */
    EffectView selectedEffectView;
    CGSize stableItemSize;
    /**
     * True when animating from an effect back to the grid.
     */
    boolean transitionFrom;
    float transitionStarted;
    float transitionStep;
    boolean transitioning;
    int lastScrollOffset;
    boolean oldEffectsGrid;
    ArrayList<EffectView> views;
    /**
     * Page count reported by the adapter; it is assigned inside UI-thread runnables from values
     * computed in draw.
     */
    volatile int adapterPageCount;
    Shader clearShader;
    /**
     * Mods for regular cells; favorite cells use their own saved mods.
     */
    EffectMods menuEffectMods;

    MenuScene(PhotoBoothView v) {
        lastScrollOffset = -123;
        theMenuScene = this;
        oldEffectsGrid = true;
        view = v;
        views = new ArrayList<EffectView>();
        int i = 0;

        // Only the first EFFECT_COUNT effects get cells; favorites are appended later by
        // setupFavorites.
        for (StandardEffect e : effects) {
            if (i < EFFECT_COUNT) {
                EffectView ev = new EffectView();
                ev.effect = e;
                views.add(ev);
                i++;
                // After the fourth cell of each nine, a plain placeholder takes the middle slot,
                // so placeholders sit at indices 4, 13, 22 and so on, where i % 9 == 4;
                // countEffects and the 3x3 layout depend on that.
                if (views.size() % 9 == 4) {
                    StandardEffect p = new StandardEffect();
                    p.createShader();
                    p.setup();
                    p.flags = 4;
                    EffectView ev2 = new EffectView();
                    ev2.plain = true;
                    ev2.effect = p;
                    views.add(ev2);
                    p.useRetina = true;
                }
            }
        }

        // Order matters: setEffectsGrid sets effectsPerPage for setupFavorites and freePageCount
        // for countEffects, and connectViews needs favoritePageCount to pick its starting page.
        setEffectsGrid();
        adapterPageCount = pageCount;
        setupFavorites();
        effectScene = new EffectScene();
        effectScene.createUIInView(view);
        clearShader = Shader.plainColorShader();
        countEffects();
        menuEffectMods = new EffectMods();
        connectViews();
        // Recording start and stop arrive through these observers; they hide the camera button and
        // later restore the menu chrome.
        VideoWriter.recordingWillStart.addObserver(new Observer() {
            public void update(Observable observable, Object arg) {
                recordingWillStart();
            }
        });

        VideoWriter.recordingDidStop.addObserver(new Observer() {
            public void update(Observable observable, Object arg) {
                recordingDidStop();
            }
        });
    }

    static void createEffects() {
        if (effects != null) {
            return;
        }

        effects = new ArrayList<StandardEffect>();

        for (int i = 0; i != effectsList.length; i++) {
            Class cls = effectsList[i], container = null;

            // groups with a multiEffectList are loaded through MultiEffect
            try {
                // getMethod throws when no public multiEffectList exists, leaving cls unchanged.
                cls.getMethod("multiEffectList");
                container = cls;
                cls = MultiEffect.class;
            } catch (Exception e) {
            }

            StandardEffect e;

            // A class that fails to instantiate is logged and skipped, so effects can be shorter
            // than effectsList and later effects shift down.
            try {
                e = (StandardEffect) cls.newInstance();
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
                continue;
            }

            // Set before setup so the effect knows while configuring whether it is pro; i is the
            // position in effectsList, not in effects.
            StandardEffect.loadingProEffects = i >= MenuScene.FREE_EFFECT_COUNT;
            effects.add(e);
            e.createShader();

            if (container != null) {
                e.setupWithArg(container);
            } else {
                e.setup();
            }

            // Pro effects are registered through addEffect and addEmbeddable only when pro effects
            // are allowed.
            if (StandardEffect.allowProEffects() || !StandardEffect.loadingProEffects) {
                e.addEffect();
                e.addEmbeddable();
            }

            if (container != null) {
                e.setFlags(container);
            } else {
                e.setFlags(cls);
            }
        }
    }

    /**
     * Forwards a new GL surface to every created effect, including those without a menu cell.
     */
    static void surfaceCreated() {
        for (StandardEffect e : effects) {
            e.surfaceCreated();
        }
    }

    /**
     * count is the total number of units to reach; a value at or below the current one changes
     * nothing and returns false. Example: from 0 to 1, extra becomes 9, so the first nine pro
     * cells in views order turn free, and setEffectsGrid has already added two 3x3 pages or one
     * 4x4 page to freePageCount.
     */
    boolean addMoreFreeEffects(int count, boolean scroll) {
        if (count <= freeEffectsAdded) {
            return false;
        }

        int extra = count - freeEffectsAdded;
        freeEffectsAdded = count;
        setEffectsGrid();
        extra *= 9;
        for (int i = 0; i != views.size(); i++) {
            StandardEffect e = views.get(i).effect;

            if (e != null && e.isPro) {
                e.isPro = false;
                if (--extra == 0)
                    break;
            }
        }
        // Unless called while scrolling, the pager jumps to the last free page.
        if (!scroll)
            view.viewPager.setCurrentItem(freePageCount - 1);
        // countEffects then reassigns isPro from each cell's page, so the final free state follows
        // freePageCount.
        countEffects();
        return true;
    }

    @Override
    void advanceTime(float t, long systemTime) {
        super.advanceTime(t, systemTime);
        StandardEffect.advanceTimes(t, systemTime);
        // Advances every cell's effect, placeholders and off-screen cells included.
        int n = views.size(), i;

        for (i = 0; i != n; i++) {
            if (views.get(i).effect != null) {
                views.get(i).effect.advanceTime(t, systemTime);
            }
        }
    }

    public void connectViews() {
        ViewPager vp = view.viewPager;
        vp.setAdapter(new MenuPagerAdapter());
        view.pageIndicator.setViewPager(vp);
        view.pageIndicator.setOnPageChangeListener(this);
        // Favorite pages come first, so this opens on the first page of regular effects.
        if (favoritePageCount > 0) {
            vp.setCurrentItem(favoritePageCount);
        }
        scrollPage = vp.getCurrentItem();
        scrollOffset = 0;
        view.cameraSwapButton.setVisibility(View.INVISIBLE);
        effectScene.connectViews();
    }

    /**
     * Resets and recounts the static totals: a cell's page is i / 9 and it is pro when that page
     * is at or past freePageCount. With 16 free pages, cell 150 is on page 16 and counts as pro.
     */
    void countEffects() {
        StandardEffect.gameCountPro = StandardEffect.subEffectCountPro = StandardEffect.subEffectCountFree =
                StandardEffect.effectCountPro = StandardEffect.effectCountFree = 0;

        for (int i = 0; i != views.size(); i++) {
            StandardEffect e = views.get(i).effect;

            // Skips the placeholder slots inserted by the constructor.
            if (i % 9 == 4) {
                continue;
            }

            int j = i / 9;

            if (e != null) {
                e.isPro = j >= freePageCount;

                if (e.isPro) {
                    StandardEffect.effectCountPro++;
                } else {
                    StandardEffect.effectCountFree++;
                }

                e.countEffects();

                if (e.isPro && (e.flags & 4) != 0) {
                    StandardEffect.gameCountPro++;
                }
            }
        }
    }

    /**
     * Called from draw each frame during a transition. Example: 0.142857 after the start, progress
     * is 0.5 and so is transitionStep in either direction; going back, the step runs from 1 down
     * to 0, so the same interpolation plays in reverse.
     */
    void doTransition() {
        float progress = (t - transitionStarted) / TRANSITION_DURATION;

        if (progress > 1) {
            progress = 1;
        }

        transitionStep = (transitionFrom ? 1 - progress : progress);
        // The end rect is the centered effect rect, or the whole view while a photo or video is
        // being taken; the start is the cell's grid rect at the current scroll.
        CGRect cr, cr2 = effectScene.centeredEffectRectWithCorrectAspect(true);
        cr = selectedEffectView.initialRect.copy();
        cr.origin.x += scrollX;

        if (SourceHandler.theHandler().mainSource.takingPictureOrVideo) {
            cr2 = CGRect.Make(0f, 0f, view.getWidth(), view.getHeight());
        }

        selectedEffectView.rect = CGRect.interpCGRect(cr, cr2, transitionStep);
        selectedEffectView.effect.size = selectedEffectView.rect.size;
        selectedEffectView.effect.stableSize = stableItemSize;

        // The clamp above makes this equality hold once the duration has passed.
        if (progress == 1) {
            if (transitionFrom) {
                selectedEffectView = null;
                transitioning = false;
                scaleFactorChanged = true;
                // Copied to a final local because scrollPage can change before the UI thread runs
                // the runnable.
                final int page = scrollPage;
                view.activity.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        view.viewPager.setCurrentItem(page, false);
                        view.viewPager.setVisibility(View.VISIBLE);
                        view.activity.onFreePage(page < freePageCount + favoritePageCount);
                    }
                }));
            } else {
                switchScenes(effectScene);
                view.activity.runOnUiThread(new Thread(new Runnable() {
                    public void run() {
                        effectScene.transitionDone();
                    }
                }));
            }
        }
    }

    @Override
    void draw() {
        SourceHandler.theHandler().needInterFrames = true;
        // Checked every frame; the full layout runs only when the cell height changed or was
        // reset.
        resizeEffectGrid();
        view.effectRect = view.effectRectForTouches = view.getBounds();
        if (transitioning) {
            doTransition();
        }

        int count = 0,
            n = views.size(),
            i;
        for (i = 0; i != n; i++) {
            EffectView ev = views.get(i);
            // Cells lying wholly inside the enlarged selected cell would be covered, so they are
            // skipped.
            if (ev != selectedEffectView && ev.effect != null && (selectedEffectView == null || !CGRect.ContainsRect(selectedEffectView.rect, ev.rect))) {
                boolean preload = ev.effect.needsPreload();

                // draw at most one effect that still needs preloading per frame
                if (preload && count >= 1) {
                    continue;
                }

                // Only a preloading effect that actually drew counts toward the one-per-frame
                // limit.
                if (drawEffectView(ev) && preload) {
                    count++;
                }
            }
        }

        // Drawn last so the selected cell covers the rest.
        if (selectedEffectView != null) {
            drawEffectView(selectedEffectView);
        }

        if (selectedEffectView == null && !transitioning && count == 0) {
            preloadSomething();
        }
    }

    /**
     * Returns true only if the cell was handed to its effect; a missing rect or effect, zero
     * width, an off-screen rect, a disabled effect or a hidden cell give false. draw uses the
     * result to count preloads.
     */
    boolean drawEffectView(EffectView ev) {
        CGRect cr = ev.rect;
        StandardEffect e = ev.effect;

        if (cr == null || cr.size == null || e == null) {
            return false;
        }

        e.sourceTextureUnit = 0;

        CGSize size = cr.size;

        if (size.width == 0) {
            return false;
        }

        // During a transition the other cells shrink about their centers: at width 100 and step
        // 0.5 the inset rect is 50 wide and the interpolation between the two gives 75; at step 1
        // the width is 0.
        if (transitioning && ev != selectedEffectView) {
            cr = CGRect.interpCGRect(cr, CGRect.Inset(cr, size.width * transitionStep / 2, size.height * transitionStep / 2), transitionStep);
        }

        // Visibility is tested on the shrunk rect, in the scrolled coordinates set by
        // pagerDidScroll.
        if (!CGRect.IntersectsRect(cr, view.frame)) {
            return false;
        }

        if (e.disabled() || ev.hidden) {
            return false;
        }

        view.setFlippedViewportGL(cr);

        if (transitioning) {
            // make the background black
            clearShader.useProgram(false);
            int aPos = clearShader.attributeWithName("position");
            int aColor = clearShader.attributeWithName("color");
            GLES20.glUniformMatrix4fv(clearShader.uniformWithName("matrix"), 1, false, Mat4f.Identity, 0);
            // GL_ALWAYS lets the quad pass whatever depth is stored; GL_LESS is restored
            // afterwards.
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthFunc(GLES20.GL_ALWAYS);
            GLES20.glEnableVertexAttribArray(aPos);
            // The four viewport corners in clip space, drawn as a triangle strip.
            StandardEffect.loadVertexFloatAttribBuffer(aPos, 3, 4, new float[]{-1, -1, 1, -1, 1, 1, 1, -1, 1, 1, 1, 1});
            GLES20.glDisableVertexAttribArray(aColor);
            GLES20.glVertexAttrib3f(aColor, 0, 0, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisableVertexAttribArray(aPos);
            GLES20.glDepthFunc(GLES20.GL_LESS);
        }

        StandardEffect eff;

        // A favorite draws the variant returned for its saved settings.
        if (ev.favorite != null) {
            eff = e.effectForFavorite(ev.favorite);
        } else {
            eff = e.realEffect();
        }

        // sf is scene units per view unit across the width. scaleSize multiplies by scene/view and
        // this divides by sf, so the width returns to the cell's view width, and the height does
        // too when scene and view share an aspect ratio.
        float sf = sceneSize.width / view.getWidth();
        eff.scaleFactor = sf;
        // Size uses the unshrunk ev.rect, so during a transition only the viewport follows the
        // shrunk cr.
        CGRect rect = ev.rect;

        if (rect == null) {
            return false;
        }

        CGSize s2 = scaleSize(rect.size);
        eff.size = CGSize.Make(s2.width / sf, s2.height / sf);
        eff.fullSize = view.frame.size;
        eff.stableSize = stableItemSize;
        eff.stableScaleFactor = 1;

        eff.effectMods = (ev.favorite != null) ? ev.favorite.mods : menuEffectMods;
        eff.scene = this;

        // An effect that throws is logged, and the cell still counts as drawn.
        try {
            eff.process(new StandardEffect.ProcessOptions().withEmbed().withBackground().withBlur().withAdjustments());
        } catch (Exception ee) {
            ee.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ee);
        }

        if (!SourceHandler.theHandler().mainSource.takingPictureOrVideo) {
            eff.drawLabel();
        }

        return true;
    }

    void flushCache() {
        int n = views.size(), i;

        for (i = 0; i != n; i++) {
            EffectView ev = views.get(i);

            if (ev != selectedEffectView && ev.effect != null) {
                ev.effect.flushCache();
            }
        }
    }

    /**
     * Given an effect, lays its UI out over the full frame and hides it; when not recording it
     * also shows the page indicator and hides the toolbar, restoring the menu chrome.
     */
    void hideToolbarForTransitionToEffect(StandardEffect e) {
        if (recording) {
            if (e != null) {
                e.positionUIInRect(view.frame, true);
                e.setUIHidden(true);
            }
        } else {
            if (e != null) {
                e.positionUIInRect(view.frame, true);
                e.setUIHidden(true);
            }
            view.pageIndicator.setVisibility(View.VISIBLE);
            view.toolbar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ignored during a transition, so scrollX and the cell rects stay fixed while the cell
     * animates.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (transitioning) {
            return;
        }

        scrollPage = position;
        scrollOffset = positionOffset;
        pagerDidScroll();
    }

    public void onPageSelected(int position) {
        if (transitioning) {
            return;
        }

        scrollPage = position;
    }

    /**
     * With a 400-wide frame on page 2, a quarter of the way to page 3, scrollX is -900 and every
     * rect is its initialRect shifted left by 900.
     */
    public void pagerDidScroll() {
        ViewPager vp = view.viewPager;
        // Pages below freePageCount + favoritePageCount are favorite or free pages.
        view.activity.onFreePage(scrollPage < freePageCount + favoritePageCount);
        // Locks against resizeEffectGrid, which rewrites the same rects from draw.
        synchronized(this) {
            scrollX = -view.frame.size.width * (scrollPage + scrollOffset);
            int n = views.size();

            for (int i = 0; i != n; i++) {
                EffectView ev = views.get(i);
                ev.rect = ev.initialRect.copy();
                ev.rect.origin.x += scrollX;
            }

            lastScrollOffset = vp.getScrollX();
       }
    }

    void recordingDidStop() {
        recording = false;
        settingsViewDismissed();

        // Menu chrome is restored only if the menu is the active scene and is not entering an
        // effect.
        if (this == MainRenderer.scene) {
            if (!transitioning || transitionFrom) {
                hideToolbarForTransitionToEffect(null);
            }
        }

        setScaleFactor();
    }

    void recordingWillStart() {
        view.setHidden(view.cameraSwapButton, true);
        recording = true;
    }

    void resizeEffectGrid() {
        synchronized (this) {
            final int oldPageCount = pageCount;
            setEffectsGrid();

            // The page count changes with the grid preference, free units or favorites; the page
            // is clamped into range (0 pages gives -1, then 0) and a fresh adapter is installed on
            // the UI thread.
            if (pageCount != oldPageCount) {
                final int newPageCount = pageCount;

                if (scrollPage >= newPageCount) {
                    scrollPage = newPageCount - 1;
                }

                if (scrollPage < 0) {
                    scrollPage = 0;
                }

                effectHeight = 0;
                final int page = scrollPage;
                view.activity.runOnUiThread(() -> {
                       adapterPageCount = newPageCount;
                       ViewPager vp = view.viewPager;
                       vp.setAdapter(new MenuPagerAdapter());
                       view.pageIndicator.setViewPager(vp);
                       view.pageIndicator.setOnPageChangeListener(this);
                       int p = Math.min(page, newPageCount - 1);

                       if (p > 0) {
                           vp.setCurrentItem(p, false);
                       }});
            }

            CGRect fr = view.frame;
            scrollX = -fr.size.width * (scrollPage + scrollOffset);
            CGRect r = fr.copy();
            // Unlike the cell sizes, stableItemSize ignores the page indicator strip.
            stableItemSize = CGSize.Make((int) (r.size.width / effectsPerRow), (int) (r.size.height / effectsPerRow));
            float h = view.pageIndicator.getHeight();
            h /= view.contentScaleFactor;

            // Before the indicator is laid out its height is 0, so 20 points are assumed.
            if (h <= 0) {
                h = 20;
            }

            // leave room for the page indicator
            h += 5;
            // y grows upward here (scrollViewGotTouch flips touches), so raising origin.y leaves
            // the strip at the bottom.
            r.size.height -= h;
            r.origin.y += h;
            float width = ((int) (r.size.width / effectsPerRow));
            float height = (int) (r.size.height / effectsPerRow);

            if (effectHeight != height) {
                effectHeight = height;
                int n = views.size();
                int fav = 0;
                boolean foundFavorites = false;

                for (int i = 0; i != n; i++) {
                    EffectView ev = views.get(i);
                    if (ev.effect != null) {
                        // Favorites are appended after all regular cells, so once the first is met
                        // every later cell is a favorite and fav restarts at 0.
                        if (ev.favorite != null && !foundFavorites) {
                            foundFavorites = true;
                            fav = 0;
                        }

                        int page, x, y;

                        if (foundFavorites) {
                            // favorites go on the pages before the effects
                            if (effectsPerPage == 16) {
                                // Favorite pages are negative, counted back from the first regular
                                // page, and shifted by favoritePageCount below; with two favorite
                                // pages, fav 16 gets page -2 and is shown on page 0.
                                page = -1 - fav / effectsPerPage;
                                x = fav % 4;
                                y = 3 - fav / 4 % 4;
                            } else {
                                // On the 3x3 grid favorites fill columns top to bottom, nine per
                                // page; fav 4 takes the middle cell.
                                page = -1 - fav / 9;
                                x = fav / 3 % 3;
                                y = 2 - fav % 3;
                            }
                            fav++;
                        } else {
                            if (effectsPerPage == 16) {
                                // The 4x4 grid has no placeholder slot, so plain cells are parked
                                // off-screen with zero width, which drawEffectView skips.
                                if (ev.plain) {
                                    ev.rect = CGRect.Make(-100, -100, 0, 0);
                                    continue;
                                }

                                // Here fav counts only real cells, sixteen per page in rows from
                                // the top; fav 5 is column 1 of the second row.
                                page = fav / effectsPerPage;
                                x = fav % 4;
                                y = 3 - fav / 4 % 4;
                                fav++;
                            } else {
                                // On the 3x3 grid the index fixes the slot: i = 13 is page 1,
                                // column 1, row 1, the placeholder's middle cell.
                                page = i / 9;
                                x = (i - page * 9) / 3;
                                y = i % 3;
                            }
                        }

                        // Each page starts one frame width after the previous, past the favorite
                        // pages, and the inset of 1 leaves a gap between cells.
                        ev.rect = CGRect.Inset(CGRect.Make(r.origin.x + r.size.width * (favoritePageCount + page) + x * width, r.origin.y + y * height, width, height), 1, 1);

                        if (!foundFavorites) {
                            ev.effect.isPro = page >= freePageCount;
                        }
                    }
                }

                // Gives each effect its render sizes, stores the unscrolled rect as initialRect,
                // then shifts rect by scrollX as pagerDidScroll does.
                for (int i = 0; i != n; i++) {
                    EffectView ev = views.get(i);
                    StandardEffect e = ev.effect;

                    if (e == null) {
                        continue;
                    }

                    e.size = scaleSize(ev.rect.size);
                    e.fullSize = view.frame.size;
                    e.stableSize = stableItemSize;
                    e.stableScaleFactor = view.contentScaleFactor;
                    e.scaleFactor = sceneSize.width  / e.fullSize.width;
                    ev.initialRect = ev.rect.copy();
                    ev.rect.origin.x += scrollX;
                }
            }
        }
    }

    /**
     * Converts a size from view units to scene units per axis; if that throws, the inputs are
     * logged and s is returned unchanged.
     */
    CGSize scaleSize(CGSize s) {
        try {
            return CGSize.Make(s.width * sceneSize.width / view.getWidth(), s.height * sceneSize.height / view.getHeight());
        } catch (Exception ee) {
            FirebaseCrashlytics.getInstance().log("scalesize " + s + " " + sceneSize + " " + view);
            FirebaseCrashlytics.getInstance().recordException(ee);
        }

        return s;
    }

    /**
     * Acts only when the finger lifts: raw pixels become points and y is flipped to the upward
     * axis the rects use; every event is reported as handled.
     */
    public boolean scrollViewGotTouch(MotionEvent e) {
        float x = e.getRawX(), y = e.getRawY();
        if (e.getAction() == MotionEvent.ACTION_UP) {
            tapAtPoint(CGPoint.Make(x / view.contentScaleFactor, view.frame.size.height - y / view.contentScaleFactor), 1);
        }

        return true;
    }

    void setCameraSwapButtonVisibility(boolean allowSelfie) {
        // The button is hidden while recording, when cameras can't be swapped, or when the menu is
        // the active scene and allowSelfie is false.
        view.setHidden(view.cameraSwapButton, (MainRenderer.scene == this && !allowSelfie) || recording || !SourceHandler.theHandler().mainSource.canSwapCameras());
    }

    /**
     * Reads the grid preference (3x3 when unset) and recomputes page counts; each free unit moves
     * two 3x3 pages or one 4x4 page from the pro count to the free count.
     */
    void setEffectsGrid() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(view.activity);
        boolean newGrid = p.getBoolean("newEffectsGrid", false);
        oldEffectsGrid = !newGrid;
        effectsPerRow = !oldEffectsGrid ? 4 : 3;
        effectViewsPerPage = effectsPerRow * effectsPerRow;
        effectsPerPage = oldEffectsGrid ? 8 : 16;

        int addedPages = oldEffectsGrid ? freeEffectsAdded * 2 : freeEffectsAdded;

        freePageCount = (int) Math.ceil(FREE_EFFECT_COUNT / (float) effectsPerPage) + addedPages;
        proPageCount = ((int) Math.ceil(PRO_EFFECT_COUNT / (float) effectsPerPage)) - addedPages;
        // Uses favoritePageCount as last set by setupFavorites.
        pageCount = freePageCount + proPageCount + favoritePageCount;
    }

    void settingsViewDismissed() {
        setCameraSwapButtonVisibility(false);
    }

    void setupFavorites() {
        // Favorite cells are always the tail of views, so removing them from the end leaves the
        // regular cells intact.
        while (views.size() > 0 && views.get(views.size() - 1).favorite != null) {
            views.remove(views.size() - 1);
        }

        int oldfav = favoritePageCount;
        // With 8 per page, 9 favorites give 2 pages and none give 0.
        favoritePageCount = (int) Math.ceil(Favorite.favorites().size() / (float)effectsPerPage);

        for (Favorite f : Favorite.favorites()) {
            EffectView ev = new EffectView();
            ev.favorite = f;
            ev.effect = f.effect;
            views.add(ev);
        }

        effectHeight = 0;

        if (favoritePageCount != oldfav) {
            // Favorite pages come before the effects, so shifting by the change keeps the same
            // effects page in view.
            scrollPage += favoritePageCount - oldfav;
            setEffectsGrid();
            view.activity.runOnUiThread(() -> {
                adapterPageCount = pageCount;

                if (view.viewPager.getAdapter() != null) {
                    // getItemPosition returns POSITION_NONE, so this rebuilds every page.
                    view.viewPager.getAdapter().notifyDataSetChanged();
                }});
        }
    }

    public void setupForCurrentScene() {
        view.setHidden(view.scrollView, true);
        view.setHidden(view.toolbar, true);
        view.setHidden(view.cameraSwapButton, true);
        view.setHidden(view.directionsView, true);
    }

    @Override
    void tapAtPoint(CGPoint p, int numTaps) {
        // Taps are dropped during a transition; otherwise the first enabled cell whose scrolled
        // rect holds the point is entered.
        if (transitioning) {
            return;
        }

        // map the tap from the centered preview back to full view coordinates
        if (SourceHandler.theHandler().mainSource.takingPictureOrVideo) {
            CGRect r = effectScene.centeredEffectRectWithCorrectAspect(false);
            // With r at x 50 and width 300 in a 400-wide view, a tap at x 200 maps to (200 - 50) *
            // 400 / 300 = 200.
            p = CGPoint.Make((p.x - r.origin.x) * view.getWidth() / r.size.width, (p.y - r.origin.y) * view.getHeight() / r.size.height);
        }

        int n = views.size();

        for (int i = 0; i != n; i++) {
            EffectView ev = views.get(i);
            CGRect cr = ev.rect;

            if (ev.effect != null && CGRect.ContainsPoint(cr, p)) {
                // A disabled cell doesn't end the search; a later cell can still match.
                if (ev.effect.disabled()) {
                    continue;
                }

                transitionToEffectView(ev);
                return;
            }
        }
    }

    /**
     * Returns from the effect scene: refreshes scroll, picks the cell showing e as the animation's
     * start, rebuilds favorites and page counts, then starts the reverse transition.
     */
    void transitionFromEffect(StandardEffect e) {
        FirebaseCrashlytics.getInstance().log("menu");
        pagerDidScroll();
        int n = views.size(), i;
        boolean secondEffect = e.preEffect != null;

        for (i = 0; i != n; i++) {
            EffectView ev = views.get(i);
            if (ev.effect != null) {
                ev.rect = ev.initialRect.copy();
                ev.rect.origin.x += scrollX;

                StandardEffect eff = ev.effect;

                // The first cell in views order holding e wins, and regular cells come before
                // favorites.
                if (eff == e && selectedEffectView == null) {
                    selectedEffectView = ev;
                    continue;
                }

                // When e carries a pre-effect, other cells with one have their second effect
                // cleared.
                if (secondEffect && eff.preEffect != null) {
                    eff.setSecondEffect(null);
                }
            }
        }

        setupFavorites();
        // old is read after setupFavorites, so this branch covers changes from setEffectsGrid
        // itself, such as the grid preference or free units.
        final int old = pageCount;
        setEffectsGrid();
        final int pc = pageCount;

        if (pc != old) {
            scrollPage = Math.max(0, Math.min(scrollPage, pc - 1));
            final int page = scrollPage;
            effectHeight = 0;

            view.activity.runOnUiThread(() -> {
                adapterPageCount = pc;
                ViewPager vp = view.viewPager;
                vp.setAdapter(new MenuPagerAdapter());
                view.pageIndicator.setViewPager(vp);
                view.pageIndicator.setOnPageChangeListener(this);
                if (page > 0) {
                    vp.setCurrentItem(page, false);
                }});
        }

        transitioning = true;
        transitionStarted = t;
        transitionFrom = true;
        view.cameraSwapButton.setVisibility(View.INVISIBLE);
        hideToolbarForTransitionToEffect(e);
        StandardEffect.resetZoom();
        SourceHandler.theHandler().suppressUI = false;
    }

    void transitionToEffectView(EffectView ev) {
        StandardEffect e = ev.effect;

        // A locked pro cell is refused only while recording.
        if (!StandardEffect.allowProEffects() && ev.effect.isPro) {
            if (recording) {
                return;
            }
        }

        if (e == null) {
            return;
        }

        // The effect is loaded into effectScene now, so doTransition can switch scenes when the
        // animation ends; the pager stays hidden meanwhile.
        transitioning = true;
        adTimer = 0;
        transitionStarted = t;
        transitionFrom = false;
        selectedEffectView = ev;
        view.viewPager.setVisibility(View.INVISIBLE);
        effectScene.updateExpandButtonRotation();
        effectScene.loadEffect(ev.effect, this, ev.favorite);
        ev.effect.positionUIInRect(view.getBounds(), false);
        ev.effect.setUIHidden(false);
        scaleFactorChanged = true;
        view.toolbar.setVisibility(View.VISIBLE);
        view.pageIndicator.setVisibility(View.INVISIBLE);
        view.activity.enteringEffect();
        setCameraSwapButtonVisibility(true);
        effectScene.expandOrContract(false);

        // The contracted tutorial timer starts only when dontShowContractedHelp is false, there
        // are no favorites, and nothing is recording.
        if (!effectScene.dontShowContractedHelp && Favorite.favorites().isEmpty() && !SourceHandler.theHandler().recording) {
            effectScene.helpView.setTimerForContractedTutorial();
        }
    }

    void preloadSomething() {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void scrollViewDidScroll(MenuScrollView scrollView) {
    }

    /**
     * One grid cell: rect is its current rect including scrollX, initialRect the unscrolled
     * layout; plain marks a placeholder, and favorite is set only on favorite cells.
     */
    class EffectView {
        StandardEffect effect;
        boolean hidden;
        Favorite favorite;
        boolean plain;
        CGRect rect = CGRect.Zero();
        CGRect initialRect = CGRect.Zero();
    }

    /**
     * Pages are blank MenuScrollViewChild views; the grid itself is drawn with GL in draw, so the
     * pager supplies only paging and scroll position.
     */
    private class MenuPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((MenuScrollViewChild) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {}

        @Override
        public int getCount() {
            return adapterPageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MenuScrollViewChild c = new MenuScrollViewChild(view.activity.getApplicationContext());
            // Every page delegates to the single menu instance.
            c.delegate = theMenuScene;
            container.addView(c, 0);

            return c;
        }

        @Override
        public int getItemPosition(Object object) {
            // Always recreate pages.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View pageView, Object object) {
            return pageView == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public Parcelable saveState() {
            // Nothing is saved, so there is no pager state to restore.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {}
    }
}
