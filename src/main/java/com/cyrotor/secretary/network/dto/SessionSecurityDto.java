/*
 * Decodes JSON arrays of signed-in devices and login alerts into unmodifiable lists of records.
 * Each record's decode reads every field through StrictJsonDto with a label naming the record
 * type. The list methods add one record per array element, in array order.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionSecurityDto {
    private SessionSecurityDto() {}

    public static List<Device> devices(JSONArray values) throws JSONException {
        ArrayList<Device> result = new ArrayList<>();
        for (int n = 0; n < values.length(); n++) {
            // getJSONObject throws JSONException for an element that is not an object, so one bad
            // entry fails the whole list. A null array throws NullPointerException at length().
            result.add(Device.decode(values.getJSONObject(n))); }
        return List.copyOf(result);
    }

    public static List<LoginAlert> alerts(JSONArray values) throws JSONException {
        ArrayList<LoginAlert> result = new ArrayList<>();
        for (int n = 0; n < values.length(); n++) {
            result.add(LoginAlert.decode(values.getJSONObject(n)));
        }
        return List.copyOf(result);
    }

    public record Device(String id, String name, String ip, String location,
                         Instant loginAt, Instant lastSeenAt, boolean current) {
        public static Device decode(JSONObject o) {
            // Only id goes through nonBlank; the other text fields use the plainer string reader.
            return new Device(StrictJsonDto.nonBlank(o, "id", "device"),
                    StrictJsonDto.string(o, "name", "device"), StrictJsonDto.string(o, "ip", "device"),
                    StrictJsonDto.string(o, "location", "device"),
                    StrictJsonDto.instant(o, "loginAt", "device"),
                    StrictJsonDto.instant(o, "lastSeenAt", "device"),
                    StrictJsonDto.bool(o, "current", "device")); } }
    public record LoginAlert(String id, String deviceName, String ip, String location,
                             String previousLocation, Instant loginAt) {
        public static LoginAlert decode(JSONObject o) {
            // Follows the Device pattern, passing the label "login alert" on each read so errors
            // name this record type.
            return new LoginAlert(StrictJsonDto.nonBlank(o, "id", "login alert"),
                    StrictJsonDto.string(o, "deviceName", "login alert"),
                    StrictJsonDto.string(o, "ip", "login alert"),
                    StrictJsonDto.string(o, "location", "login alert"),
                    StrictJsonDto.string(o, "previousLocation", "login alert"),
                    StrictJsonDto.instant(o, "loginAt", "login alert")); } }
}
