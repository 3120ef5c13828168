/*
 * Runs the real activity under Robolectric. Each test launches MainActivity, pauses the
 * Choreographer and advances time only through frame(), which idles the main looper 16 ms and then
 * draws the GameView into an offscreen bitmap, so each call is one game step of 0.016 s. tap()
 * sends a down and an up at one point, which becomes a flap on the next frame unless the overlay
 * takes it. Results are read from view.frame, the sound pool's shadow, a fresh ScoreStore or
 * PerformanceOverlay, and pixels of the drawn bitmap.
 */
package com.fenrifen.flappyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GameView view;
    private Bitmap screen;

    @Before
    public void launch() {
        // setup runs create, start and resume and lays the view out at the window size.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Robolectric's Choreographer would otherwise add a frame to the clock on each redraw.
        ShadowChoreographer.setPaused(true);
        view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw steps by a dt of 0, so view.frame is set before any test reads it.
        frame();
    }

    @Test
    public void tapStartsARoundFullScreen() {
        View window = activity.getWindow().getDecorView();
        assertNull(activity.getActionBar());
        assertEquals(window.getWidth(), view.getWidth());
        assertEquals(window.getHeight(), view.getHeight());

        tap(view.getWidth() / 2f, view.getHeight() / 2f);
        frame();
        assertEquals(NativeGame.STATUS_PLAYING, view.frame.status());
        assertTrue(shadowOf(view.sounds).wasResourcePlayed(R.raw.start));
    }

    @Test
    public void roundPastAnObstacleRecordsItsScore() {
        tap(10f, view.getHeight() / 2f);
        frame();
        while (view.frame.status() == NativeGame.STATUS_PLAYING) {
            // Steered through the first gap, then left to fall.
            if (view.frame.score() == 0 && view.frame.birdY() > view.frame.pipeGapY()) tap(10f, view.getHeight() / 2f);
            frame();
        }
        assertEquals(1, view.frame.score());
        assertTrue(shadowOf(view.sounds).wasResourcePlayed(R.raw.score));
        assertTrue(shadowOf(view.sounds).wasResourcePlayed(R.raw.hit));
        // A fresh store reads the persisted list, which holds the score recorded on the hit frame.
        assertEquals(List.of(1), new ScoreStore(activity).scores());
    }

    @Test
    public void resumeWithPhotoAccessShowsTheCameraPhotos() throws Exception {
        // At launch onResume found no permission and disabled the photos, which shows as
        // PERMISSION_REQUIRED.
        assertEquals(PhotoBackground.Status.PERMISSION_REQUIRED, view.photos.status());
        PhotoBackgroundTest.photo(folder.getRoot(), "red.png", Color.RED, 1_000L);
        FolderMediaStore.register(folder.getRoot());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        // The pause and resume reach onResume, which now finds the grant and enables the photos.
        controller.pause().resume();
        PhotoBackgroundTest.awaitMain(() -> view.photos.status() != PhotoBackground.Status.LOADING);
        frame();
        assertEquals(PhotoBackground.Status.READY, view.photos.status());
        int pixel = screen.getPixel(view.getWidth() - 5, view.getHeight() / 2);
        assertTrue(Color.red(pixel) > 150 && Color.green(pixel) < 80);
    }

    @Test
    public void overlayTogglesWithoutFlapping() {
        float density = activity.getResources().getDisplayMetrics().density;
        // The HIDE box sits at the top right of the 176 dp panel, 6 dp from the corner.
        tap((6f + 176f - 25f) * density, (6f + 13f) * density);
        frame();
        // A new overlay reads the folded state, so that state outlives the instance.
        assertFalse(new PerformanceOverlay(activity).isExpanded());
        assertEquals(NativeGame.STATUS_READY, view.frame.status());
        assertFalse(shadowOf(view.sounds).wasResourcePlayed(R.raw.flap));

        // Folded, the whole "PERF +" panel opens it again.
        tap(10f * density, 10f * density);
        frame();
        assertTrue(new PerformanceOverlay(activity).isExpanded());
        assertEquals(NativeGame.STATUS_READY, view.frame.status());
    }

    private void frame() {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        view.draw(new Canvas(screen));
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
