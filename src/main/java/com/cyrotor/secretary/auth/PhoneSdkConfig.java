/*
 * Holds the phone sign-in SDK settings sent by the server, keeping a process-wide copy in memory
 * backed by a JSON string in private preferences. cached() returns the memory copy, or else parses
 * the stored JSON through the DTO decoder and from(). refresh() fetches in the background,
 * converts the result through from(), which also replaces the memory copy, then writes the raw
 * fields back as JSON. Both paths go through from(), which trims every string.
 */
package com.cyrotor.secretary.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrotor.secretary.network.ApiClient;
import com.cyrotor.secretary.network.dto.AuthApiDtos;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Phone SDK parameters from the server, cached in local preferences. */
public record PhoneSdkConfig(boolean numberAuthEnabled, String schemeCode, String fusionTemplateId,
                             boolean smsServerEnabled, boolean captchaEnabled, String captchaId,
                             List<String> captchaApiServers) {
    private static volatile PhoneSdkConfig cached;
    /**
     * Guarded by the class lock that refresh() takes; holds the most recently started fetch.
     */
    private static CompletableFuture<PhoneSdkConfig> refreshing;

    public static PhoneSdkConfig cached(Context context) {
        if (cached != null) return cached;
        String raw = preferences(context).getString(cacheKey(), "");
        // A missing or blank entry is a plain miss and leaves preferences untouched.
        if (raw.isBlank()) return null;
        try {
            cached = from(AuthApiDtos.PhoneSdkConfig.decode(new JSONObject(raw)));
        } catch (Exception ignored) {
            // Corrupt local configuration is treated as a cache miss and dropped.
            preferences(context).edit().remove(cacheKey()).apply();
        }
        // After a parse failure this is null unless another thread filled the cache in the
        // meantime.
        return cached;
    }

    public static synchronized CompletableFuture<PhoneSdkConfig> refresh(Context context, ApiClient client) {
        // Callers that arrive while a fetch is running share its future; once that fetch has
        // finished, successfully or not, the next call starts a new one.
        if (refreshing != null && !refreshing.isDone()) return refreshing;
        Context application = context.getApplicationContext();
        // Runs on the common ForkJoin pool, since no executor is passed.
        refreshing = CompletableFuture.supplyAsync(() -> {
            try {
                var remote = client.phoneSdkConfig();
                PhoneSdkConfig parsed = from(remote);
                JSONObject serialized = new JSONObject()
                        .put("numberAuthEnabled", remote.numberAuthEnabled())
                        .put("numberAuthSdkInfo", remote.numberAuthSdkInfo())
                        .put("fusionTemplateId", remote.fusionTemplateId())
                        .put("smsServerEnabled", remote.smsServerEnabled())
                        .put("captchaEnabled", remote.captchaEnabled())
                        .put("captchaId", remote.captchaId())
                        .put("captchaApiServers", new JSONArray(remote.captchaApiServers()));
                preferences(application).edit().putString(cacheKey(), serialized.toString()).apply();
                return parsed;
            } catch (Exception error) {
                // A failing fetch or conversion completes the future exceptionally before anything
                // is cached or stored.
                throw new CompletionException(error);
            }
        });
        return refreshing;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("phone-auth", Context.MODE_PRIVATE);
    }

    private static String cacheKey() {
        return "capabilities:https://ai.aicat777.com";
    }

    public static PhoneSdkConfig from(com.cyrotor.secretary.network.dto.AuthApiDtos.PhoneSdkConfig config) {
        if (config == null) throw new IllegalArgumentException("phone SDK config is required");
        PhoneSdkConfig parsed = new PhoneSdkConfig(
                config.numberAuthEnabled(), config.numberAuthSdkInfo().trim(),
                config.fusionTemplateId().trim(), config.smsServerEnabled(), config.captchaEnabled(),
                config.captchaId().trim(),
                config.captchaApiServers().stream().map(String::trim).toList());
        cached = parsed;
        return parsed;
    }
}
