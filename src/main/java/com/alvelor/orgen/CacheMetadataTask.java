package com.alvelor.orgen;

/** Reads the tags of a non-asset track. TODO */
class CacheMetadataTask extends MetadataTask<String, Void> {

    private final Listener listener;

    CacheMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... uris) {
        return null;
    }
}
