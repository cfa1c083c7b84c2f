/*
 * Stand-in for the carrier phone-number sign-in SDK (com.alicom.fusion.auth), which no registry serves.
 * It holds only the members auth/FusionAuthBridge calls. It is a sign-in service, not rebuilt here:
 * it never verifies a number or signs anyone in by itself.
 */
package com.alicom.fusion.auth.numberauth;

public class FusionNumberAuthModel {
    public interface SwitchLoginBack { void onSwitch(); }

    private final Builder builder = new Builder();
    private SwitchLoginBack switchLoginBack;

    public void setSwitchLoginBack(SwitchLoginBack back) { switchLoginBack = back; }

    public void otherPhoneLogin() {}

    public Builder getBuilder() { return builder; }

    /** The page settings the bridge passes; the stand-in shows no page, so it only keeps them chained. */
    public static class Builder {
        public Builder setStatusBarColor(int color) { return this; }
        public Builder setNavColor(int color) { return this; }
        public Builder setNavTextColor(int color) { return this; }
        public Builder setLogBtnBackgroundPath(String path) { return this; }
        public Builder setLogBtnTextColor(int color) { return this; }
        public Builder setLogBtnTextSizeDp(int size) { return this; }
        public Builder setLogBtnHeight(int height) { return this; }
        public Builder setSwitchAccTextColor(int color) { return this; }
        public Builder setLogoHidden(boolean hidden) { return this; }
        public Builder setSloganOffsetY(int offset) { return this; }
        public Builder setNumFieldOffsetY(int offset) { return this; }
        public Builder setLogBtnOffsetY(int offset) { return this; }
        public Builder setSwitchOffsetY(int offset) { return this; }
        public Builder setPrivacyOffsetY_B(int offset) { return this; }
    }
}
