/*
 * Stand-in for the Facebook SDK's ShareLinkContent (the Facebook SDK is not to be had here): a link to
 * share, with its picture, title and description.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    final Uri contentUrl;
    final Uri imageUrl;
    final String title;
    final String description;

    ShareLinkContent(Builder b) {
        contentUrl = b.contentUrl;
        imageUrl = b.imageUrl;
        title = b.title;
        description = b.description;
    }

    /**
     * Only the content URL has a getter in this stub; the Facebook SDK's class also has getters
     * for the image URL, title and description.
     */
    public Uri getContentUrl() {
        return contentUrl;
    }

    @Override
    public String toString() {
        return contentUrl + " | " + imageUrl + " | " + title + " | " + description;
    }

    public static final class Builder {
        Uri contentUrl;
        Uri imageUrl;
        String title;
        String description;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setContentTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            this.description = description;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
