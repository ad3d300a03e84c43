/*
 * Checks in Robolectric what the playlist screen shows straight after launch, before any track is
 * chosen.
 */
package com.alvelor.orgen;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio580452Test {

    @Test
    public void opensWithThePlaylistRowsAndControls() {
        Audio580452 activity = new Host().launch();

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        // getChildAt counts the rows that are laid out, so index 0 is position 0 only while the
        // list starts at the top.
        assertEquals("Morning Bell", ((TextView) recycler.getChildAt(0).findViewById(R.id.item_title)).getText());
        assertEquals("Audio Player", activity.getActionBar().getTitle());
        // With no track picked the track line reads No track, and only play is offered, with pause
        // taking no space in the layout.
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }
}
