// Stand-in for Twitter Kit's Tweet model: the fields of a statuses/update.json answer that the plugin reads.
package com.twitter.sdk.android.core.models;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class Tweet {
    public long id;
    @SerializedName("id_str")
    public String idStr;
    public String text;

    /** The tweet as JSON, e.g. {"id":7,"id_str":"7","text":"hello"}. */
    @Override
    public String toString() {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(this);
    }
}
