package com.alvelor.orgen;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads a track's metadata in the background. */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    /** Points a retriever at a track. */
    interface Source {
        void setDataSource(MediaMetadataRetriever retriever);
    }

    /**
     * The title, album, artist and year of the track the source points at; all null when it cannot
     * be read, so the listener is still called.
     */
    static String[] readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setDataSource(retriever);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new String[4];
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
