/*
 * Unit-tests the static rules of ClarificationControlPolicy on hand-built fields and on cards
 * decoded from compact JSON. The rules covered are quick follow-up delays, time choices, whether
 * an enum can be selected, whether a card has controls, and the text read out for a choice.
 */
package com.cyrotor.secretary.assistant;

import static com.cyrotor.secretary.assistant.ClarificationControlPolicy.*;
import static org.junit.Assert.*;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class ClarificationControlPolicyTest {
    private static AssistantActionCardDto.Field field(String type, String action, String date, String... opts) {
        // The varargs are split in half: "Hi","h" gives labels [Hi] and ids [h], while three
        // values give one label and two ids.
        var o = List.of(opts); // the first half are labels, the rest ids
        return new AssistantActionCardDto.Field("startAt", "When", "", false, o.subList(0, o.size() / 2),
                o.subList(o.size() / 2, o.size()), "", action, "", type, date, "");
    }

    private static List<AssistantActionCardDto> cards(String json) throws Exception {
        // Each fragment is wrapped in a CLARIFY card; org.json accepts the unquoted keys and
        // values used here.
        return List.of(AssistantActionCardDto.decode(new JSONObject("{kind:CLARIFY," + json + "}")));
    }

    @Test
    public void quickDelaysOnlyForUndatedFollowUpStart() {
        // Only an undated DATE_TIME field with action FOLLOW_UP gets delays; a date or a DATE type
        // gives none.
        assertEquals(List.of(10, 30, 60), followUpDelays(field("DATE_TIME", "FOLLOW_UP", "")));
        assertEquals(List.of(), followUpDelays(field("DATE_TIME", "FOLLOW_UP", "2024-05-01")));
        assertEquals(List.of(), followUpDelays(field("DATE", "FOLLOW_UP", "")));
    }

    @Test
    public void timeChoicesAreLaterQuickTimesOnTheSuggestedDate() {
        // 02:00Z is 10:00 in Shanghai, so the choices are 12:00 and 18:00 local, which are 04:00Z
        // and 10:00Z.
        assertEquals(List.of(new TimeChoice("12:00", "2024-05-01T04:00:00Z"),
                new TimeChoice("18:00", "2024-05-01T10:00:00Z")), timeChoices(field("DATE_TIME", "", "2024-05-01"),
                ZoneId.of("Asia/Shanghai"), Instant.parse("2024-05-01T02:00:00Z")));
        // A date not in ISO form yields no choices.
        assertEquals(List.of(), timeChoices(field("DATE_TIME", "", "05/01/2024"), ZoneId.of("UTC"), Instant.EPOCH));
    }

    @Test
    public void enumNeedsPairedNonBlankOptions() {
        assertTrue(selectable(field("DATE", "", "")));
        assertTrue(selectable(field("ENUM", "", "", "Hi", "h")));
        // One label against two ids is unpaired, so the enum cannot be selected.
        assertFalse(selectable(field("ENUM", "", "", "Hi", "Lo", "h")));
        assertFalse(selectable(field("ENUM", "", "", " ", "h")));
    }

    @Test
    public void controlsNeedALabelledOptionOrSelectableField() throws Exception {
        // A labelled option with an empty ref gives no control, while a DATE field does.
        assertFalse(hasControls(cards("options:[{label:Yes,ref:''}]")));
        assertTrue(hasControls(cards("fields:[{id:d,label:Day,controlType:DATE}]")));
    }

    @Test
    public void spokenSelectionPrefersOptionThenNamesFieldValues() throws Exception {
        var cards = cards("options:[{label:Tomorrow,ref:r1}],fields:[{id:p,label:Priority,controlType:ENUM,"
                + "actionId:a1,options:[High],optionIds:[h]},{id:n,label:Note,controlType:DATE}]");
        Map<String, String> values = Map.of("a1.p", "h", "n", "soon");
        // A matching option ref wins, and " r1 " still matches r1.
        assertEquals("Tomorrow", spokenSelection(cards, " r1 ", values));
        // With no matching option, ENUM values are looked up under "actionId.fieldId" and shown by
        // their label. Other fields use their plain id and raw value, joined with full-width
        // punctuation.
        assertEquals("Priority：High；Note：soon", spokenSelection(cards, "r9", values));
        // A value keyed only "p" is not found for a field with an action id, so nothing is read
        // out.
        assertEquals("", spokenSelection(cards, "", Map.of("p", "h")));
    }
}
