/*
 * Tells a detail screen to skip its first resume and any resume not preceded by a pause, so
 * reloads run only on return.
 */
package com.cyrotor.secretary.ui.today;

public final class DetailResumeGate {
    private boolean firstResume = true;
    private boolean pausedSinceResume;

    public void onPause() {
        pausedSinceResume = true;
    }

    public boolean shouldSkip() {
        if (firstResume) {
            firstResume = false;
            return true;
        }
        if (!pausedSinceResume) {
            return true;
        }
        pausedSinceResume = false;
        return false;
    }
}
