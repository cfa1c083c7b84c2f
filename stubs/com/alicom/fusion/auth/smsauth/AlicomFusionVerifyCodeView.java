/*
 * Stand-in for the carrier phone-number sign-in SDK (com.alicom.fusion.auth), which no registry serves.
 * It holds only the members auth/FusionAuthBridge calls. It is a sign-in service, not rebuilt here:
 * it never verifies a number or signs anyone in by itself.
 */
package com.alicom.fusion.auth.smsauth;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** The SMS page's views; the stand-in never shows the page, so they are all absent. */
public class AlicomFusionVerifyCodeView {
    public RelativeLayout getRootRl() { return null; }
    public RelativeLayout getTitleRl() { return null; }
    public TextView getTitleContentTV() { return null; }
    public ImageView getReturnImg() { return null; }
    public AlicomFusionInputView getInputView() { return null; }
    public AlicomFusionAutoInputView getAutoInputView() { return null; }
    public AlicomFusionSendVerifyCodeView getSendVerifyCodeView() { return null; }
}
