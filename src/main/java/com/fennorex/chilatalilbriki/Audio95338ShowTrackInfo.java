package com.fennorex.chilatalilbriki;

/**
 * Fallback that shows the item's title and description with the other fields blank.
 */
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
        this.owner.removeDialog(3);
        Audio95338.access$5000(this.owner);
        // The access$5200 call comes before the fields are set here, but after them in the
        // callback.
        Audio95338.access$5200(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio95338.access$4800(this.owner);
        this.owner.trackInfoLoaded = true;
        this.owner.showDialog(2);
    }
}
