/*
 * Measures the time between calls to tick and, while throttling, clamps each frame to between 125
 * and 31 ms, sleeping away short frames, then exposes the step in elapsedSeconds. Whenever more
 * than reportIntervalMs of accumulated time has passed, tick recomputes the rate that getFps reads
 * and returns true.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

public final class FrameTimer {






    public long reportIntervalMs;
    public float elapsedSeconds;
    private boolean throttle;
    private long lastTimeMs;
    private long maxFrameMs;
    private long minFrameMs;
    private long sampleStart;
    private long accumulatedMs;
    private long sleepMs;
    private long frameTimeSumMs;
    private long frameCount;
    private int fpsFixed;
    private int minFps;
    private int maxFps;

    public FrameTimer() {
        reportIntervalMs = 2000L;
        throttle = true;
        sampleStart = 0L;
        // Math.max keeps both rates at least 1, so the divisions below never divide by zero; 8 and
        // 32 give 125 ms and 31 ms frames.
        minFps = Math.max(8, 1);
        maxFps = Math.max(32, 1);
        maxFrameMs = 1000 / minFps;
        minFrameMs = 1000 / maxFps;
        reset();
    }

    public final void reset() {
        lastTimeMs = System.currentTimeMillis();
        accumulatedMs = 0L;
        frameTimeSumMs = 0L;
        frameCount = 0L;
        fpsFixed = 0;
    }

    public final float getFps() {
        return fpsFixed / 256F;
    }

    public final boolean tick() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTimeMs;
        lastTimeMs = now;
        long intervalMs = elapsed;

        sleepMs = 0L;
        if (throttle) {
            if (elapsed > maxFrameMs) {
                elapsed = maxFrameMs;
                intervalMs = maxFrameMs;
            }
            // Short frames sleep up to the minimum frame time, which is counted as the frame
            // interval and as the time step.
            if (elapsed < minFrameMs) {
                sleepMs = minFrameMs - elapsed;
                elapsed = intervalMs = minFrameMs;
            }
        }

        elapsedSeconds = 0.001F * elapsed;
        // Floors the step so that an elapsed time of zero never yields a zero step.
        if (elapsedSeconds < 1.0E-010F) {
            elapsedSeconds = 1.0E-010F;
        }

        frameTimeSumMs += intervalMs;
        frameCount++;
        if (sleepMs != 0L) {
            Application.sleep(sleepMs);
            // The sleep belongs to this frame, so the next one measures its own work only.
            lastTimeMs += sleepMs;
        }
        boolean flag = false;
        accumulatedMs += elapsed;
        if (accumulatedMs > reportIntervalMs) {
            // Frames per second in 24.8 fixed point
            fpsFixed = (int) ((frameCount * 1000L << 8) / frameTimeSumMs);
            accumulatedMs = 0L;
            frameTimeSumMs = 0L;
            frameCount = 0L;
            flag = true;
        }
        return flag;
    }

}
