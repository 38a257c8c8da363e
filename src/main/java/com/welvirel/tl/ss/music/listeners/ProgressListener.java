package com.welvirel.tl.ss.music.listeners;

/**
 * Told how far a long job, such as building the library, has come: first its max, then each step.
 */
public interface ProgressListener {

    void onProgressChanged(int progress);

    /**
     * Sent before the steps, which count up towards it.
     */
    void onMaxChanged(int max);
}
