package com.cyrotor.secretary.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Final transcript text: by sequence, first text wins, spaces only between Latin words. */
public class RealtimeClientTranscriptAssemblerTest {
    private final RealtimeClientTranscriptAssembler transcript = new RealtimeClientTranscriptAssembler();

    @Test
    public void segmentsJoinInSequenceOrderAndFirstTextWins() {
        transcript.accept(2, "world");
        transcript.accept(1, " hello ");
        assertFalse(transcript.accept(1, "bye"));
        assertFalse(transcript.accept(-1, "x"));
        assertFalse(transcript.accept(3, " "));
        assertEquals("hello world", transcript.text());
        transcript.reset();
        assertEquals("", transcript.text());
    }

    @Test
    public void noSpaceBesideCjkOrPunctuation() {
        String[] parts = {"你好", "Tom", ",", "ok", "好"};
        for (int i = 0; i < parts.length; i++) transcript.accept(i, parts[i]);
        assertEquals("你好Tom,ok好", transcript.text());
    }
}
