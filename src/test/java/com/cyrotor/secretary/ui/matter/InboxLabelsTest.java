/*
 * Checks InboxLabels' lookups: status codes match only in exact case, while fields match after
 * trimming in any case, and unknown, blank or null input gives an empty label or resource id 0.
 * indexOfId returns the first position whose id equals the trimmed focus, or -1.
 */
package com.cyrotor.secretary.ui.matter;

import static org.junit.Assert.*;

import com.cyrotor.secretary.R;

import org.junit.Test;

/** Inbox labels: unknown statuses and fields degrade to empty; ids are found by trimmed focus. */
public class InboxLabelsTest {
    @Test
    public void unknownOrMissingStatusGivesNoLabel() {
        assertEquals("新材料", InboxLabels.status("NEW"));
        assertEquals("", InboxLabels.status("new"));
        assertEquals("", InboxLabels.status(" "));
        assertEquals(0, InboxLabels.statusResource(null));
        assertEquals(0, InboxLabels.statusResource("GONE"));
    }

    @Test
    public void fieldMatchesTrimmedInAnyCase() {
        assertEquals("时间", InboxLabels.field(" TIME "));
        assertEquals(R.string.field_amount, InboxLabels.fieldResource("Amount"));
        assertEquals("", InboxLabels.field("price"));
        assertEquals(0, InboxLabels.fieldResource(null));
    }

    @Test
    public void indexOfIdTrimsFocusSkipsNullsAndTakesFirst() {
        String[] ids = {null, "a", "b", "a"};
        // Index 1, not 3: the first "a" wins, and the null at index 0 is passed over without
        // failing.
        assertEquals(1, InboxLabels.indexOfId(ids, " a "));
        assertEquals(-1, InboxLabels.indexOfId(ids, "c"));
        assertEquals(-1, InboxLabels.indexOfId(ids, " "));
        assertEquals(-1, InboxLabels.indexOfId(null, "a"));
    }
}
