/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info message as a long toast.
 */
package com.alvelor.orgen;

import android.widget.Toast;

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
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
