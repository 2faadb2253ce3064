// Stand-in for Google Play games' Games entry points (and the games server behind them): the
// signed-in account, its players (the device's "com.google" accounts) and the achievements'
// state, kept in a static map (id -> unlocked or steps so far).
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private Games() {
    }

    /** The client must be built with API and be connected; returns its account name. */
    static String requireConnected(GoogleApiClient client) {
        if (!client.hasApi(API)) throw new IllegalStateException("GoogleApiClient was built without Games.API.");
        String name = client.getAccountName();
        if (name == null) throw new IllegalStateException("GoogleApiClient is not connected.");
        return name;
    }

    public static PendingResult<Status> signOut(GoogleApiClient client) {
        requireConnected(client);
        return new PendingResult<Status>(new Status(0));
    }

    public static String getCurrentAccountName(GoogleApiClient client) {
        return requireConnected(client);
    }

    public static final class Achievements {
        private static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
        /** The state of an unlocked achievement; an incremental one holds its steps (Integer). */
        private static final String UNLOCKED = "unlocked";

        private static final Map<String, Object> STATE = new LinkedHashMap<String, Object>();

        private Achievements() {
        }

        public static void unlock(GoogleApiClient client, String id) {
            requireConnected(client);
            synchronized (STATE) {
                STATE.put(id, UNLOCKED);
            }
        }

        /** Adds the steps; non-positive steps and unlocked achievements leave the state as it is. */
        public static void increment(GoogleApiClient client, String id, int numSteps) {
            requireConnected(client);
            if (numSteps <= 0) return;
            synchronized (STATE) {
                Object old = STATE.get(id);
                if (UNLOCKED.equals(old)) return;
                int steps = old == null ? 0 : (Integer) old;
                STATE.put(id, steps + numSteps);
            }
        }

        /** The achievements screen; one extra per achievement id: "unlocked" (String) or its steps (int). */
        public static Intent getAchievementsIntent(GoogleApiClient client) {
            requireConnected(client);
            Intent intent = new Intent(ACTION_VIEW_ACHIEVEMENTS);
            intent.setPackage("com.google.android.gms");
            synchronized (STATE) {
                for (Map.Entry<String, Object> e : STATE.entrySet()) {
                    if (e.getValue() instanceof Integer) {
                        intent.putExtra(e.getKey(), ((Integer) e.getValue()).intValue());
                    } else {
                        intent.putExtra(e.getKey(), (String) e.getValue());
                    }
                }
            }
            return intent;
        }

        /** Reset hook of the games management stand-in: forgets one achievement, or all for null. */
        public static void reset(String id) {
            synchronized (STATE) {
                if (id == null) {
                    STATE.clear();
                } else {
                    STATE.remove(id);
                }
            }
        }
    }

    public static final class Players {
        private Players() {
        }

        public static Player getCurrentPlayer(GoogleApiClient client) {
            return new Player(requireConnected(client));
        }

        /** Looks the id up among the device's Google accounts; an unknown id gives an empty buffer. */
        public static PendingResult<com.google.android.gms.games.Players.LoadPlayersResult> loadPlayer(
                GoogleApiClient client, String playerId) {
            requireConnected(client);
            List<Player> found = new ArrayList<Player>();
            Account[] accounts = AccountManager.get(client.getContext())
                    .getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
            for (Account a : accounts) {
                if (Player.idOf(a.name).equals(playerId)) found.add(new Player(a.name));
            }
            return new PendingResult<com.google.android.gms.games.Players.LoadPlayersResult>(
                    new com.google.android.gms.games.Players.LoadPlayersResult(new Status(0), new PlayerBuffer(found)));
        }
    }
}
