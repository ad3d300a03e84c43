package com.alvelor.orgen;

final class CacheSettings {

    private CacheSettings() {
    }

    /** The audio cache is on. */
    static boolean isEnabled() {
        return true;
    }
}
