/*
 * Drives NativeGame directly, with no view, on a 400 x 800 field in steps of 1/60 s. It covers the
 * round's states and event bits, scoring once per obstacle, proportional resizing, and refusing
 * steps once closed.
 */
package com.fenrifen.flappyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in Robolectric's sandbox like the other tests, as the JVM lets one class loader load the library. */
@RunWith(RobolectricTestRunner.class)
public class NativeGameTest {
    private static final float DT = 1f / 60f;

    @Test
    public void roundRunsFromReadyToGameOverAndBack() {
        try (NativeGame game = new NativeGame(400f, 800f)) {
            assertEquals(NativeGame.STATUS_READY, game.step(DT, false).status());
            NativeGame.Frame start = game.step(DT, true);
            // The tap that starts a round is also its first flap, so both bits come in one frame.
            assertEquals(NativeGame.EVENT_START | NativeGame.EVENT_FLAP, start.eventBits());
            assertEquals(NativeGame.STATUS_PLAYING, start.status());
            // A stall is clamped to 1/20 s, so it cannot drop the bird to the ground at once.
            assertEquals(NativeGame.STATUS_PLAYING, game.step(10f, false).status());

            NativeGame.Frame frame = start;
            // Up to 600 steps, 10 s of game time, with no flap: long enough for the bird to fall
            // and hit.
            for (int i = 0; i < 600 && frame.status() == NativeGame.STATUS_PLAYING; i++) frame = game.step(DT, false);
            assertEquals(NativeGame.STATUS_GAME_OVER, frame.status());
            assertEquals(NativeGame.EVENT_HIT, frame.eventBits());
            // The bird ends resting on the ground: its bottom edge, birdY plus the radius, equals
            // groundY within 0.01.
            assertEquals(frame.groundY(), frame.birdY() + frame.birdRadius(), 0.01f);
            // The step after the hit has no events, so HIT arrives once per round.
            assertEquals(0, game.step(DT, false).eventBits());

            // A tap after game over goes back to READY with the score reset, not straight into a
            // new round.
            NativeGame.Frame again = game.step(DT, true);
            assertEquals(NativeGame.STATUS_READY, again.status());
            assertEquals(0, again.score());
        }
    }

    @Test
    public void passingTheObstacleScoresOnce() {
        try (NativeGame game = new NativeGame(400f, 800f)) {
            NativeGame.Frame frame = game.step(DT, true);
            int scoreEvents = 0;
            while (frame.score() == 0 && frame.status() == NativeGame.STATUS_PLAYING) {
                // Flaps whenever the bird is below the gap's centre; the loop stops at the first
                // point or at a game over.
                frame = game.step(DT, frame.birdY() > frame.pipeGapY());
                if (frame.hasEvent(NativeGame.EVENT_SCORE)) scoreEvents++;
            }
            assertEquals(NativeGame.STATUS_PLAYING, frame.status());
            assertEquals(1, frame.score());
            assertEquals(1, scoreEvents);
        }
    }

    @Test
    public void resizeKeepsTheBirdHeightInProportion() {
        try (NativeGame game = new NativeGame(400f, 800f)) {
            game.step(DT, true);
            NativeGame.Frame before = null;
            for (int i = 0; i < 10; i++) before = game.step(DT, false);
            game.resize(600f, 1200f);
            // A step of 0 reads the resized state without moving anything; going from 800 to 1200,
            // a birdY of 400 must become 600.
            NativeGame.Frame after = game.step(0f, false);
            assertEquals(before.birdY() / 800f, after.birdY() / 1200f, 1e-5f);
            assertEquals(before.groundY() / 800f, after.groundY() / 1200f, 1e-5f);
        }
    }

    @Test
    public void closedGameRefusesSteps() {
        NativeGame game = new NativeGame(400f, 800f);
        game.close();
        assertThrows(IllegalStateException.class, () -> game.step(DT, false));
        game.close();
    }
}
