/*
 * Hosts the photo booth view. onCreate hands the layout's controls to PhotoBoothView, makes the
 * effects, shows the menu scene and asks for the camera. The camera source starts on resume and
 * after any permission answer, and stops on pause. globalMods is static and also parcelled into
 * the saved state under MODS, so it outlives recreation of the activity.
 */
package com.jalletor.megaphoto;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.badlogic.gdx.Gdx;
import com.jalletor.megaphoto.texture.TextureFile;

/**
 * Opens on the effects menu over the camera image.
 */
public class MainActivity extends Activity {
    static final String MODS = "globalMods";
    static MainActivity mainActivity;
    /**
     * The source's flips and quarter turns, kept across the activity's recreation.
     */
    static GlobalMods globalMods = new GlobalMods();
    PhotoBoothView photoBoothView;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        mainActivity = this;
        // Only a saved, non-null value replaces the static one; a fresh start keeps whatever the
        // process already holds.
        if (state != null && state.getParcelable(MODS) != null)
            globalMods = state.getParcelable(MODS);
        // Process-wide statics, set again on every create so they refer to this activity's app
        // object and assets.
        Gdx.app = new PhotoBoothGdxApp();
        TextureFile.assets = getAssets();
        setContentView(R.layout.main);

        PhotoBoothView v = photoBoothView = findViewById(R.id.photoBoothView);
        v.activity = this;
        v.viewPager = findViewById(R.id.viewPager);
        v.pageIndicator = findViewById(R.id.pageIndicator);
        v.cameraSwapButton = findViewById(R.id.cameraSwapButton);
        v.scrollView = findViewById(R.id.scrollView);
        v.toolbar = findViewById(R.id.toolbar);
        v.directionsView = findViewById(R.id.directionsView);
        // PreviewMenu reads its scroll view from this static rather than from the view.
        PreviewMenu.sharedScrollView = v.scrollView;

        // The effects are made before the MenuScene that shows them. The renderer picks up the new
        // scene on its next frame.
        MenuScene.createEffects();
        MainRenderer.scene = new MenuScene(v);
        // The answer arrives in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Tries to start the camera whatever the request code or grant results say.
        SourceHandler.theHandler().mainSource.startCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        photoBoothView.onResume();
        SourceHandler.theHandler().mainSource.startCamera();
    }

    @Override
    protected void onPause() {
        photoBoothView.onPause();
        // The view pauses and the camera stops before super.onPause, the reverse of onResume's
        // order.
        SourceHandler.theHandler().mainSource.stopCamera();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // onCreate reads this back under the same key.
        out.putParcelable(MODS, globalMods);
    }

    /**
     * Back on the effect screen returns to the menu, the only way out once a game hid the bars.
     */
    @Override
    public void onBackPressed() {
        Scene s = MainRenderer.scene;
        // Any other scene gets the default back behaviour, which leaves the activity.
        if (s instanceof EffectScene)
            ((EffectScene) s).returnToMenu();
        else
            super.onBackPressed();
    }

    /**
     * A menu cell was tapped. The app shows no ads or offers, so there is nothing to put away.
     */
    void enteringEffect() {
    }

    /**
     * Whether the menu shows a free page; with nothing to sell, nothing changes.
     */
    void onFreePage(boolean free) {
    }
}
