package com.alvelor.orgen;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast instead of track info.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    final Audio580452 owner;

    TrackInfoErrorRunnable(Audio580452 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
