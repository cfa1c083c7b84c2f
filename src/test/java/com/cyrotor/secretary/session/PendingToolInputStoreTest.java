package com.cyrotor.secretary.session;

import static org.junit.Assert.*;
import org.json.JSONObject;
import com.cyrotor.secretary.SignedInApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PendingToolInputStoreTest {
    @Test
    public void storeServesOnlyItsSignedInAccount() throws Exception {
        SessionStore s = new SessionStore(RuntimeEnvironment.getApplication());
        s.login("a", "u1", "t1", "r1", null, 0);
        PendingToolInputStore p = new PendingToolInputStore(s);
        p.write("essay", new JSONObject().put("file", "x"));
        s.expireRejectedAccessToken("t1");
        assertNull(p.read("essay"));
        p.remove("essay");
        s.login("a", "u1", "t2", "r2", null, 0);
        assertEquals("x", p.read("essay").getString("file"));
        SignedInApp.off(() -> { s.login("b", "u2", "t3", "r3", null, 0); return null; });
        p.write("essay", new JSONObject());
        assertNull(new PendingToolInputStore(s).read("essay"));
    }
}
