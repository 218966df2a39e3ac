/*
 * Exercises the effects through a Host that draws frames. It opens each effect from the menu and
 * cycles the variants of every MultiEffect, and checks the registries that MenuScene and
 * StandardEffect fill. It also covers PanelGrouper's visiting loop, texture-coordinate cropping
 * and drag rotation. Some tests change static state that outlives a test, such as
 * Favorite.favorites and MainActivity.globalMods, so they reset it before or after use.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.*;

import android.util.Log;

import com.jalletor.megaphoto.texture.TextureFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashSet;

/**
 * Every effect, as the menu creates and draws it, and the rules of the base classes they stand on.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
    @Test
    public void everyEffectAndVariantDrawsInItsCellAndOnTheEffectScreen() {
        // Three frames first, so the menu is laid out before any effect is opened.
        Host h = new Host();
        h.frames(3);
        assertEquals(12, MenuScene.EFFECT_COUNT);
        for (int i = 0; i != MenuScene.EFFECT_COUNT; i++) {
            StandardEffect e = MenuScene.effects.get(i);
            // Each effect is opened the way the menu opens it; the frames after that draw it on
            // the effect screen.
            EffectScene es = AppTest.open(h, e);
            h.frames(3);
            if (e instanceof MultiEffect) {
                MultiEffect m = (MultiEffect) e;
                for (int v = 0; v != m.effects.size(); v++) {
                    m.select(v);
                    h.frames(1);
                    // Each variant, once selected and drawn, must be as tall as the effect rect,
                    // to within 1e-3.
                    assertEquals(h.view.effectRect.size.height, m.realEffect().size.height, 1e-3f);
                }
            }
            es.returnToMenu();
            // Twelve frames let the return to the menu play out before the next effect opens.
            h.frames(12);
        }
        // Exceptions from an effect are reported to the crash log and the drawing goes on.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics"))
            assertNotEquals(item.msg + item.throwable, Log.ERROR, item.type);
    }

    @Test
    public void theMenuRegistersGamesGroupsAndEmbeddableEffects() {
        // Static and shared across tests, so it is cleared before the Host builds the menu.
        Favorite.favorites = null;
        Host h = new Host();
        // Pages to the second menu page without animation and draws two frames, so the registries
        // are filled.
        h.view.viewPager.setCurrentItem(1, false);
        h.frames(2);
        HashSet<String> games = new HashSet<String>();
        // Flag bit 4 marks a game; the set must be exactly these three class names.
        for (StandardEffect e : MenuScene.effects)
            if ((e.flags & 4) != 0)
                games.add(e.className());
        assertEquals(new HashSet<String>(java.util.Arrays.asList("QbertEffect", "FroggerEffect", "DoodleJumpEffect")), games);
        assertEquals(0, StandardEffect.gameCountPro);
        assertEquals(12, StandardEffect.effectCountFree);
        // 6 plain effects plus 6 groups: Glasses 91, MultiWall3 17, Ascii 6, Hole, MuscleMan, Rosie 2 each.
        assertEquals(6 + 91 + 17 + 6 + 2 + 2 + 2, StandardEffect.subEffectCountFree);

        MultiEffect hole = (MultiEffect) StandardEffect.effectByClassName("HoleEffect");
        assertEquals(2, hole.effects.size());
        assertSame(hole, hole.effects.get(1).parentEffect);
        // A class name that is not registered gives null.
        assertNull(StandardEffect.effectByClassName("StrobeEffect"));
        // Exactly one shader is embeddable, and it is the checkerboard.
        assertEquals(1, StandardEffect.embeddableShaders.size());
        assertTrue(StandardEffect.embeddableShaders.get(0) instanceof CheckerboardEffect);

        // A top-level effect is its own parent, so PaperAirplane flags itself.
        StandardEffect plane = StandardEffect.effectByClassName("PaperAirplaneEffect");
        assertSame(plane, plane.parentEffect);
        assertTrue((plane.flags & 0x100000) != 0);

        assertTrue(AppTest.effect(DoodleJumpEffect.class).defaultBackground() instanceof Background.FileBackground);
        assertSame(TextureFile.cachedTextureFile("graph.jpg"), ((Background.FileBackground) AppTest.effect(DoodleJumpEffect.class).defaultBackground()).texture);
        // The first Hole variant has no default background.
        assertTrue(hole.effects.get(0).defaultBackground() == null);
        assertTrue(((MultiEffect) AppTest.effect(MultiWall3Effect.class)).effects.get(0).defaultBackground() instanceof Background.Space3DBackground);
    }

    @Test
    public void panelsAreVisitedOncePerFrameGroupedByTheirEffect() {
        StandardEffect owner = new StandardEffect(), check = new CheckerboardEffect();
        // Six panels, owned by a plain StandardEffect.
        PanelGrouper g = PanelGrouper.panelGrouperWithCount(6, owner);
        // A null entry stands for a panel with no effect of its own; the nulls form one group and
        // the checkerboard panels the other.
        StandardEffect[] by = {null, check, null, check, check, null};
        for (int i = 0; i != by.length; i++)
            g.addPanel(i, by[i], i);
        int[] seen = new int[by.length];
        int groups = 0;
        // nextGroup starts from -1 and advances from currentGroup; each group's panel walk starts
        // at the group's index and advances from currentPanel.
        for (int gi = -1; g.nextGroup(gi); gi = g.currentGroup, groups++)
            for (int si = gi; g.nextPanel(si); si = g.currentPanel) {
                seen[g.currentPanel]++;
                assertSame(by[g.currentPanel], g.effectForGroup());
            }
        assertEquals(2, groups);
        // Every panel is visited exactly once, across both groups.
        assertArrayEquals(new int[]{1, 1, 1, 1, 1, 1}, seen);
    }

    @Test
    public void sourceCropsKeepTheAskedAspectAroundTheMiddle() {
        StandardEffect e = new StandardEffect();
        // A fresh GlobalMods, so no rotation left by another test changes sourceAspect; it is
        // replaced again at the end.
        MainActivity.globalMods = new GlobalMods();
        float a = e.sourceAspect();
        float[] tc = new float[8];
        // Taller than the source: full height, narrower width.
        e.getTextureCoords(tc, a * 2, -1);
        assertArrayEquals(new float[]{.25f, 1, .75f, 1, .25f, 0, .75f, 0}, tc, 1e-5f);
        // Wider: full width, and the top-left corner has the larger v.
        e.getTextureCoords(tc, a / 2, -1);
        assertArrayEquals(new float[]{0, .75f, 1, .75f, 0, .25f, 1, .25f}, tc, 1e-5f);
        // A quarter turn swaps the source's aspect.
        MainActivity.globalMods.changeLargeRotation();
        assertEquals(1 / a, e.sourceAspect(), 1e-5f);
        MainActivity.globalMods = new GlobalMods();
    }

    @Test
    public void dragsTurnA3DSceneAndHoleOnlyTilts() {
        Rotating3DEffect r = new Rotating3DEffect();
        // With no rotation speed of its own, only the drag and the released spin move angleX.
        r.xRotationSpeed = 0;
        r.tapAtPoint(CGPoint.Make(0, 0));
        // A drag of .5 in x turns angleX by .5.
        r.dragToPoint(CGPoint.Make(.5f, 0));
        assertEquals(.5f, r.angleX, 1e-5f);
        // Released with a spin of 2, so 0.1 s adds 2 * 0.1 = .2.
        r.dragDone(2, 0);
        r.advanceTime(0.1f, 0);
        r.update();
        // The released spin goes on at its speed, slowing.
        assertEquals(.5f + .2f, r.angleX, 1e-5f);
        // The spin speed has dropped below its released value of 2.
        assertTrue(r.spinX < 2);

        HoleEffect hole = new HoleEffect(0);
        hole.tapAtPoint(CGPoint.Make(0, 0));
        hole.dragToPoint(CGPoint.Make(.5f, 0));
        // A purely horizontal drag leaves the Hole's rotation at the identity.
        assertArrayEquals(Mat4f.Identity, hole.rotationMatrix, 1e-6f);
        hole.dragToPoint(CGPoint.Make(.5f, -.25f));
        // A drag of -.25 in y tilts angleY by +.25.
        assertEquals(.25f, hole.angleY, 1e-5f);
    }
}
