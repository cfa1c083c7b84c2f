package com.cyrotor.secretary.speech;

import static org.junit.Assert.assertEquals;

import com.cyrotor.secretary.speech.AudioReadWatchdog.Decision;

import org.junit.Test;

/** When the microphone read loop gives up. */
public class AudioReadWatchdogTest {
    private final AudioReadWatchdog watchdog = new AudioReadWatchdog(500);

    @Test
    public void recorderErrorFailsAtOnce() {
        assertEquals(Decision.FAILED, watchdog.next(-3, 0));
    }

    @Test
    public void emptyReadsFailOnceTheRunLastsTheTimeout() {
        assertEquals(Decision.WAIT, watchdog.next(0, 1000));
        assertEquals(Decision.WAIT, watchdog.next(0, 1499));
        assertEquals(Decision.FAILED, watchdog.next(0, 1500));
    }

    @Test
    public void dataRestartsTheEmptyRun() {
        watchdog.next(0, 1000);
        assertEquals(Decision.FRAME, watchdog.next(640, 1400));
        assertEquals(Decision.WAIT, watchdog.next(0, 1600));
        assertEquals(Decision.FAILED, watchdog.next(0, 2100));
    }
}
