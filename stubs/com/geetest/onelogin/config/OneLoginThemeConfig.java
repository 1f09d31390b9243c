// Stand-in for the GeeTest OneLogin (one-tap carrier login) SDK, which cannot be had here: the
// look of the auth page. The stand-in page is made of plain views, so it keeps only the texts;
// sizes, colours, images and positions are accepted and not applied.
package com.geetest.onelogin.config;

import android.graphics.Typeface;

public class OneLoginThemeConfig {
    private final Builder b;

    private OneLoginThemeConfig(Builder builder) {
        b = builder;
    }

    public String getNavText() {
        return b.navText;
    }

    public String getLogBtnText() {
        return b.logBtnText;
    }

    public String getSwitchText() {
        return b.switchHidden ? null : b.switchText;
    }

    /** The clause texts joined: per group of four (before, name, url, after), names quoted if asked. */
    public String getPrivacyText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 3 < b.clauses.length; i += 4) {
            if (!b.clauses[i + 1].isEmpty())
                sb.append(b.clauses[i]).append(b.frenchQuotes ? "《" + b.clauses[i + 1] + "》" : b.clauses[i + 1]);
            sb.append(b.clauses[i + 3]);
        }
        return sb.toString();
    }

    public static class Builder {
        private String navText = "";
        private String logBtnText = "一键登录";
        private String switchText = "";
        private boolean switchHidden = true;
        private String[] clauses = new String[0];
        private boolean frenchQuotes;

        public Builder setAuthNavTextView(String text, int colorId, int size, boolean bold, String webNavText, int webNavColorId, int webNavSize) {
            navText = text;
            return this;
        }

        public Builder setLogBtnTextView(String text, int colorId, int size) {
            logBtnText = text;
            return this;
        }

        public Builder setSwitchView(String text, int color, int size, boolean hidden, int offsetY, int offsetBottomY, int offsetX) {
            switchText = text;
            switchHidden = hidden;
            return this;
        }

        public Builder setPrivacyClauseTextStrings(String... clauses) {
            this.clauses = clauses;
            return this;
        }

        public Builder setPrivacyAddFrenchQuotes(boolean frenchQuotes) {
            this.frenchQuotes = frenchQuotes;
            return this;
        }

        // Art and layout settings, not applied by the plain page.

        public Builder setDialogTheme(boolean isDialog, int width, int height, int x, int y, boolean isBottom, boolean isWebDialog) {
            return this;
        }

        public Builder setAuthBGImgPath(String path) {
            return this;
        }

        public Builder setStatusBar(int color, int navColor, boolean lightColor) {
            return this;
        }

        public Builder setLogoImgView(String path, int width, int height, boolean hidden, int offsetY, int offsetBottomY, int offsetX) {
            return this;
        }

        public Builder setAuthNavReturnImgView(String path, int width, int height, boolean hidden, int offsetX) {
            return this;
        }

        public Builder setNumberView(int colorId, int size, int offsetY, int offsetBottomY, int offsetX) {
            return this;
        }

        public Builder setSloganView(int colorId, int size, int offsetY, int offsetBottomY, int offsetX) {
            return this;
        }

        public Builder setSwitchViewLayout(String path, int width, int height) {
            return this;
        }

        public Builder setLogBtnLayout(String path, int width, int height, int offsetY, int offsetBottomY, int offsetX) {
            return this;
        }

        public Builder setLogBtnLoadingView(String path, int width, int height, int offsetRightX) {
            return this;
        }

        public Builder setPrivacyLayout(int width, int offsetY, int offsetBottomY, int offsetX, boolean isCenter) {
            return this;
        }

        public Builder setPrivacyClauseView(int baseColor, int clauseColor, int size) {
            return this;
        }

        public Builder setPrivacyClauseViewTypeface(Typeface base, Typeface clause) {
            return this;
        }

        public Builder setPrivacyCheckBox(String uncheckedPath, String checkedPath, boolean isChecked, int width, int height) {
            return this;
        }

        public OneLoginThemeConfig build() {
            return new OneLoginThemeConfig(this);
        }
    }
}
