package com.alvelor.orgen;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the playlist through a MediaPlayer: asset tracks from the app's assets, web files from the
 * audio cache or their uri, live streams from their uri. The state, the now-playing text, seeks,
 * track changes and errors are sent as local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String TAG = "AudioService";
    private static final String ACTION_PREFIX = "com.example.orgen.audio.action.";
    private static final String BROADCAST_PREFIX = "com.example.orgen.broadcast.";
    private static final String EXTRA_PREFIX = "com.example.orgen.extra.";
    /** How often a track that fails is tried again before ERROR is sent. */
    private static final int MAX_RETRIES = 3;

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    /** The retries made for the current track; the activity resets it before each command. */
    public int retryCount;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /** A play waiting for the playlist with autoPlayPlaylistId to be loaded. */
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    private int autoPlayIndex = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    /**
     * Called by the playlist manager on its worker thread with a list it loaded. The running
     * service plays the track that waits for that list.
     */
    static void playlistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistLoaded(playlist);
                }
            });
        }
    }

    /**
     * Told of the source list of an expansion. The expanded list reaches the service from the
     * screen, so a held list of that id is only noted.
     */
    static void playlistExpanded(Playlist playlist) {
        AudioService service = instance;
        if (service != null && playlist.isSameAs(service.playlist)) {
            Log.d(TAG, "Playlist " + playlist.id + " is being expanded");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                moveTo(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            int index = playlist != null ? playlist.next(Playlist.AdvanceReason.MANUAL) : -1;
            if (index != -1) {
                moveTo(index);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track of TRACK_INDEX, or resumes it when it is paused. A PLAYLIST_ID the service
     * does not hold sends PLAYLIST_LOAD_INTENT and leaves the play waiting for that list.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            autoPlay = true;
            autoPlayPlaylistId = playlistId;
            autoPlayIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        index = trackIndex(index);
        if (state == PlaybackState.Paused && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            play(index);
        }
    }

    /**
     * Plays the track the list moved to; while stopped it only becomes current, and STATE_CHANGED
     * lets the screen redraw its rows.
     */
    private void moveTo(int index) {
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else {
            play(index);
        }
    }

    /** A valid index as it is, else the playlist's current index, else the first track. */
    private int trackIndex(int index) {
        if (playlist.isValidIndex(index)) {
            return index;
        }
        return playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
    }

    /** Plays the track the waiting play asked for once its playlist is loaded. */
    private void onPlaylistLoaded(Playlist loaded) {
        if (autoPlay && autoPlayPlaylistId.equals(loaded.id)) {
            autoPlay = false;
            playlist = loaded;
            int index = trackIndex(autoPlayIndex);
            if (playlist.isValidIndex(index)) {
                play(index);
            }
        }
    }

    /** Prepares the playlist's track at that index; onPrepared starts it. */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        }
        player.reset();
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                String path = playlist.folder.isEmpty()
                        ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                String path = item.type.isLiveStream() ? null : AudioCacheService.getDownloadedPath(item.uri);
                if (path == null) {
                    path = item.uri;
                    streaming = true;
                }
                player.setDataSource(path);
            }
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            retryOrFail();
        }
    }

    /** Tries the current track again while retries are left; then stops and sends ERROR. */
    private void retryOrFail() {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            play(playlist.getCurrentIndex());
        } else {
            String title = getNowPlayingText();
            stop();
            broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                    getString(R.string.error_playing_track, title)));
        }
    }

    /** Stops playback; the player is kept for the next track. */
    private void stop() {
        if (player != null) {
            player.reset();
        }
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
    }

    /** Sets the state, which the held playlist follows, and sends STATE_CHANGED. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    /** Sends a local broadcast in the DEFAULT category. */
    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist moves on with its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
        retryOrFail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    void setAutoPlay(boolean autoPlay) { this.autoPlay = autoPlay; }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    PlaybackState getState() { return state; }
    boolean isPlaying() { return state == PlaybackState.Playing; }
    boolean isPaused() { return state == PlaybackState.Paused; }
    boolean isStopped() { return state == PlaybackState.Stopped; }
    /** Prepared: playing or paused, so position and duration are known. */
    boolean isPrepared() { return state == PlaybackState.Playing || state == PlaybackState.Paused; }
    /** True while the source is a network uri. */
    boolean isStreaming() { return streaming; }
    AudioItem getCurrentItem() { return currentItem; }
    /** The position in ms, or -1 when not prepared. */
    int getCurrentPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }
    /** The duration in ms, or -1 when not prepared. */
    int getDuration() { return isPrepared() ? player.getDuration() : -1; }

    /** Seeks the prepared track; POSITION_CHANGED follows when the seek completes. */
    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    /** The current track's title; empty when there is none. */
    String getNowPlayingText() { return currentItem != null ? currentItem.title : ""; }
    String getPlayAction() { return ACTION_PREFIX + "PLAY"; }
    String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }
    String getStopAction() { return ACTION_PREFIX + "STOP"; }
    String getPreviousAction() { return ACTION_PREFIX + "PREVIOUS"; }
    String getNextAction() { return ACTION_PREFIX + "NEXT"; }
}
