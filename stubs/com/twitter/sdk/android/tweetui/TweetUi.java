// Stand-in for Twitter Kit's TweetUi kit (tweet views): nothing calls into it, so it only has to be a kit.
package com.twitter.sdk.android.tweetui;

import io.fabric.sdk.android.Kit;

public class TweetUi extends Kit {
}
