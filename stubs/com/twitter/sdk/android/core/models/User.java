// Stand-in for Twitter Kit's User model: the fields of a users/show.json answer that the plugin reads.
package com.twitter.sdk.android.core.models;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class User {
    public long id;
    @SerializedName("id_str")
    public String idStr;
    @SerializedName("screen_name")
    public String screenName;

    /** The user as JSON, e.g. {"id":42,"id_str":"42","screen_name":"alice"}. */
    @Override
    public String toString() {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(this);
    }
}
