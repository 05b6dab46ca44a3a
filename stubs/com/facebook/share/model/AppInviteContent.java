/*
 * Stand-in for the Facebook SDK's AppInviteContent (the Facebook SDK is not to be had here): the app
 * link an invite carries and its preview picture.
 */
package com.facebook.share.model;

public final class AppInviteContent {
    final String applinkUrl;
    final String previewImageUrl;

    AppInviteContent(Builder b) {
        applinkUrl = b.applinkUrl;
        previewImageUrl = b.previewImageUrl;
    }

    public String getApplinkUrl() {
        return applinkUrl;
    }

    @Override
    public String toString() {
        return applinkUrl + " | " + previewImageUrl;
    }

    public static final class Builder {
        String applinkUrl;
        String previewImageUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
