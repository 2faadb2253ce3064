// Stand-in for Google Play games' Players: holds the result type of a player load.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Status;

public final class Players {
    private Players() {
    }

    /**
     * A class here with no release(), unlike Play games' interface.
     */
    public static final class LoadPlayersResult {
        private final Status status;
        private final PlayerBuffer players;

        LoadPlayersResult(Status status, PlayerBuffer players) {
            this.status = status;
            this.players = players;
        }

        public Status getStatus() {
            return status;
        }

        public PlayerBuffer getPlayers() {
            return players;
        }

        @Override
        public String toString() {
            return "LoadPlayersResult{status=" + status + ", players=" + players.getCount() + "}";
        }
    }
}
