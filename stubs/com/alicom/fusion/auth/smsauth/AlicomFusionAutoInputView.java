/*
 * Stand-in for the carrier phone-number sign-in SDK (com.alicom.fusion.auth), which no registry serves.
 * It holds only the members auth/FusionAuthBridge calls. It is a sign-in service, not rebuilt here:
 * it never verifies a number or signs anyone in by itself.
 */
package com.alicom.fusion.auth.smsauth;

import android.widget.RelativeLayout;
import android.widget.TextView;

public class AlicomFusionAutoInputView {
    public RelativeLayout getAutoInputRootRL() { return null; }
    public TextView getAutoInputPhoneNumTV() { return null; }
    public TextView getAutoInputPhoneHintTV() { return null; }
    public TextView getAutoInputRequestCodeTV() { return null; }
}
