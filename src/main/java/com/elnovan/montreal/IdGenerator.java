package com.elnovan.montreal;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes for PendingIntents, so that two intents that differ only in their extras
 * are not merged. The counter starts from the uptime, so a restarted process does not reuse the
 * codes of PendingIntents the system still holds.
 */
public final class IdGenerator {
    /**
     * The cast keeps the low 32 bits of the uptime in ms, so after about 24.8 days the start is
     * negative. Only distinct codes matter.
     */
    private static final AtomicInteger last = new AtomicInteger((int) SystemClock.elapsedRealtime());

    private IdGenerator() {
    }

    public static int next() {
        // Atomic, so callers on different threads never get the same code. Past MAX_VALUE it wraps
        // to MIN_VALUE.
        return last.incrementAndGet();
    }
}
