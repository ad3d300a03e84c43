/*
 * A holder that cannot be instantiated, with a listener for download results and pages.
 */
package com.alvelor.orgen;

final class TrackInfoDownloader {

    private TrackInfoDownloader() {
    }

    interface TrackListener {
        void onDownloadResult(DownloadResult result);

        void onHtmlLoaded(String html, int rc);
    }
}
