/*
 * Operations on the audio cache, each keyed by a source uri, and a callback through which status
 * changes are reported.
 */
package com.alvelor.orgen;

/** What a client may ask of the audio cache. */
interface AudioCacheControl {

    interface StatusCallback {
        /**
         * AudioCacheMap.setStatus calls this with the entry's uri after storing the new status.
         */
        void setItemStatus(String fileName, CacheItem.CacheItemStatus status);
    }

    void setKeepFlag(String fromUri, boolean keep);

    void setProgress(String fromUri, int progress);

    boolean hasEntry(String fromUri);

    boolean isCached(String fromUri);

    String getCachedPath(String fromUri);

    void setItemStatus(String fromUri, CacheItem.CacheItemStatus status);

    CacheItem getCacheItem(String fromUri);
}
