package com.alvelor.orgen;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset track. TODO */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, Void> {

    private final Listener listener;

    AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        return null;
    }
}
