/*
 * Tests the glasses effect through a Host. It opens the effect, picks preview-menu items, touches
 * and pinches, and checks the static lens tables against the frame pictures in the assets. The
 * menu lists the lens effects first and the frames after them. Choosing an item hides it and shows
 * the item chosen before, while the same GlassesEffect stays current.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/**
 * GlassesEffect: its picker of 71 lens effects and 20 frames, its gestures and its lenses.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesTest {
    @Test
    public void pickingALensThenAFrameKeepsBothChoices() {
        Host h = new Host();
        h.frames(2);
        MultiEffect glasses = (MultiEffect) AppTest.effect(GlassesEffect.class);
        AppTest.open(h, glasses);
        // 71 lens effects plus 20 frames gives the 91 menu effects.
        assertEquals(91, glasses.effects.size());
        GlassesEffect shown = (GlassesEffect) glasses.currentEffect;
        int lenses = GlassesEffect.buildLensEffects().length, oldLens = GlassesEffect.currentEffectNo, oldFrame = GlassesEffect.currentFrameNo;
        // Picks a lens and a frame that differ from the current ones, so each selection really
        // changes something: an old lens of 5 gives 6, and any other gives 5.
        int lens = oldLens == 5 ? 6 : 5, frame = oldFrame == 3 ? 4 : 3;

        glasses.itemSelected(glasses.previewMenu.items.get(lens), glasses.previewMenu);
        assertSame(shown, glasses.currentEffect);
        assertEquals(lens, shown.effectNo);
        assertTrue(glasses.previewMenu.items.get(lens).hidden);
        assertFalse(glasses.previewMenu.items.get(oldLens).hidden);

        // Frame items follow all the lens items, so frame 3 sits at index lenses + 3.
        glasses.itemSelected(glasses.previewMenu.items.get(lenses + frame), glasses.previewMenu);
        assertEquals(frame, shown.framesNo);
        assertEquals(lens, shown.effectNo);
        assertTrue(glasses.previewMenu.items.get(lenses + frame).hidden);
        assertFalse(glasses.previewMenu.items.get(lenses + oldFrame).hidden);
        assertTrue(glasses.previewMenu.items.get(lens).hidden);
        // Drawing after both choices must not throw.
        h.frames(2);
    }

    @Test
    public void aTapMovesTheFramesAndAPinchZoomsThemWithinLimits() {
        Host h = new Host();
        h.frames(2);
        MultiEffect glasses = (MultiEffect) AppTest.effect(GlassesEffect.class);
        AppTest.open(h, glasses);
        GlassesEffect shown = (GlassesEffect) glasses.currentEffect;
        float w = h.view.getWidth(), ht = h.view.getHeight();
        // Half the width is the world's x of 0, so the frames centre moves to x = 0.
        h.touch(w / 2, ht / 4);
        assertEquals(0, shown.framesCenter.x, 1e-3f);
        // A quarter of the way down a view whose world spans +-maxY.
        assertEquals(shown.maxY / 2, shown.framesCenter.y, 0.05f);
        h.touch(0, ht / 2);
        // Kept on screen: the frame's half-width from the left edge.
        assertEquals(-shown.maxX + shown.zoom, shown.framesCenter.x, 1e-3f);

        float zoom = shown.zoom;
        // The fingers spread from 20 to 40 pixels apart, and the test expects the zoom to double.
        AppTest.gesture(h.view, new float[][]{{w / 2, ht / 2}, {w / 2 + 20, ht / 2}, {w / 2 + 40, ht / 2}, {w / 2 + 40, ht / 2}}, true);
        assertEquals(zoom * 2, shown.zoom, 1e-3f);
        // Repeated inward pinches must stop at the lower zoom limit of .5, however many are made.
        for (int i = 0; i != 4; i++)
            AppTest.gesture(h.view, new float[][]{{w / 2, ht / 2}, {w / 2 + 40, ht / 2}, {w / 2 + 2, ht / 2}, {w / 2 + 2, ht / 2}}, true);
        assertEquals(.5f, shown.zoom, 1e-6f);
    }

    @Test
    public void everyFrameHasTwoFannableLensesInsideAPictureOfItsAspect() throws Exception {
        assertEquals(20, LensPolygons.vertices.length);
        for (int f = 0; f != 20; f++) {
            Bitmap b;
            // Asset names count from 1, so f = 0 opens frame1.png.
            try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("frame" + (f + 1) + ".png")) {
                b = BitmapFactory.decodeStream(in);
            }
            // The aspect is stored as height over width.
            assertEquals(b.getHeight() / (float) b.getWidth(), LensPolygons.frameAspect[f], 1e-3f);
            for (int lens = 0; lens != 2; lens++) {
                // Each polygon starts with its centre (cx, cy), followed by outline points as x, y
                // pairs from index 2. The box is x, y, width, height.
                float[] v = LensPolygons.vertices[f][lens], box = LensPolygons.bounds[f][lens];
                float cx = v[0], cy = v[1];
                assertTrue(lens == 0 ? cx < 0 : cx > 0);
                // The two lenses' centres mirror each other across x = 0.
                assertEquals(-LensPolygons.vertices[f][0][0], LensPolygons.vertices[f][1][0], 1e-6f);
                assertTrue(cx > box[0] && cx < box[0] + box[2] && cy > box[1] && cy < box[1] + box[3]);
                assertTrue(box[0] >= -1 && box[0] + box[2] <= 1 && box[1] >= -1 && box[1] + box[3] <= 1);
                // The outline turns one way round the centre, so a triangle fan covers it once.
                double turned = 0;
                for (int i = 2; i < v.length; i += 2) {
                    // After the last point, it wraps back to index 2 to close the outline.
                    int j = i + 2 < v.length ? i + 2 : 2;
                    double d = Math.atan2(v[j + 1] - cy, v[j] - cx) - Math.atan2(v[i + 1] - cy, v[i] - cx);
                    // Keeps each step in [-pi, pi], so crossing atan2's cut does not read as a
                    // large turn: 3.1 to -3.1 is a -6.2 difference that becomes about +0.083.
                    d = Math.IEEEremainder(d, 2 * Math.PI);
                    // Every step must turn the same way as the first one, so the outline is
                    // star-shaped around its centre.
                    assertTrue("frame " + f, d * Math.signum(turned == 0 ? d : turned) > 0);
                    turned += d;
                    assertTrue(v[i] >= box[0] - 1e-5 && v[i] <= box[0] + box[2] + 1e-5);
                }
                // One full turn, not two or none, means the centre lies inside and the outline
                // wraps it once.
                assertEquals(2 * Math.PI, Math.abs(turned), 1e-3);
            }
        }
    }
}
