package com.britero.ProverbiosArabes;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes for PendingIntents. */
final class RequestCodes {

    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return nextCode.getAndIncrement();
    }
}
