// Stand-in for the Facebook Android SDK 4.x, written from its one caller, SmartSocialActivity.
// Facebook sign-in and sharing are not available here: a login ends in onError.
package com.facebook.share.model;

import android.net.Uri;

/** A link to share, with its title, description and image. */
public final class ShareLinkContent extends ShareContent {

    private final String contentDescription;
    private final String contentTitle;
    private final Uri imageUrl;

    private ShareLinkContent(Builder builder) {
        super(builder.contentUrl);
        contentDescription = builder.contentDescription;
        contentTitle = builder.contentTitle;
        imageUrl = builder.imageUrl;
    }

    public static class Builder {
        private Uri contentUrl;
        private String contentDescription;
        private String contentTitle;
        private Uri imageUrl;

        /** Description. */
        public Builder c(String description) {
            contentDescription = description;
            return this;
        }

        /** Title. */
        public Builder d(String title) {
            contentTitle = title;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
