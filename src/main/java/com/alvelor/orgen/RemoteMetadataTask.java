package com.alvelor.orgen;

/** Fetches a live stream's status. TODO */
class RemoteMetadataTask extends MetadataTask<String, DownloadResult> {

    interface Listener {
        void onMetadataLoaded(DownloadResult result);
    }

    private final Listener listener;

    RemoteMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        return DownloadResult.empty();
    }
}
