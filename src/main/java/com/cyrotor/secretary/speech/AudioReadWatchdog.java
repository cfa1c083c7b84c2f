package com.cyrotor.secretary.speech;

/** Turns read results into decisions; a run of zero-byte reads fails once it lasts the timeout. */
final class AudioReadWatchdog {

    enum Decision {
        FRAME,
        WAIT,
        FAILED
    }

    private final long timeoutMs;

    private long zeroStartedAt = -1;

    AudioReadWatchdog(long timeoutMs) {
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("timeout must be positive");
        }
        this.timeoutMs = timeoutMs;
    }

    Decision next(int bytesRead, long nowMs) {
        // Negative counts fail at once, without waiting for the timeout.
        if (bytesRead < 0) {
            return Decision.FAILED;
        }
        if (bytesRead > 0) {
            // Any data ends the zero run, so timing restarts on the next empty read.
            zeroStartedAt = -1;
            return Decision.FRAME;
        }
        if (zeroStartedAt < 0) {
            // Start timing the current run of zero-byte reads.
            zeroStartedAt = nowMs;
        }
        // Inclusive: with 500 ms, a run starting at 1000 fails at 1500.
        return nowMs - zeroStartedAt >= timeoutMs ? Decision.FAILED : Decision.WAIT;
    }
}
