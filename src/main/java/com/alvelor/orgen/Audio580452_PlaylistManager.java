/*
 * Runs playlist work on the IntentService worker thread. A LOAD intent reads a playlist file
 * through a PlaylistLoader and checks its age. EXPAND builds a new playlist from the current one
 * plus four string-array resources and can then save it. SAVE writes the current playlist to a
 * private file. The static currentPlaylist passes playlists between these steps: a successful load
 * or expansion replaces it, and EXPAND and SAVE read it. Each step records a PlaylistStatus in the
 * volatile field and in shared preferences, which readStatus and the is... helpers read back, and
 * reports its outcome as a local broadcast, while CANCEL is handled in onStartCommand before it is
 * queued.
 */
package com.alvelor.orgen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 * <p>
 * Results and errors are sent as local broadcasts. The current status is also stored in the shared preferences,
 * so that clients can query it through the static methods.
 * </p>
 */
public class Audio580452_PlaylistManager extends IntentService {

    /**
     * Being static, this outlives any single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; it is the only playlist EXPAND and SAVE work on.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread; its name
     * is sent in the error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
     * checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the latest load or save so that onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Holds the builder of the latest expansion so that a CANCEL or onDestroy can call cancel on
     * it while it runs.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Assigned in onCreate; every result and error goes out through it, so broadcasts reach only
     * receivers registered in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    public Audio580452_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio580452_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service that carries the playlist id as the file
     * name.
     */
    static Intent createLoadIntent(Context context, String playlistId) {
        // Extra keys use the "com.alvelor.orgen.PlaylistManager." prefix, unlike actions and
        // broadcasts. getPrefix matches only actions and broadcasts.
        Intent intent = new Intent("com.alvelor.orgen.Audio580452.PlaylistManager.action.LOAD", null, context,
                Audio580452_PlaylistManager.class);
        intent.putExtra("com.alvelor.orgen.PlaylistManager.extra.FILENAME", playlistId);
        // A max age of 0 turns off the age check in loadPlaylist.
        intent.putExtra("com.alvelor.orgen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Loads a {@link Playlist} with given name from disk
     *
     * @param filename      the filename to load
     * @param maxAgeMillis  max age, in milliseconds; not checked if it is not positive
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // load the playlist if it exists and isn't too old
        try {
            // Stored in the field before loading starts, so that a CANCEL arriving on the main
            // thread can reach this loader while load runs.
            loader = new Playlist.PlaylistLoader();
            long now = System.currentTimeMillis();
            // load playlist from disk
            if (loader != null) {
                loader.load(this, filename);
                // A cancelled or FAILED load leaves playlist null without calling setStatus, so
                // the status stays LOADING as set in onHandleIntent.
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    // Example: with maxAgeMillis of one day (86,400,000 ms), a timestamp 25 hours
                    // old gives 90,000,000 ms and the playlist is dropped as STALE; a negative
                    // age, meaning a timestamp after now, also counts as stale.
                    final long lastAccessed = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (lastAccessed < 0 || lastAccessed > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before onHandleIntent sets
                        // currentPlaylist and broadcasts it.
                        AudioService.playlistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // is reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }
        return playlist;
    }

    /**
     * Reads the status the worker last committed and needs no running service; it returns UNKNOWN
     * when none has been stored, and valueOf throws IllegalArgumentException if the stored name is
     * not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = context.getSharedPreferences("com.alvelor.orgen.Audio580452.PlaylistManager",
                Context.MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the common start of the action and broadcast names used here, for callers that build
     * or filter them.
     */
    public static String getPrefix() {
        return "com.alvelor.orgen.Audio580452.PlaylistManager.";
    }

    /**
     * Sets the current playlist
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that later EXPAND and SAVE intents work on.
        currentPlaylist = playlist;
    }

    /**
     * Saves playlist under given filename.
     *
     * @param playlist the playlist to save
     * @param filename the file to save the playlist under
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // An invalid request still ends with ERROR_SAVING and an error broadcast; the filename
        // extra is left out when filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set here again because this method is also called right after an
            // expansion, when the status is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    DataOutputStream dos = null;
                    try {
                        loader.state = Playlist.PlaylistLoader.LoadState.SAVING;
                        // MODE_PRIVATE writes into the app's private files directory and replaces
                        // any existing file of that name.
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        loader.write(dos);
                        loader.state = Playlist.PlaylistLoader.LoadState.SAVED;
                    } catch (IOException e) {
                        // Rethrown so that, after the finally block closes the stream, the outer
                        // catch sets ERROR_SAVING and broadcasts the error.
                        loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
                        throw e;
                    } finally {
                        if (dos != null) {
                            // Flush and close run even after a failed write, and close runs even
                            // if flush throws; an IOException from either reaches the outer catch.
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    // SAVED and PLAYLIST_SAVED follow only after write, flush and close have all
                    // finished without an exception.
                    setStatus(PlaylistStatus.SAVED);
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.alvelor.orgen.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(saveIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the status and saves it to the preferences
     *
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcasts built afterwards carry the new name; commit
        // writes synchronously, so readStatus on another thread sees the change once this returns.
        this.status = status;
        SharedPreferences playlistsPref = getSharedPreferences("com.alvelor.orgen.Audio580452.PlaylistManager",
                Context.MODE_PRIVATE);
        if (playlistsPref != null) {
            SharedPreferences.Editor editor = playlistsPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before it to report the right
     * cause; filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.alvelor.orgen.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.alvelor.orgen.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.alvelor.orgen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
    /**
     * Returns null until a load or expansion succeeds or setCurrentPlaylist sets a value.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other status checks, this reads the persisted status rather than the field, so it
     * works even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio580452_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio580452_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent, which sends every broadcast, runs only after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel an unfinished load unless saving, and an unfinished expansion
        if (status != PlaylistStatus.SAVING) {
            // This applies only when the service status is not SAVING: a loader still LOADING or
            // SAVING is then marked CANCELLED.
            if (loader != null && (loader.state == Playlist.PlaylistLoader.LoadState.LOADING
                    || loader.state == Playlist.PlaylistLoader.LoadState.SAVING)) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // A PENDING or EXPANDING expansion is cancelled whatever the service status is.
        if (expander != null && (expander.state == Playlist.PlaylistBuilder.ExpandState.PENDING
                || expander.state == Playlist.PlaylistBuilder.ExpandState.EXPANDING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if ("com.alvelor.orgen.Audio580452.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before loading, so it remains the status if the loader fails or is
                // cancelled without throwing.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.alvelor.orgen.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.alvelor.orgen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    // load the playlist and check whether it is too old
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // A load finished after CANCEL is discarded and reported as CANCELLED_LOADING
                    // instead of as a result.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // broadcast the result
                        if (playlist != null) {
                            // success, broadcast the result
                            Intent loadIntent = new Intent();
                            loadIntent.setAction("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a stale or failed load
                            // keeps the previous playlist for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            loadIntent.putExtra("com.alvelor.orgen.PlaylistManager.extra.FILENAME", playlistFilename);
                            loadIntent.putExtra("com.alvelor.orgen.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent here is what loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader ended FAILED.
                            notLoadedIntent.putExtra("com.alvelor.orgen.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.alvelor.orgen.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                }
            } else if ("com.alvelor.orgen.Audio580452.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the whole expansion works on one object even if currentPlaylist is
                // replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                Playlist result = null;
                if (playlist != null) {
                    // Kept for the error broadcasts, so they name the playlist that was being
                    // expanded.
                    String progressPlaylistId = playlist.id;

                    // Each of the four ids must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for one that does not, including the
                    // default 0.
                    int fileRefId = intent.getIntExtra("com.alvelor.orgen.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleRefId = intent.getIntExtra("com.alvelor.orgen.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descRefId = intent.getIntExtra("com.alvelor.orgen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeRefId = intent.getIntExtra("com.alvelor.orgen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // A missing filename is null, not empty, so it does not clear
                    // saveAfterExpanding; savePlaylist then reports ERROR_SAVING.
                    String filenameToSave = intent.getStringExtra("com.alvelor.orgen.PlaylistManager.extra.FILENAME");
                    // do not save if the filename is empty
                    final boolean saveAfterExpanding =
                            !"".equals(filenameToSave)
                                    && intent.getBooleanExtra("com.alvelor.orgen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


                    // A CANCEL that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        // set up helper classes as needed
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder starts from the playlist's id and name, and the four
                            // fields below carry the rest of its data into the result.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(fileRefId);
                                String[] titles = res.getStringArray(titleRefId);
                                String[] descriptions = res.getStringArray(descRefId);
                                String[] types = res.getStringArray(typeRefId);

                                expander.metadata = playlist.metadata;
                                expander.options = playlist.options;
                                expander.extras = playlist.extras;
                                expander.attributes = playlist.attributes;

                                // result stays null when resources are unavailable or no playlist
                                // is built, which ends in ERROR_EXPANDING below.
                                result = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Cancellation takes precedence: a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, progressPlaylistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the source playlist before currentPlaylist
                        // switches to the expanded result.
                        AudioService.playlistExpanded(playlist);
                        // broadcast the result
                        Intent expandIntent = new Intent();
                        expandIntent.setAction("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        expandIntent.putExtra("com.alvelor.orgen.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcaster.sendBroadcast(expandIntent);
                        // Saving runs after the EXPANDED broadcast, so listeners see the expansion
                        // first and then PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filenameToSave);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, progressPlaylistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.alvelor.orgen.Audio580452.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets the status again itself: SAVING, or ERROR_SAVING when there is
                // no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);

                String saveFilename = intent.getStringExtra("com.alvelor.orgen.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, saveFilename);
            } else if ("com.alvelor.orgen.Audio580452.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued for the worker,
        // so CANCEL takes effect while onHandleIntent is still busy.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.alvelor.orgen.Audio580452.PlaylistManager.action.CANCEL".equals(action)) {
                // Both the running loader and the running expander are flagged, so that work in
                // progress and the checks in onHandleIntent see the cancel.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // When the service is destroyed, onDestroy cancels any load or expansion still
                // marked as running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
