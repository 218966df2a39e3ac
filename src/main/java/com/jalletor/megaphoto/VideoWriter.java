/*
 * Holds two shared Observable objects that broadcast recording start and stop to whoever
 * registered with them. Observers run synchronously, on the thread that calls post.
 */
package com.jalletor.megaphoto;

import java.util.Observable;

/**
 * The recording notifications the scenes observe. The app has no recorder; whatever records
 * posts these on the UI thread.
 */
class VideoWriter {
    static class Notification extends Observable {
        void post() {
            // Observable.notifyObservers does nothing unless the changed flag is set, and it
            // clears the flag afterwards, so every post must set it again.
            setChanged();
            notifyObservers();
        }
    }

    static final Notification recordingWillStart = new Notification();
    static final Notification recordingDidStop = new Notification();
}
