package com.alvelor.orgen;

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
        String cachedPath = AudioCacheService.getDownloadedPath(uri);
        return readTags(retriever -> {
            if (cachedPath != null) {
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
