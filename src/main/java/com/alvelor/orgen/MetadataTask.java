package com.alvelor.orgen;

import android.os.AsyncTask;

/** Reads a track's metadata in the background. */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }
}
