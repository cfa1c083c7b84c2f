/*
 * Decodes authentication and account JSON responses into immutable records, one record per
 * response shape. Each record's static decode first passes the object, a label and the expected
 * field names to shape, then reads each field with a StrictJsonDto helper. The label names the
 * response in error messages and failure reporting. The decoders share no state and can be called
 * in any order.
 */
package com.cyrotor.secretary.network.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Typed DTOs for authentication and account responses. */
public final class AuthApiDtos {
    /**
     * Private so the holder class cannot be instantiated; it only groups the nested records.
     */
    private AuthApiDtos() {
    }

    /**
     * Forwards the label and field list to StrictJsonDto.shape. Every decoder calls it before
     * reading any field and ignores the JSONObject it returns.
     */
    private static JSONObject shape(
        final JSONObject value,
        final String name,
        final String... fields
    ) {
        return StrictJsonDto.shape(value, name, fields);
    }

    public record SmsChallenge(String challengeId, String provider, Instant expiresAt) {
        public static SmsChallenge decode(final JSONObject value) {
            shape(value, "SMS challenge", "challengeId", "provider", "expiresAt");
            return new SmsChallenge(
                StrictJsonDto.nonBlank(value, "challengeId", "SMS challenge"),
                StrictJsonDto.nonBlank(value, "provider", "SMS challenge"),
                StrictJsonDto.instant(value, "expiresAt", "SMS challenge")
            );
        }
    }

    public record Session(
        String accessToken,
        String refreshToken,
        Instant expiresAt,
        String userId,
        String displayName,
        String timezone
    ) {
        /**
         * Token, user ID and timezone are read with nonBlank, but displayName is read with string.
         */
        public static Session decode(final JSONObject value) {
            shape(value, "authentication", "accessToken", "refreshToken", "expiresAt",
                "userId", "displayName", "timezone");
            return new Session(
                StrictJsonDto.nonBlank(value, "accessToken", "authentication"),
                StrictJsonDto.nonBlank(value, "refreshToken", "authentication"),
                StrictJsonDto.instant(value, "expiresAt", "authentication"),
                StrictJsonDto.nonBlank(value, "userId", "authentication"),
                StrictJsonDto.string(value, "displayName", "authentication"),
                StrictJsonDto.nonBlank(value, "timezone", "authentication")
            );
        }
    }

    public record PhoneSdkConfig(
        boolean numberAuthEnabled,
        String numberAuthSdkInfo,
        String fusionTemplateId,
        boolean smsServerEnabled,
        boolean captchaEnabled,
        String captchaId,
        List<String> captchaApiServers
    ) {
        /**
         * List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
         * reach the record. It throws NullPointerException when the list or any element is null,
         * and that applies to direct construction as well as decode.
         */
        public PhoneSdkConfig {
            captchaApiServers = List.copyOf(captchaApiServers);
        }

        public static PhoneSdkConfig decode(final JSONObject value) {
            shape(value, "phone SDK config", "numberAuthEnabled", "numberAuthSdkInfo",
                "fusionTemplateId", "smsServerEnabled", "captchaEnabled", "captchaId",
                "captchaApiServers");
            // The server array is checked element by element before any boolean or string field is
            // read. A bad server list therefore aborts decoding before the other fields are looked
            // at.
            final JSONArray rawServers = StrictJsonDto.array(
                value, "captchaApiServers", "phone SDK config");
            final List<String> servers = new ArrayList<>();
            // An empty array yields an empty server list rather than an error.
            for (int index = 0; index < rawServers.length(); index++) {
                final Object raw = rawServers.opt(index);
                // The pattern match rejects anything that is not a String, including numbers and
                // nested objects, as well as blank strings. For example, ["a", " "] passes index 0
                // and throws at index 1, so a single bad entry fails the whole config.
                if (!(raw instanceof String server) || server.isBlank()) {
                    throw StrictJsonDto.invalid("phone SDK config captchaApiServers is invalid");
                }
                servers.add(server);
            }
            return new PhoneSdkConfig(
                StrictJsonDto.bool(value, "numberAuthEnabled", "phone SDK config"),
                StrictJsonDto.string(value, "numberAuthSdkInfo", "phone SDK config"),
                StrictJsonDto.string(value, "fusionTemplateId", "phone SDK config"),
                StrictJsonDto.bool(value, "smsServerEnabled", "phone SDK config"),
                StrictJsonDto.bool(value, "captchaEnabled", "phone SDK config"),
                StrictJsonDto.string(value, "captchaId", "phone SDK config"),
                servers
            );
        }
    }

    public record PhoneProof(String proofToken, Instant expiresAt) {
        public static PhoneProof decode(final JSONObject value) {
            shape(value, "phone proof", "proofToken", "expiresAt");
            return new PhoneProof(
                StrictJsonDto.nonBlank(value, "proofToken", "phone proof"),
                StrictJsonDto.instant(value, "expiresAt", "phone proof")
            );
        }
    }

    /**
     * Only proofToken is read with nonBlank, while phoneMasked uses string and registered uses
     * bool.
     */
    public record NumberProof(String proofToken, String phoneMasked, boolean registered) {
        public static NumberProof decode(final JSONObject value) {
            shape(value, "number proof", "proofToken", "phoneMasked", "registered");
            return new NumberProof(
                StrictJsonDto.nonBlank(value, "proofToken", "number proof"),
                StrictJsonDto.string(value, "phoneMasked", "number proof"),
                StrictJsonDto.bool(value, "registered", "number proof")
            );
        }
    }

    /**
     * authToken is read with nonBlank, but schemeCode and templateId use string.
     */
    public record FusionToken(String authToken, String schemeCode, String templateId) {
        public static FusionToken decode(final JSONObject value) {
            shape(value, "fusion token", "authToken", "schemeCode", "templateId");
            return new FusionToken(
                StrictJsonDto.nonBlank(value, "authToken", "fusion token"),
                StrictJsonDto.string(value, "schemeCode", "fusion token"),
                StrictJsonDto.string(value, "templateId", "fusion token")
            );
        }
    }

    public record AccountPhone(String phone) {
        public static AccountPhone decode(final JSONObject value) {
            shape(value, "account phone", "phone");
            return new AccountPhone(StrictJsonDto.nonBlank(value, "phone", "account phone"));
        }
    }

    /**
     * deleteAt is read with the same instant helper that the other records use for expiresAt.
     */
    public record AccountDeletion(Instant deleteAt) {
        public static AccountDeletion decode(final JSONObject value) {
            shape(value, "account deletion", "deleteAt");
            return new AccountDeletion(StrictJsonDto.instant(value, "deleteAt", "account deletion"));
        }
    }

}
