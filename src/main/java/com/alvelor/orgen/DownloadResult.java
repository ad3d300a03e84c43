package com.alvelor.orgen;

/** A SHOUTcast server's status, as its 7.html page gives it. */
class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult();

    int currentListeners;
    int serverStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    /** The result for no status at all. */
    static DownloadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
