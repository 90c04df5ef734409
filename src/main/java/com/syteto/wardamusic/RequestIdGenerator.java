package com.syteto.wardamusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each PendingIntent its own request code, so one never replaces another.
 */
public final class RequestIdGenerator {
    /**
     * Starts from the clock's low 16 bits (0 to 65535). next() returns one more each time, e.g.
     * 1235 after 1234.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff));

    private RequestIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
