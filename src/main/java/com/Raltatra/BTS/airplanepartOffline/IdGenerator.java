package com.Raltatra.BTS.airplanepartOffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so each PendingIntent gets its own.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * A fresh id on every call, from any thread.
     */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
