/*
 * Combines seven field values into one hash code for the phone SDK config record by folding them
 * in turn as running total times 31 plus the field's hash.
 */
package com.cyrotor.secretary.auth;

public final class PhoneSdkConfig$$ExternalSyntheticRecord0 {
  public static int hashFields(boolean numberAuthEnabled, boolean smsServerEnabled, boolean captchaEnabled, Object schemeCode, Object fusionTemplateId, Object captchaId, Object captchaApiServers) {
    // The three booleans are folded first, then the four objects; a null object contributes 0.
    return (((((((java.util.Objects.hashCode(Boolean.valueOf(numberAuthEnabled)) * 31 + java.util.Objects.hashCode(Boolean.valueOf(smsServerEnabled))) * 31 + java.util.Objects.hashCode(Boolean.valueOf(captchaEnabled))) * 31 + java.util.Objects.hashCode(schemeCode)) * 31 + java.util.Objects.hashCode(fusionTemplateId)) * 31 + java.util.Objects.hashCode(captchaId)) * 31 + java.util.Objects.hashCode(captchaApiServers)));
  }
}
