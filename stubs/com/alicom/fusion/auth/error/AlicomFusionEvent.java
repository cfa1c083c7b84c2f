/*
 * Stand-in for the carrier phone-number sign-in SDK (com.alicom.fusion.auth), which no registry serves.
 * It holds only the members auth/FusionAuthBridge calls. It is a sign-in service, not rebuilt here:
 * it never verifies a number or signs anyone in by itself.
 */
package com.alicom.fusion.auth.error;

public class AlicomFusionEvent {
    private final String errorCode;
    private final String innerCode;
    private final String requestId;

    public AlicomFusionEvent(String errorCode, String innerCode, String requestId) {
        this.errorCode = errorCode;
        this.innerCode = innerCode;
        this.requestId = requestId;
    }

    public String getErrorCode() { return errorCode; }
    public String getInnerCode() { return innerCode; }
    public String getRequestId() { return requestId; }
}
