/*
 * Runs MainActivity under Robolectric through Host, using its frames, tapCell, touch and cell
 * calls, and drives the main looper's clock with idle. fresh resets the static state the app keeps
 * across activities before each test: favourites, global mods, fake camera info and the main
 * camera id. Effects from MenuScene.effects are shared objects that outlive a Host, so tests
 * choose their variant with select before relying on it. Gestures are built as raw MotionEvents in
 * pixels and dispatched straight to the view, the pager or the strip.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;

/**
 * The app as a user runs it: start, open and leave effects, favourites, help, the bars, the
 * camera and the source mods.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before
    public void fresh() {
        // Nulled so the next Favorite.favorites() call reads them again; the restart in the
        // favourites test depends on this.
        Favorite.favorites = null;
        MainActivity.globalMods = new GlobalMods();
        // Clears fake camera info so cameras set up for one test don't carry into the next.
        ShadowCamera.clearCameraInfo();
        // The main source outlives activities, so a swap in an earlier test would otherwise leave
        // camera 1 selected.
        SourceHandler.theHandler().mainSource.cameraId = 0;
    }

    static StandardEffect effect(Class c) {
        // Compares className() with the class's simple name; a class with no matching effect fails
        // the test with an AssertionError.
        for (StandardEffect e : MenuScene.effects)
            if (e.className().equals(c.getSimpleName()))
                return e;
        throw new AssertionError(c);
    }

    static void idle(long ms) {
        // Moves the main looper's fake clock forward and runs whatever falls due, which is what
        // fires the help timers and other delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Opens e from its cell and lets the zoom end.
     */
    static EffectScene open(Host h, StandardEffect e) {
        h.tapCell(e);
        // Twelve frames is the wait every test gives a zoom in or out to finish.
        h.frames(12);
        assertSame(h.menu().effectScene, MainRenderer.scene);
        return h.menu().effectScene;
    }

    @Test
    public void startsOnTheMenuAndTheGridPreferenceSwitchesIt() {
        Host h = new Host();
        h.frames(3);
        assertTrue(MainRenderer.scene instanceof MenuScene);
        assertTrue(Gdx.app instanceof PhotoBoothGdxApp);
        // 12 effects, 8 to a 3x3 page around its plain centre cell.
        assertEquals(2, h.view.viewPager.getAdapter().getCount());
        // Index 4 is the centre of a 3x3 page, with cells numbered 0 to 8.
        assertEquals(4, h.menu().views.get(4).effect.flags);
        assertTrue(h.menu().views.get(4).plain);
        // A finger drawn to the left turns the menu to its second page.
        View pager = h.view.viewPager;
        // A slow drag from 90% to 10% of the width, held still before lifting, so the pager
        // settles by distance rather than by fling.
        stroke(pager, pager.getWidth() * .9f, pager.getWidth() * .1f, pager.getHeight() / 2f);
        // Forty rounds of 20 ms give the pager 800 ms of clock to settle, with computeScroll
        // called by hand to advance it.
        for (int i = 0; i != 40; i++) {
            pager.computeScroll();
            idle(20);
        }
        // One page to the left is a scroll of minus one frame width, in points.
        assertEquals(-h.view.frame.size.width, h.menu().scrollX, 1e-3f);

        // commit writes synchronously, so the change is in place before the next frames run.
        PreferenceManager.getDefaultSharedPreferences(h.activity).edit().putBoolean("newEffectsGrid", true).commit();
        h.frames(2);
        assertEquals(1, h.view.viewPager.getAdapter().getCount());
        // With 16 cells to a page, all 12 effects fit on the single page checked above.
        assertEquals(16, h.menu().effectsPerPage);
    }

    /**
     * Whether the newest sparkle's half-second flash is being drawn at the effect's time.
     */
    static boolean sparkling(SparkleEffect e) {
        // Example: with lastSparkle at 10, this holds for t from 10 to 10.5 inclusive.
        return e.t >= e.lastSparkle && e.t <= e.lastSparkle + .5f;
    }

    @Test
    public void afterTheActivityIsMadeAgainSparkleSparklesAtOnce() {
        Host h = new Host();
        h.frames(1);
        // Half a minute of use, longer than any other test runs its clock.
        idle(30_000);
        // Frames after the idle let the effect's time catch up with the advanced clock.
        h.frames(3);
        SparkleEffect sparkle = (SparkleEffect) effect(SparkleEffect.class);
        assertTrue(sparkling(sparkle));

        // The phone is turned: a new activity, view and renderer in the same process.
        h.controller.pause().stop().destroy();
        // The sparkle effect is the same shared object across both Hosts, so its t and lastSparkle
        // carry over to the new activity.
        idle(1000);
        Host again = new Host();
        again.frames(1);
        assertTrue(sparkling(sparkle));
        open(again, sparkle);
        assertTrue(sparkle.fullScreen);
        assertTrue(sparkling(sparkle));
    }

    @Test
    public void recordingNotificationsReachTheMenu() {
        // The same two-camera Host as in the swap test, so the swap button can be shown.
        Host h = new Host(2);
        h.frames(2);
        // Made visible by hand, so the INVISIBLE check below proves the notification hid it.
        h.view.cameraSwapButton.setVisibility(View.VISIBLE);
        // post notifies synchronously, so the menu's state can be checked at once, with no frames
        // in between.
        VideoWriter.recordingWillStart.post();
        assertTrue(h.menu().recording);
        assertEquals(View.INVISIBLE, h.view.cameraSwapButton.getVisibility());
        VideoWriter.recordingDidStop.post();
        assertFalse(h.menu().recording);
        // After recording stops, the menu shows its page indicator and still hides the toolbar.
        assertEquals(View.INVISIBLE, h.view.toolbar.getVisibility());
        assertEquals(View.VISIBLE, h.view.pageIndicator.getVisibility());
    }

    @Test
    public void aCellZoomsIntoTheEffectAndBackReturnsToItsPage() {
        Host h = new Host();
        h.frames(3);
        StandardEffect qbert = effect(QbertEffect.class);
        EffectScene es = open(h, qbert);
        assertSame(qbert, es.effect);
        assertTrue(qbert.fullScreen);
        assertEquals(View.INVISIBLE, h.view.viewPager.getVisibility());
        assertEquals(View.VISIBLE, h.view.toolbar.getVisibility());
        assertEquals(View.VISIBLE, h.view.directionsView.getVisibility());
        assertEquals(qbert.directions(), h.view.directionsView.getText().toString());

        h.view.toolbar.findViewById(R.id.backButton).performClick();
        h.frames(12);
        assertSame(h.menu(), MainRenderer.scene);
        assertFalse(qbert.fullScreen);
        assertFalse(h.menu().transitioning);
        assertEquals(View.VISIBLE, h.view.viewPager.getVisibility());
        assertEquals(View.INVISIBLE, h.view.toolbar.getVisibility());
        // The menu comes back on the page that holds the opened cell, the second page when there
        // are no favourites.
        assertEquals(1, h.view.viewPager.getCurrentItem());
    }

    /**
     * Sends one finger's down, moves and up, and a second finger for a pinch.
     */
    static void gesture(View v, float[][] points, boolean pinch) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i != points.length; i++) {
            // The first point is the down, the last the up and the rest moves, so a pinch needs at
            // least three points to end with an up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // A pinch's first event has one pointer, and every later event has two.
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pinch && i > 0 ? 2 : 1];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[props.length];
            for (int p = 0; p != props.length; p++) {
                props[p] = new MotionEvent.PointerProperties();
                props[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                // The second finger mirrors the first about its starting point: with a start at x
                // 100 and the first finger at 110, the second is at 90, so the fingers spread
                // symmetrically.
                coords[p].x = p == 0 ? points[i][0] : 2 * points[0][0] - points[i][0];
                coords[p].y = p == 0 ? points[i][1] : 2 * points[0][1] - points[i][1];
            }
            // The second finger's arrival replaces the move, with pointer index 1 packed into the
            // action's index bits.
            if (pinch && i == 1)
                action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            // Events are 20 ms apart from a shared down time; the trailing arguments are meta
            // state and button state 0, x and y precision 1, and device, edge flags, source and
            // flags 0.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void touchesReachTheEffectAsTapsDragsReleasesAndPinches() {
        Host h = new Host();
        h.frames(3);
        MultiEffect walls = (MultiEffect) effect(MultiWall3Effect.class);
        open(h, walls);
        MultiWall3Effect wall = (MultiWall3Effect) walls.currentEffect;
        float w = h.view.getWidth(), ht = h.view.getHeight();
        // A drag to the right released at speed sets the wall moving right.
        gesture(h.view, new float[][]{{w / 4, ht / 2}, {w / 2, ht / 2}, {w * 3 / 4, ht / 2}}, false);
        // The drag ran at quarter, half and three-quarter width, 20 ms apart, fast enough to leave
        // speed at release.
        assertTrue(wall.vx > 0);
        assertEquals(0, wall.vy, 1e-3f);
        // Spreading two fingers zooms in, which MultiWall3 reads as a smaller zoom.
        float zoom = wall.zoom;
        // Down at the centre, then the second finger lands 10 px right with its mirror 10 px left,
        // the fingers spread to 60 px either side, and the last point repeats so the up comes at
        // the full spread.
        gesture(h.view, new float[][]{{w / 2, ht / 2}, {w / 2 + 10, ht / 2}, {w / 2 + 60, ht / 2}, {w / 2 + 60, ht / 2}}, true);
        // Only a change in zoom is checked, not its direction.
        assertNotEquals(zoom, wall.zoom, 1e-4f);

        h.view.toolbar.findViewById(R.id.backButton).performClick();
        h.frames(12);
        StandardEffect frogger = effect(FroggerEffect.class);
        open(h, frogger);
        FroggerEffect f = (FroggerEffect) frogger;
        // A new game puts the frog at a known starting state before its row is read.
        f.newGame();
        h.frames(1);
        int row = f.frogRow;
        // A tap above the frog hops it up a row.
        h.touch(w / 2, ht / 4);
        // A hop is a row number one lower.
        assertEquals(row - 1, f.frogRow);
        // The game hid the bars; back returns to the menu.
        h.frames(1);
        assertEquals(View.INVISIBLE, h.view.toolbar.getVisibility());
        h.activity.onBackPressed();
        h.frames(12);
        assertSame(h.menu(), MainRenderer.scene);
        // Leaving through back also clears the source handler's suppressUI flag.
        assertFalse(SourceHandler.theHandler().suppressUI);
    }

    @Test
    public void aVariantTapInTheStripSelectsIt() {
        Host h = new Host();
        h.frames(3);
        MultiEffect hole = (MultiEffect) effect(HoleEffect.class);
        // The effect's variant outlives tests, so variant 0 is selected before opening.
        hole.select(0);
        open(h, hole);
        assertEquals(View.VISIBLE, h.view.scrollView.getVisibility());
        // The slot of the variant now showing is hidden in the strip.
        assertTrue(hole.previewMenu.items.get(0).hidden);
        // The second slot, in points with y up, as a touch in the strip's pixels.
        CGRect r = hole.previewMenu.items.get(1).rect;
        float s = h.view.contentScaleFactor;
        float x = (r.origin.x + r.size.width / 2) * s;
        // Points run y up from the frame's bottom, pixels y down from the strip's top. Example: a
        // slot at y 10, 49 high, in a 568-point frame has its centre 533.5 points from the top;
        // times the scale, less the strip's top, gives y within the strip.
        float y = (h.view.frame.size.height - r.origin.y - r.size.height / 2) * s - h.view.scrollView.getY();
        long t = SystemClock.uptimeMillis();
        // This obtain takes the down time, event time, action, x, y and meta state.
        h.view.scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        h.view.scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertSame(hole.effects.get(1), hole.currentEffect);
        assertTrue(hole.previewMenu.items.get(1).hidden);
        assertFalse(hole.previewMenu.items.get(0).hidden);
        // The selected variant now fills the effect; the first is back in its 49-point slot.
        h.frames(2);
        // The selected variant takes the whole effect rectangle, while the deselected one shrinks
        // back to its slot.
        assertEquals(h.view.effectRect.size.width, hole.effects.get(1).size.width, 1e-3f);
        assertEquals(49, hole.effects.get(0).size.width, 1e-3f);
    }

    /**
     * A finger drawn slowly from x0 to x1 at y and held still before it lifts, so it does not
     * fling; from x to x it is a tap.
     */
    static void stroke(View v, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        // Moves at 250, 500 and 750 ms reach a third, two thirds and all of the way; the one at
        // 1000 ms repeats x1, so the finger is still before the up at 1100 ms.
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 250, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * Math.min(i, 3) / 3, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /**
     * Draws a finger along the strip, below its entries, until entry i is on screen, then taps
     * it. Each stroke is shorter than the strip, so no entry is passed over.
     */
    static void scrollToAndTap(Host h, MultiEffect m, int i) {
        MenuScrollView sv = h.view.scrollView;
        PreviewMenu pm = m.previewMenu;
        float s = h.view.contentScaleFactor, w = sv.getWidth();
        CGRect r = pm.items.get(i).rect;
        // The entry's centre in screen pixels: its x in points, less the strip's scroll offset,
        // times the scale.
        float x = (r.origin.x + r.size.width / 2 - pm.offset.x) * s;
        // At most 40 strokes; each drags 80% of the width toward the entry's side, which the final
        // assertion then checks.
        for (int n = 0; (x <= 0 || x >= w) && n != 40; n++) {
            float from = x <= 0 ? w * .1f : w * .9f;
            // Five points above the strip's bottom, converted to pixels.
            stroke(sv, from, w - from, sv.getHeight() - 5 * s);
            // The preview menu's offset must follow the view's scroll, converted from pixels to
            // points.
            assertEquals(sv.getScrollX() / s, pm.offset.x, 1e-3f);
            x = (r.origin.x + r.size.width / 2 - pm.offset.x) * s;
        }
        assertTrue("entry " + i + " is on screen", x > 0 && x < w);
        // A stroke from x to x is a tap at the entry's centre, with y converted as in
        // aVariantTapInTheStripSelectsIt.
        stroke(sv, x, x, (h.view.frame.size.height - r.origin.y - r.size.height / 2) * s - sv.getY());
    }

    @Test
    public void aDragScrollsTheStripSoItsLastVariantsCanBePicked() {
        Host h = new Host();
        h.frames(3);
        MultiEffect walls = (MultiEffect) effect(MultiWall3Effect.class);
        walls.select(0);
        open(h, walls);
        scrollToAndTap(h, walls, 16);
        assertTrue(h.view.scrollView.getScrollX() > 0);
        assertSame(walls.effects.get(16), walls.currentEffect);
        h.view.toolbar.findViewById(R.id.backButton).performClick();
        h.frames(12);

        MultiEffect glasses = (MultiEffect) effect(GlassesEffect.class);
        open(h, glasses);
        GlassesEffect shown = (GlassesEffect) glasses.currentEffect;
        // The glasses strip lists the lens effects first and the frames after them, so frame 7 is
        // entry lenses + 7.
        int lenses = GlassesEffect.buildLensEffects().length;
        scrollToAndTap(h, glasses, 5);
        scrollToAndTap(h, glasses, lenses + 7);
        // Picking a frame left the lens chosen before it in place.
        assertEquals(5, shown.effectNo);
        assertEquals(7, shown.framesNo);
        assertTrue(glasses.previewMenu.items.get(5).hidden);
        assertTrue(glasses.previewMenu.items.get(lenses + 7).hidden);
        h.frames(2);
    }

    @Test
    public void favouritesAreAddedShownFirstKeptAndRemoved() {
        Host h = new Host();
        h.frames(3);
        MultiEffect rosie = (MultiEffect) effect(RosieEffect.class);
        EffectScene es = open(h, rosie);
        // Selected after opening: the favourite records the variant that is current when the
        // button is pressed.
        rosie.select(1);
        Button fav = h.view.toolbar.findViewById(R.id.favoriteButton);
        fav.performClick();
        assertEquals(h.activity.getString(R.string.unfavorite), fav.getText().toString());
        assertEquals(1, Favorite.favorites().size());
        es.returnToMenu();
        h.frames(12);
        // A favourites page comes before the two effect pages.
        assertEquals(1, h.menu().favoritePageCount);
        assertEquals(3, h.view.viewPager.getAdapter().getCount());
        MenuScene.EffectView cell = h.cell(rosie, true);
        assertSame(rosie.effects.get(1), rosie.effectForFavorite(cell.favorite));
        // The favourite cell starts left of the frame's right edge, on the first page.
        assertTrue(cell.initialRect.origin.x < h.view.frame.size.width);
        // With the favourites page at index 0, the menu shows index 1.
        assertEquals(1, h.view.viewPager.getCurrentItem());

        // A restart reads them back from the preferences.
        Favorite.favorites = null;
        Host again = new Host();
        again.frames(3);
        assertEquals(1, Favorite.favorites().size());
        assertSame(rosie, Favorite.favorites().get(0).effect);
        assertEquals(1, Favorite.favorites().get(0).mods.variant);
        assertEquals(1, again.menu().favoritePageCount);

        // Opening the favourite brings back its variant.
        rosie.select(0);
        // Variant 0 was selected just before, so only opening the favourite can bring back variant
        // 1.
        again.tapCell(again.cell(rosie, true));
        again.frames(12);
        assertSame(rosie.effects.get(1), rosie.currentEffect);
        Button fav2 = again.view.toolbar.findViewById(R.id.favoriteButton);
        fav2.performClick();
        // Pressing the button again on the restored variant removes the favourite.
        assertTrue(Favorite.favorites().isEmpty());
        assertEquals(again.activity.getString(R.string.favorite), fav2.getText().toString());
    }

    @Test
    public void contractedHelpShowsAfterTheWaitAndATouchStopsIt() {
        Host h = new Host();
        h.frames(3);
        EffectScene es = open(h, effect(SparkleEffect.class));
        HelpView help = es.helpView;
        assertEquals(View.GONE, help.getVisibility());
        // Just over three seconds of idle time passes the wait before the help shows.
        idle(3100);
        assertEquals(View.VISIBLE, help.getVisibility());
        View arrow = help.getChildAt(0);
        TextView label = (TextView) help.getChildAt(1);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertEquals(h.activity.getString(R.string.help_back), label.getText().toString());
        // In portrait the arrow ends where the back button starts.
        assertEquals((int) es.getButtonRect(1).origin.y, arrow.getBottom());
        // Another 1.5 s moves the tutorial on to its next label.
        idle(1500);
        assertEquals(h.activity.getString(R.string.help_favorite), label.getText().toString());

        long t = SystemClock.uptimeMillis();
        // A down alone, with no up, is enough to dismiss the help.
        help.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(400);
        assertEquals(View.GONE, help.getVisibility());
        // Three more seconds show that the wait does not start again after a dismissal.
        idle(3000);
        assertEquals(View.GONE, help.getVisibility());
    }

    @Test
    public void expandShowsTheTopBarAndItsTutorialAndContractHidesThem() {
        Host h = new Host();
        h.frames(3);
        EffectScene es = open(h, effect(SparkleEffect.class));
        View expand = h.view.toolbar.findViewById(R.id.expandButton);
        View topBar = h.activity.findViewById(R.id.topBar);
        assertEquals(View.INVISIBLE, topBar.getVisibility());
        // While the top bar is hidden, buttons 11 and 5 have no rect.
        assertNull(es.getButtonRect(11));
        assertNull(es.getButtonRect(5));

        expand.performClick();
        assertEquals(View.VISIBLE, topBar.getVisibility());
        assertEquals(180, expand.getRotation(), 0);
        assertNotNull(es.getButtonRect(11));
        idle(3100);
        TextView top = (TextView) es.helpView.getChildAt(3), lower = (TextView) es.helpView.getChildAt(1);
        assertEquals(h.activity.getString(R.string.help_flip_horizontal), top.getText().toString());
        assertEquals(h.activity.getString(R.string.help_back), lower.getText().toString());
        idle(1500);
        assertEquals(h.activity.getString(R.string.help_flip_vertical), top.getText().toString());

        // Stopped first, with the same 400 ms wait as after a touch, before the bar is contracted.
        es.helpView.stopTutorial();
        idle(400);
        expand.performClick();
        assertEquals(View.INVISIBLE, topBar.getVisibility());
        assertEquals(0, expand.getRotation(), 0);
        assertEquals(h.activity.getString(R.string.help_expand), es.getHelpText(4));
    }

    @Test
    public void theSwapButtonShowsWithTwoCamerasAndSwaps() {
        Host one = new Host(1);
        one.frames(3);
        open(one, effect(SparkleEffect.class));
        assertEquals(View.INVISIBLE, one.view.cameraSwapButton.getVisibility());
        one.activity.finish();

        // Cleared again so cameras set up for the first Host are not counted along with the second
        // Host's.
        ShadowCamera.clearCameraInfo();
        Host two = new Host(2);
        two.frames(3);
        open(two, effect(SparkleEffect.class));
        assertEquals(View.VISIBLE, two.view.cameraSwapButton.getVisibility());
        CameraSource src = SourceHandler.theHandler().mainSource;
        assertEquals(0, src.cameraId);
        two.view.cameraSwapButton.performClick();
        assertEquals(1, src.cameraId);
        // After the swap the source shows camera 1 mirrored, with a camera open.
        assertTrue(src.mirrored);
        assertNotNull(src.camera);
    }

    @Test
    public void flipButtonsFlipTheSourceAndTheModsOutliveRecreation() {
        Host h = new Host();
        h.frames(3);
        EffectScene es = open(h, effect(SparkleEffect.class));
        h.view.toolbar.findViewById(R.id.expandButton).performClick();
        h.activity.findViewById(R.id.topBar).findViewWithTag("changeFlipHorizontal").performClick();
        h.activity.findViewById(R.id.topBar).findViewWithTag("changeLargeRotation").performClick();
        assertEquals(-1, MainActivity.globalMods.getFlipHorizontal());
        assertEquals(1, MainActivity.globalMods.getLargeRotation());

        // With the camera's own matrix at identity, the image's top-left corner (0, 1) is read
        // from (1, 0): a quarter turn takes it to (0, 0), and the flip then to (1, 0).
        Mat3f.LoadIdentity(SourceHandler.theHandler().mainSource.matrix);
        float[] m = new float[9];
        es.effect.sourceTextureMatrix(m);
        // With the matrix stored column by column, the corner (0, 1, 1) maps to x = m[3] + m[6]
        // and y = m[4] + m[7].
        assertEquals(1, m[3] + m[6], 1e-5f);
        assertEquals(0, m[4] + m[7], 1e-5f);

        Bundle saved = new Bundle();
        // Saves the first activity's state; the static mods are then blanked so only the bundle
        // can bring them back.
        h.controller.saveInstanceState(saved);
        MainActivity.globalMods = new GlobalMods();
        // setup creates, starts and resumes a new activity, restoring the saved bundle on the way.
        Robolectric.buildActivity(MainActivity.class).setup(saved);
        assertEquals(-1, MainActivity.globalMods.getFlipHorizontal());
        assertEquals(1, MainActivity.globalMods.getLargeRotation());
    }
}
