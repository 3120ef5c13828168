/*
 * Lists the images stored directly in DCIM/Camera, newest first, decodes them one at a time on a
 * background thread, and scrolls them as a horizontal film strip. setEnabled resets all state and
 * starts the first load. Decode results are posted back to the main looper and applied only if the
 * generation counter still matches, so work left over from an earlier enable, disable or close is
 * dropped and its bitmap recycled. Each frame, update moves the strip and swaps in the prefetched
 * next photo after every full width, and draw paints both panels under a tinted scrim. The last
 * shown photo's ID is saved so a new session starts at the photo after it.
 */
package com.fenrifen.flappyc;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Selects, loads, and renders one local Camera photo from left to right at a time. */
final class PhotoBackground implements AutoCloseable {
    private static final String PREFERENCES = "photo_background";
    private static final String LAST_PHOTO_ID = "last_photo_id";
    /**
     * Caps how many IDs the query keeps.
     */
    private static final int MAX_PHOTOS = 2000;
    /**
     * Decoding picks a power-of-two sample size so the longest decoded edge is at most this many
     * pixels.
     */
    private static final int MAX_IMAGE_EDGE = 2048;
    /**
     * Time for the strip to move one full view width.
     */
    private static final float PHOTO_DURATION_SECONDS = 14f;

    enum Status { PERMISSION_REQUIRED, LOADING, READY, EMPTY, UNAVAILABLE }

    interface Listener { void onPhotoStateChanged(); }

    private final ContentResolver contentResolver;
    private final SharedPreferences preferences;
    /**
     * Background results are applied through this main-looper handler, so their field changes
     * happen on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs the initial and next-photo loads one after another, in the order they
     * were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scrimPaint = new Paint();
    private final Listener listener;
    private final List<Long> mediaIds = new ArrayList<>();
    /**
     * IDs that failed to decode; findNextIndex skips them, and setEnabled clears them.
     */
    private final Set<Long> failedMediaIds = new HashSet<>();

    private Bitmap current;
    private Bitmap next;
    private int currentIndex;
    private int nextIndex;
    /**
     * Pixels the current panel has moved left; update keeps it below the view width after each
     * swap.
     */
    private float filmOffset;
    private boolean enabled;
    private boolean loadingInitial;
    private boolean loadingNext;
    /**
     * Bumped by setEnabled and close; each async task captures it and discards its result if it
     * has changed.
     */
    private int generation;
    private Status status = Status.PERMISSION_REQUIRED;

    PhotoBackground(Context context, Listener listener) {
        contentResolver = context.getApplicationContext().getContentResolver();
        preferences =
                context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.listener = listener;
        // Dark translucent tint (alpha 58 of 255) drawn over the photos.
        scrimPaint.setColor(Color.argb(58, 13, 27, 31));
    }

    void setEnabled(boolean enable) {
        // A repeat call is still honoured while UNAVAILABLE, or while enabled but PERMISSION_REQUIRED,
        // so calling setEnabled(true) again retries the load.
        if (enabled == enable && status != Status.UNAVAILABLE
                && !(enable && status == Status.PERMISSION_REQUIRED)) return;
        enabled = enable;
        // Bumped before the bitmaps are released, so any decode still in flight sees a stale
        // generation and recycles its own bitmap.
        generation++;
        loadingInitial = false;
        loadingNext = false;
        mediaIds.clear();
        failedMediaIds.clear();
        recycle(current);
        recycle(next);
        current = null;
        next = null;
        filmOffset = 0f;
        if (enable) {
            loadInitialAsync();
        } else {
            // Disabled is reported as PERMISSION_REQUIRED.
            status = Status.PERMISSION_REQUIRED;
            notifyListener();
        }
    }

    Status status() {
        return status;
    }

    int photoCount() {
        return mediaIds.size();
    }

    void update(float seconds, boolean active, float width) {
        if (!active || status != Status.READY || current == null) return;
        // With two or more photos, the strip stays still until the next bitmap is decoded, so a
        // real photo always slides in.
        if (next == null && !loadingNext && mediaIds.size() > 1) loadNextAsync();
        if (next == null && mediaIds.size() > 1) return;
        // Speed is one width per 14 s; for example, width 1080 at a 1/60 s frame adds 1080 / 14 /
        // 60 ≈ 1.29 px.
        filmOffset += width / PHOTO_DURATION_SECONDS * seconds;
        if (filmOffset < width) return;

        // A single photo just wraps onto its own copy, and its ID is saved again.
        if (mediaIds.size() == 1) {
            filmOffset -= width;
            remember(currentIndex);
            return;
        }
        recycle(current);
        current = next;
        next = null;
        currentIndex = nextIndex;
        // Width is subtracted rather than the offset reset to zero, so overshoot from a long frame
        // carries into the new panel.
        filmOffset -= width;
        remember(currentIndex);
        notifyListener();
        // The freed next slot is refilled at once.
        loadNextAsync();
    }

