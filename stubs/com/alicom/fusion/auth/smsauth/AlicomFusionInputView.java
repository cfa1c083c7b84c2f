/*
 * Stand-in for the carrier phone-number sign-in SDK (com.alicom.fusion.auth), which no registry serves.
 * It holds only the members auth/FusionAuthBridge calls. It is a sign-in service, not rebuilt here:
 * it never verifies a number or signs anyone in by itself.
 */
package com.alicom.fusion.auth.smsauth;

import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AlicomFusionInputView {
    public RelativeLayout getInputNumberRootRL() { return null; }
    public RelativeLayout getInputNumberContentRL() { return null; }
    public EditText getInputNumberET() { return null; }
    public TextView getmCountryTV() { return null; }
    public TextView getInputNumberRequestCodeTV() { return null; }
    public TextView getPrivacyTV() { return null; }
}
