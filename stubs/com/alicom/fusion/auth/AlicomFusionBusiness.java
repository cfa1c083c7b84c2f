/*
 * Stand-in for the carrier phone-number sign-in SDK (com.alicom.fusion.auth), which no registry serves.
 * It holds only the members auth/FusionAuthBridge calls. It is a sign-in service, not rebuilt here:
 * it never verifies a number or signs anyone in by itself. Once the app has a token, the SDK reports
 * itself ready; a scene then waits for the number's verification, which only the carrier's part
 * (completeVerification, called by test code standing in for the user and the carrier) delivers.
 */
package com.alicom.fusion.auth;

import android.app.Activity;
import android.content.Context;

import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;

public class AlicomFusionBusiness {
    private static volatile AlicomFusionBusiness sceneOpen;
    private AlicomFusionAuthToken token;
    private AlicomFusionAuthCallBack callBack;

    public void initWithToken(Context context, String schemeCode, AlicomFusionAuthToken token) {
        this.token = token;
    }

    public void adapterPageShape(boolean adapt) {}

    public void setAlicomFusionAuthCallBack(AlicomFusionAuthCallBack callBack) {
        this.callBack = callBack;
        if (token != null && token.getAuthToken() != null && !token.getAuthToken().isBlank()) callBack.onSDKTokenAuthSuccess();
    }

    public void startSceneWithTemplateId(Activity activity, String templateId, AlicomFusionAuthUICallBack uiCallBack) {
        sceneOpen = this;
    }

    public void continueSceneWithTemplateId(String templateId, boolean showLoading) {}

    public void stopSceneWithTemplateId(String templateId) {
        if (sceneOpen == this) sceneOpen = null;
    }

    public void destory() {
        stopSceneWithTemplateId("");
    }

    /** The user typed the SMS code and the carrier vouched for the number: the open scene succeeds. */
    public static boolean completeVerification(String verifyToken) {
        AlicomFusionBusiness open = sceneOpen;
        if (open == null || open.callBack == null) return false;
        open.callBack.onVerifySuccess(verifyToken, "", new AlicomFusionEvent("600000", "", ""));
        return true;
    }
}
