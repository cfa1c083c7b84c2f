/*
 * Checks MessageDraftEdits, the local store of message draft edits for the signed-in account. A
 * server save or sync is weighed against the user's local text: an edit that differs from the last
 * known server body survives, and an edit equal to it gives way to the server. draft decodes a
 * minimal server draft with id m1 and the given body.
 */
package com.cyrotor.secretary.session;

import static org.junit.Assert.*;
import com.cyrotor.secretary.network.dto.MessageDraftDto;
import org.json.JSONObject;
import com.cyrotor.secretary.SignedInApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageDraftEditsTest {
    final SessionStore s = new SessionStore(RuntimeEnvironment.getApplication());
    final MessageDraftEdits e;

    /**
     * The session is logged in before the editor is built; the third test expects the editor to be
     * tied to that account.
     */
    public MessageDraftEditsTest() {
        s.login("a", "u1", "t1", "r1", null, 0);
        e = new MessageDraftEdits(s);
    }

    static MessageDraftDto draft(String body) throws Exception {
        String t = "2025-01-01T00:00:00Z";
        return MessageDraftDto.decode(new JSONObject("{id:m1,party:p,createdAt:'" + t + "',updatedAt:'" + t + "'}").put("body", body));
    }

    @Test
    public void acknowledgeKeepsNewEdits() throws Exception {
        // The local text "ab" differs from the acknowledged body "a", so it is kept. Once the
        // local text equals "a", a server body of "A" replaces it.
        e.write(draft("a"), "ab", true);
        e.acknowledge(draft("a"), "a");
        assertEquals("ab", e.read("m1").body());
        e.write(draft("a"), "a", true);
        e.acknowledge(draft("A"), "a");
        assertEquals("A", e.read("m1").body());
    }

    @Test
    public void syncKeepsEditsAndConflicts() throws Exception {
        // When the server body is unchanged, the local "b" wins. A changed server body "c" yields
        // a result whose saved body is still "a", and a later read keeps it. When the local text
        // equals "a", syncing with "c" adopts "c".
        e.write(draft("a"), "b", true);
        assertEquals("b", e.synchronize(draft("a")).body());
        assertEquals("a", e.synchronize(draft("c")).saved().body());
        assertEquals("a", e.read("m1").saved().body());
        e.write(draft("a"), "a", true);
        assertEquals("c", e.synchronize(draft("c")).body());
    }

    @Test
    public void accountSwitchLocksTheOldEditor() {
        // Logging in as another account is done through off, after which the old editor refuses
        // reads with IllegalStateException.
        SignedInApp.off(() -> { s.login("b", "u2", "t2", "r2", null, 0); return null; });
        assertThrows(IllegalStateException.class, () -> e.read("m1"));
    }
}
