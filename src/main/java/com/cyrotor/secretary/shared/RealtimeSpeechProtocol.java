/*
 * Sets fixed audio format and timeout parameters for streaming speech; the derived values below
 * are computed from the base rate and durations.
 */
package com.cyrotor.secretary.shared;

public final class RealtimeSpeechProtocol {
    public static final int SAMPLE_RATE_HZ = 16_000;
    public static final int AUDIO_FRAME_DURATION_MILLIS = 100;
    /**
     * 16,000 samples/s × 2 bytes × 100 ms / 1000 = 3,200 bytes per frame.
     */
    public static final int AUDIO_FRAME_BYTES = SAMPLE_RATE_HZ * 2 * AUDIO_FRAME_DURATION_MILLIS / 1000;
    public static final int MAX_AUDIO_DURATION_SECONDS = 120;
    public static final int FINAL_RESULT_TIMEOUT_SECONDS = 30;
    public static final int PROVIDER_CONNECT_TIMEOUT_SECONDS = 10;
    public static final int PROVIDER_CONNECT_ATTEMPTS = 2;
    public static final int MAX_PROVIDER_READY_TIMEOUT_SECONDS = 300;
    /**
     * 300 + 25 = 325 seconds.
     */
    public static final int CLIENT_READY_TIMEOUT_SECONDS = MAX_PROVIDER_READY_TIMEOUT_SECONDS + 25;
    /**
     * Samples in 120 s divided by samples per frame: 1,920,000 / (3,200 / 2) = 1,200 frames.
     */
    public static final int CLIENT_AUDIO_QUEUE_CAPACITY = SAMPLE_RATE_HZ * MAX_AUDIO_DURATION_SECONDS
            / (AUDIO_FRAME_BYTES / 2);

    private RealtimeSpeechProtocol() {
    }
}
