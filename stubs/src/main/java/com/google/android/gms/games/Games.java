/*
 * Stand-in for Play Games: the API and scope tokens, and leaderboards that keep the scores
 * submitted and give a plain Intent naming the board.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Games {

    public static final Object API = "games";
    public static final Object SCOPE_GAMES = "https://www.googleapis.com/auth/games";
    public static final LeaderboardsClient Leaderboards = new LeaderboardsClient();

    public static class LeaderboardsClient {
        /** The last score submitted to each board. */
        public final Map<String, Long> scores = new ConcurrentHashMap<>();

        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            scores.put(leaderboardId, score);
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
        }
    }
}
