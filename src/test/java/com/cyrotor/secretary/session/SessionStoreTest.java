package com.cyrotor.secretary.session;

import static org.junit.Assert.*;
import org.json.JSONObject;
import com.cyrotor.secretary.SignedInApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {
    static final String FP = "ab".repeat(32);
    final SessionStore s = new SessionStore(RuntimeEnvironment.getApplication());

    String seed() throws Exception {
        s.login("a", "u1", "t1", "r1", null, 0);
        s.pageSnapshots().writeObject("notes", "n1", new JSONObject().put("id", "n1"));
        s.saveSecretaryDraft("draft");
        return s.pendingApiMutationId(FP, "");
    }

    static void off(Runnable r) { SignedInApp.off(() -> { r.run(); return null; }); }

    @Test
    public void reloginKeepsDataSwitchWipesIt() throws Exception {
        String id = seed();
        s.login("a", " u1 ", "t2", "", null, 0);
        assertEquals(id, s.pendingApiMutationId(FP, ""));
        assertNotNull(s.pageSnapshots().readObject("notes", "n1"));
        assertEquals("draft", s.secretaryDraft());
        assertEquals("", s.refreshToken());

        off(() -> { s.login("b", "u2", "t3", "r3", null, 0); s.login("a", "u1", "t4", "r4", null, 0); });
        assertNotEquals(id, s.pendingApiMutationId(FP, ""));
        assertNull(s.pageSnapshots().readObject("notes", "n1"));
        assertEquals("", s.secretaryDraft());
    }

    @Test
    public void logoutEndsSessionKeepsDevice() throws Exception {
        // The device has its id before it signs in, as sign-in sends it.
        String device = s.deviceId();
        String id = seed();
        off(s::logout);
        assertFalse(s.isLoggedIn());
        assertFalse(s.hasAccount());
        assertEquals("", s.refreshToken());
        assertEquals(device, s.deviceId());
        s.login("a", "u1", "t5", "r5", null, 0);
        assertNotEquals(id, s.pendingApiMutationId(FP, ""));
        assertNull(s.pageSnapshots().readObject("notes", "n1"));
    }
}
