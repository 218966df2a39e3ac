/*
 * Holds variants built by reflection from a class's multiEffectList(), draws whichever is current,
 * and drives a PreviewMenu strip with one item per variant at the same index. setupWithArg must
 * run before anything else, since it fills the variants, the menu and the hooks. Time, processing
 * and state queries go to the current effect; touches go to it and, unless turned off, to every
 * variant. Before each draw the variant is given the group's sizes, scene, mods and source texture
 * unit.
 */
package com.jalletor.megaphoto;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A group of variants, built from a class's static multiEffectList(). It draws the current
 * variant; all variants fill the PreviewMenu strip, where a tap selects one and the selected
 * entry is hidden. A group class may have the static hooks
 * multiEffectSetupWithParent(MultiEffect), called once the variants are set up, and
 * multiEffectSelected(StandardEffect, int, MultiEffect), called on a selection; when it answers
 * false the hook has handled the selection itself.
 */
public class MultiEffect extends StandardEffect implements PreviewMenuDelegate {
    /**
     * Kept parallel with previewMenu.items: item i shows variant i, and drawItem and itemSelected
     * map items to variants by that index.
     */
    ArrayList<StandardEffect> effects = new ArrayList<StandardEffect>();
    StandardEffect currentEffect;
    /**
     * When true, every variant gets each touch, not only the current one.
     */
    boolean allChildrenGetTouches = true;
    PreviewMenu previewMenu;
    Class container;
    Method selectedHook;

    @Override
    void setupWithArg(Class c) {
        setup();
        container = c;
        previewMenu = new PreviewMenu();
        previewMenu.delegate = this;
        previewMenu.items = new ArrayList<PreviewItem>();
        previewMenu.isHidden = true;
        try {
            // A static method, invoked with no receiver, whose result must be a StandardEffect
            // array. An empty array makes effects.get(0) below throw.
            for (StandardEffect e : (StandardEffect[]) c.getMethod("multiEffectList").invoke(null)) {
                e.parentEffect = this;
                e.createShader();
                e.setup();
                effects.add(e);
                previewMenu.items.add(new PreviewItem());
            }
            // The first variant is current until a hook or a selection changes it.
            currentEffect = effects.get(0);
            Method setupHook = hook(c, "multiEffectSetupWithParent", MultiEffect.class);
            // Without a setup hook, entry 0 is hidden as the selected one. With a hook, the hook
            // chooses which entries to hide and may replace currentEffect.
            if (setupHook != null)
                setupHook.invoke(null, this);
            else
                setHidden(0, true);
            selectedHook = hook(c, "multiEffectSelected", StandardEffect.class, int.class, MultiEffect.class);
        } catch (ReflectiveOperationException e) {
            // Reflection failures, including exceptions thrown inside a hook, become unchecked
            // exceptions.
            throw new RuntimeException(e);
        }
        // The setup hook may have made a current effect of its own.
        if (!effects.contains(currentEffect)) {
            currentEffect.parentEffect = this;
            currentEffect.createShader();
            currentEffect.setup();
        }
    }

