/*
 * Wraps a game core that runs in native code and is reached through a long handle: the constructor
 * creates it, resize and step forward calls to it, and close destroys it. After close the handle
 * is zero, so any later resize or step throws in requireOpen. Each step has the native side write
 * one frame into a reused direct buffer. It checks the reported byte count and then decodes eight
 * floats and four ints, in order, into an immutable Frame.
 */
package com.fenrifen.flappyc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class NativeGame implements AutoCloseable {
    /**
     * Eight floats and four ints at 4 bytes each make 48 bytes; step rejects any other byte count
     * that the native side reports.
     */
    private static final int FRAME_BYTES = 4 * 8 + 4 * 4;

    /** Frame.status values and Frame.eventBits bits; the C core uses the same numbers. */
    static final int STATUS_READY = 0;
    static final int STATUS_PLAYING = 1;
    static final int STATUS_GAME_OVER = 2;
    static final int EVENT_START = 1;
    static final int EVENT_FLAP = 2;
    static final int EVENT_SCORE = 4;
    static final int EVENT_HIT = 8;

    static {
        System.loadLibrary("flappyandroid");
    }

    record Frame(
            float birdX,
            float birdY,
            float birdRadius,
            float pipeX,
            float pipeWidth,
            float pipeGapY,
            float pipeGapHeight,
            float groundY,
            int score,
            int status,
            int eventBits,
            int birdFrame) {

        /**
         * eventBits can hold several events in one frame, e.g. 6 means both EVENT_FLAP and
         * EVENT_SCORE.
         */
        boolean hasEvent(int event) {
            return (eventBits & event) != 0;
        }
    }

    /**
     * Allocated once and reused by every step; the native byte order makes getFloat/getInt read
     * values the way the native side wrote them.
     */
    private final ByteBuffer frameBuffer = ByteBuffer.allocateDirect(FRAME_BYTES).order(ByteOrder.nativeOrder());
    private long handle;

    NativeGame(float worldWidth, float worldHeight) {
        handle = nativeCreate(worldWidth, worldHeight);
    }

    void resize(float worldWidth, float worldHeight) {
        requireOpen();
        nativeResize(handle, worldWidth, worldHeight);
    }

    Frame step(float dt, boolean flapPressed) {
        requireOpen();
        int bytes = nativeStep(handle, dt, flapPressed, frameBuffer, frameBuffer.capacity());
        // A mismatch means the Java field layout and the native output disagree, so decoding would
        // produce garbage.
        if (bytes != FRAME_BYTES) {
            throw new IllegalStateException("Native frame size mismatch: " + bytes);
        }
        // The native write does not move the Java position, and the previous decode left it at 48,
        // so reading must restart at 0.
        frameBuffer.rewind();
        // Read order must match the Frame component order: eight floats, then score, status,
        // eventBits and birdFrame.
        return new Frame(
                frameBuffer.getFloat(),
                frameBuffer.getFloat(),
                frameBuffer.getFloat(),
                frameBuffer.getFloat(),
                frameBuffer.getFloat(),
                frameBuffer.getFloat(),
                frameBuffer.getFloat(),
                frameBuffer.getFloat(),
                frameBuffer.getInt(),
                frameBuffer.getInt(),
                frameBuffer.getInt(),
                frameBuffer.getInt());
    }

    @Override
    public void close() {
        // Checking for zero makes a second close a no-op instead of destroying the native game
        // twice.
        if (handle != 0) {
            nativeDestroy(handle);
            handle = 0;
        }
    }

    private void requireOpen() {
        if (handle == 0) {
            throw new IllegalStateException("Native game is closed");
        }
    }

    private static native long nativeCreate(float worldWidth, float worldHeight);

    private static native void nativeResize(long handle, float worldWidth, float worldHeight);

    private static native int nativeStep(long handle, float dt, boolean flapPressed, ByteBuffer output, int outputCapacity);

    private static native void nativeDestroy(long handle);
}
