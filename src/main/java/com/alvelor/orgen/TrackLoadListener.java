/*
 * Forwards a finished track info download to showTrackInfo together with its item, and stores the
 * loaded HTML in owner.lastHtml only for return codes -3 and -1.
 */
package com.alvelor.orgen;

/**
 * Listener for a track info download
 */
final class TrackLoadListener implements TrackInfoDownloader.TrackListener {

    final AudioItem item;
    final Audio580452 owner;

    TrackLoadListener(Audio580452 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadResult(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onHtmlLoaded(String html, int rc) {
        if (rc == -3 || rc == -1) {
            owner.lastHtml = html;
        }
    }

}
