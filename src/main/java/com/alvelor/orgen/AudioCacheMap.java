package com.alvelor.orgen;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by uri. Stored as JSON in a file among the app's files; the cached
 * audio itself lies in getCacheDir().
 */
class AudioCacheMap {

    interface DeleteCallback {
        void onDeleted(String fileName, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheControl.StatusCallback statusListener;
    DeleteCallback deleteListener;

    /** Concurrent, since savers and the screen's SyncTask read it off the main thread. */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** An entry exists and has a file name. */
    boolean isCached(String uri) {
        return getItem(uri).fileName.length() > 0;
    }

    boolean hasEntry(String uri) {
        return (uri != null) && items.containsKey(uri);
    }

    /** The full path of the uri's file in the cache folder; empty without one. */
    String getCachedPath(String uri) {
        String fileName = getItem(uri).fileName;
        return (fileName.length() > 0) ? new File(getCacheDir(), fileName).getAbsolutePath() : "";
    }

    /** The uri's entry, or CacheItem.empty() when there is none. */
    CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.CacheItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /** Sets the status, adding the entry if needed, and tells statusListener. */
    void setStatus(String uri, CacheItem.CacheItemStatus status) {
        entry(uri).status = status;
        if (statusListener != null) {
            statusListener.setItemStatus(uri, status);
        }
    }

    /** Sets the keep flag (CacheItem.downloaded), adding the entry if needed. */
    void setKeep(String uri, boolean keep) {
        entry(uri).downloaded = keep;
    }

    /** Records a path in the cache folder: the entry keeps its file name. */
    void setPath(String uri, String path) {
        entry(uri).fileName = new File(path).getName();
    }

    void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    /** The cache folder, in external storage. */
    String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache folder for the uri: the hex MD5 of the uri, so each uri has its own
     * file, followed by the extension of the uri's last path segment, if any.
     */
    String buildPath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? segment.substring(dot) : "";
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(getCacheDir(), name + extension).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Brings the other map's entries into this one. The other map holds the state in use, so each
     * of its entries replaces this map's entry for the same uri; entries only this map has stay.
     */
    void takeOver(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** Writes the entries as JSON to a file among the app's files. */
    void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress));
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map written by write, without listeners. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.fileName = entry.getString("fileName");
            item.status = CacheItem.CacheItemStatus.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }

    /** The uri's entry, added when missing. */
    private CacheItem entry(String uri) {
        return items.computeIfAbsent(uri, key -> new CacheItem());
    }
}
