/*
 * Receives file metadata for one item and fills the owner's track-info fields before showing the
 * track-info dialog; an error falls back to Audio95338ShowTrackInfo.
 */
package com.fennorex.chilatalilbriki;

final class Audio95338TrackInfoCallback implements FileTrackInfoTask.ResponseListener {
    final Audio95338 owner;
    final AudioItem item;

    Audio95338TrackInfoCallback(Audio95338 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onGotMetadata(final Metadata trackInfo)
    {
        this.owner.removeDialog(Audio95338.DIALOG_DOWNLOADING);
        this.owner.mInfoLoadTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // Null metadata is handled like a file without tags: the three fields are set to empty
        // strings instead of null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast section is always cleared, because Metadata supplies none.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position is reset so that the dialog opens at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.mShowingTrackInfo = true;
        this.owner.mGettingTrackInfoItem = null;
        this.owner.showDialog(Audio95338.DIALOG_TRACK_INFO);
    }

    @Override
    public final void onGotMetadataError()
    {
        // A failure still shows dialog 2, with only the title and description.
        new Audio95338ShowTrackInfo(this.owner, this.item).run();
    }
}
