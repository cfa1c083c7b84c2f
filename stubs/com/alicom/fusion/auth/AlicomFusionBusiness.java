/*
 * Stand-in for the carrier phone-number sign-in SDK (com.alicom.fusion.auth), which no registry serves.
 * It holds only the members auth/FusionAuthBridge calls. It is a sign-in service, not rebuilt here:
 * it never verifies a number or signs anyone in by itself.
 */
package com.alicom.fusion.auth;

import android.app.Activity;
import android.content.Context;

import com.alicom.fusion.auth.token.AlicomFusionAuthToken;

public class AlicomFusionBusiness {
    // The stand-in has no carrier behind it: the token is never accepted, so the bridge's own
    // timeout reports verification as unavailable.
    public void initWithToken(Context context, String schemeCode, AlicomFusionAuthToken token) {}

    public void adapterPageShape(boolean adapt) {}

    public void setAlicomFusionAuthCallBack(AlicomFusionAuthCallBack callBack) {}

    public void startSceneWithTemplateId(Activity activity, String templateId, AlicomFusionAuthUICallBack uiCallBack) {}

    public void continueSceneWithTemplateId(String templateId, boolean showLoading) {}

    public void stopSceneWithTemplateId(String templateId) {}

    public void destory() {}
}