    static Method hook(Class c, String name, Class... types) {
        try {
            // getMethod finds only public methods with exactly these parameter types; a missing
            // hook yields null rather than an error.
            return c.getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @Override
    String className() {
        // The group reports its container class's name, not MultiEffect.
        return container.getSimpleName();
    }

    @Override
    void surfaceCreated() {
        super.surfaceCreated();
        for (StandardEffect e : all())
            e.surfaceCreated();
    }

    /**
     * The variants and, when the setup hook made one, the separate current effect.
     */
    ArrayList<StandardEffect> all() {
        ArrayList<StandardEffect> a = new ArrayList<StandardEffect>(effects);
        // Skips the extra entry when the current effect is already a variant, so no effect appears
        // twice.
        if (!effects.contains(currentEffect))
            a.add(currentEffect);
        return a;
    }

    @Override
    void advanceTime(float t, long systemTime) {
        super.advanceTime(t, systemTime);
        for (StandardEffect e : all())
            e.advanceTime(t, systemTime);
        previewMenu.t = t;
    }

    @Override
    void countEffects() {
        // Adds one per variant to the free or pro tally, depending on the group's isPro.
        if (isPro)
            subEffectCountPro += effects.size();
        else
            subEffectCountFree += effects.size();
    }

    /**
     * A variant draws with the group's size and state.
     */
    void share(StandardEffect e, CGSize s) {
        // The variant receives the same CGSize object, then the group's other sizes, scale, scene,
        // mods and texture unit.
        e.size = s;
        e.fullSize = fullSize;
        e.stableSize = stableSize;
        e.scaleFactor = scaleFactor;
        e.scene = scene;
        e.effectMods = effectMods;
        e.sourceTextureUnit = sourceTextureUnit;
    }

    @Override
    void process(ProcessOptions o) {
        StandardEffect e = realEffect();
        share(e, size);
        // Set here because drawItem sets it false for the strip.
        e.fullScreen = fullScreen;
        e.process(o);
    }

    @Override
    StandardEffect realEffect() {
        return currentEffect;
    }

    @Override
    StandardEffect effectForFavorite(Favorite f) {
        // A stored variant index in range picks that variant. Anything else, such as -1 saved
        // while a hook-made effect was current, falls back to the current effect.
        return f.mods.variant >= 0 && f.mods.variant < effects.size() ? effects.get(f.mods.variant) : currentEffect;
    }

    /**
     * The index of the current effect among the variants, -1 when the setup hook made it.
     */
    int variant() {
        return effects.indexOf(currentEffect);
    }

    /**
     * Selects variant i, through the group's selection hook when it has one.
     */
    void select(int i) {
        StandardEffect child = effects.get(i);
        try {
            // When the hook answers false, nothing below runs: the hidden flags and currentEffect
            // stay as the hook left them.
            if (selectedHook != null && !(Boolean) selectedHook.invoke(null, child, i, this))
                return;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        int old = variant();
        // old is -1 when the current effect is not a variant, and then no entry is shown again.
        // Going from variant 2 to variant 5 shows entry 2 and hides entry 5.
        if (old >= 0)
            setHidden(old, false);
        setHidden(i, true);
        currentEffect = child;
    }

    void setHidden(int index, boolean hidden) {
        previewMenu.items.get(index).hidden = hidden;
    }

    // ---- touches go to the current effect, or to every variant ----

    ArrayList<StandardEffect> touched() {
        // The current effect comes first, then the other variants in list order; when
        // allChildrenGetTouches is false, only the current effect is listed.
        ArrayList<StandardEffect> a = new ArrayList<StandardEffect>();
        a.add(currentEffect);
        if (allChildrenGetTouches)
            for (StandardEffect e : effects)
                if (e != currentEffect)
                    a.add(e);
        return a;
    }

    @Override
    void tapAtPoint(CGPoint p) {
        // Each effect gets its own copy of the point, so a change one makes to it cannot reach the
        // next.
        for (StandardEffect e : touched())
            e.tapAtPoint(CGPoint.Make(p.x, p.y));
    }

    @Override
    void dragToPoint(CGPoint p) {
        for (StandardEffect e : touched())
            e.dragToPoint(CGPoint.Make(p.x, p.y));
    }

    @Override
    void dragDone(float xv, float yv) {
        for (StandardEffect e : touched())
            e.dragDone(xv, yv);
    }

    @Override
    void rotateBy(float r, float amount) {
        for (StandardEffect e : touched())
            e.rotateBy(r, amount);
    }

    @Override
    void returnToMenu() {
        for (StandardEffect e : all()) {
            // Every effect, including a hook-made current one, leaves full screen.
            e.fullScreen = false;
            e.returnToMenu();
        }
    }

    @Override
    boolean needInterFrames() {
        return currentEffect.needInterFrames();
    }

    @Override
    String directions() {
        return currentEffect.directions();
    }

    @Override
    boolean drawBehindToolbar() {
        return currentEffect.drawBehindToolbar();
    }

    // ---- the variant strip ----

    @Override
    void positionUIInRect(CGRect r, boolean animate) {
        previewMenu.positionUIInRect(r, animate);
    }

    @Override
    void setUIHidden(boolean hidden) {
        // Does nothing until the strip has a scroll view.
        if (previewMenu.scrollView != null)
            previewMenu.setUIHidden(hidden);
    }

    /**
     * GL thread: draws a variant into its strip slot, the current viewport.
     */
    @Override
    public void drawItem(PreviewItem item, CGSize size, PreviewMenu menu) {
        // Finds the variant at the item's index, draws it at the slot size with a background, and
        // never in full screen.
        StandardEffect e = effects.get(menu.items.indexOf(item));
        share(e, size);
        e.fullScreen = false;
        e.process(new ProcessOptions().withBackground());
    }

    @Override
    public void itemSelected(PreviewItem item, PreviewMenu menu) {
        select(menu.items.indexOf(item));
    }

    /**
     * Variants have no close box.
     */
    @Override
    public void itemClosed(PreviewItem item, PreviewMenu menu) {
    }

    /**
     * A selection hides its entry at once, so no transition is left to finish.
     */
    @Override
    public void completedTransitionTo(PreviewItem item) {
    }
}
