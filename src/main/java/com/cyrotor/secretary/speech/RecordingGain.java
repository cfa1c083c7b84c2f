package com.cyrotor.secretary.speech;

/**
 * Software gain for 16-bit little-endian mono PCM. Quiet speech is raised towards a target peak,
 * at most fourfold; the gain drops at once on loud input and rises slowly, and near-silence leaves
 * it unchanged so that background noise is not pumped up.
 */
final class RecordingGain {
    private static final int TARGET_PEAK = 12_000;
    private static final int NOISE_FLOOR = 180;
    private static final float MAX_GAIN = 4f;
    private float gain = 1f;

    /** Applies the gain in place to the first length bytes and returns their peak amplitude after it. */
    int apply(byte[] pcm, int length) {
        int samples = Math.max(0, Math.min(length, pcm.length)) / 2;
        int peak = 0;
        for (int i = 0; i < samples; i++) peak = Math.max(peak, Math.abs(sample(pcm, i)));
        if (peak > NOISE_FLOOR) {
            float wanted = Math.max(1f, Math.min(MAX_GAIN, TARGET_PEAK / (float) peak));
            gain = wanted < gain ? wanted : gain + (wanted - gain) * 0.1f;
        }
        int out = 0;
        for (int i = 0; i < samples; i++) {
            int value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample(pcm, i) * gain)));
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
            out = Math.max(out, Math.abs(value));
        }
        return out;
    }

    private static int sample(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xff) | (pcm[2 * index + 1] << 8));
    }
}
