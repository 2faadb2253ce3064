// Stand-in for Google Play games' Player: the player of a "com.google" account. The id is
// derived from the account name (stable), the display name is the part before '@'.
package com.google.android.gms.games;

import java.nio.charset.Charset;
import java.util.UUID;

public class Player {
    private final String playerId;
    private final String displayName;

    Player(String accountName) {
        playerId = idOf(accountName);
        int at = accountName.indexOf('@');
        displayName = at < 0 ? accountName : accountName.substring(0, at);
    }

    /** The decimal value of the (positive) top 63 bits of the name-based UUID of the account name. */
    static String idOf(String accountName) {
        UUID u = UUID.nameUUIDFromBytes(accountName.getBytes(Charset.forName("UTF-8")));
        return Long.toString(u.getMostSignificantBits() & Long.MAX_VALUE);
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "Player{id=" + playerId + ", name=" + displayName + "}";
    }
}
