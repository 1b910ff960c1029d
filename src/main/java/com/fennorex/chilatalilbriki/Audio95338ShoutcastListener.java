/*
 * Receives the outcome of a remote track-info lookup for one item and passes it to the owning
 * Audio95338 activity.
 */
package com.fennorex.chilatalilbriki;

final class Audio95338ShoutcastListener implements RemoteTrackInfoTask.Listener {
    final Audio95338 owner;
    final AudioItem item;

    Audio95338ShoutcastListener(Audio95338 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final ShoutcastMetadata metadata)
    {
        // Metadata goes straight to the owner's showTrackInfo along with the item it was requested
        // for.
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String message, final int code)
    {
        // Only codes -3 and -1 record the message; every code then shows the empty dialog.
        switch (code) {
            case -3:
            case -1:
                this.owner.mLastBad7Html = message;
                break;
        }
        // Posted with runOnUiThread so that the dialog changes run on the activity's UI thread.
        this.owner.runOnUiThread(new Audio95338ShowTrackInfo(this.owner, this.item));
    }
}