    void draw(Canvas canvas, float width, float height) {
        if (current == null) return;
        // The current panel starts at -filmOffset and the second panel sits directly to its right,
        // so the two tile the view.
        float firstX = -filmOffset;
        drawPhotoPanel(canvas, current, firstX, width, height);
        if (mediaIds.size() == 1) {
            drawPhotoPanel(canvas, current, firstX + width, width, height);
        } else if (next != null) {
            drawPhotoPanel(canvas, next, firstX + width, width, height);
        } else {
            // Until the next photo arrives, the right panel repeats the current one.
            drawPhotoPanel(canvas, current, firstX + width, width, height);
        }
        canvas.drawRect(0f, 0f, width, height, scrimPaint);
    }

    private void drawPhotoPanel(Canvas canvas, Bitmap bitmap, float x, float width, float height) {
        // Centre-crop: with a 2048×1536 bitmap in a 1080×1920 view, scale = max(0.53, 1.25) =
        // 1.25, so the source is 864×1536 starting at left 592, stretched to fill the panel.
        float scale = Math.max(width / bitmap.getWidth(), height / bitmap.getHeight());
        int sourceWidth = Math.min(bitmap.getWidth(), Math.round(width / scale));
        int sourceHeight = Math.min(bitmap.getHeight(), Math.round(height / scale));
        int left = (bitmap.getWidth() - sourceWidth) / 2;
        int top = (bitmap.getHeight() - sourceHeight) / 2;
        canvas.drawBitmap(
                bitmap,
                new Rect(left, top, left + sourceWidth, top + sourceHeight),
                new RectF(x, 0f, x + width, height),
                imagePaint);
    }

    @Override
    public void close() {
        // Invalidates pending results, interrupts the worker and drops queued main-thread posts
        // before the bitmaps are released.
        generation++;
        executor.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        recycle(current);
        recycle(next);
        current = null;
        next = null;
    }

    private void loadInitialAsync() {
        // Only one initial load at a time, and only while enabled.
        if (loadingInitial || !enabled) return;
        loadingInitial = true;
        status = Status.LOADING;
        notifyListener();
        int requestGeneration = generation;
        executor.execute(() -> {
            try {
                List<Long> ids = queryCameraPhotos();
                if (ids.isEmpty()) {
                    postStatus(requestGeneration, Status.EMPTY);
                    return;
                }
                // Tries each ID once in ring order from the remembered start; the first one that
                // decodes becomes the current photo.
                int firstIndex = chooseStartIndex(ids);
                int startIndex = -1;
                Bitmap firstBitmap = null;
                List<Long> unreadableIds = new ArrayList<>();
                for (int attempt = 0; attempt < ids.size(); attempt++) {
                    startIndex = (firstIndex + attempt) % ids.size();
                    try {
                        firstBitmap = decode(ids.get(startIndex));
                        break;
                    } catch (SecurityException securityException) {
                        // Rethrown so the outer handler reports PERMISSION_REQUIRED instead of
                        // skipping the photo.
                        throw securityException;
                    } catch (RuntimeException decodeError) {
                        // An unreadable media entry is skipped and remembered as failed.
                        unreadableIds.add(ids.get(startIndex));
                    }
                }
                // Every ID failed to decode.
                if (firstBitmap == null) {
                    postStatus(requestGeneration, Status.UNAVAILABLE);
                    return;
                }
                Bitmap loadedBitmap = firstBitmap;
                int loadedIndex = startIndex;
                handler.post(() -> {
                    // A stale result has no owner, so its bitmap is recycled here.
                    if (requestGeneration != generation || !enabled) {
                        recycle(loadedBitmap);
                        return;
                    }
                    loadingInitial = false;
                    mediaIds.clear();
                    // The ID list is replaced only here, on the main thread, together with the IDs
                    // that failed in the loop above.
                    mediaIds.addAll(ids);
                    failedMediaIds.addAll(unreadableIds);
                    currentIndex = loadedIndex;
                    current = loadedBitmap;
                    status = Status.READY;
                    remember(currentIndex);
                    notifyListener();
                    loadNextAsync();
                });
            } catch (SecurityException permissionError) {
                postStatus(requestGeneration, Status.PERMISSION_REQUIRED);
            } catch (RuntimeException loadError) {
                postStatus(requestGeneration, Status.UNAVAILABLE);
            }
        });
    }

