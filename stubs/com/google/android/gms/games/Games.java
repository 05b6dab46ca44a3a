/*
 * Stand-in for Google Play Games services (com.google.android.gms.games.Games, not to be had). The
 * signed-in player is a stand-in player with one id per install; achievements and leaderboard scores are
 * kept in the app's preferences; the "show" calls give the intents the Play Games app would answer.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Random;

/**
 * Play Games state in this stub lives only in the app's preferences and never reaches a server.
 */
public final class Games {

    public static final Api API = new Api("Games.API");

    public static final PlayersApi Players = new PlayersApi();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final VideosApi Videos = new VideosApi();

    private Games() {
    }

    static SharedPreferences store(GoogleApiClient client) {
        return client.getContext().getSharedPreferences("play_games_standin", Context.MODE_PRIVATE);
    }

    static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    public static final class PlayersApi {
        public String getCurrentPlayerId(GoogleApiClient client) {
            checkConnected(client);
            SharedPreferences prefs = store(client);
            String id = prefs.getString("player_id", null);
            if (id == null) {
                id = "g" + (100000000L + new Random().nextInt(900000000));
                prefs.edit().putString("player_id", id).commit();
            }
            return id;
        }
    }

    public static final class AchievementsApi {
        public void unlock(GoogleApiClient client, String id) {
            checkConnected(client);
            store(client).edit().putBoolean("unlocked." + id, true).commit();
        }

        public void increment(GoogleApiClient client, String id, int numSteps) {
            checkConnected(client);
            SharedPreferences prefs = store(client);
            // Adds steps with no cap and never unlocks the achievement, unlike the real service,
            // which unlocks it once its total steps are reached.
            prefs.edit().putInt("steps." + id, prefs.getInt("steps." + id, 0) + numSteps).commit();
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    public static final class LeaderboardsApi {
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            checkConnected(client);
            SharedPreferences prefs = store(client);
            // Always keeps the higher score, unlike real leaderboards, which can be set to rank
            // lower scores first.
            if (score > prefs.getLong("best." + leaderboardId, Long.MIN_VALUE)) {
                prefs.edit().putLong("best." + leaderboardId, score).commit();
            }
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        }
    }

    public static final class VideosApi {
        public Intent getCaptureOverlayIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.SHOW_VIDEO_OVERLAY");
        }
    }
}
