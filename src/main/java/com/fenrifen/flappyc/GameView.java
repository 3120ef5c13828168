/*
 * Each drawn frame measures the time since the previous draw and steps the native game with it and
 * with any tap taken since. It then turns the frame's event bits into sounds and a recorded score,
 * moves the photo film, and paints the background, obstacle, ground, bird and text. onDraw ends by
 * posting another redraw, so it runs as a loop, and touches only set a flag that the next step
 * consumes. The game exists only after the view first gets a nonzero size, so until then frames
 * draw just the overlay. close releases the native game, the photo loader and the sound pool, and
 * the owner has to call it.
 */
package com.fenrifen.flappyc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/** Runs the native game once per drawn frame and draws it with its sounds, scores, overlay and photos. */
final class GameView extends View implements PhotoBackground.Listener, AutoCloseable {
    private final ScoreStore scores;
    private final PerformanceOverlay overlay;
    final PhotoBackground photos;
    final SoundPool sounds;
    private final int startSound;
    private final int flapSound;
    private final int scoreSound;
    private final int hitSound;
    private final Drawable background;
    private final Drawable obstacleBody;
    private final Drawable obstacleCap;
    private final Drawable groundFill;
    private final Drawable groundSurface;
    private final Bitmap birdSheet;
    private final Paint birdPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, used to scale text sizes, text offsets and the ground strip.
     */
    private final float density;

    /**
     * Null until onSizeChanged sees a nonzero size; onDraw and close both check for that.
     */
    private NativeGame game;
    /** The frame that the last draw stepped to. */
    NativeGame.Frame frame;
    /**
     * Set by a touch down and cleared right after the next step, so any number of taps between two
     * draws give one flap.
     */
    private boolean flapPending;
    private long lastFrameMillis;

