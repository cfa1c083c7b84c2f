/*
 * Turns a payment link string into a VIEW intent bound to the single app package that matches its
 * scheme, or returns null. Both plain links and "intent:" URIs are accepted. For the latter, the
 * embedded data URI's scheme decides, and any package named in the URI must equal the expected
 * one.
 */
package com.cyrotor.secretary.ui.settings;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;
import java.util.Locale;

/** Builds intents for whitelisted payment-app links. */
final class PaymentAppLink {
    private PaymentAppLink() {}

    static Intent intent(final String value) {
        // Null or over-4096-character input is rejected before any parsing.
        if (value == null || value.length() > 4096) return null;
        try {
            Uri uri = Uri.parse(value);
            String scheme = normalized(uri.getScheme());
            String targetPackage = null;
            if ("intent".equals(scheme)) {
                // Only the data URI and package are read from the parsed intent; its other fields
                // are discarded because a new Intent is built below.
                Intent parsed = Intent.parseUri(value, Intent.URI_INTENT_SCHEME);
                uri = parsed.getData();
                targetPackage = parsed.getPackage();
                // An intent URI with no data leaves the scheme null, which falls to the default
                // case and returns null.
                scheme = uri == null ? null : normalized(uri.getScheme());
            }
            final String expectedPackage = switch (scheme == null ? "" : scheme) {
                case "alipays", "alipay" -> "com.eg.android.AlipayGphone";
                case "weixin" -> "com.tencent.mm";
                default -> null;
            };
            if (expectedPackage == null
                    || targetPackage != null && !expectedPackage.equals(targetPackage)) {
                return null;
            }
            return new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(expectedPackage);
        } catch (IllegalArgumentException | URISyntaxException ignored) {
            return null;
        }
    }

    private static String normalized(final String scheme) {
        return scheme == null ? null : scheme.toLowerCase(Locale.ROOT);
    }
}
