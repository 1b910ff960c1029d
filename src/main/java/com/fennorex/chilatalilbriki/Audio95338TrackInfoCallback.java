package com.fennorex.chilatalilbriki;

/**
 * Fills the owner's track fields from the lookup result, using blanks when it is null, then shows
 * dialog 2.
 */
final class Audio95338TrackInfoCallback implements TrackInfoCallback {
    final Audio95338 owner;
    final AudioItem item;

    Audio95338TrackInfoCallback(Audio95338 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio95338.access$5000(this.owner);
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackYear = trackInfo.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // The comment field is always cleared, because TrackInfo supplies none.
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio95338.access$4800(this.owner);
        this.owner.trackInfoLoaded = true;
        Audio95338.access$5200(this.owner);
        this.owner.showDialog(2);
    }
}
