/*
 * Checks RecordingGain on 16-bit little-endian PCM frames, reading the gain used from apply's
 * result and from the samples it scales in place.
 */
package com.cyrotor.secretary.speech;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Quiet speech gain rises slowly to 4x, loud input drops it at once, noise holds it. */
public class RecordingGainTest {
    private final RecordingGain gain = new RecordingGain();

    private static byte[] pcm(int... samples) {
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            out[2 * i] = (byte) samples[i];
            out[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return out;
    }

    private static int at(byte[] pcm, int i) {
        // The mask keeps the low byte unsigned, and the short cast restores negative samples such
        // as -1300.
        return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
    }

    @Test
    public void quietSpeechRisesATenthOfTheWayEachFrame() {
        byte[] first = pcm(1000, -1000);
        // The gain moves a tenth of the way from 1 toward 4, giving 1.3, so 1000 becomes 1300.
        assertEquals(1300, gain.apply(first, first.length));
        assertEquals(-1300, at(first, 1));
        byte[] second = pcm(1000);
        // 1.3 + (4 - 1.3) / 10 = 1.57, so 1000 becomes 1570.
        assertEquals(1570, gain.apply(second, 2));
    }

    @Test
    public void loudInputDropsTheGainAtOnceAndNoiseKeepsIt() {
        gain.apply(pcm(1000), 2);
        // 100 × 1.3 = 130, so noise left the gain where it was.
        assertEquals(130, gain.apply(pcm(100), 2));
        // The sample comes back unscaled, so the loud frame dropped the gain to 1.
        assertEquals(12000, gain.apply(pcm(12000), 2));
    }

    @Test
    public void onlyTheFirstLengthBytesAreTouched() {
        byte[] frame = pcm(1000, 1000);
        // Three bytes cover only the first two-byte sample.
        assertEquals(1300, gain.apply(frame, 3));
        assertEquals(1000, at(frame, 1));
    }
}
