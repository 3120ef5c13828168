/*
 * Keeps the five highest positive scores in preferences as one comma-separated string in
 * descending order. record merges a new score into the parsed list, and best reads the top of it.
 */
package com.fenrifen.flappyc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Stores the five best scores on the device. */
final class ScoreStore {
    private static final String PREFERENCES = "scoreboard";
    private static final String SCORES = "scores";
    private static final int MAX_SCORES = 5;
    private final SharedPreferences preferences;

    ScoreStore(Context context) {
        preferences =
                context.getApplicationContext()
                        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    void record(int score) {
        // Zero and negative scores are never stored.
        if (score <= 0) return;
        List<Integer> saved = scores();
        saved.add(score);
        // Duplicates are kept. For example, saved 9,7,5,3,2 plus 6 becomes 9,7,6,5,3 after the
        // lowest score is dropped.
        saved.sort(Collections.reverseOrder());
        while (saved.size() > MAX_SCORES) saved.remove(saved.size() - 1);

        StringBuilder encoded = new StringBuilder();
        for (int value : saved) {
            if (encoded.length() > 0) encoded.append(',');
            encoded.append(value);
        }
        preferences.edit().putString(SCORES, encoded.toString()).apply();
    }

    List<Integer> scores() {
        String encoded = preferences.getString(SCORES, "");
        List<Integer> parsed = new ArrayList<>();
        if (encoded.isEmpty()) return parsed;
        String[] parts = encoded.split(",");
        for (String part : parts) {
            try {
                parsed.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException malformedEntry) {
                // Any malformed entry wipes the whole stored list; the retry then reads the empty
                // default and returns an empty list.
                preferences.edit().remove(SCORES).apply();
                return scores();
            }
        }
        parsed.sort(Collections.reverseOrder());
        // A new mutable list each call, which record relies on when it adds to it.
        return parsed;
    }

    int best() {
        List<Integer> saved = scores();
        // 0 when nothing is stored.
        return saved.isEmpty() ? 0 : saved.get(0);
    }

    static String leaderboardLine(int place, int score) {
        // Locale.US keeps the digits ASCII; for example, (1, 42) gives "1. 42".
        return String.format(Locale.US, "%d. %d", place, score);
    }
}
