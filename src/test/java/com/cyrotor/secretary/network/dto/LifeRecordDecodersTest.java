/*
 * Checks three strict JSON decoders. ExpiryDto.decode and EventMemoryDto.decode turn JSON null
 * fields into null and throw IllegalStateException on a bad or missing status. ExpiryDto.decode
 * also throws on a missing dueAt, an unknown key, or a negative or string leadDays.
 * FileConversionDto.decode needs a known status and, for READY, both outputName and downloadName,
 * and decodeList names the index of the first bad row in its message. expiry and conversion build
 * valid base objects, and each test breaks one field at a time.
 */
package com.cyrotor.secretary.network.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyrotor.secretary.ui.life.EventMemoryStatusDto;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Instant;

/** Rules of the expiry, event memory and file conversion decoders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LifeRecordDecodersTest {

    private static JSONObject expiry() throws Exception {
        // A valid expiry has a JSON null sourceText, a non-negative leadDays, an upper-case ACTIVE
        // status and no reminderFireAt key.
        return new JSONObject().put("id", "e1").put("title", "Passport").put("kind", "PASSPORT")
                .put("dueAt", "2030-01-02T03:04:05Z").put("leadDays", 30).put("sourceText", JSONObject.NULL)
                .put("status", "ACTIVE").put("statusLabel", "");
    }

    private static JSONObject conversion(String status) throws Exception {
        return new JSONObject().put("id", "c1").put("sourceName", "scan.pdf").put("sourceFormat", "pdf")
                .put("targetFormat", "docx").put("status", status).put("expiresAt", "2030-01-01T00:00:00Z");
    }

    @Test
    public void expiryDecodesOptionalFieldsAsNullAndRejectsBadValues() throws Exception {
        ExpiryDto decoded = ExpiryDto.decode(expiry());
        assertEquals(Instant.parse("2030-01-02T03:04:05Z"), decoded.dueAt());
        assertEquals(30, decoded.leadDays());
        assertEquals(ExpiryDto.Status.ACTIVE, decoded.status());
        assertNull(decoded.sourceText());
        // reminderFireAt was never sent, and it decodes as null as well.
        assertNull(decoded.reminderFireAt());

        // Each assertion changes one field of a fresh valid object; an unknown key, a negative
        // lead, a lead sent as a string and a lower-case status are all rejected.
        assertThrows(IllegalStateException.class, () -> ExpiryDto.decode(expiry().put("extra", 1)));
        assertThrows(IllegalStateException.class, () -> ExpiryDto.decode(expiry().put("leadDays", -1)));
        assertThrows(IllegalStateException.class, () -> ExpiryDto.decode(expiry().put("leadDays", "30")));
        assertThrows(IllegalStateException.class, () -> ExpiryDto.decode(expiry().put("status", "active")));
        JSONObject noDue = expiry();
        // remove mutates the object, so the copy is built and changed before the lambda uses it.
        noDue.remove("dueAt");
        assertThrows(IllegalStateException.class, () -> ExpiryDto.decode(noDue));
    }

    @Test
    public void eventMemoryStatusIsTheSharedWireEnum() throws Exception {
        // The status NEVER decodes into the EventMemoryStatusDto.Status enum.
        JSONObject value = new JSONObject().put("id", "m1").put("personId", "p1")
                .put("resultText", JSONObject.NULL).put("status", "NEVER").put("statusLabel", "");
        EventMemoryDto decoded = EventMemoryDto.decode(value);
        assertEquals(EventMemoryStatusDto.Status.NEVER, decoded.status());
        // actionText is null for this input.
        assertNull(decoded.actionText());

        // put mutates value, so the next step removes status from the same object that now holds
        // GONE.
        assertThrows(IllegalStateException.class, () -> EventMemoryDto.decode(value.put("status", "GONE")));
        value.remove("status");
        assertThrows(IllegalStateException.class, () -> EventMemoryDto.decode(value));
    }

    @Test
    public void conversionNeedsKnownStatusAndOutputNamesWhenReady() throws Exception {
        FileConversionDto queued = FileConversionDto.decode(conversion("QUEUED"));
        // QUEUED counts as busy, while FAILED with an error message does not.
        assertTrue(queued.busy());
        assertFalse(FileConversionDto.decode(conversion("FAILED").put("errorMessage", "bad file")).busy());

        // DONE is not a known status.
        assertThrows(IllegalStateException.class, () -> FileConversionDto.decode(conversion("DONE")));
        // READY with an outputName but no downloadName is rejected.
        assertThrows(IllegalStateException.class, () -> FileConversionDto.decode(
                conversion("READY").put("outputName", "scan.docx")));
        FileConversionDto ready = FileConversionDto.decode(conversion("READY")
                .put("outputName", "scan.docx").put("downloadName", "scan.docx"));
        assertEquals("scan.docx", ready.outputName());

        IllegalStateException list = assertThrows(IllegalStateException.class, () -> FileConversionDto.decodeList(
                new JSONArray().put(conversion("QUEUED")).put(conversion("READY"))));
        // The row at index 1 is READY without output names, so the message ends with its index.
        assertTrue(list.getMessage().endsWith("row at 1"));
    }
}
