/*
 * Tests PhotoBackground against FolderMediaStore over a temporary folder of one-colour 64 x 48
 * PNGs, whose modification times set their order. shown() draws the film into a 100 x 100 bitmap
 * and reports the colour at the left edge, and awaitMain lets the loader thread work while the
 * main looper runs. The cases cover newest-first order, leaving out sub-folder photos, a new
 * instance resuming after the last photo shown, and the EMPTY, UNAVAILABLE and PERMISSION_REQUIRED
 * statuses with their retries.
 */
package com.fenrifen.flappyc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhotoBackgroundTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void showsCameraPhotosNewestFirstAndResumesAfterTheLastShown() throws Exception {
        photo(folder.getRoot(), "blue.png", Color.BLUE, 1_000L);
        photo(folder.getRoot(), "green.png", Color.GREEN, 2_000L);
        photo(folder.getRoot(), "red.png", Color.RED, 3_000L);
        // The newest photo lies in DCIM/Camera/Edited/, and the count of 3 shows that sub-folder
        // photos are left out.
        photo(folder.newFolder("Edited"), "newest.png", Color.BLUE, 4_000L);
        FolderMediaStore.register(folder.getRoot());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

        PhotoBackground photos = enabled();
        assertEquals(PhotoBackground.Status.READY, photos.status());
        assertEquals(3, photos.photoCount());
        // Red is the newest of the three photos in the folder itself, so it shows first.
        assertEquals(Color.RED, shown(photos));

        // The film waits until the next photo has loaded, then slides one width in 14 s.
        for (int step = 0; step < 1000 && shown(photos) == Color.RED; step++) {
            photos.update(0.6f, true, 100f);
            awaitMain(() -> true);
        }
        assertEquals(Color.GREEN, shown(photos));
        // The order is red, green, blue. A new instance picks up after green, the last photo
        // shown, so that position is kept beyond the instance.
        assertEquals(Color.BLUE, shown(enabled()));
    }

    @Test
    public void tellsWhyNoPhotoShowsAndRetries() throws Exception {
        FolderMediaStore.register(folder.getRoot());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // A folder with no images gives EMPTY.
        assertEquals(PhotoBackground.Status.EMPTY, enabled().status());

        File broken = folder.newFile("broken.jpg");
        Files.writeString(broken.toPath(), "not an image");
        // Registering again rebuilds the provider's rows from the folder, which now holds a file
        // that does not decode.
        FolderMediaStore.register(folder.getRoot());
        PhotoBackground photos = enabled();
        assertEquals(PhotoBackground.Status.UNAVAILABLE, photos.status());
        // The same name now holds a valid PNG, and enabling again retries the load.
        photo(folder.getRoot(), "broken.jpg", Color.GREEN, 1_000L);
        photos.setEnabled(true);
        awaitMain(() -> photos.status() != PhotoBackground.Status.LOADING);
        assertEquals(PhotoBackground.Status.READY, photos.status());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        PhotoBackground denied = enabled();
        assertEquals(PhotoBackground.Status.PERMISSION_REQUIRED, denied.status());
        // Access granted later: enabling again loads the photos.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        denied.setEnabled(true);
        awaitMain(() -> denied.status() != PhotoBackground.Status.LOADING);
        assertEquals(PhotoBackground.Status.READY, denied.status());
    }

    private PhotoBackground enabled() throws InterruptedException {
        PhotoBackground photos = new PhotoBackground(context, null);
        photos.setEnabled(true);
        awaitMain(() -> photos.status() != PhotoBackground.Status.LOADING);
        return photos;
    }

    /**
     * Runs the main looper until the condition holds, giving the loader thread real time to work.
     * Each turn also passes a frame, so a pending redraw cannot hold back the loader's results.
     */
    static void awaitMain(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 turns of 10 ms sleep, about 5 s. It returns quietly on timeout, so the
        // caller's assertion reports the failure.
        for (int i = 0; i < 500; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
        }
    }

    /** The primary colour that the film shows at the left edge of a 100 x 100 view: the current photo. */
    private static int shown(PhotoBackground photos) {
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        photos.draw(new Canvas(screen), 100f, 100f);
        int pixel = screen.getPixel(0, 50);
        int red = Color.red(pixel), green = Color.green(pixel), blue = Color.blue(pixel);
        // The strongest channel wins: pure red (255, 0, 0) gives RED, and a tie between green and
        // blue falls to BLUE.
        return red > green && red > blue ? Color.RED : green > blue ? Color.GREEN : Color.BLUE;
    }

    static void photo(File directory, String name, int colour, long modified) throws Exception {
        File file = new File(directory, name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // FolderMediaStore orders ids and dates by this time.
        file.setLastModified(modified);
    }
}
