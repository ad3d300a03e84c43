package com.alvelor.orgen;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;

/**
 * Reads the tags of a non-asset track: from its cached copy where the audio cache keeps one, else
 * from its uri.
 */
class CacheMetadataTask extends MetadataTask<String, String[]> {

    private final Listener listener;

    CacheMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        String uri = uris[0];
        String path = null;
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && map.getItem(uri).downloaded) {
            path = map.getCachedPath(uri);
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path != null && new File(path).exists()) {
                retriever.setDataSource(path);
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An unreadable track gives no tags; the listener is still called.
            e.printStackTrace();
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
