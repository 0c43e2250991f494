package com.mivorio.dev137436.app343878;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives notifications and PendingIntents request codes that no other one of this run has.
 */
public final class NotificationIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
