package com.alvelor.orgen;

import android.os.Environment;

import java.io.File;

/** TODO: the audio cache's entries by uri. */
class AudioCacheMap {

    interface DeleteCallback {
        void onDeleted(String fileName, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheControl.StatusCallback statusListener;
    DeleteCallback deleteListener;

    AudioCacheMap(DeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean isCached(String uri) { return false; }
    boolean hasEntry(String uri) { return false; }
    String getCachedPath(String uri) { return ""; }
    CacheItem getItem(String uri) { return CacheItem.empty(); }
    CacheItem.CacheItemStatus getStatus(String uri) { return CacheItem.CacheItemStatus.NONE; }
    void setStatus(String uri, CacheItem.CacheItemStatus status) { }
    void setKeep(String uri, boolean keep) { }
    void setPath(String uri, String path) { }
    void setProgress(String uri, int progress) { }
    String getCacheDir() { return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath(); }
    String buildPath(String uri) { return ""; }
    void takeOver(AudioCacheMap other) { }
}
