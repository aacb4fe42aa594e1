/*
 * Gates startup on readiness staying true for STABLE_MS. The timeout is measured from begin and
 * stops counting while paused. Each navigation or pause bumps generation and clears the readiness
 * streak, so the caller must keep calling sample until it returns true.
 */
package cc.ajl18.mobile;

/** Reports when readiness has held steadily for a while, with a timeout that stops while paused. */
final class StartupGate {
    static final long STABLE_MS = 600L;
    static final long TIMEOUT_MS = 45_000L;

    private long generation;
    private long started;
    private long readySince = -1L;
    private long pausedAt = -1L;
    private boolean active;

    void begin(long now) {
        active = true; started = now; pausedAt = -1L; navigationStarted();
    }

    void navigationStarted() { generation++; readySince = -1L; }

    /**
     * If ready is first seen at 1000, calls at 1599 return false and a call at 1600 returns true.
     * Any not-ready sample resets the streak.
     */
    boolean sample(boolean ready, long now) {
        if (!active || pausedAt >= 0L || timedOut(now)) return false;
        if (!ready) { readySince = -1L; return false; }
        if (readySince < 0L) readySince = now;
        return now - readySince >= STABLE_MS;
    }

    /**
     * Clearing readiness here means the stability wait starts over after resume.
     */
    void pause(long now) { if (active && pausedAt < 0L) { pausedAt = now; navigationStarted(); } }
    /**
     * Shifting started by the paused span excludes it from the timeout: after begin at 0, a pause
     * at 10000 and a resume at 30000, timedOut first holds at 65000.
     */
    void resume(long now) { if (pausedAt < 0L) return; started += now - pausedAt; pausedAt = -1L; }
    boolean timedOut(long now) { return active && pausedAt < 0L && now - started >= TIMEOUT_MS; }
    boolean active() { return active; }
    long generation() { return generation; }
    void finish() { active = false; }
}
