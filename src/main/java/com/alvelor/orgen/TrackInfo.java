package com.alvelor.orgen;

/** A track's tags. */
class TrackInfo {
    String artist;
    String album;
    String year;
}
