/*
 * Starts the app on one camera, draws a number of frames and renders the whole window into a
 * bitmap, which it saves as a PNG. NATIVE graphics mode lets the canvas produce real pixels.
 */
package com.jalletor.megaphoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric for a few seconds of frames and writes a screenshot of the
 * window to target/start.png. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        // The frames system property sets the count; the default of 90 is three seconds at 1/30 s
        // a frame.
        host.frames(Integer.getInteger("frames", 90));
        View root = host.activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
