/*
 * Receives a TrackInfo holding a track's artist, album and year.
 */
package com.alvelor.orgen;

interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
