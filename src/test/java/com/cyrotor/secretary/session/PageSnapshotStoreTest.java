package com.cyrotor.secretary.session;

import static org.junit.Assert.*;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageSnapshotStoreTest {
    final PageSnapshotStore p;

    public PageSnapshotStoreTest() {
        SessionStore s = new SessionStore(RuntimeEnvironment.getApplication());
        s.login("a", "u1", "t1", "r1", null, 0);
        p = s.pageSnapshots();
    }

    static JSONObject o(String json) throws Exception { return new JSONObject(json); }

    @Test
    public void outdatedScheduleProjectionIsDropped() throws Exception {
        p.writeObject("today", "d", o("{\"items\":[{\"reminders\":[],\"startAt\":\"x\",\"status\":\"open\",\"allDay\":false}]}"));
        assertNull(p.readObject("today", "d"));
    }

    @Test
    public void oldestSnapshotIsEvictedPastTheCap() throws Exception {
        for (int i = 0; i <= 96; i++) p.writeArray("list", "i" + i, new JSONArray().put(i));
        assertNull(p.readArray("list", "i0"));
        assertNotNull(p.readArray("list", "i1"));
        assertNotNull(p.readArray("list", "i96"));
    }

    @Test
    public void removeReferencesDropsOnlyNamers() throws Exception {
        p.writeObject("note", "a", o("{\"group\":{\"noteIds\":[\"x\",\"gone\"]}}"));
        p.writeObject("note", "b", o("{\"ownerId\":\"gone\"}"));
        p.writeObject("note", "c", o("{\"id\":\"kept\",\"title\":\"gone\"}"));
        p.removeReferences(List.of("gone"));
        assertNull(p.readObject("note", "a"));
        assertNull(p.readObject("note", "b"));
        assertNotNull(p.readObject("note", "c"));
    }
}
