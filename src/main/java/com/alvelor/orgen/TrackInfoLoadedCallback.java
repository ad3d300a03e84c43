/*
 * Fills the owner's track info once a download finishes, then shows dialog 2 after removing dialog
 * 3. Title and description come from the item, while artist, album and year come from trackInfo.
 */
package com.alvelor.orgen;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio580452 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio580452 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings, so the dialog shows
        // blanks rather than earlier values.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
