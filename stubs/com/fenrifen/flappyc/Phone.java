package com.fenrifen.flappyc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for a phone, not a test (surefire's default patterns skip it): README's start command.
 * It launches MainActivity over FolderMediaStore, runs 16 ms frames on Robolectric's clock, taps
 * at the given times and saves the screen as PNGs in target/phone/:
 * mvn test -Dtest=Phone -Dphotos=DIR -Dseconds=N -Dtaps=t1,t2@x:y,... [-Dallow=false]
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final int FRAME_MILLIS = 16;

    @Test
    public void run() throws Exception {
        String photos = System.getProperty("photos", "");
        FolderMediaStore.register(photos.isEmpty() ? null : new File(photos));
        // Unless -Dallow=false, the permission is granted before launch, so no user answers the
        // request, unlike on a phone, where a dialog asks.
        if (!"false".equals(System.getProperty("allow"))) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        GameView game = (GameView) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        // The photos load on a real thread: wait for it, so the film starts with the game.
        while (game.photos.status() == PhotoBackground.Status.LOADING) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric's Choreographer would otherwise add a frame to the clock on each redraw.
        ShadowChoreographer.setPaused(true);
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        File folder = new File("target/phone");
        folder.mkdirs();

        List<String> taps = new ArrayList<>(List.of(System.getProperty("taps", "").split(",")));
        taps.remove("");
        long frames = Math.round(Double.parseDouble(System.getProperty("seconds", "5")) * 1000 / FRAME_MILLIS);
        for (long i = 1; i <= frames; i++) {
            long millis = i * FRAME_MILLIS;
            // Time moves in fixed 16 ms steps of Robolectric's clock, whereas a phone's frames
            // follow the display's refresh.
            ShadowLooper.idleMainLooper(FRAME_MILLIS, TimeUnit.MILLISECONDS);
            for (String tap : new ArrayList<>(taps)) {
                String[] at = tap.split("[@:]");
                if (Double.parseDouble(at[0]) * 1000 > millis) continue;
                taps.remove(tap);
                float x = at.length == 3 ? Float.parseFloat(at[1]) : game.getWidth() / 2f;
                float y = at.length == 3 ? Float.parseFloat(at[2]) : game.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                System.out.printf(Locale.US, "tap at %.2f s (%.0f, %.0f)%n", millis / 1000.0, x, y);
            }
            window.draw(new Canvas(screen));
            boolean second = millis / 1000 != (millis - FRAME_MILLIS) / 1000;
            if (second || i == frames) {
                File file = new File(folder, i == frames ? "last.png" : String.format(Locale.US, "second-%03d.png", millis / 1000));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    screen.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println(file.getPath());
            }
        }
    }
}
