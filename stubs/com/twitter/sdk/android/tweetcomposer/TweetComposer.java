// Stand-in for Twitter Kit's TweetComposer kit and its Builder: an ACTION_SEND intent to the Twitter app
// (package com.twitter.android) with the text and link as EXTRA_TEXT and the image as EXTRA_STREAM.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.fabric.sdk.android.Kit;

import java.net.URL;

public class TweetComposer extends Kit {
    public static final String TWITTER_PACKAGE = "com.twitter.android";

    public static class Builder {
        private String text;
        private URL url;
        private Uri image;

        /** The context is not needed to build the intent; the caller starts it. */
        public Builder(Context context) {
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        /** EXTRA_TEXT is the text, then a space and the link when both are given. */
        public Intent createIntent() {
            String message = text == null ? "" : text;
            if (url != null) {
                message = message.length() == 0 ? url.toString() : message + " " + url;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(TWITTER_PACKAGE);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            if (image != null) {
                intent.putExtra(Intent.EXTRA_STREAM, image);
                intent.setType("image/*");
            } else {
                intent.setType("text/plain");
            }
            return intent;
        }
    }
}
