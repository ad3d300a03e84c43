package com.alvelor.orgen;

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
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        String cachedPath = (map != null && map.getItem(uri).downloaded) ? map.getCachedPath(uri) : "";
        return readTags(retriever -> {
            if (new File(cachedPath).exists()) {
                retriever.setDataSource(cachedPath);
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
