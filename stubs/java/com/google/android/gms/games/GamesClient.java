/*
 * Stand-in for Google Play games' GamesClient: no service is reached. It keeps what it is told
 * (unlocked achievements, increments, scores) and gives intents for the leaderboard and
 * achievement screens.
 */
package com.google.android.gms.games;

import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GamesClient {
    public final Set<String> unlocked = new HashSet<String>();
    public final Map<String, Integer> steps = new HashMap<String, Integer>();
    public final Map<String, Long> scores = new HashMap<String, Long>();

    public Intent getLeaderboardIntent(String leaderboardId) {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
    }

    public Intent getAchievementsIntent() {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    public void unlockAchievement(String id) {
        unlocked.add(id);
    }

    public void incrementAchievement(String id, int numSteps) {
        Integer now = steps.get(id);
        steps.put(id, (now == null ? 0 : now) + numSteps);
    }

    public void submitScore(String leaderboardId, long score) {
        Long best = scores.get(leaderboardId);
        // Only a higher score replaces the kept one for a leaderboard; the real client hands every
        // score to the service, which ranks it.
        if (best == null || score > best) {
            scores.put(leaderboardId, score);
        }
    }
}
