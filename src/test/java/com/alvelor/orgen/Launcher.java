/*
 * Starts the app with a Host and prints a plain-text picture of the screen: the action bar title,
 * every playlist row with a marker on the current one, the track title with its two time fields,
 * and the controls with the shuffle and repeat modes. It asserts nothing, and it reads the screen
 * only after Host has run all the work the launch started.
 */
package com.alvelor.orgen;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what the screen shows. Not part of
 * the test run: `mvn -q test -Dtest=Launcher`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        Audio580452 activity = new Host().launch();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        // The rows come from the adapter's playlist data, not from its views, so rows the
        // RecyclerView has not laid out are printed too.
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        for (int i = 0; i < playlist.size(); i++) {
            System.out.println((playlist.isCurrent(i) ? "> " : "  ") + (i + 1) + ". " + playlist.getItem(i).title
                    + " - " + playlist.getItem(i).description);
        }
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
        // A visible play button is printed as [play]; any other state is printed as [pause].
        System.out.println("Controls: " + (activity.findViewById(R.id.play).isShown() ? "[play]" : "[pause]")
                + " [prev] [next] [stop] [shuffle: " + playlist.shuffleMode + "] [repeat: " + playlist.repeatMode + "]");
    }
}
