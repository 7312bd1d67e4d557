// Stand-in for the one-key phone login service's SDK (com.mobile.auth.gatewayauth): the look of
// the login page. Sizes and offsets are in dp, the number size in sp, backgrounds are drawable
// names of the app.
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {
    String pageBackgroundPath;
    int dialogWidth;
    int dialogHeight;
    boolean dialogBottom;
    int numFieldOffsetY;
    int numberSize = 17;
    String logBtnBackgroundPath;
    int logBtnOffsetY;
    int logBtnWidth;
    int logBtnHeight;
    String logBtnText;
    int logBtnTextColor;
    int privacyOffsetY_B;
    String appPrivacyName;
    String appPrivacyUrl;
    int privacyBaseColor;
    int privacyColor;
    String vendorPrivacyPrefix = "";
    String vendorPrivacySuffix = "";

    /**
     * The stand-in page is a dialog with no navigation bar, logo, slogan, switch-account entry or
     * privacy check box, and centres each row; so the settings for those, the layout gravities and
     * the activity transitions have nothing to act on and are accepted as they are.
     */
    public static class Builder {
        private final AuthUIConfig config = new AuthUIConfig();

        public Builder setPageBackgroundPath(String path) {
            config.pageBackgroundPath = path;
            return this;
        }

        public Builder setDialogWidth(int width) {
            config.dialogWidth = width;
            return this;
        }

        public Builder setDialogHeight(int height) {
            config.dialogHeight = height;
            return this;
        }

        public Builder setDialogBottom(boolean bottom) {
            config.dialogBottom = bottom;
            return this;
        }

        public Builder setAuthPageActIn(String enterAnim, String exitAnim) {
            return this;
        }

        public Builder setAuthPageActOut(String enterAnim, String exitAnim) {
            return this;
        }

        public Builder setNavHidden(boolean hidden) {
            return this;
        }

        public Builder setCheckboxHidden(boolean hidden) {
            return this;
        }

        public Builder setLogoHidden(boolean hidden) {
            return this;
        }

        public Builder setSloganHidden(boolean hidden) {
            return this;
        }

        public Builder setSwitchAccHidden(boolean hidden) {
            return this;
        }

        public Builder setNumberLayoutGravity(int gravity) {
            return this;
        }

        public Builder setNumFieldOffsetY(int offsetY) {
            config.numFieldOffsetY = offsetY;
            return this;
        }

        public Builder setNumberSize(int size) {
            config.numberSize = size;
            return this;
        }

        public Builder setLogBtnBackgroundPath(String path) {
            config.logBtnBackgroundPath = path;
            return this;
        }

        public Builder setLogBtnLayoutGravity(int gravity) {
            return this;
        }

        public Builder setLogBtnOffsetY(int offsetY) {
            config.logBtnOffsetY = offsetY;
            return this;
        }

        public Builder setLogBtnWidth(int width) {
            config.logBtnWidth = width;
            return this;
        }

        public Builder setLogBtnHeight(int height) {
            config.logBtnHeight = height;
            return this;
        }

        public Builder setLogBtnText(String text) {
            config.logBtnText = text;
            return this;
        }

        public Builder setLogBtnTextColor(int color) {
            config.logBtnTextColor = color;
            return this;
        }

        public Builder setProtocolGravity(int gravity) {
            return this;
        }

        public Builder setPrivacyOffsetY_B(int offsetY) {
            config.privacyOffsetY_B = offsetY;
            return this;
        }

        public Builder setAppPrivacyOne(String name, String url) {
            config.appPrivacyName = name;
            config.appPrivacyUrl = url;
            return this;
        }

        public Builder setAppPrivacyColor(int baseColor, int color) {
            config.privacyBaseColor = baseColor;
            config.privacyColor = color;
            return this;
        }

        public Builder setVendorPrivacyPrefix(String prefix) {
            config.vendorPrivacyPrefix = prefix;
            return this;
        }

        public Builder setVendorPrivacySuffix(String suffix) {
            config.vendorPrivacySuffix = suffix;
            return this;
        }

        public AuthUIConfig create() {
            return config;
        }
    }
}
