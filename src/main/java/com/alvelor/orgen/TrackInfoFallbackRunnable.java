/*
 * Shows the track info dialog from the item alone. It removes dialog 3, clears and prepares the
 * owner's track info, takes title and description from the item, and blanks artist, album, year
 * and shoutcast. It then applies the values and shows dialog 2.
 */
package com.alvelor.orgen;

final class TrackInfoFallbackRunnable
    implements Runnable
{

    final Audio580452 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio580452 audioMain, AudioItem item)
    {
        owner = audioMain;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
