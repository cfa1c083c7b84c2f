/*
 * Stand-in for the carrier phone-number sign-in SDK (com.alicom.fusion.auth), which no registry serves.
 * It holds only the members auth/FusionAuthBridge calls. It is a sign-in service, not rebuilt here:
 * it never verifies a number or signs anyone in by itself.
 */
package com.alicom.fusion.auth;

import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView;
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView;

public interface AlicomFusionAuthUICallBack {
    void onPhoneNumberVerifyUICustomView(String scene, String code, FusionNumberAuthModel model);
    void onSMSCodeVerifyUICustomView(String scene, String code, boolean keyboardOpening, AlicomFusionVerifyCodeView smsView);
    void onSMSSendVerifyUICustomView(String scene, String code, AlicomFusionUpSMSView upSmsView, String upSmsNumber, String operatorName);
}
