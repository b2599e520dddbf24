/*
 * A process-wide counter starting at 0, so the first id is 1; the atomic increment gives
 * concurrent callers distinct values.
 */
package com.dravabex.rayvannymusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new int on every call (PendingIntent request codes).
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
