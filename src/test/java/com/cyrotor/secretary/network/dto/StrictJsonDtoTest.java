/*
 * Checks the strict JSON readers that DTO decoders share. Integers must be whole and must fit
 * their type, optional values are null only when the key is absent, and a response must carry
 * every non-nullable key and no other key. Each rejection is expected as an IllegalStateException,
 * which the bad helper asserts.
 */
package com.cyrotor.secretary.network.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/** Strict reads shared by DTO decoders: no coercion, no unknown or missing keys. */
public class StrictJsonDtoTest {
    /**
     * Only IllegalStateException passes, so a read that fails with any other exception type fails
     * the test.
     */
    private static void bad(org.junit.function.ThrowingRunnable read) {
        assertThrows(IllegalStateException.class, read);
    }

    @Test
    public void integersMustBeWholeNumbersThatFit() throws Exception {
        // 3.0 is whole and 3.5 is not. 1e20 is beyond the long range. 2147483648 is one past
        // Integer.MAX_VALUE, so it fits a long but not an int.
        JSONObject v = new JSONObject("{a:3.0,b:3.5,d:1e20,e:2147483648}");
        assertEquals(3, StrictJsonDto.intValue(v, "a", "t"));
        bad(() -> StrictJsonDto.integer(v, "b", "t"));
        bad(() -> StrictJsonDto.integer(v, "d", "t"));
        // integer returns a long, so 2^31 is accepted here, while intValue rejects the same key on
        // the next line.
        assertEquals(2147483648L, StrictJsonDto.integer(v, "e", "t"));
        bad(() -> StrictJsonDto.intValue(v, "e", "t"));
    }

    @Test
    public void optionalsAreNullOnlyWhenAbsent() throws Exception {
        // The empty string under b is present, so it must not read as absent. The number under c
        // is refused by optionalString rather than turned into text.
        JSONObject v = new JSONObject("{b:'',c:1}");
        assertNull(StrictJsonDto.optionalInstant(v, "z", "t"));
        bad(() -> StrictJsonDto.optionalInstant(v, "b", "t"));
        bad(() -> StrictJsonDto.optionalString(v, "c", "t"));
    }

    @Test
    public void responseNeedsEveryNonNullableKeyAndNoOther() throws Exception {
        Set<String> allowed = Set.of("id", "note");
        // The third set names the keys that may be missing, so a missing note passes and a missing
        // id fails. The messages read "<type> is missing <key>" and "<type> contains an unknown
        // field: <key>".
        ResponseFields.require(new JSONObject("{id:1}"), allowed, Set.of("note"), "t");
        assertEquals("t is missing id", assertThrows(IllegalStateException.class, () -> ResponseFields.require(
                new JSONObject("{note:1}"), allowed, Set.of("note"), "t")).getMessage());
        assertEquals("t contains an unknown field: x", assertThrows(IllegalStateException.class,
                () -> ResponseFields.require(new JSONObject("{x:1}"), allowed, Set.of(), "t")).getMessage());
    }
}
