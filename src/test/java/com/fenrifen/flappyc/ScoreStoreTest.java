/*
 * Checks ScoreStore on the app's real shared preferences: it keeps the five best positive scores,
 * the best survives into a new instance, and a malformed stored list is dropped.
 */
package com.fenrifen.flappyc;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScoreStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsTheFiveBestInDescendingOrderAndSkipsNonPositiveScores() {
        ScoreStore store = new ScoreStore(context);
        // 0 and -4 are skipped; of 3, 9, 1, 7, 12 and 5 the top five stay and 1 drops.
        for (int score : new int[] { 3, 0, 9, -4, 1, 7, 12, 5 }) store.record(score);

        assertEquals(List.of(12, 9, 7, 5, 3), store.scores());
        assertEquals(12, new ScoreStore(context).best());
        assertEquals("1. 42", ScoreStore.leaderboardLine(1, 42));
    }

    @Test
    public void discardsAMalformedStoredList() {
        context.getSharedPreferences("scoreboard", Context.MODE_PRIVATE).edit().putString("scores", "8,x,3").commit();
        ScoreStore store = new ScoreStore(context);

        // One bad entry, x, drops the whole list, and the next record starts it afresh.
        assertEquals(List.of(), store.scores());
        store.record(4);
        assertEquals(List.of(4), store.scores());
    }
}
