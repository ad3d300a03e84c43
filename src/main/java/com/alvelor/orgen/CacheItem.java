package com.alvelor.orgen;

/** One entry of the audio cache: its file, its download status and whether it is kept. */
class CacheItem {

    enum CacheItemStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /** The file's name in the cache folder; empty while there is none. */
    String fileName = "";
    CacheItemStatus status = CacheItemStatus.NONE;
    /** A finished download is kept. */
    boolean downloaded;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
