package com.alvelor.orgen;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** TODO: plays the playlist through a MediaPlayer. */
public class AudioService extends Service {

    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    public int retryCount;
    private Playlist playlist;

    static void playlistLoaded(Playlist playlist) { }
    static void playlistExpanded(Playlist playlist) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    Playlist getPlaylist() { return playlist; }
    void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    void setAutoPlay(boolean autoPlay) { }
    Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    void setRepeatMode(Playlist.RepeatMode mode) { }
    Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    PlaybackState getState() { return PlaybackState.Stopped; }
    boolean isPlaying() { return false; }
    boolean isPaused() { return false; }
    boolean isStopped() { return true; }
    boolean isPrepared() { return false; }
    boolean isStreaming() { return false; }
    AudioItem getCurrentItem() { return null; }
    int getCurrentPosition() { return -1; }
    int getDuration() { return -1; }
    void seekTo(int position) { }
    String getNowPlayingText() { return ""; }
    String getPlayAction() { return "com.example.orgen.audio.action.PLAY"; }
    String getPauseAction() { return "com.example.orgen.audio.action.PAUSE"; }
    String getStopAction() { return "com.example.orgen.audio.action.STOP"; }
    String getPreviousAction() { return "com.example.orgen.audio.action.PREVIOUS"; }
    String getNextAction() { return "com.example.orgen.audio.action.NEXT"; }
}
