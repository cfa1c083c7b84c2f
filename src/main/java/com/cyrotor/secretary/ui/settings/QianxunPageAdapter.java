/*
 * Reads a bundled JavaScript asset once and wraps it into an immediately invoked call that
 * receives contact, password, order number and lookup options as a JSON object. A static check
 * tells callers whether a URL is the one HTTPS host, on its default port and without user info,
 * that this script targets. The constructor throws if the asset cannot be opened.
 */
package com.cyrotor.secretary.ui.settings;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Builds the purchase page script from the bundled asset and session values. */
public final class QianxunPageAdapter {
    private final String script;

    public QianxunPageAdapter(final Context context) throws Exception {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("qianxun-purchase.js"),
                        StandardCharsets.UTF_8))) {
            final StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) builder.append(line).append('\n');
            script = builder.toString();
        }
    }

    public static boolean trusted(final String url) {
        if (url == null) return false;
        final Uri value = Uri.parse(url);
        // Host and scheme must match exactly; an explicit port, even 443, makes getPort
        // non-negative and fails the check.
        return "https".equals(value.getScheme())
                && "www.qianxun1688.com".equals(value.getHost())
                && value.getUserInfo() == null && value.getPort() == -1;
    }

    public String script(final JSONObject session) throws Exception {
        // getString throws if contact, password or merchantOrderNo is missing, so the script is
        // never built with partial data.
        final JSONObject data = new JSONObject()
                .put("contact", session.getString("contact"))
                .put("password", session.getString("password"))
                .put("merchantOrderNo", session.getString("merchantOrderNo"));
        data.put("codePattern", "ALLSEC-[0-9A-F]{32}");
        // Absent manualLookup becomes false.
        data.put("manualLookup", session.optBoolean("manualLookup"));
        // The asset must be a single function expression; the output is "(asset)(json)", with
        // values serialised as JSON text.
        return "(" + script + ")(" + data + ")";
    }
}
