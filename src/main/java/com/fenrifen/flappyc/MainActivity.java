/*
 * Puts the game view in as the whole content and asks once, at creation, for the photo permission.
 * On every resume and every permission result it hands the current permission state to the photo
 * background, so a grant or revoke made elsewhere takes effect on return. onDestroy closes the
 * view, which releases its native game, loader and sounds.
 */
package com.fenrifen.flappyc;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/** Shows the game full screen and turns the photo background on while the photo permission is held. */
public final class MainActivity extends Activity {
    /**
     * READ_MEDIA_IMAGES from API 33 (TIRAMISU) on, READ_EXTERNAL_STORAGE below it.
     */
    private static final String PHOTO_PERMISSION =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Manifest.permission.READ_MEDIA_IMAGES
                    : Manifest.permission.READ_EXTERNAL_STORAGE;

    private GameView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameView = new GameView(this);
        setContentView(gameView);
        if (!photosGranted()) {
            requestPermissions(new String[] { PHOTO_PERMISSION }, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume retries an UNAVAILABLE or refused load and turns the photos off once access is revoked.
        gameView.photos.setEnabled(photosGranted());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        gameView.photos.setEnabled(photosGranted());
    }

    @Override
    protected void onDestroy() {
        gameView.close();
        super.onDestroy();
    }

    private boolean photosGranted() {
        return checkSelfPermission(PHOTO_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }
}
