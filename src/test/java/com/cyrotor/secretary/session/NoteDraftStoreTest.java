package com.cyrotor.secretary.session;

import static org.junit.Assert.*;
import com.cyrotor.secretary.session.NoteDraftStore.Draft;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteDraftStoreTest {
    final SessionStore s = new SessionStore(RuntimeEnvironment.getApplication());
    final NoteDraftStore d;

    public NoteDraftStoreTest() {
        s.login("a", "u1", "t1", "r1", null, 0);
        d = new NoteDraftStore(s, "n1");
    }

    @Test
    public void savedClearsTheMatchingDraftAndRecordsEachVersionOnce() {
        Draft fallback = new Draft("t", "");
        assertSame(fallback, d.read(fallback));
        d.write(new Draft("t", "a"));
        d.saved(new Draft("t", "a"));
        d.saved(new Draft("t", "a"));
        d.remember(new Draft("t", " "));
        assertNull(d.read(null));
        assertEquals(1, d.history().length());
    }

    @Test
    public void draftEditedAfterSubmissionSurvives() {
        d.write(new Draft("t", "ab"));
        d.saved(new Draft("t", "a"));
        assertEquals(new Draft("t", "ab"), d.read(null));
    }
}
