/*
 * Samples frame rate, process CPU share and total PSS memory once per half-second window of
 * onFrame calls and keeps the results in three parallel ring buffers of 48 entries. When expanded,
 * draw shows a panel with the current values and a line chart for each metric; when collapsed, it
 * shows a small "PERF +" badge. draw stores the panel and toggle rectangles, and onTouch hit-tests
 * against whatever the last draw stored, so both rectangles are empty until the first draw. The
 * expanded flag is kept in shared preferences, so it survives restarts.
 */
package com.fenrifen.flappyc;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Debug;
import android.os.Process;
import android.view.MotionEvent;

import java.util.Locale;

final class PerformanceOverlay {
    /**
     * 48 samples at one per 0.5 s give about 24 seconds of history.
     */
    private static final int SAMPLE_COUNT = 48;
    private static final long SAMPLE_INTERVAL_NANOS = 500_000_000L;
    private static final String PREFERENCES = "performance_overlay";
    private static final String EXPANDED = "expanded";

    private final SharedPreferences preferences;
    private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fpsChartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cpuChartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint memoryChartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path chartPath = new Path();
    private final RectF panelRect = new RectF();
    private final RectF toggleRect = new RectF();

    private final float[] fpsSamples = new float[SAMPLE_COUNT];
    private final float[] cpuSamples = new float[SAMPLE_COUNT];
    private final float[] memorySamples = new float[SAMPLE_COUNT];
    private final float density;
    private final int processorCount;

    private boolean expanded;
    /**
     * sampleIndex is the next slot to overwrite; sampleSize counts the filled slots and stops
     * growing at SAMPLE_COUNT.
     */
    private int sampleIndex;
    private int sampleSize;
    private int frameCount;
    private long sampleStartNanos;
    private long lastCpuTimeMillis;
    private float fps;
    private float cpuPercent;
    private float memoryMb;

    PerformanceOverlay(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        expanded = preferences.getBoolean(EXPANDED, true);
        // Clamped to at least 1 so the CPU percentage never divides by zero.
        processorCount = Math.max(1, Runtime.getRuntime().availableProcessors());

        panelPaint.setColor(Color.argb(205, 7, 18, 20));
        panelPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(Color.argb(180, 70, 255, 128));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(1.0f));
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setColor(Color.rgb(91, 255, 144));
        textPaint.setShadowLayer(dp(1.0f), 0.0f, 0.0f, Color.rgb(8, 70, 34));
        textPaint.setTextSize(dp(10.0f));

