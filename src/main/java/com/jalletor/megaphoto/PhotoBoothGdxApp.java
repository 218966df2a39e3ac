/*
 * Satisfies the libGDX Application interface without doing anything. Every getter returns null or
 * 0, and every void method has an empty body. No state is stored, so setters and registrations
 * have no later effect.
 */
package com.jalletor.megaphoto;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;

class PhotoBoothGdxApp implements Application {
    @Override
    public ApplicationListener getApplicationListener() {
        // Callers get null here and from the other getters, so any use without a null check throws
        // NullPointerException.
        return null;
    }

    @Override
    public Graphics getGraphics() {
        return null;
    }

    @Override
    public Audio getAudio() {
        return null;
    }

    @Override
    public Input getInput() {
        return null;
    }

    @Override
    public Files getFiles() {
        return null;
    }

    @Override
    public Net getNet() {
        return null;
    }

    /**
     * Log, error and debug messages are all discarded, including any Throwable passed with them.
     */
    @Override
    public void log(String tag, String message) {

    }

    @Override
    public void log(String tag, String message, Throwable throwable) {

    }

    @Override
    public void error(String tag, String message) {

    }

    @Override
    public void error(String tag, String message, Throwable throwable) {

    }

    @Override
    public void debug(String tag, String message) {

    }

    @Override
    public void debug(String tag, String message, Throwable throwable) {

    }

    @Override
    public void setLogLevel(int level) {

    }

    @Override
    public int getLogLevel() {
        // Always 0; the level given to setLogLevel is not stored.
        return 0;
    }

    @Override
    public ApplicationType getType() {
        // Returns null, so a switch on the result throws NullPointerException.
        return null;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public long getJavaHeap() {
        return 0;
    }

    @Override
    public long getNativeHeap() {
        return 0;
    }

    @Override
    public Preferences getPreferences(String name) {
        return null;
    }

    @Override
    public com.badlogic.gdx.utils.Clipboard getClipboard() {
        return null;
    }

    /**
     * The runnable is dropped and never run.
     */
    @Override
    public void postRunnable(Runnable runnable) {

    }

    @Override
    public void exit() {

    }

    /**
     * Listeners are not kept, so they are never notified, and removing one does nothing.
     */
    @Override
    public void addLifecycleListener(LifecycleListener listener) {

    }

    @Override
    public void removeLifecycleListener(LifecycleListener listener) {

    }

    @Override
    public ApplicationLogger getApplicationLogger() {
        return null;
    }

    @Override
    public void setApplicationLogger(ApplicationLogger logger) {

    }
}
