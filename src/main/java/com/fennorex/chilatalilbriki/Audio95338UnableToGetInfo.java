/*
 * Runnable that closes the downloading dialog and shows a long toast saying the track info could
 * not be fetched.
 */
package com.fennorex.chilatalilbriki;

import android.widget.Toast;

final class Audio95338UnableToGetInfo implements Runnable {
    final Audio95338 owner;

    Audio95338UnableToGetInfo(Audio95338 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(Audio95338.DIALOG_DOWNLOADING);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
