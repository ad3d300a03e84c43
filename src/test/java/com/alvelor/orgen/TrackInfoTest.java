/*
 * Tests the track info dialog that group 6 of a row's context menu opens. It covers tags read by
 * the shadow metadata retriever from an asset, a web URI or a cached copy; a live stream's status
 * fetched from a local HTTP server; and how the dialog holds up through cancelling and rotation.
 * JUnit makes a new instance for each test, so each test gets its own Host and launched activity
 * from the fields. Host runs background tasks in place, so info returns the finished dialog unless
 * a test swaps the executor.
 */
package com.alvelor.orgen;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Host host = new Host();
    private final Audio580452 activity = host.launch();

    /** Picks "Track info" on a row and runs what that starts; gives the latest dialog. */
    private Dialog info(int position) {
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null, so assertNull means that section was hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private AudioItem item(int index) {
        // Items are read through the audio service's playlist, and changes the tests make to them
        // are seen when the dialog is built.
        return host.service(AudioService.class).getPlaylist().getItem(index);
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesEmptySections() throws Exception {
        // The asset is read through its file descriptor. The transform turns a descriptor and its
        // start offset into a key, so metadata registered under "asset@" plus the asset's offset
        // matches what the task reads.
        long offset = activity.getAssets().openFd("morning_bell.mp3").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource source = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Morning Bell");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Orgen Sound Lab");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Bells and Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");

        Dialog dialog = info(0);

        assertEquals("Morning Bell", text(dialog, R.id.title_text));
        assertEquals("Orgen Sound Lab", text(dialog, R.id.artist_text));
        assertEquals("Bells and Chimes", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // The description comes from the playlist item, not from the tags.
        assertEquals("A bright bell to start the day.", text(dialog, R.id.description_text));
        // An asset has no server status, so that text and its heading are hidden.
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void webTrackReadsItsTagsFromTheUri() {
        String uri = "https://audio.example.org/files/night_drone.mp3";
        // Tags are registered under the URI string, which is the source read for a web track that
        // has no cached copy.
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "Night Drone (live take)");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Orgen Sound Lab");

        Dialog dialog = info(2);

        assertEquals("Night Drone (live take)", text(dialog, R.id.title_text));
        assertEquals("Orgen Sound Lab", text(dialog, R.id.artist_text));
        // No album is registered, so the album line is hidden.
        assertNull(text(dialog, R.id.album_text));
    }

    @Test
    public void webTrackReadsItsTagsFromItsDownloadedCopy() throws Exception {
        String uri = item(2).uri;
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, map.buildPath(uri));
        map.setKeep(uri, true);
        new File(map.getCacheDir()).mkdirs();
        new File(map.getCachedPath(uri)).createNewFile();
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        // Tags are registered under the cached file's path, and the dialog shows them in place of
        // the URI's.
        ShadowMediaMetadataRetriever.addMetadata(map.getCachedPath(uri), METADATA_KEY_TITLE, "Downloaded Drone");

        assertEquals("Downloaded Drone", text(info(2), R.id.title_text));
    }

    @Test
    public void unreadableTagsStillOpenTheDialogWithTheItemsTitle() {
        // The retriever throws for the URI, so the dialog falls back to the item's own title and
        // hides the artist.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("https://audio.example.org/files/night_drone.mp3"),
                new IllegalArgumentException("no such file"));

        Dialog dialog = info(2);

        assertEquals("Night Drone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The fields after the first six are joined back as the song, comma included: 12
            // listeners, status 1 shown as online, 40 peak, 100 max, 9 unique and 128 kbps,
            // followed by "Artist - Song, Part 2".
            byte[] body = "<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URI is only the server's address; the page path /7.html is added when the status is
        // fetched.
        item(3).uri = "http://127.0.0.1:" + server.getAddress().getPort();

        Dialog dialog = info(3);
        // The server can stop right after info, because run has already finished the fetch.
        server.stop(0);

        assertEquals("Example Radio\n\nArtist - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Status: online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void unreachableStreamServerStillShowsTheItem() throws Exception {
        // Binding to port 0 and closing at once leaves a port where nothing listens, so the status
        // fetch fails.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        item(3).uri = "http://127.0.0.1:" + closed.getLocalPort();

        Dialog dialog = info(3);

        assertEquals("Example Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The item's description still shows even though the status fetch failed.
        assertEquals("A live SHOUTcast radio stream.", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingStopsTheTaskAndTheInfoSurvivesRotation() {
        List<Runnable> background = new ArrayList<>();
        // Tasks are collected instead of run, so the progress dialog is still the latest one when
        // it is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Dialog progress = info(0);
        MetadataTask task = activity.pendingTask;
        progress.cancel();
        host.run();
        // The cancelled task runs only after the cancel, and no info dialog replaces the progress
        // dialog.
        background.forEach(Runnable::run);
        host.run();

        assertTrue(task.isCancelled());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A long description gives the scroll view room to scroll down 300 pixels.
        String description = "A soft chime for the evening.\n".repeat(100);
        item(1).description = description;
        Dialog dialog = info(1);
        ((ScrollView) dialog.findViewById(R.id.scrollview)).scrollTo(0, 300);
        Bundle state = new Bundle();
        // The saved state carries the shown info and its scroll position; the rotated activity is
        // built from the same intent and this state.
        activity.onSaveInstanceState(state);
        Audio580452 rotated = Robolectric.buildActivity(Audio580452.class, activity.getIntent())
                .setup(state).get();
        host.run();
        // The framework shows again a managed dialog that was up; Robolectric's showDialog keeps
        // its dialogs apart from the saved state, so the test does that part.
        rotated.showDialog(2);
        host.run();

        Dialog restored = ShadowDialog.getLatestDialog();
        // The restored dialog is a new instance with the same title, description and scroll
        // position.
        assertNotSame(dialog, restored);
        assertTrue(restored.isShowing());
        assertEquals("Evening Chime", text(restored, R.id.title_text));
        assertEquals(description, text(restored, R.id.description_text));
        assertEquals(300, restored.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void assetInfoStillLoadingSurvivesRotationBeforeThePlaylistLoads() {
        // This executor drops tasks, so the info for row 0 is still loading when the state is
        // saved.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        info(0);
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        // With tasks running again, the rotated activity's playlist load and the restored info can
        // finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Audio580452 rotated = Robolectric.buildActivity(Audio580452.class, activity.getIntent())
                .setup(state).get();
        // As above, the test shows the managed dialog again; the playlist is still loading.
        rotated.showDialog(3);
        host.run();

        // After the restore, the dialog shows the asset's title even though the playlist was still
        // loading when it was rebuilt.
        assertEquals("Morning Bell", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
