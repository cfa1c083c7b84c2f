/*
 * Stand-in for the carrier phone-number sign-in SDK (com.alicom.fusion.auth), which no registry serves.
 * It holds only the members auth/FusionAuthBridge calls. It is a sign-in service, not rebuilt here:
 * it never verifies a number or signs anyone in by itself.
 */
package com.alicom.fusion.auth;

public class HalfWayVerifyResult {}