    GameView(Context context) {
        super(context);
        scores = new ScoreStore(context);
        overlay = new PerformanceOverlay(context);
        photos = new PhotoBackground(context, this);
        // Four streams let the start, flap, score and hit samples all sound in the same frame.
        sounds = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                .build();
        startSound = sounds.load(context, R.raw.start, 1);
        flapSound = sounds.load(context, R.raw.flap, 1);
        scoreSound = sounds.load(context, R.raw.score, 1);
        hitSound = sounds.load(context, R.raw.hit, 1);
        background = context.getDrawable(R.drawable.game_background);
        obstacleBody = context.getDrawable(R.drawable.obstacle_body);
        obstacleCap = context.getDrawable(R.drawable.obstacle_cap);
        groundFill = context.getDrawable(R.drawable.ground_fill);
        groundSurface = context.getDrawable(R.drawable.ground_surface);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding at the file's own pixel size, without density scaling, keeps the sheet at the
        // size that drawFrame divides into three frames.
        options.inScaled = false;
        birdSheet = BitmapFactory.decodeResource(getResources(), R.drawable.bird_flap_sheet, options);
        density = getResources().getDisplayMetrics().density;
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.rgb(16, 32, 36));
        textPaint.setShadowLayer(2.0f * density, 0.0f, 0.0f, Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A zero width or height, as before layout, is skipped, so the native game is never built
        // for an empty field.
        if (width == 0 || height == 0) return;
        if (game == null) {
            game = new NativeGame(width, height);
        } else {
            // Later sizes resize the running game; NativeGameTest expects the bird and ground
            // heights to keep their proportion.
            game.resize(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // dt is in seconds: draws at 1000 ms and then 1016 ms give 0.016, and the first draw gives
        // 0. A long stall is passed on whole; NativeGameTest expects the game to clamp it.
        float dt = lastFrameMillis == 0L ? 0f : (now - lastFrameMillis) / 1000f;
        lastFrameMillis = now;
        if (game != null) {
            frame = game.step(dt, flapPending);
            flapPending = false;
            playSounds(frame);
            // HIT comes on the frame that ends a round and not on the frames after it, as
            // NativeGameTest checks, so each round's score is recorded once.
            if (frame.hasEvent(NativeGame.EVENT_HIT)) scores.record(frame.score());
            // Updated after the step, so it sees this frame's status: the frame a tap starts a
            // round already counts as playing.
            photos.update(dt, frame.status() == NativeGame.STATUS_PLAYING, getWidth());
            drawFrame(canvas, frame);
        }
        overlay.onFrame();
        overlay.draw(canvas);
        // Schedules the next draw, which keeps the loop going without any timer.
        postInvalidateOnAnimation();
    }

    private void playSounds(NativeGame.Frame frame) {
        if (frame.hasEvent(NativeGame.EVENT_START)) sounds.play(startSound, 1f, 1f, 1, 0, 1f);
        if (frame.hasEvent(NativeGame.EVENT_FLAP)) sounds.play(flapSound, 1f, 1f, 1, 0, 1f);
        if (frame.hasEvent(NativeGame.EVENT_SCORE)) sounds.play(scoreSound, 1f, 1f, 1, 0, 1f);
        if (frame.hasEvent(NativeGame.EVENT_HIT)) sounds.play(hitSound, 1f, 1f, 1, 0, 1f);
    }

    private void drawFrame(Canvas canvas, NativeGame.Frame frame) {
        int width = getWidth();
        int height = getHeight();
        // Photos show only once READY; while they are loading, empty, refused or failed, the fixed
        // background drawable fills the view.
        if (photos.status() == PhotoBackground.Status.READY) {
            photos.draw(canvas, width, height);
        } else {
            drawBox(canvas, background, 0f, 0f, width, height);
        }

        // The body runs from the top down to the gap and from the gap down to the ground, with a
        // cap at each end beside the gap.
        float left = frame.pipeX();
        float right = left + frame.pipeWidth();
        // With pipeGapY 400, pipeGapHeight 200 and pipeWidth 100, the gap spans 300 to 500 and the
        // 35-high caps span 265 to 300 and 500 to 535. The bodies then span 0 to 265 and 535 to
        // groundY.
        float gapTop = frame.pipeGapY() - frame.pipeGapHeight() / 2f;
        float gapBottom = frame.pipeGapY() + frame.pipeGapHeight() / 2f;
        float capHeight = frame.pipeWidth() * 0.35f;
        drawBox(canvas, obstacleBody, left, 0f, right, gapTop - capHeight);
        drawBox(canvas, obstacleCap, left, gapTop - capHeight, right, gapTop);
        drawBox(canvas, obstacleCap, left, gapBottom, right, gapBottom + capHeight);
        drawBox(canvas, obstacleBody, left, gapBottom + capHeight, right, frame.groundY());

        drawBox(canvas, groundFill, 0f, frame.groundY(), width, height);
        drawBox(canvas, groundSurface, 0f, frame.groundY(), width, frame.groundY() + 6f * density);

        // The sheet holds three frames side by side, and birdFrame picks one: a 96 px sheet gives
        // 32 px frames, and frame 2 reads x 64 to 96. birdFrame is expected to be 0, 1 or 2.
        int frameWidth = birdSheet.getWidth() / 3;
        Rect source = new Rect(frame.birdFrame() * frameWidth, 0, (frame.birdFrame() + 1) * frameWidth, birdSheet.getHeight());
        float radius = frame.birdRadius();
        canvas.drawBitmap(birdSheet, source,
                new RectF(frame.birdX() - radius, frame.birdY() - radius, frame.birdX() + radius, frame.birdY() + radius),
                birdPaint);

        // Text starts below the performance overlay.
        float centreX = width / 2f;
        float y = 150f * density;
        if (frame.status() == NativeGame.STATUS_PLAYING) {
            drawText(canvas, String.valueOf(frame.score()), 40f, centreX, y);
        } else if (frame.status() == NativeGame.STATUS_READY) {
            drawText(canvas, "TAP TO START", 28f, centreX, y);
            drawText(canvas, photoLine(), 14f, centreX, y + 28f * density);
        } else {
            drawText(canvas, "GAME OVER", 30f, centreX, y);
            // Each y += moves the next line down: the score sits 48 dp below the title, the best
            // 30 dp lower, then 22 dp per leaderboard row.
            drawText(canvas, String.valueOf(frame.score()), 40f, centreX, y += 48f * density);
            drawText(canvas, "BEST " + scores.best(), 18f, centreX, y += 30f * density);
            List<Integer> best = scores.scores();
            for (int i = 0; i < best.size(); i++) {
                drawText(canvas, ScoreStore.leaderboardLine(i + 1, best.get(i)), 16f, centreX, y += 22f * density);
            }
        }
    }

    private String photoLine() {
        switch (photos.status()) {
            case PERMISSION_REQUIRED: return "ALLOW PHOTO ACCESS";
            case LOADING: return "LOADING PHOTOS";
            case READY: return photos.photoCount() + " CAMERA PHOTOS";
            case EMPTY: return "NO PHOTOS IN DCIM/CAMERA";
            default: return "PHOTOS UNAVAILABLE";
        }
    }

    private static void drawBox(Canvas canvas, Drawable drawable, float left, float top, float right, float bottom) {
        // An empty or inverted box is skipped: with gapTop 20 and a 35 px cap, the upper body
        // would run from 0 to -15, so it is not drawn.
        if (bottom <= top) return;
        drawable.setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        drawable.draw(canvas);
    }

    private void drawText(Canvas canvas, String text, float sizeDp, float x, float y) {
        textPaint.setTextSize(sizeDp * density);
        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The overlay sees every touch first, and a touch it takes never flaps.
        if (overlay.onTouch(event)) {
            invalidate();
            return true;
        }
        // Only a down sets the flag. Returning true for every event keeps the rest of the gesture
        // coming to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) flapPending = true;
        return true;
    }

    @Override
    public void onPhotoStateChanged() {
        invalidate();
    }

    @Override
    public void close() {
        // The game is null if the view never had a nonzero size.
        if (game != null) game.close();
        photos.close();
        sounds.release();
    }
}
