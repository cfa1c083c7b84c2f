/*
 * Checks MatterPresentation's text helpers against matters decoded from JSON built by matter. A
 * fixed Shanghai zone makes the formatted times come out the same on any machine.
 */
package com.cyrotor.secretary.ui.matter;

import static org.junit.Assert.*;

import android.content.Context;

import com.cyrotor.secretary.network.dto.MatterDto;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.ZoneId;

/** How a matter's deadline, context summary and ongoing state are worked out. */
@RunWith(RobolectricTestRunner.class)
public class MatterPresentationTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    /**
     * The fields shared by every case are filled in, and extra is placed just before the closing
     * brace, so it must begin with a comma. The single quotes and unquoted keys rely on org.json's
     * lenient parser.
     */
    private static MatterDto matter(String status, boolean archived, String extra) throws Exception {
        return MatterDto.decode(new JSONObject("{id:'m1',title:'T',statusLabel:'s',status:'" + status
                + "',proactivity:'NORMAL',archived:" + archived + ",personIds:[],actions:[],references:[],"
                + "timeline:[],messages:[],updatedAt:'2026-07-01T00:00:00Z'" + extra + "}"));
    }

    @Test
    public void deadlinePrefersDateThenInstantInZoneElseEmpty() throws Exception {
        assertEquals("截止 7月12日", MatterPresentation.deadline(c, matter("ACTIVE", false, ",dueDate:'2026-07-12'"), ZONE));
        // 17:30 UTC is 01:30 the next day at UTC+8, so the date moves to 7月13日 and the time is
        // shown.
        assertEquals("截止 7月13日 01:30", MatterPresentation.deadline(c,
                matter("ACTIVE", false, ",dueAt:'2026-07-12T17:30:00Z'"), ZONE));
        assertEquals("", MatterPresentation.deadline(c, matter("ACTIVE", false, ""), ZONE));
    }

    @Test
    public void contextSummaryDropsBlankParts() throws Exception {
        // The blank goal is dropped, the due date comes first, and the next action is trimmed and
        // joined with " · ".
        assertEquals("截止 7月12日 · 打电话", MatterPresentation.contextSummary(c,
                matter("ACTIVE", false, ",goal:' ',dueDate:'2026-07-12',nextAction:' 打电话 '"), ZONE));
        assertEquals("", MatterPresentation.contextSummary(c, matter("ACTIVE", false, ""), ZONE));
    }

    @Test
    public void archivedFlagAndEndedStatusesAreNotOngoing() throws Exception {
        // PAUSED still counts as ongoing, while the archived flag alone ends an ACTIVE matter.
        assertTrue(MatterPresentation.ongoing(matter("PAUSED", false, "")));
        assertFalse(MatterPresentation.ongoing(matter("ACTIVE", true, "")));
        assertFalse(MatterPresentation.ongoing(matter("DELETED", false, "")));
    }

    @Test
    public void endedMatterShowsNoNextAction() throws Exception {
        // A completed matter shows no next action title even when one is set.
        assertEquals("", MatterPresentation.nextActionTitle(matter("COMPLETED", false, ",nextAction:'打电话'")));
    }
}