        fpsChartPaint.set(textPaint);
        fpsChartPaint.setColor(Color.rgb(91, 255, 144));
        fpsChartPaint.setStyle(Paint.Style.STROKE);
        fpsChartPaint.setStrokeWidth(dp(1.0f));
        cpuChartPaint.set(fpsChartPaint);
        cpuChartPaint.setColor(Color.rgb(97, 224, 255));
        memoryChartPaint.set(fpsChartPaint);
        memoryChartPaint.setColor(Color.rgb(255, 205, 92));
    }

    void onFrame() {
        long nowNanos = System.nanoTime();
        // The first call only starts the window and records the CPU-time baseline.
        if (sampleStartNanos == 0L) {
            sampleStartNanos = nowNanos;
            lastCpuTimeMillis = Process.getElapsedCpuTime();
        }
        frameCount++;

        long elapsedNanos = nowNanos - sampleStartNanos;
        if (elapsedNanos < SAMPLE_INTERVAL_NANOS) {
            return;
        }

        // Frames counted over the window, scaled to one second: e.g. 30 frames in 0.5 s gives 60
        // fps.
        fps = (float) (frameCount * 1_000_000_000.0 / elapsedNanos);
        long nowCpuTimeMillis = Process.getElapsedCpuTime();
        // Clamped to 1 ms so a very short window cannot divide by zero.
        long wallTimeMillis = Math.max(1L, elapsedNanos / 1_000_000L);
        // CPU milliseconds used divided by wall milliseconds, then by core count, so full use of
        // every core reads 100%: e.g. 400 ms CPU over 500 ms on 4 cores gives 20%.
        cpuPercent = Math.max(0L, nowCpuTimeMillis - lastCpuTimeMillis) * 100f / wallTimeMillis / processorCount;
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        // Total PSS is reported in kilobytes; dividing by 1024 gives megabytes.
        memoryMb = memoryInfo.getTotalPss() / 1024f;

        fpsSamples[sampleIndex] = fps;
        cpuSamples[sampleIndex] = cpuPercent;
        memorySamples[sampleIndex] = memoryMb;
        // Wraps to 0 after slot 47, overwriting the oldest sample.
        sampleIndex = (sampleIndex + 1) % SAMPLE_COUNT;
        sampleSize = Math.min(sampleSize + 1, SAMPLE_COUNT);

        // Starts the next window at this frame, so this frame is not counted twice.
        sampleStartNanos = nowNanos;
        lastCpuTimeMillis = nowCpuTimeMillis;
        frameCount = 0;
    }

    boolean onTouch(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // Expanded, only the HIDE button collapses the panel; collapsed, the whole badge expands
        // it again.
        RectF target = expanded ? toggleRect : panelRect;
        if (!target.contains(event.getX(), event.getY())) {
            return false;
        }

        expanded = !expanded;
        // apply() writes the preference in the background, so the touch handler does not wait on
        // storage.
        preferences.edit().putBoolean(EXPANDED, expanded).apply();
        return true;
    }

    boolean isExpanded() {
        return expanded;
    }

    void draw(Canvas canvas) {
        float margin = dp(6.0f);
        if (!expanded) {
            panelRect.set(margin, margin, margin + dp(64.0f), margin + dp(27.0f));
            drawPanel(canvas, panelRect);
            textPaint.setTextSize(dp(10.0f));
            canvas.drawText("PERF +", panelRect.left + dp(8.0f), panelRect.top + dp(18.0f), textPaint);
            return;
        }

        // The panel is 176 dp wide but shrinks on narrow canvases so both side margins stay
        // visible.
        float width = Math.min(dp(176.0f), canvas.getWidth() - margin * 2.0f);
        panelRect.set(margin, margin, margin + width, margin + dp(106.0f));
        drawPanel(canvas, panelRect);

        toggleRect.set(
                panelRect.right - dp(48.0f),
                panelRect.top + dp(3.0f),
                panelRect.right - dp(3.0f),
                panelRect.top + dp(23.0f));
        // This dimmer color stays set only until the next drawPanel call restores the panel border
        // color.
        borderPaint.setColor(Color.argb(120, 91, 255, 144));
        canvas.drawRoundRect(toggleRect, dp(4.0f), dp(4.0f), borderPaint);
        textPaint.setTextSize(dp(9.0f));
        canvas.drawText("PERF / LIVE", panelRect.left + dp(7.0f), panelRect.top + dp(16.0f), textPaint);
        canvas.drawText("HIDE", toggleRect.left + dp(7.0f), toggleRect.top + dp(14.0f), textPaint);

        // FPS is charted against a fixed 120 and CPU against 100; RAM passes 0 so its scale
        // follows its own samples.
        drawMetricRow(canvas, 1, String.format(Locale.US, "FPS %.1f", fps), fpsSamples, 120.0f, fpsChartPaint);
        drawMetricRow(canvas, 2, String.format(Locale.US, "CPU %.1f%%", cpuPercent), cpuSamples, 100.0f, cpuChartPaint);
        drawMetricRow(canvas, 3, String.format(Locale.US, "RAM %.1f MB", memoryMb), memorySamples, 0.0f, memoryChartPaint);
    }

    private void drawPanel(Canvas canvas, RectF rect) {
        borderPaint.setColor(Color.argb(180, 70, 255, 128));
        canvas.drawRoundRect(rect, dp(5.0f), dp(5.0f), panelPaint);
        canvas.drawRoundRect(rect, dp(5.0f), dp(5.0f), borderPaint);
    }

    private void drawMetricRow(Canvas canvas, int row, String label, float[] samples, float scaleCap, Paint chartPaint) {
        float rowHeight = dp(24.0f);
        // Rows sit below a 24 dp header: row 1 starts at +24 dp and row 3 at +72 dp, so row 3 ends
        // at 96 dp, inside the 106 dp panel.
        float rowTop = panelRect.top + dp(24.0f) + rowHeight * (row - 1);
        textPaint.setTextSize(dp(10.0f));
        canvas.drawText(label, panelRect.left + dp(7.0f), rowTop + dp(15.0f), textPaint);

        float chartLeft = panelRect.right - dp(64.0f);
        float chartTop = rowTop + dp(4.0f);
        float chartRight = panelRect.right - dp(6.0f);
        float chartBottom = rowTop + dp(19.0f);
        float scaleMax = scaleCap;
        // A non-positive cap means the scale follows the largest recorded sample.
        if (scaleMax <= 0.0f) {
            scaleMax = 1.0f;
            // This scans all 48 slots, including unfilled zeros, which cannot raise the maximum
            // above its floor of 1.
            for (float sample : samples) {
                scaleMax = Math.max(scaleMax, sample);
            }
        }
        drawSeries(canvas, samples, chartLeft, chartTop, chartRight, chartBottom, scaleMax, chartPaint);
    }

    private void drawSeries(
            Canvas canvas,
            float[] samples,
            float left,
            float top,
            float right,
            float bottom,
            float scaleMax,
            Paint paint) {
        // A line needs at least two points, so nothing is charted during the first second.
        if (sampleSize < 2) {
            return;
        }
        chartPath.reset();
        // Index of the oldest sample: e.g. sampleIndex 3 with sampleSize 3 gives 0, and a full
        // buffer starts at sampleIndex itself.
        int start = (sampleIndex - sampleSize + SAMPLE_COUNT) % SAMPLE_COUNT;
        for (int i = 0; i < sampleSize; i++) {
            float sample = samples[(start + i) % SAMPLE_COUNT];
            // Spreads samples evenly, so the oldest sample is at left and the newest is at right.
            float x = left + (right - left) * i / Math.max(1, sampleSize - 1);
            // Values above scaleMax are pinned to the chart top instead of drawing outside the
            // row.
            float y = bottom - (bottom - top) * Math.min(1.0f, sample / scaleMax);
            if (i == 0) {
                chartPath.moveTo(x, y);
            } else {
                chartPath.lineTo(x, y);
            }
        }
        canvas.drawPath(chartPath, paint);
    }

    /**
     * Converts density-independent pixels to screen pixels using the display density read at
     * construction.
     */
    private float dp(float value) {
        return value * density;
    }
}
