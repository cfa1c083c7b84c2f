/*
 * Checks DetailResumeGate's counting: it skips every resume until a pause has happened. After two
 * pauses in a row it lets exactly one resume through, and the resume after that is skipped again.
 */
package com.cyrotor.secretary.ui.today;

import static org.junit.Assert.*;

import org.junit.Test;

public class DetailResumeGateTest {
    @Test
    public void eachPauseLetsOneLaterResumeThrough() {
        DetailResumeGate gate = new DetailResumeGate();
        assertTrue(gate.shouldSkip()); // the first resume
        assertTrue(gate.shouldSkip()); // no pause since
        gate.onPause();
        gate.onPause();
        assertFalse(gate.shouldSkip());
        assertTrue(gate.shouldSkip());
    }
}
