/*
 * Hands out process-wide unique ints, and the AtomicInteger lets any thread call next without two
 * callers getting the same code. The counter starts at 0, so the first call returns 1 and the
 * second 2.
 */
package com.lanlevan.podcast;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. getService and its kin hand back an existing PendingIntent for
 * the same code and an equal intent (extras are not compared), so each one gets a code of its own.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code no earlier call in this process returned. */
    static int next() {
        return lastCode.incrementAndGet();
    }
}
