/*
 * Runnable that closes the downloading dialog and opens the track-info dialog showing only the
 * item's title and description.
 */
package com.fennorex.chilatalilbriki;

final class Audio95338ShowTrackInfo implements Runnable {
    final Audio95338 owner;
    final AudioItem item;

    Audio95338ShowTrackInfo(Audio95338 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(Audio95338.DIALOG_DOWNLOADING);
        this.owner.mInfoLoadTask = null;
        // mGettingTrackInfoItem is cleared before the fields are set here, but after them in the
        // callback.
        this.owner.mGettingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are blanked so that values left over from an earlier
        // lookup are not shown.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The dialog scroll position is reset to the top for the new item.
        this.owner.trackInfoScrollY = 0;
        this.owner.mShowingTrackInfo = true;
        this.owner.showDialog(Audio95338.DIALOG_TRACK_INFO);
    }
}
