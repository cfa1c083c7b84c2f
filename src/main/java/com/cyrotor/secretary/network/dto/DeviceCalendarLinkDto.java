/*
 * Decodes an array of schedule-to-calendar-event link rows into record values and encodes one link
 * back to JSON. Each row needs non-blank scheduleId, calendarExternalId and eventId strings plus a
 * writable boolean; org.json getters throw when a key is missing or has the wrong type.
 */
package com.cyrotor.secretary.network.dto;

/** Server projection of a schedule's calendar source identity. */
public record DeviceCalendarLinkDto(String scheduleId,String calendarExternalId,String eventId,boolean writable) {
    /**
     * Rows are decoded in order and the first bad row stops decoding; the returned list is
     * unmodifiable.
     */
    public static java.util.List<DeviceCalendarLinkDto> decode(org.json.JSONArray rows) throws Exception {
        var result=new java.util.ArrayList<DeviceCalendarLinkDto>(); for(int i=0;i<rows.length();i+=1){
            var row=rows.getJSONObject(i); var scheduleId=row.getString("scheduleId");
            var calendarId=row.getString("calendarExternalId"); var eventId=row.getString("eventId");
            // isBlank rejects whitespace-only ids such as "  ", but accepted ids are stored
            // untrimmed, unlike ChecklistDto.requiredText.
            if(scheduleId.isBlank()||calendarId.isBlank()||eventId.isBlank()){
                throw new IllegalStateException("calendar source identity is missing");
            }
            result.add(new DeviceCalendarLinkDto(scheduleId,calendarId,eventId,row.getBoolean("writable")));
        }
        return java.util.List.copyOf(result);
    }
    /**
     * Writes the same four keys that decode reads, so the output can be wrapped in an array and
     * decoded again.
     */
    public org.json.JSONObject encode() throws Exception {
        return new org.json.JSONObject()
            .put("scheduleId",scheduleId).put("calendarExternalId",calendarExternalId)
            .put("eventId",eventId).put("writable",writable);
    }
}