    private void loadNextAsync() {
        // These guards keep at most one next-photo load in flight and prevent one while a next
        // bitmap is already waiting.
        if (!enabled || mediaIds.isEmpty() || current == null || loadingNext || next != null) return;
        nextIndex = findNextIndex();
        if (nextIndex < 0) return;
        loadingNext = true;
        long nextId = mediaIds.get(nextIndex);
        int requestGeneration = generation;
        executor.execute(() -> {
            try {
                Bitmap bitmap = decode(nextId);
                handler.post(() -> {
                    if (requestGeneration != generation || !enabled) {
                        recycle(bitmap);
                        return;
                    }
                    loadingNext = false;
                    next = bitmap;
                });
            } catch (SecurityException securityException) {
                postStatus(requestGeneration, Status.PERMISSION_REQUIRED);
            } catch (RuntimeException decodeError) {
                // After a failure, loadingNext is cleared so the next update call starts another
                // load, and findNextIndex then moves past this ID.
                handler.post(() -> {
                    if (requestGeneration == generation) {
                        // Mark this photo as failed so the next lookup skips it.
                        failedMediaIds.add(nextId);
                        loadingNext = false;
                        notifyListener();
                    }
                });
            }
        });
    }

    private List<Long> queryCameraPhotos() {
        List<Long> ids = new ArrayList<>();
        String[] projection = { MediaStore.Images.Media._ID };
        // Exact match on the relative path, so images in subfolders of DCIM/Camera are not
        // included.
        String selection = MediaStore.Images.Media.RELATIVE_PATH + " = ?";
        String[] selectionArguments = { "DCIM/Camera/" };
        // Newest by date taken, with ties broken by date added and then by ID.
        String order = MediaStore.Images.Media.DATE_TAKEN + " DESC, "
                + MediaStore.Images.Media.DATE_ADDED + " DESC, "
                + MediaStore.Images.Media._ID + " DESC";
        try (Cursor cursor = contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArguments,
                order)) {
            // A null cursor yields an empty list, which the caller reports as EMPTY.
            if (cursor == null) return Collections.emptyList();
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            while (cursor.moveToNext() && ids.size() < MAX_PHOTOS) {
                ids.add(cursor.getLong(idColumn));
            }
        }
        return ids;
    }

    private Bitmap decode(long id) {
        Uri uri =
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        ImageDecoder.Source source = ImageDecoder.createSource(contentResolver, uri);
        try {
            return ImageDecoder.decodeBitmap(source, (decoder, info, imageSource) -> {
                // A software allocator keeps the result out of HARDWARE config, which recycle
                // skips.
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                int longestEdge = Math.max(info.getSize().getWidth(), info.getSize().getHeight());
                int sampleSize = 1;
                while (longestEdge / sampleSize > MAX_IMAGE_EDGE) sampleSize <<= 1;
                decoder.setTargetSampleSize(sampleSize);
            });
        } catch (IOException ioError) {
            // Wrapped as a RuntimeException so callers count it as an unreadable photo.
            throw new IllegalStateException("Unable to decode Camera photo", ioError);
        }
    }

    private int chooseStartIndex(List<Long> ids) {
        long savedId = preferences.getLong(LAST_PHOTO_ID, -1L);
        if (savedId < 0L) return 0;
        int savedIndex = ids.indexOf(savedId);
        if (savedIndex < 0) return 0;
        // Starts after the saved photo; a saved ID at index 9 of 10 wraps to 0. A missing or
        // unknown ID starts at the newest photo.
        return (savedIndex + 1) % ids.size();
    }

    private int findNextIndex() {
        // The last step, i == size, reaches currentIndex itself, so -1 comes back only when every
        // ID is marked failed.
        for (int i = 1; i <= mediaIds.size(); i++) {
            int candidate = (currentIndex + i) % mediaIds.size();
            if (!failedMediaIds.contains(mediaIds.get(candidate))) return candidate;
        }
        return -1;
    }

    private void remember(int index) {
        // Guards against an index outside the current list.
        if (index < 0 || index >= mediaIds.size()) return;
        preferences.edit().putLong(LAST_PHOTO_ID, mediaIds.get(index)).apply();
    }

    /**
     * Clears both loading flags so a later setEnabled(true) or update can start loading again.
     */
    private void postStatus(int requestGeneration, Status nextStatus) {
        handler.post(() -> {
            if (requestGeneration != generation || !enabled) return;
            loadingInitial = false;
            loadingNext = false;
            status = nextStatus;
            notifyListener();
        });
    }

    private void notifyListener() {
        if (listener != null) listener.onPhotoStateChanged();
    }

    private static void recycle(Bitmap bitmap) {
        // Handles null and skips bitmaps that are already recycled or in HARDWARE config.
        if (bitmap != null && !bitmap.isRecycled() && !bitmap.getConfig().equals(Bitmap.Config.HARDWARE)) {
            bitmap.recycle();
        }
    }
}
