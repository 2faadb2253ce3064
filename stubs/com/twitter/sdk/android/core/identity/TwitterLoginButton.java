// Stand-in for Twitter Kit's TwitterLoginButton: a click starts the authorization screen for result (request
// code 140); onActivityResult turns the returned account into the active session and calls the callback.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    public static final int REQUEST_CODE = 140;
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.AUTHORIZE";
    public static final String EXTRA_CONSUMER_KEY = "consumer_key";
    // What the authorization screen returns with RESULT_OK.
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_SCREEN_NAME = "screen_name";
    public static final String EXTRA_TOKEN = "tk";
    public static final String EXTRA_TOKEN_SECRET = "ts";

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(final Activity activity) {
        super(activity);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ACTION_AUTHORIZE);
                intent.putExtra(EXTRA_CONSUMER_KEY, TwitterCore.getInstance().getAuthConfig().getConsumerKey());
                activity.startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /**
     * Unlike Twitter Kit's button, which passes only results carrying its own request code on to
     * its auth client, this stub reports every other request code, cancelled result or incomplete
     * data to callback.failure.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null
                && data.hasExtra(EXTRA_USER_ID) && data.getStringExtra(EXTRA_TOKEN) != null
                && data.getStringExtra(EXTRA_TOKEN_SECRET) != null) {
            TwitterSession session = new TwitterSession(
                    new TwitterAuthToken(data.getStringExtra(EXTRA_TOKEN), data.getStringExtra(EXTRA_TOKEN_SECRET)),
                    data.getLongExtra(EXTRA_USER_ID, -1), data.getStringExtra(EXTRA_SCREEN_NAME));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            callback.success(new Result<TwitterSession>(session, null));
        } else {
            callback.failure(new TwitterException("Authorization failed: request " + requestCode + ", result "
                    + resultCode + (data == null ? ", no data" : "")));
        }
    }
}
