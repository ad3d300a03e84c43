/*
 * Reads an asset track's tags in the background, then passes the first four tags to the listener
 * when the task finishes.
 */
package com.alvelor.orgen;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset track from its descriptor. */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {

    private final Listener listener;

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor descriptor = descriptors[0];
        // Only the first descriptor is used; its start offset and length select the track's slice
        // of the asset file.
        return readTags(retriever -> retriever.setDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength()));
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
