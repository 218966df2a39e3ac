/*
 * Reuses the magnify lens with both of its constructor arguments fixed at 1 and adds no behaviour
 * of its own.
 */
package com.jalletor.megaphoto;

/**
 * The plainest lens: the camera image as it stands behind the lens, a magnification of 1.
 */
public class StaticGlassesLensEffect extends MagnifyGlassesLensEffect {
    StaticGlassesLensEffect() {
        super(1, 1);
    }
}
