// Stand-in for Google Play games' PlayerBuffer: the players of a load; unusable once closed.
package com.google.android.gms.games;

import java.util.ArrayList;
import java.util.List;

public class PlayerBuffer {
    private final List<Player> players;
    private boolean closed;

    PlayerBuffer(List<Player> players) {
        this.players = new ArrayList<Player>(players);
    }

    public int getCount() {
        return closed ? 0 : players.size();
    }

    public Player get(int position) {
        if (closed) throw new IllegalStateException("PlayerBuffer is closed.");
        return players.get(position);
    }

    public void close() {
        closed = true;
    }
}
