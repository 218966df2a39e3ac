/*
 * Hosts the GL surface the scenes draw into. It asks for an RGBA8 config with a 16-bit depth
 * buffer, hands drawing to a MainRenderer, and requests a redraw on every camera frame and every
 * touch. It keeps its size in points in frame, so scenes lay out in density-independent units and
 * convert back to pixels only when they set a viewport. Touches reach the current scene only when
 * it is an EffectScene. setHidden lets code on the GL thread show and hide Android views by
 * posting the change to the UI thread.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jalletor.megaphoto.texture.Texture;

/**
 * The GL view the scenes draw into, and the holder of the views they show and hide. frame and the
 * rects are in points (pixels / contentScaleFactor) with y up from the bottom.
 */
public class PhotoBoothView extends GLSurfaceView {
    ViewPager viewPager;
    PageIndicator pageIndicator;
    View cameraSwapButton;
    MenuScrollView scrollView;
    View toolbar;
    TextView directionsView;
    MainActivity activity;
    /**
     * Zero until the first onSizeChanged, so getBounds before layout gives a 0 x 0 rect.
     */
    CGRect frame = CGRect.Zero();
    float contentScaleFactor;
    CGRect effectRect = CGRect.Zero(), effectRectForTouches = CGRect.Zero();
    final MainRenderer renderer;

    public PhotoBoothView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pixels per point, for example 3 on a display whose density is 3; every rect here is
        // divided or multiplied by it.
        contentScaleFactor = getResources().getDisplayMetrics().density;
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        renderer = new MainRenderer(this);
        setRenderer(renderer);
        // Each new frame from the camera source asks this view for a redraw.
        SourceHandler.theHandler().mainSource.frameListener = this::requestRender;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A 1080 x 1920 pixel view at density 3 gives a 360 x 640 frame.
        frame = CGRect.Make(0, 0, w / contentScaleFactor, h / contentScaleFactor);
    }

    /**
     * Any thread: the change is made on the UI thread.
     */
    void setHidden(View v, boolean hidden) {
        activity.runOnUiThread(() -> v.setVisibility(hidden ? INVISIBLE : VISIBLE));
    }

    CGRect getBounds() {
        return CGRect.Make(0, 0, frame.size.width, frame.size.height);
    }

    /**
     * Draws from now on into r, a rect in points.
     */
    void setFlippedViewportGL(CGRect r) {
        float s = contentScaleFactor;
        // Each component is scaled and rounded on its own: with s = 3, x 10.2 becomes 31 and width
        // 100 becomes 300.
        glViewport(Math.round(r.origin.x * s), Math.round(r.origin.y * s), Math.round(r.size.width * s), Math.round(r.size.height * s));
    }

    /**
     * Draws t as a size x size square centred on pos, in a view of viewSize points.
     */
    void drawTexture(Texture t, CGSize viewSize, CGPoint pos, float size) {
        if (!t.loaded())
            return;
        // The viewport is reset to the whole view whatever setFlippedViewportGL chose, so pos and
        // viewSize refer to the whole view.
        glViewport(0, 0, getWidth(), getHeight());
        float[] m = new float[16];
        Mat4f.LoadOrtho(0, viewSize.width, 0, viewSize.height, -1, 1, m);
        float h = size / 2;
        // The corners are in triangle-strip order: top-left, top-right, bottom-left, bottom-right,
        // with y up. Texture t 0 goes to the top corners.
        StandardEffect.drawTexture(t.getName(), m, new float[]{pos.x - h, pos.y + h, pos.x + h, pos.y + h, pos.x - h, pos.y - h, pos.x + h, pos.y - h},
                new float[]{0, 0, 1, 0, 0, 1, 1, 1});
    }

    /**
     * The menu's touches go to the pager over this view; the effect screen takes them here and
     * draws their result even when no camera frame comes.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        Scene s = MainRenderer.scene;
        // The redraw is asked for before the event is dispatched, so even a touch that the scene
        // ignores redraws the frame.
        requestRender();
        // For any other scene the event is left unconsumed.
        return s instanceof EffectScene && ((EffectScene) s).touch(e);
    }
}
