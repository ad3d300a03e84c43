package com.alvelor.orgen;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /** A new id on each call. */
    static int next() {
        return lastId.incrementAndGet();
    }
}
