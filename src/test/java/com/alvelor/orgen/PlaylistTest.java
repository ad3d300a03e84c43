/*
 * Tests the playlist's persistence and controls in two ways: through the real activity, and by
 * driving the playlist manager service directly. Before each test, listen makes a Host so the
 * LocalBroadcastManager belongs to this test. It then records the manager's broadcasts by their
 * short names in seen, and tests compare that list with the sequence they expect. store edits the
 * saved JSON file in place, changing the first title and the timestamp, so a test can tell a list
 * loaded from the file from a freshly expanded one by its first title. handle runs one intent
 * synchronously and checks both the stored status and the broadcasts.
 */
package com.alvelor.orgen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Prefix of the manager's action and broadcast names; its extras use the separate prefix X.
     */
    private static final String P = "com.alvelor.orgen.Audio580452.PlaylistManager.";
    private static final String X = "com.alvelor.orgen.PlaylistManager.extra.";
    private static final String FILE = "Audio580452_playlist.json";
    /**
     * One day in milliseconds, used both as a maximum age and to age the stored file.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts, by their last name part, in the order they were sent. */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        new Host(); // this test's own LocalBroadcastManager, before listening to it
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(P + "broadcast." + name);
        }
        // The default category must be listed: a filter rejects any intent that carries a category
        // the filter does not list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts off P and "broadcast.", so that, for example, P +
                // "broadcast.PLAYLIST_SAVED" is recorded as PLAYLIST_SAVED.
                seen.add(intent.getAction().substring(P.length() + "broadcast.".length()));
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartsLoadTheFreshFileAndExpandAStaleOne() throws Exception {
        Host host = new Host();
        // setup creates, starts and resumes the activity; host.run then lets the manager's started
        // work and its broadcasts finish.
        ActivityController<Audio580452> first = Robolectric.buildActivity(Audio580452.class).setup();
        host.run();
        // On a first start there is no file, so loading fails, the list is built from resources
        // and then it is saved.
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals("Morning Bell", title(first.get(), 0));
        assertEquals(4, list(first.get()).size());

        // store returns the title it replaced, which shows the file holds the expanded list; an
        // age of 0 keeps the file fresh.
        assertEquals("Morning Bell", store("Changed", 0));
        // Stopping saves the list on screen over the changed file.
        first.stop();
        host.run();
        assertEquals("Morning Bell", store("Stored", 0));

        seen.clear();
        // A fresh file is loaded rather than expanded, so the first row shows the title store
        // wrote and the first broadcast is LOADED.
        assertEquals("Stored", title(new Host().launch(), 0));
        assertEquals("PLAYLIST_LOADED", seen.get(0));

        // A day plus 60000 ms makes the file one minute older than a day. The launch treats it as
        // too old and expands the resources again, so the first title is back to Morning Bell.
        store("Stale", DAY + 60000);
        assertEquals("Morning Bell", title(new Host().launch(), 0));
    }

    @Test
    public void shuffleSwitchesIsStoredAndOrdersNext() {
        Audio580452 activity = new Host().launch();
        View button = activity.findViewById(R.id.indicator_shuffle);
        button.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist list = list(activity);
        // With shuffle on, next returns the entries of shuffleOrder in turn: first the value at
        // index 0, then the value at index 1.
        assertEquals(list.shuffleOrder.get(0).intValue(), list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(list.shuffleOrder.get(1).intValue(), list.next(Playlist.AdvanceReason.MANUAL));

        button.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list.shuffleMode);
        // The menu item sets the mode directly. The mode is written to the preferences, so a later
        // launch reads SHUFFLE back.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list(new Host().launch()).shuffleMode);
    }

    @Test
    public void repeatCyclesIsStoredAndRulesNextAtTheEnd() {
        Audio580452 activity = new Host().launch();
        // Each click moves the repeat indicator to the next mode, shown by the toast: single, all,
        // then off.
        for (String toast : asList("Repeating current song", "Repeating all songs", "Repeat is off")) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        Playlist list = list(activity);
        // Current at the last of four rows, a completed track separates the modes: single stays on
        // 3, all wraps to 0, and off returns -1.
        list.setCurrentIndex(3);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        assertEquals(3, list.next(Playlist.AdvanceReason.COMPLETED));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(0, list.next(Playlist.AdvanceReason.COMPLETED));
        list.setCurrentIndex(3);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        assertEquals(-1, list.next(Playlist.AdvanceReason.COMPLETED));
        // A result of -1 means there is no next track, and the current index stays at 3.
        assertEquals(3, list.getCurrentIndex());
    }

    @Test
    public void prevAndNextMoveTheCurrentRowWhileNothingPlays() {
        Host host = new Host();
        Audio580452 activity = host.launch();
        // Each click is followed by run, so the service can handle the intent the click started
        // before the rows are checked.
        activity.findViewById(R.id.next).performClick();
        host.run();
        activity.findViewById(R.id.next).performClick();
        host.run();
        assertTrue(row(activity, 1).isActivated());
        assertFalse(row(activity, 0).isActivated());
        activity.findViewById(R.id.prev).performClick();
        host.run();
        // The moves happen with the service stopped, so they change only the activated row.
        assertTrue(host.service(AudioService.class).isStopped());
        assertTrue(row(activity, 0).isActivated());
        assertFalse(row(activity, 1).isActivated());
    }

    @Test
    public void shareGotoAndRefreshFromTheMenus() {
        Host host = new Host();
        Audio580452 activity = host.launch();
        // The item id picks the row and group 4 is share. Row 2 is a web track, so its text ends
        // with its URI; row 1, picked through the options menu, shares only its title.
        RoboMenuItem share = new RoboMenuItem(2);
        share.setGroupId(4);
        assertTrue(activity.onContextItemSelected(share));
        assertEquals("Listening to Night Drone https://audio.example.org/files/night_drone.mp3", shared(activity));
        list(activity).setCurrentIndex(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Evening Chime", shared(activity));

        // Setting the playlist's current index is not enough for goto, which still reports that
        // there is no current track.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // The refresh item is read back from the options menu because its action view is set while
        // the refresh runs and cleared when it ends.
        Menu menu = shadowOf(activity).getOptionsMenu();
        Playlist before = list(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        // Clearing seen just before run keeps only the refresh's broadcasts: it expands and saves
        // without trying to load first.
        seen.clear();
        host.run();
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // Refreshing replaces the adapter's playlist with another object, so the two are compared
        // by identity.
        assertFalse(before == list(activity));
    }

    @Test
    public void managerLoadsExpandsSavesAndCancels() throws Exception {
        // An empty playlist is made current. EXPAND then builds the list from four resource arrays
        // and, because SAVE_AFTER_EXPANDING is set, writes FILE.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        Audio580452_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = action("EXPAND", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio580452_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio580452_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio580452_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio580452_track_types);
        handle(expand, PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // Row 3 comes from the arrays, and its type marks it as a live stream.
        assertEquals("Example Radio", Audio580452_PlaylistManager.getCurrentPlaylist().getItem(3).title);
        assertTrue(Audio580452_PlaylistManager.getCurrentPlaylist().getItem(3).type.isLiveStream());

        // Clearing the current playlist shows that a FRESH load really read the file: after the
        // load, row 2 is taken from it.
        Audio580452_PlaylistManager.setCurrentPlaylist(null);
        handle(load(FILE, DAY), PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        assertEquals("Night Drone", Audio580452_PlaylistManager.getCurrentPlaylist().getItem(2).title);
        // The file is now two days old, which is older than the one-day maximum age, so the load
        // ends STALE.
        store("Old", 2 * DAY);
        handle(load(FILE, DAY), PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
        // A missing file ends NOT_FOUND, and an empty name ends ERROR_LOADING with an ERROR
        // broadcast. SAVE with no current playlist ends ERROR_SAVING.
        handle(load("none.json", DAY), PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");
        handle(load("", DAY), PlaylistStatus.ERROR_LOADING, "ERROR");
        Audio580452_PlaylistManager.setCurrentPlaylist(null);
        handle(action("SAVE", FILE), PlaylistStatus.ERROR_SAVING, "ERROR");

        // A cancel reaches every later intent of the same instance.
        Intent loadIntent = load(FILE, 0);
        Audio580452_PlaylistManager manager =
                Robolectric.buildService(Audio580452_PlaylistManager.class, loadIntent).create().get();
        // The cancel is given to the same instance through onStartCommand before the load runs.
        // The load then ends CANCELLED_LOADING instead of its usual result.
        manager.onStartCommand(action("CANCEL", null), 0, 1);
        manager.onHandleIntent(loadIntent);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio580452_PlaylistManager.readStatus(app));
    }

    /**
     * Builds an explicit intent to the manager with the named action and the filename extra; the
     * filename may be null, as it is for CANCEL.
     */
    private Intent action(String name, String filename) {
        return new Intent(P + "action." + name, null, app, Audio580452_PlaylistManager.class)
                .putExtra(X + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAge) {
        // Adds the maximum age in milliseconds; the tests pass 0 or DAY.
        return action("LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs the intent on a fresh manager; it ends with that status and those broadcasts. */
    private void handle(Intent intent, PlaylistStatus status, String... broadcasts) throws Exception {
        // seen is cleared first, so only this intent's broadcasts are compared.
        seen.clear();
        Audio580452_PlaylistManager manager =
                Robolectric.buildService(Audio580452_PlaylistManager.class, intent).create().get();
        // onHandleIntent runs on the test thread. Idling the main looper then delivers the local
        // broadcasts that LocalBroadcastManager posts there.
        manager.onHandleIntent(intent);
        manager.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(status, Audio580452_PlaylistManager.readStatus(app));
        assertEquals(asList(broadcasts), seen);
    }

    /** Sets the first stored title and the file's age; returns the title it replaced. */
    private String store(String title, long age) throws Exception {
        // The list lives in the app's private files. Its first item's title is replaced, and the
        // timestamp is set to now minus age.
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        JSONObject item = json.getJSONArray("items").getJSONObject(0);
        String old = item.getString("title");
        item.put("title", title);
        json.put("timestamp", System.currentTimeMillis() - age);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
        return old;
    }

    private String shared(Audio580452 activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private SharedPreferences prefs() {
        // The activity keeps its modes in this preferences file under PLAYLIST_MODE and
        // REPEAT_MODE.
        return app.getSharedPreferences("com.example.orgen.AudioActivity", Context.MODE_PRIVATE);
    }

    private static Playlist list(Audio580452 activity) {
        // This is the playlist the screen shows, read through the adapter.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private static View row(Audio580452 activity, int position) {
        // findViewHolderForAdapterPosition finds only rows that are laid out, so the tests read
        // only rows 0 and 1.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(Audio580452 activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.item_title)).getText().toString();
    }
}
