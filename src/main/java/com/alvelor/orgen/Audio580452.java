/*
 * Presents a playlist of audio tracks, drives a bound playback service and a bound cache service,
 * and offers per-track actions such as a track info dialog, setting a track as ringtone,
 * notification or alarm sound, sharing and downloading. onCreate either builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it, and the result comes
 * back as a local broadcast. onStart binds both services and registers three local receivers;
 * onStop saves the playlist, cancels the cache sync task, unbinds and unregisters, so each
 * start/stop pair is balanced. The service connection reconciles the activity's playlist with the
 * service's and runs any pending autoplay. Shared fields carry state across these steps: playlist,
 * audioService, audioCacheService, pendingItem and pendingTask for the info dialog, and
 * pendingRequestCode and pendingTrackIndex for the permission flow.
 */
package com.alvelor.orgen;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio580452 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.ContextMenuListener {
  /**
   * Fetched in onCreate; all three receivers are registered through it in onStart and removed
   * through it in onStop, so they only see broadcasts sent inside this app process.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Flipped on each blinker tick; false means the next tick hides the current time view and true
   * means it shows it again.
   */
  private boolean blinkOn = false;
  /**
   * Created while the activity is being constructed on the main thread, so runnables posted here
   * run on the main thread; metadata callbacks use it to touch views.
   */
  private final Handler handler = new Handler();
  /**
   * Screen rotation read from the default display in onCreate; stays -1 if no display is returned.
   */
  private int displayRotation = -1;
  /**
   * Text last given to setTrackTitle, kept even when the title view is missing so it can be saved
   * in the bundle and compared with the no_track placeholder.
   */
  private String statusText;

  /**
   * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
   * reads its scroll view to keep the position across recreation.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog; reset to 0 for each fresh result and reapplied after layout
   * when the description section is shown.
   */
  int trackInfoScrollY;
  /**
   * The info dialog content; showTrackInfo or TrackInfoLoadedCallback fill these, onPrepareDialog
   * shows each non-empty one, and they are saved and restored by bundle key.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; set before showDialog(3), cleared when a task finishes, is
   * cancelled or fails, and saved so a recreated activity refetches it.
   */
  AudioItem pendingItem;
  /**
   * Running metadata task for the progress dialog; cancelled when that dialog is cancelled and in
   * onDestroy.
   */
  MetadataTask pendingTask;
  /**
   * hasNewHtml treats a live stream uri equal to this value as already seen and skips the remote
   * fetch; read from and written to the saved bundle.
   */
  volatile String lastHtml;

  /**
   * True when the playlist is loaded, expanded and saved through the playlist manager service
   * instead of being built from resource arrays; gates the save in onStop, the reload in onRestart
   * and the refresh menu item.
   */
  private boolean playlistExpandable;
  /**
   * Request to play track 0 once both playlist and service exist; cleared after the first attempt.
   */
  private boolean autoPlayFirst;
  /**
   * Track index from the launching intent's AutoPlayTrack extra; consumed once by the service
   * connection or refreshPlaylistView, whichever has both playlist and service first, then reset
   * to -1. It takes precedence over autoPlayFirst.
   */
  private int autoPlayTrack = -1;
  /**
   * True while the info dialog is meant to be on screen; the dialog's OK and cancel handlers clear
   * it, and onCreate uses the saved value to pick the playlist reload age.
   */
  boolean showingTrackInfo;

  // Whether or not we are in the middle of an orientation change
  private boolean configurationChanging;

  /**
   * Set when the playback service connects and cleared in onDestroy; most callers null-check it
   * because UI events can arrive before the connection.
   */
  AudioService audioService;
  /**
   * serviceBound becomes true on connection; serviceBinding is set just before bindService so
   * onStart does not bind twice while a connection is pending. onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder hands over the service through its stored reference; audioService is
      // null-checked below before each use.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      // Runs first so seek bar, times and play/pause buttons reflect the service state before the
      // playlist is reconciled.
      refreshPlayerUi();
      // A service paused on this same playlist resumes the blinking time display, which
      // stopBlinking turned off when the UI was last reset.
      if (audioService != null && isPlayingCurrentPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no tracks takes this activity's playlist; retry count and autoplay are
        // reset so nothing starts by itself.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter =
              (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Pending autoplay runs here only when a playlist exists; otherwise refreshPlaylistView
        // handles it once the playlist arrives. Clearing both flags makes the request one-shot.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
      // Indicators are redrawn from the saved preferences because the service may have supplied a
      // playlist with other modes.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Started each time the cache service connects and cancelled in onStop.
   */
  private SyncTask syncTask;

  private AudioCacheControl session;

  private boolean cacheServiceBound;
  AudioCacheService audioCacheService;
  /**
   * Connection to the cache service; on connect it selects this screen's cache file, merges an
   * older file if present and starts SyncTask.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheServiceBound = true;
      AudioCacheService service = audioCacheService;
      // If the service holds a map under another file name, that map is registered and saved under
      // its old name before switching; with a map but no name it switches with true, and with no
      // map at all with false. Example: a service on "x.dat" gets registerCacheMap("x.dat"),
      // startSave("x.dat"), then switchCache to this name.
      String cacheFilename = "audio_cache.dat";
      if (cacheFilename.length() > 0) {
        if (service.cacheMap != null) {
          if (!cacheFilename.equals(service.currentFileName)) {
            if (service.currentFileName != null &&
                    service.currentFileName.length() > 0) {
              AudioCacheService.registerCacheMap(
                      service.currentFileName, service.cacheMap);
              service.startSave(service.currentFileName);
              service.switchCache(cacheFilename, false);
            } else {
              service.switchCache(cacheFilename, true);
            }
          }
        } else {
          service.switchCache(cacheFilename, false);
        }
      }
      // A second, per-screen cache file is handed to AudioCacheLoader with the merge-and-delete
      // extra set, unless the service has marked it as not found or it is already the current
      // file.
      String alt = "Audio580452_cache.dat";
      if (alt.length() > 0 &&
              !AudioCacheService.isMarkedNotFound(service, alt) &&
              !alt.equals(service.currentFileName)) {
        Intent intent = new Intent(
                service,
                AudioCacheLoader.class);
        intent.putExtra("com.example.orgen.extra.FILENAME", alt);
        intent.putExtra("com.example.orgen.extra.MERGE_AND_DELETE", true);
        service.startService(intent);
      }
      // Row states follow the cached files once the cache service is there.
      syncTask = new SyncTask();
      // Must be set before execute because doInBackground reads the playlist and both services
      // through it.
      syncTask.activity = Audio580452.this;
      syncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The cache service reference itself is kept; only the bound flag and session are cleared,
      // so onStart binds again.
      cacheServiceBound = false;
      session = null;
    }
  };

  // Toggles the current time view to make it blink while paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each run shows or hides the time view by the current blinkOn and then flips it; starting
      // from false, the first run hides the time.
      if (timeCurrentView != null) {
        if (blinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Polls the service position into the seek bar and time text, and reposts itself once a second
   * only while the service reports playing, so polling stops on its own after pause or stop. A
   * position of -1 shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int curPos = audioService.getCurrentPosition();

          if (curPos != -1) {
            seekBar.setProgress(curPos);

            setCurrentTimeText(TimeFormatter.format(curPos));
          } else {
            seekBar.setProgress(curPos);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // Keep polling
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * True only when the service exists and its playlist isSameAs this activity's playlist; a null
   * local playlist or no service gives false.
   */
  private boolean isPlayingCurrentPlaylist() {
    Playlist activePlaylist = null;

    if (audioService != null) {
      activePlaylist = audioService.getPlaylist();
    }

    if (audioService != null &&
            playlist != null && playlist.isSameAs(activePlaylist)) {
      return true;
    }

    return false;
  }

  /**
   * Builds the share text as the title with any present album, artist and year in parentheses,
   * e.g. title "Song", artist "Ann", year "1999" and no album gives "Song (Ann, 1999)". Web links
   * get their uri appended; a track with no title uses its uri alone. The result is wrapped in the
   * listening_to format string.
   */
  private String getListeningToText(AudioItem item) {
    String listeningTo = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasAlbum || hasArtist || hasYear) {
          String metaData = title + " (";

          if (hasAlbum) {
            metaData += album;

            if (hasArtist) {
              metaData += ", " + artist;
            }

            if (hasYear) {
              metaData += ", " + year;
            }
          } else if (hasArtist) {
            metaData += artist;

            if (hasYear) {
              metaData += ", " + year;
            }
          } else if (hasYear) {
            metaData += year;
          }

          metaData += ")";

          title = metaData;
        }

        listeningTo = title;

        if (item.isWebLink()) {
          String info = item.uri;

          if (listeningTo.length() > 0) {
            listeningTo += " " + info;
          } else {
            listeningTo = info;
          }
        }
      } else {
        String info = item.uri;

        if (info != null && info.length() > 0) {
          listeningTo = item.uri;
        }
      }
    }

    // An empty listeningTo still goes through the format string, so the caller's length check sees
    // the formatted result.
    return getString(R.string.listening_to, listeningTo);
  }

  /**
   * Below API 23 there is no runtime write-settings grant, so only later versions ask
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
  }

  /**
   * Both buttons share one listener that tells them apart by the which argument; the cancel
   * listener covers back and outside touches, so every way out of the dialog reaches one handler.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener);
    builder.setNegativeButton(android.R.string.cancel, listener);
    builder.setOnCancelListener(cancelListener).create().show();
  }

  /**
   * First step for ringtone actions when writing system settings is not yet allowed: stores the
   * pending type and track, and OK opens the system write-settings screen for this package. Any
   * other outcome drops the pending pair.
   */
  private void requestWriteSettingsPermission(
          final int which, final int index) {
    pendingRequestCode = which;
    pendingTrackIndex = index;

    // Ask for permission
    showConfirmDialog(
            getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                // The result comes back to onActivityResult, which matches request code 50 and
                // continues with the stored pending pair.
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Second step, the storage permission: ringtoneType doubles as the permission request code, so
   * onRequestPermissionsResult maps codes 1, 2 and 3 back to the type. A rationale dialog is shown
   * first when the system asks for one; with permission already held the sound is set at once.
   */
  private void requestRingtonePermission(int ringtoneType, int folderIndex) {
    pendingRequestCode = ringtoneType;
    pendingTrackIndex = folderIndex;

    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Audio580452.this,
                        new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(
            this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            ringtoneType);
      }
    } else {
      // Maps this screen's type codes to RingtoneManager types; any other value sets nothing but
      // still clears the pending pair.
      switch (ringtoneType) {
        case STREAM_RINGTONE:
          setRingtone(folderIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case STREAM_NOTIFICATION:
          setRingtone(folderIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case STREAM_ALARM:
          setRingtone(folderIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Holds REPEAT_MODE and PLAYLIST_MODE; distinct from getPreferences(MODE_PRIVATE), which holds
   * list position and player state.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.example.orgen.AudioActivity", MODE_PRIVATE);
  }

  // Runs on main thread
  private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences settings = getPrefs();

    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        // commit writes synchronously on the calling thread.
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * The stored name wins and defaults to OFF when absent; the fallback chain below is reached only
   * when no preferences object is returned. A stored name that is not an enum constant makes
   * valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences settings = getPrefs();
    Playlist.RepeatMode mode = null;

    if (settings != null) {
      mode = Playlist.RepeatMode.valueOf(settings.getString(
          "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * OFF shows the plain repeat icon in the alternate colour, ONE_TRACK the repeat-one icon in the
   * main colour, ALL_TRACKS the plain icon in the main colour; the tint applied after the switch
   * is the one that remains.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      int color;
      switch (mode) {
        case OFF:
          repeatView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = themeColorAlt;
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = themeColor;
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(
              ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = themeColor;
          break;
        default:
          repeatView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  // Runs on main thread
  private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist playlistForService = null;

    if (audioService != null) {
      playlistForService = audioService.getPlaylist();
    }

    if (playlistForService != null) {
      playlistForService.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean shuffled = false;
        boolean hasPlaylist = playlist != null;
        if (hasPlaylist) {
          hasPlaylist = playlist != null && playlist.shuffleOrder != null;
          if (hasPlaylist) {
            // If the service playlist has no tracks,
            // or the shuffle order fits its track count
            if (playlistForService.items == null ||
                playlistForService.items.size() == 0 ||
                playlist.shuffleOrder.size() ==
                    playlistForService.items.size()) {
              // Receive the shuffled list from the other playlist
              playlistForService.shuffleOrder =
                  new ArrayList<>(playlist.shuffleOrder);
              shuffled = true;
            }
          }
        }
        if (!shuffled) {
          playlistForService.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences settings = getPrefs();

    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  // Runs on main thread
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences settings = getPrefs();
    Playlist.ShuffleMode mode = null;

    if (settings != null) {
      mode = Playlist.ShuffleMode.valueOf(settings.getString(
          "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * SHUFFLE keeps whatever drawable the button has and only changes its tint to the main colour;
   * SEQUENTIAL restores the shuffle icon in the alternate colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleButton =
        findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = themeColorAlt;
          break;
        case SHUFFLE:
          color = themeColor;
          break;
        default:
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  // Runs on main thread
  private void savePlaybackState() {
    // Stores the first fully visible row so refreshPlaylistView can scroll back to it. When no row
    // is fully visible the method returns NO_POSITION, and 0 is stored instead. Nothing is written
    // without a layout manager.
    if (layoutManager != null) {
      int currentPosition =
          layoutManager.findFirstCompletelyVisibleItemPosition();

      if (currentPosition == RecyclerView.NO_POSITION) {
        currentPosition = 0;
      }

      // Activity-scoped preferences, read back by refreshPlaylistView for the scroll position.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", currentPosition);

          // Player state and current track are written only when a playlist exists; the list index
          // is written in any case.
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Exactly one of play and pause ends up visible when both views exist. Pause shows only when
   * playing is true and the service holds this playlist, so a service playing another playlist
   * leaves play visible here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlaying = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False without a cache service or with a null or empty name; otherwise checks the file at the
   * service's cache path. SyncTask calls it from its background thread.
   */
  private boolean cacheFileExists(String fileName) {
    return audioCacheService != null && fileName != null &&
        fileName.length() > 0 &&
        new File(audioCacheService.getCacheFilePath(fileName)).exists();
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device without
   * a voice radio, gives false. This hides the ringtone menu entry and refuses ringtone setting.
   */
  private boolean hasTelephony() {
    TelephonyManager telMgr =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return telMgr == null ||
            telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * One Toast instance is created lazily and reused, with only its text replaced on each call;
   * null or empty text shows nothing.
   */
  private void showToast(String toast) {
    if (toast != null && toast.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (this.toast != null) {
        this.toast.setText(toast);
        this.toast.show();
      }
    }
  }

  /**
   * statusText is updated before the view lookup, so the text is kept for the bundle even while
   * the view is missing.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Looks the view up lazily because onStop drops some view references and the controls are
   * inflated from a stub.
   */
  private void setCurrentTimeText(String title) {
    if (timeCurrentView == null) {
      timeCurrentView = findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(title);
    }
  }

  private void setTotalTimeText(String title) {
    if (timeTotalView == null) {
      timeTotalView = findViewById(R.id.time_total);
    }

    if (timeTotalView != null) {
      timeTotalView.setText(title);
    }
  }

  /**
   * Null is never new; a value equal to lastHtml is not new either.
   */
  private boolean hasNewHtml(String html) {
    return html != null &&
            !html.equals(lastHtml);
  }

  // Hands the new playlist to the service, keeping the track that is playing there
  private void syncPlaylistWithService(Playlist newPlaylist) {
    // With no service or no new playlist nothing is handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      // A service without a playlist just receives the new one with no index reconciliation.
      if (servicePlaylist != null) {
        Playlist.prepare();
        Playlist current = playlist;
        // same stays true when the activity's playlist is the very object the service holds, or
        // when all ten compared fields are equal.
        boolean same = true;

        if (current != servicePlaylist) {
          if (current != null) {
            if (!ObjectUtils.areEqual(servicePlaylist.title, current.title) ||
                !ObjectUtils.areEqual(servicePlaylist.id, current.id) ||
                !ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName) ||
                !ObjectUtils.areEqual(servicePlaylist.folder, current.folder) ||
                !ObjectUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) ||
                !ObjectUtils.areEqual(servicePlaylist.expandMode, current.expandMode) ||
                !ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) ||
                !ObjectUtils.areEqual(servicePlaylist.expandState, current.expandState) ||
                !ObjectUtils.areEqual(servicePlaylist.items, current.items) ||
                !ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
              same = false;
            }
          } else {
            same = false;
          }
        }

        // When they differ, the new playlist must still be isSameAs the service's, or the method
        // returns and leaves the service untouched.
        if (!same) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The service's own index is kept when it points at the item the service is actually on;
          // otherwise the current item is looked up in the new playlist.
          int index = servicePlaylist.getCurrentIndex();

          if (index == -1 ||
              !AudioItem.isSame(servicePlaylist.getItem(index),
                  audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            index = -1;

            if (currentItem != null) {
              // Look for the same item first, then for the same uri
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++) {
                  if (currentItem.equals(newPlaylist.items.get(i))) {
                    index = i;
                    break;
                  }
                }
              }

              if (index == -1) {
                String uri = currentItem.uri;
                if (newPlaylist.items != null && uri != null) {
                  int size = newPlaylist.items.size();
                  for (int i = 0; i < size; i++) {
                    if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                      index = i;
                      break;
                    }
                  }
                }
              }
            }
          }

          // An index of -1, or one outside the new list, leaves the new playlist's current index
          // as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The new playlist takes the service's playback state so the rows show the right play or
        // pause status.
        newPlaylist.playerState = audioService.getState();
      }

      // Reached also when the service had no playlist; the retry counter restarts for the new
      // list.
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Each key written here is read back in onCreate; restoration happens there rather than in
   * onRestoreInstanceState.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    if (pendingItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    }

    // Written even when null, so a restored activity starts with the same seen value.
    bundle.putString("LastBad7Html", lastHtml);

    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // stored value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);

    bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);

    bundle.putBoolean("NeedRefreshAction", needRefreshAction);

    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  private static boolean isEnabled = true;

  private static AndromoActivity.ParentChecker parentChecker =
      new AndromoActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Position of this class in the activity_000_classes array, found in onCreate; -1 when absent.
   * Share text falls back to the activity name looked up with it.
   */
  int activityIndex = -1;
  /**
   * Type and track waiting on a permission step; -1 means nothing is pending. Both permission
   * flows set them and every outcome clears them.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * These type codes also serve as permission request codes and are distinct from the
   * RingtoneManager type constants that setRingtone receives.
   */
  private static final int STREAM_RINGTONE = 1;
  private static final int STREAM_NOTIFICATION = 2;
  private static final int STREAM_ALARM = 3;

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    // Only the first result is checked because a single permission is requested; an empty
    // grantResults array, as after an interrupted request, is treated as denied.
    switch (requestCode) {
      case STREAM_RINGTONE:
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case STREAM_NOTIFICATION:
        if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case STREAM_ALARM:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults);
        break;
    }
    // The pending pair is cleared for every request code, including codes passed on to the
    // superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(
          int requestCode, int resultCode, Intent data) {
    // Returning from the write-settings screen: the grant is checked with canWriteSettings rather
    // than resultCode, and if granted the stored pair continues to the storage permission step.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio580452_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * Produces "audio_event" by lower-casing the activity type.
   */
  private static String analyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * shareEnabled adds the share entry to track context menus; shareAsAction pins the share item to
   * the toolbar, or removes it when false.
   */
  private boolean shareEnabled =
          true;
  private boolean shareAsAction =
          true;

  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * Created in onCreate; the layout manager is also used to store and restore the first fully
   * visible row.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The activity's playlist; it can be replaced by the service's instance on connection or by the
   * playlist manager's result, so other code should read the field and not keep a copy.
   */
  private Playlist playlist;
  /**
   * Set when the refresh spinner was requested before the options menu existed;
   * onCreateOptionsMenu shows the spinner then.
   */
  private boolean progressWhenReady;
  private MenuItem refreshItem;
  private boolean needRefreshAction;
  /**
   * Replaced by applyThemeColors during onCreate; themeColor tints the transport controls and
   * themeColorAlt the shuffle and repeat indicators in their off states.
   */
  private int themeColor = -536870913;
  private int themeColorAlt = -536870913;
  private int toolbarColor;

  /**
   * A toolbar swatch of -1 leaves the controls background untouched; a theme swatch of -1 lets
   * applyThemeColors resolve colours from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchToolbar, int swatchTheme) {
    if (swatchToolbar != -1) {
      toolbarColor = swatchToolbar;
      LinearLayout controlsLayout =
          findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(swatchTheme);
  }

  /**
   * With -1, the primary colour comes from the toolbar_theme attribute; if that attribute does not
   * resolve, themeColor keeps its previous value. The alternate colour is the theme's secondary
   * colour relative to the primary, or equals the primary without the attribute. The shuffle and
   * repeat tints set here are later overwritten by the indicator updates.
   */
  private void applyThemeColors(int themeColor) {
    if (themeColor == -1) {
      int style =
          ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (style != 0) {
        themeColor =
            ThemeUtils.getPrimaryColor(
                    ThemeUtils.createThemedContext(this, style));
        this.themeColor = themeColor;
      }
    } else {
      this.themeColor = themeColor;
    }
    themeColorAlt = this.themeColor;
    int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (style != 0) {
      themeColorAlt =
          ThemeUtils.getSecondaryColor(
                  ThemeUtils.createThemedContext(this, style),
              this.themeColor);
    }

    ImageView playView = findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.themeColor);
    }

    TextView timeView = findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.themeColor);
    }

    ImageView prevView = findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextView = findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleView = findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatView = findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(themeColorAlt, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(this.themeColor);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio580452_activity_title);

    // The controls are inflated from a stub; an inflated id of -1 (View.NO_ID) keeps the id the
    // layout itself declares.
    ViewStub controls =
        findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.music_controls);
      controls.setInflatedId(-1);
      View stub = controls.inflate();
      if (stub == null) {
        controls.setVisibility(View.GONE);
      }
    }

    // Every control routes to onClick, which dispatches by view id.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }

    ImageButton next = findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    ImageButton shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }

    ImageButton repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    ImageButton stop = findViewById(R.id.stop);
    if (stop != null) {
      stop.setOnClickListener(this);
    }

    recyclerView =
        findViewById(R.id.recycler);

    // Item changes do not change the RecyclerView's own size, so it can skip re-measuring itself.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Finds this class in the configured list by full name. Example: package "com.alvelor.orgen"
    // and entry "Audio580452" match this class, giving its array position; no match leaves -1.
    if (activityIndex == -1) {
      String[] classNames =
          getResources().getStringArray(R.array.activity_000_classes);
      int classCount = classNames.length;
      String className = getClass().getName();
      String activityPrefix =
              getPackageName() + ".";

      int index = -1;
      for (int i = 0; i < classCount; ++i) {
        String name = activityPrefix + classNames[i];
        if (className.equals(name)) {
          index = i;
          break;
        }
      }

      activityIndex = index;
    }

    boolean restoringTrackInfo;

    // A saved pending item also counts as restoring track info, which makes the playlist load
    // ignore the age limit.
    if (savedInstanceState != null) {
      restoringTrackInfo =
          savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastHtml =
          savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle =
          savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum =
          savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist =
          savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear =
          savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
          savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText =
          savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
          savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }


    Intent intent = getIntent();

    if (intent != null) {
      // -1, the default, means no track was requested.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }

    autoPlayFirst = false;

    // When the manager is not busy, an expandable playlist is loaded from its saved file;
    // otherwise the playlist is built at once from four parallel resource arrays. When it is busy,
    // the result arrives later as a broadcast, and only a fresh start re-derives the expandable
    // flag.
    if (!Audio580452_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefreshAction = true;
        // One day, the same limit onRestart passes. 0 is passed while track info is shown or being
        // restored.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // The fixed id lets isSameAs match this playlist against the one the service already
        // holds.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio580452/playlist_1019997_591227_580452";
        builder.expandState = Playlist.PlaylistBuilder.ExpandState.STATIC;
        Resources res = getResources();
        builder.setTracks(
            res.getStringArray(R.array.Audio580452_track_files),
            res.getStringArray(R.array.Audio580452_track_titles),
            res.getStringArray(R.array.Audio580452_track_descriptions),
            res.getStringArray(R.array.Audio580452_track_types));
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }
      // While the manager is expanding, the refresh spinner is shown now or deferred until the
      // menu exists.
      if (Audio580452_PlaylistManager.isExpanding(this)) {
        updateRefreshItem();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout =
        findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, contentAdLayout);

    WindowManager windowManager =
        (WindowManager)getSystemService(WINDOW_SERVICE);
    Display defaultDisplay = windowManager.getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }

    applyThemeColors(-1);
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it loads.
   * Both are managed dialogs, so onPrepareDialog runs each time one is shown, including after
   * recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        LayoutInflater factory = LayoutInflater.from(this);
        // Inflated without a parent because the AlertDialog supplies the container; the field
        // keeps the view for onPrepareDialog and onSaveInstanceState.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.track_info_dialog_title);
        dialogBuilder.setView(trackInfoView);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            showingTrackInfo = false;
          }
        });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });
        dialog = dialogBuilder.create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener () {
          @Override
          public void onCancel(DialogInterface pd) {
            // Cancelling the spinner stops the running fetch and forgets the item; removeDialog
            // discards the dialog so it is not restored. With no task running nothing is changed.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    View view;
    switch (id) {
      case 2:
        // Each section's heading, divider line and text are shown only when its field is
        // non-empty, so a track with only an artist shows just the artist section. An empty title
        // uses the track_has_no_title string.
        if (showingTrackInfo && trackInfoView != null) {
          // set the title
          TextView titleView =
            trackInfoView.findViewById(R.id.title_text);

          if (titleView != null) {
            String title = trackInfoTitle;

            if (title == null || title.length() <= 0) {
              title = getString(R.string.track_has_no_title);
            }

            titleView.setText(title);
          }

          // artist
          view = trackInfoView.findViewById(R.id.artist_heading);
          View line1View = trackInfoView.findViewById(R.id.artist_line);
          TextView textView =
              trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null &&
              trackInfoArtist.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line1View != null) {
              line1View.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line1View != null) {
              line1View.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // album
          view = trackInfoView.findViewById(R.id.album_heading);
          line1View = trackInfoView.findViewById(R.id.album_line);
          textView =
              trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null &&
              trackInfoAlbum.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line1View != null) {
              line1View.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line1View != null) {
              line1View.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // year
          view = trackInfoView.findViewById(R.id.year_heading);
          line1View = trackInfoView.findViewById(R.id.year_line);
          textView =
              trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null &&
              trackInfoYear.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line1View != null) {
              line1View.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line1View != null) {
              line1View.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // shoutcast
          view = trackInfoView.findViewById(R.id.shoutcast_heading);
          line1View = trackInfoView.findViewById(R.id.shoutcast_line);
          textView =
              trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null &&
              trackInfoShoutcast.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line1View != null) {
              line1View.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line1View != null) {
              line1View.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          // description
          view = trackInfoView.findViewById(R.id.description_heading);
          line1View = trackInfoView.findViewById(R.id.description_line);
          textView =
            trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null &&
              trackInfoDescription.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (line1View != null) {
              line1View.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              ScrollView scrollView =
                  trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll happens after layout, when the description's height is
                // known; the saved offset is applied only when a description exists.
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (line1View != null) {
              line1View.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        // Picks the fetch by kind: live streams load remote server metadata from the uri, assets
        // are opened from the APK, and other tracks are read through CacheMetadataTask by uri.
        // Because the managed dialog is prepared again after recreation, a restored pendingItem
        // restarts the fetch here.
        AudioItem item = pendingItem;

        if (item != null) {
          if (item.type.isLiveStream()) {
            String html = item.uri;

            if (hasNewHtml(html)) {
              pendingItem = item;

              TrackLoadListener listener =
                      new TrackLoadListener(this, item);
              RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
              pendingTask = remoteTask;

              remoteTask.execute(new String[]{html});
            } else {
              showTrackInfo(item, DownloadResult.empty());
            }
          } else {
            pendingItem = item;

            TrackInfoLoadedCallback callback = new TrackInfoLoadedCallback(this, item);
            if (item.isAsset()) {
              AssetMetadataTask assetTask = new AssetMetadataTask(callback);
              pendingTask = assetTask;
              try {
                String assetFileName = item.uri;

                // Assets in a playlist folder are opened by relative path: folder "music" and uri
                // "a.mp3" give "music/a.mp3".
                // A restored dialog can be prepared before an expandable playlist has loaded.
                String assetFolder = playlist != null ? playlist.folder : null;

                if (assetFolder != null && !"".equals(assetFolder)) {
                  assetFileName =
                      assetFolder + "/" + assetFileName;
                }

                AssetFileDescriptor descriptor =
                    getAssets().openFd(assetFileName);
                assetTask.execute(new AssetFileDescriptor[]{descriptor});
              } catch (IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new TrackInfoFallbackRunnable(this, item));
                }
              }
            } else {
              CacheMetadataTask cacheTask = new CacheMetadataTask(callback);
              pendingTask = cacheTask;
              cacheTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no pending item there is nothing to load, so the spinner is removed on the next
          // main-thread turn.
          if (handler != null) {
            handler.post(new TrackInfoErrorRunnable(this));
          }
        }
        break;
    }
  }

  @Override
  protected void onDestroy() {
    // The running fetch is cancelled; onSaveInstanceState runs before this, so a saved pendingItem
    // is not lost by clearing it here.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The list position is stored at each pause so a later refreshPlaylistView scrolls back to it.
    savePlaybackState();

    configurationChanging = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are reread: an EXPANDED status expands again and SAVED reloads
    // with a one-day age limit; other statuses change nothing here.
    if (playlistExpandable) {
      AdHelper.refresh();

      PlaylistStatus playlistStatus =
              Audio580452_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read again at each start, so a change made elsewhere is picked up.
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      // The START action and player type extra travel with the bind intent; the flags keep a
      // pending bind from being repeated.
      Intent intent = new Intent(
        "com.example.orgen.audio.action.START",
        null, this, AudioService.class);

      intent.putExtra(
        "com.example.orgen.extra.PLAYER_TYPE",
        0);

      // BIND_AUTO_CREATE creates the service if it is not running yet.
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop nulls the field after
    // unregistering, which keeps registration balanced across start/stop cycles.
    if (audioServiceReceiver == null) {
      IntentFilter filter =
        new IntentFilter("com.example.orgen.broadcast.STATE_CHANGED");
      filter.addAction("com.example.orgen.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.example.orgen.broadcast.POSITION_CHANGED");
      filter.addAction("com.example.orgen.broadcast.TRACK_CHANGED");
      filter.addAction("com.example.orgen.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.example.orgen.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.example.orgen.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Draws the idle state until the service connects and the connection calls it again.
    refreshPlayerUi();
  }

  /**
   * The running flag keeps a second start from posting the task twice.
   */
  private void startBlinking() {
    if (blinker != null) {
      BlinkTimer timer = blinker;
      if (!timer.running) {
        timer.handler.postDelayed(timer.task, timer.interval);
        timer.running = true;
      }
    }
  }

  /**
   * Also makes the time visible so stopping never leaves it hidden mid-blink; without a time view
   * it does nothing, not even removing the posted task.
   */
  private void stopBlinking() {
    if (blinker != null && timeCurrentView != null) {
      BlinkTimer timer = blinker;
      timer.handler.removeCallbacks(timer.task);
      timer.running = false;
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The seek bar is looked up afresh each time because onStop drops it. With the service on this
   * playlist the bar is enabled and, once prepared, gets the duration as its maximum, the position
   * and times, and a poller while playing; otherwise everything resets to "0:00" and the no_track
   * title.
   */
  private void refreshPlayerUi() {
    seekBar = findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // The title is replaced by the now-playing text only when nothing meaningful is shown,
          // so an error message or text set by a broadcast stays.
          if (trackTitleView == null ||
                  statusText == null ||
                  statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int curPos = audioService.getCurrentPosition();

          if (curPos != -1) {
            seekBar.setProgress(curPos);

            setCurrentTimeText(
                    TimeFormatter.format(curPos));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int duration = audioService.getDuration();
          setTotalTimeText(
              duration != -1 ?
                  TimeFormatter.format(duration) :
                  "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
              public void onStopTrackingTouch(SeekBar seekBar) { }
              public void onStartTrackingTouch(SeekBar seekBar) { }

              // Only user drags seek, and only when the service plays this playlist; the time text
              // follows the drag either way.
              public void onProgressChanged(SeekBar seekBar,
                                            int progress,
                                            boolean fromUser) {
                if (fromUser) {
                  if (audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                      audioService.seekTo(progress);
                    }

                    setCurrentTimeText(
                        TimeFormatter.format(progress));
                  }
                }
              }
        });

        updatePlayPauseButtons(audioService.isPlaying());

      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        // Redraws rows so their play state matches the idle service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding, which
    // would write the file anyway.
    if (playlistExpandable &&
        !Audio580452_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancelled before unbinding because the task reads both services.
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }


    // Unbinds when bound or when a bind is still pending. Both flags are reset so onStart binds
    // again.
    if (serviceBound || serviceBinding) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheServiceBound) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // View references are dropped so the next start looks them up again.
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  /**
   * Asks the manager service to load the saved JSON playlist, passing the age limit through.
   * Example: DAY_IN_MILLIS allows a file up to 86,400,000 ms old, and the onCreate path passes 0
   * while track info is being restored. The answer arrives as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    Intent intent = new Intent(
        "com.alvelor.orgen.Audio580452.PlaylistManager.action.LOAD",
        null, this, Audio580452_PlaylistManager.class);
    intent.putExtra(
        "com.alvelor.orgen.PlaylistManager.extra.FILENAME",
        "Audio580452_playlist.json");
    intent.putExtra(
        "com.alvelor.orgen.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliSecs);

    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent(
        "com.alvelor.orgen.Audio580452.PlaylistManager.action.SAVE",
        null, this, Audio580452_PlaylistManager.class);
    intent.putExtra(
        "com.alvelor.orgen.PlaylistManager.extra.FILENAME",
        "Audio580452_playlist.json");
    // The playlist is handed over through a static before the service starts, since the intent
    // carries only the file name.
    Audio580452_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Builds an empty playlist with this screen's id and modes as the expansion target, passes the
   * four resource array ids and asks for a save once expanded. Completion arrives as
   * PLAYLIST_EXPANDED or an ERROR broadcast, which hide the spinner shown here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.alvelor.orgen.Audio580452.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio580452_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio580452/playlist_1019997_591227_580452";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = this.getClass().getName();
    Audio580452_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra(
        "com.alvelor.orgen.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio580452_track_files);
    intent.putExtra(
        "com.alvelor.orgen.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio580452_track_titles);
    intent.putExtra(
        "com.alvelor.orgen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio580452_track_descriptions);
    intent.putExtra(
        "com.alvelor.orgen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio580452_track_types);
    intent.putExtra(
        "com.alvelor.orgen.PlaylistManager.extra.FILENAME",
            "Audio580452_playlist.json");
    intent.putExtra(
            "com.alvelor.orgen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    updateRefreshItem();
  }

  /**
   * The spinner replaces the refresh item's view when the menu exists; otherwise progressWhenReady
   * defers it to onCreateOptionsMenu.
   */
  private void updateRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * Also clears the deferred request so a later menu creation does not show a stale spinner.
   */
  private void hideRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, null);
    }

    progressWhenReady = false;
  }

  private Toast toast = null;

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * saved row. Pending autoplay runs only with both playlist and service, otherwise the service
   * connection handles it.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist));
      } else {
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (playlist != null && audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean equalsServicePlaylist =
                  playlist.isSameAs(audioService.getPlaylist());
          // && binds tighter than ||, so this reads stopped, or paused on a different playlist.
          // Example: a service paused on this same playlist is left paused; one paused on another
          // playlist starts the requested track.
          if (audioService.isStopped() ||
                  audioService.isPaused()  && !equalsServicePlaylist) {
            playTrack(autoPlayTrack);
          }
          // The track request is consumed whether or not it played; the early return below leaves
          // the flags untouched when nothing was requested.
          autoPlayTrack = -1;
        } else if (autoPlayFirst) {
          boolean equalsServicePlaylist =
                  playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() ||
                  audioService.isPaused() && !equalsServicePlaylist) {
            playTrack(0);
          }
        } else {
          return;
        }
        autoPlayFirst = false;
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();

      // Play hands the current playlist to the service and starts it at the current index, or 0
      // without a playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;

          Intent intent = new Intent(
              audioService.getPlayAction(),
              null, this, audioService.getClass());

          intent.putExtra("com.example.orgen.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.example.orgen.extra.PLAYER_TYPE",
              0);

          startService(intent);

          analyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(
              audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Prev and next go to the service when it plays this playlist; otherwise only the local
        // cursor moves and the rows redraw, with no playback.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
        Playlist.ShuffleMode mode = getShuffleMode();

        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
        Playlist.RepeatMode mode = getRepeatMode();

        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * The group id picks the action of a context menu entry and the item id carries the track's
   * position.
   */
  private static final int MENU_GROUP_RINGTONE = 1,
      MENU_GROUP_NOTIFICATION = 2,
      MENU_GROUP_ALARM = 3,
      MENU_GROUP_SHARE = 4,
      MENU_GROUP_INFO = 6,
      MENU_GROUP_DOWNLOAD_AND_PLAY = 11,
      MENU_GROUP_DOWNLOAD = 12,
      MENU_GROUP_CANCEL = 13,
      MENU_GROUP_PLAY = 14,
      MENU_GROUP_PLAYPAUSE = 15,
      MENU_GROUP_PAUSE = 16,
      MENU_GROUP_STOP = 17,
      MENU_GROUP_RESET = 18,
      MENU_GROUP_DELETE = 19;
  /**
   * Toggle the ringtone, notification and alarm entries in track context menus.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Create context menu
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(
                MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry is offered only on devices that report a phone radio.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(
                MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(
                MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(
                MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(
                MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position; -1 falls through to the superclass.
    int itemIndex = item.getItemId();

    if (itemIndex != -1) {
      int groupId = item.getGroupId();

      if (groupId == MENU_GROUP_RINGTONE) {
        if (ringtoneEnabled) {
          // Without write-settings access the two-step flow starts with the settings screen; with
          // it, only the storage permission step remains.
          if (canWriteSettings()) {
            requestRingtonePermission(
                    STREAM_RINGTONE, itemIndex);
          } else {
            requestWriteSettingsPermission(
                    STREAM_RINGTONE, itemIndex);
          }
          return true;
        }
      } else if (groupId == MENU_GROUP_NOTIFICATION) {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(
                    STREAM_NOTIFICATION, itemIndex);
          } else {
            requestWriteSettingsPermission(
                    STREAM_NOTIFICATION, itemIndex);
          }
          return true;
        }
      } else if (groupId == MENU_GROUP_ALARM) {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(
                    STREAM_ALARM, itemIndex);
          } else {
            requestWriteSettingsPermission(
                    STREAM_ALARM, itemIndex);
          }
          return true;
        }
      } else if (groupId == MENU_GROUP_SHARE) {
        if (shareEnabled) {
          Intent intent = null;
          String extraText = "";

          if (playlist != null) {
            AudioItem audioItem =
                playlist.getItem(itemIndex);

            if (audioItem != null) {
              extraText = getListeningToText(audioItem);

              // Falls back to naming this screen when the track text is empty.
              if (extraText.length() == 0) {
                extraText = getString(R.string.listening_to,
                    ActivityNames.getName(this, activityIndex));
              }

              intent = new Intent(Intent.ACTION_SEND);

              intent.setType("text/plain");

              intent.putExtra(
                  Intent.EXTRA_TEXT, extraText);
            } else {
              Toast.makeText(
                      this,
                      R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
      } else if (groupId == MENU_GROUP_INFO) {
        if (playlist != null) {
          AudioItem audioItem =
            playlist.getItem(itemIndex);
          if (audioItem != null) {
            // The item is stored before showDialog(3) because onPrepareDialog reads it to start
            // the fetch.
            pendingItem = audioItem;
            showDialog(3);
          }
        }
      } else if (groupId == MENU_GROUP_DOWNLOAD_AND_PLAY) {
        if (playlist != null) {
          AudioItem audioItem =
              playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() &&
              !audioItem.type.isLiveStream()) {
            // Fresh request codes keep these PendingIntents distinct from earlier ones, since
            // PendingIntents with the same request code and equal intents are shared.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent(
                "com.example.orgen.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.example.orgen.extra.TRACK_INDEX",
                itemIndex);
            playIntent.putExtra("com.example.orgen.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.example.orgen.extra.PLAYLIST_ID",
                  currentPlaylist.id);
            }
            playIntent.putExtra(
                "com.example.orgen.extra.PLAYLIST_MANAGER_PREFIX",
                Audio580452_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.example.orgen.extra.TITLE", title);
            }
            // The play intent carries a PendingIntent that can reload the saved playlist, together
            // with the playlist id and manager prefix.
            Intent loadIntent = Audio580452_PlaylistManager.createLoadIntent(
                this, "Audio580452_playlist.json");
            playIntent.putExtra(
                "com.example.orgen.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent =
                PendingIntent.getService(this, requestCode, playIntent, 0);
            // Downloading goes through the bound cache service when available, otherwise through a
            // DOWNLOAD intent with autoplay; both carry the play PendingIntent.
            if (playPendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(
                    audioItem.uri, false, true, playPendingIntent);
              } else {
                Intent intent = new Intent(
                    "com.example.orgen.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);

                intent.putExtra("com.example.orgen.extra.FROM_URI",
                    audioItem.uri);
                intent.putExtra("com.example.orgen.extra.AUTOPLAY", true);
                intent.putExtra("com.example.orgen.extra.AUTOPLAY_INTENT",
                    playPendingIntent);

                startService(intent);
              }

              analyticsEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(
                    this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
            return true;
          }
        }
      } else if (groupId == MENU_GROUP_DOWNLOAD) {
        if (playlist != null) {
          AudioItem audioItem =
              playlist.getItem(itemIndex);
          if (audioItem != null) {
            // Live streams and non-downloadable items are not downloaded and fall through to the
            // shared true return.
            if (audioItem.isDownloadable() &&
                !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownloadDefault(
                    audioItem.uri);
              } else {
                Intent intent = new Intent(
                    "com.example.orgen.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(),
                    AudioCacheService.class);

                intent.putExtra("com.example.orgen.extra.FROM_URI",
                    audioItem.uri);
                intent.putExtra("com.example.orgen.extra.AUTOPLAY",
                    false);

                startService(intent);
              }
              return true;
            }
          }
        }
      } else if (groupId == MENU_GROUP_CANCEL) {
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem =
                  playlist.getItem(itemIndex);

          if (audioItem != null) {
            AudioCacheService service = audioCacheService;

            String cacheKey = audioItem.uri;
            if (service.cacheMap != null &&
                cacheKey != null && cacheKey.length() > 0) {
              CacheItem.CacheItemStatus cacheItemStatus =
                      service.cacheMap.getStatus(cacheKey);

              // Only queued or downloading items are cancelled, by sending FileDownloader a CANCEL
              // intent with the uri, a timestamp and the current cache file name.
              if (cacheItemStatus
                      == CacheItem.CacheItemStatus.QUEUED ||
                      cacheItemStatus
                              == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.example.orgen.FileDownloader.action.CANCEL",
                        null, service.getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.example.orgen.extra.FROM_URI",
                    cacheKey);
                intent.putExtra("com.example.orgen.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.example.orgen.extra.AUDIO_CACHE_FILENAME",
                        service.currentFileName);
                service.startService(intent);
                return true;
              }
            }
          }
        }
      } else if (groupId == MENU_GROUP_PLAY ||
          groupId == MENU_GROUP_PLAYPAUSE) {
        // Play and play/pause both start the chosen track.
        playTrack(itemIndex);

        analyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      } else if (groupId == MENU_GROUP_PAUSE) {
        // Pause and stop act only on the item the service is on and only when it plays this
        // playlist.
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) &&
            playlist.isCurrent(itemIndex)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
          return true;
        }
      } else if (groupId == MENU_GROUP_STOP) {
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) &&
            playlist.isCurrent(itemIndex)) {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
          return true;
        }
      } else if (groupId == MENU_GROUP_RESET) {
        if (audioService != null && playlist != null) {
          boolean isReset = false;

          // For the playing item, playback seeks to 0 and the stored progress is zeroed; for any
          // other item only the stored progress is zeroed, which needs the cache service.
          if (playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrent(itemIndex)) {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(
                  playlist.getItemKey(itemIndex),
                  0);
            }
            isReset = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(
                playlist.getItemKey(itemIndex),
                0);
            isReset = true;
          }

          if (isReset) {
            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if (groupId == MENU_GROUP_DELETE) {
        if (playlist != null) {
          AudioItem audioItem =
                  playlist.getItem(itemIndex);

          if (audioItem != null) {
            // Deletion goes through the bound service when available, else through a DELETE
            // intent.
            if (audioCacheService != null) {
              audioCacheService.deleteCached(
                      audioItem.uri);
            } else {
              Intent intent = new Intent(
                  "com.example.orgen.AudioCache.action.DELETE",
                  null, getApplicationContext(),
                  AudioCacheService.class);

              intent.putExtra("com.example.orgen.extra.FROM_URI",
                  audioItem.uri);

              startService(intent);
            }
            return true;
          }
        }
      } else {
        return super.onContextItemSelected(item);
      }

      // Any recognised group ends here with true, even when its branch took no action.
      return true;
    }

    return super.onContextItemSelected(item);
  }

  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Replaced in onStart with the value from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Updates the controls from playback service broadcasts. Broadcasts about any other playlist are
   * ignored, so the controls only reflect this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) return;

      if ("com.example.orgen.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.example.orgen.extra.STATE");

        // The state arrives as an enum constant name.
        AudioService.PlaybackState playbackState =
            AudioService.PlaybackState.valueOf(state);

        // Preparing shows the now-playing text and the pause button and resets the time; Stopped
        // resets everything and blanks the title unless it already shows the placeholder; Playing
        // redraws through refreshPlayerUi, which restarts polling; Paused shows play and blinks
        // the time.
        if (playbackState == AudioService.PlaybackState.Preparing) {
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopBlinking();

          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
        } else if (playbackState == AudioService.PlaybackState.Stopped) {
          if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          updatePlayPauseButtons(false);
          stopBlinking();
          if (!(statusText == null ||
                  statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
        } else if (playbackState == AudioService.PlaybackState.Playing) {
          refreshPlayerUi();
          updatePlayPauseButtons(true);
          stopBlinking();
        } else if (playbackState == AudioService.PlaybackState.Paused) {
          updatePlayPauseButtons(false);
          startBlinking();
        }

        // Rows are redrawn after every state change so each row's play state follows the service.
        RecyclerView.Adapter adapter =
          recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.example.orgen.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position =
            intent.getIntExtra("com.example.orgen.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);

          setCurrentTimeText(
              TimeFormatter.format(position));
        }
      } else if ("com.example.orgen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
          action)) {
        String text = intent.getStringExtra(
              "com.example.orgen.extra.NOW_PLAYING_TEXT");

        // Empty text shows the placeholder. Text is blanked when the service exists, is stopped,
        // and the title shows something other than the placeholder, e.g. a stale name after stop.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (!(audioService == null ||
                audioService.getState() != AudioService.PlaybackState.Stopped ||
                statusText == null ||
                statusText.equals(getString(R.string.no_track)))) {
          text = "";
        }

        setTrackTitle(text);
      } else if (!"com.example.orgen.broadcast.TRACK_CHANGED".equals(action) &&
          "com.example.orgen.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.example.orgen.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Moves the local cursor, then, with an item at that position in the adapter's playlist and a
   * service, hands over the playlist and starts playback at the index. If the service is not bound
   * yet the same intent is used to bind, and the connection callback redraws the UI.
   */
  private void playTrack(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

    AudioItem audioItem = adapter != null ?
        (adapter.playlist != null ? adapter.playlist.getItem(index) : null) :
        null;

    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.example.orgen.extra.TRACK_INDEX",
          index);

      startService(intent);

      // Dropped so the next title update looks the view up again.
      trackTitleView = null;

      if (!serviceBound) {
        serviceBinding = true;

        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      refreshPlayerUi();
    }
  }

  void clearTrackInfo() {
    trackInfoTitle = trackInfoAlbum = trackInfoArtist = null;
    trackInfoYear = trackInfoShoutcast = trackInfoDescription = null;
  }

  // A freshly shown dialog starts at its top.
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  // The track info has arrived, so nothing is pending any more.
  void applyTrackInfo() {
    pendingTask = null;
    pendingItem = null;
  }

  /**
   * Clears the pending state at once, then on the main thread removes the spinner and fills the
   * dialog. A live stream result puts the stream's song title under the track title after a blank
   * line and a server block of status, listeners, peak, maximum and bitrate; without a result only
   * title and description are set.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result) {
    pendingTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          String title;
          String album;
          String artist;
          String year;
          String shoutcast;
          String description;

          // The empty result is compared by identity with DownloadResult.empty().
          if (result != null && result != DownloadResult.empty()) {
            String lineSeparator =
                System.getProperty("line.separator");

            title = item.title;

            String text = result.getSongTitle();

            if (text.length() > 0) {
              title += lineSeparator + lineSeparator + text;
            }

            album = "";
            artist = "";
            year = "";

            text = result.serverStatus != 0 ? getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline);
            shoutcast = text + lineSeparator +
                getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners,
                    result.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners,
                    result.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate,
                    result.bitrate);

            description = item.description;
          } else {
            title = item.title;
            album = "";
            artist = "";
            year = "";
            shoutcast = "";
            description = item.description;
          }

          trackInfoTitle = title;
          trackInfoAlbum = album;
          trackInfoArtist = artist;
          trackInfoYear = year;
          trackInfoShoutcast = shoutcast;
          trackInfoDescription = description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;

          // showingTrackInfo is set before showDialog so onPrepareDialog fills the fields.
          showDialog(2);
        }
      });
    }
  }

  /**
   * Used when an asset cannot be opened: drops the spinner and shows the basic info.
   */
  class TrackInfoFallbackRunnable implements Runnable {
    private Audio580452 activity;
    private AudioItem item;

    TrackInfoFallbackRunnable(Audio580452 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void run() {
      activity.removeDialog(3);
      activity.showTrackInfo(item, DownloadResult.empty());
    }
  }

  /**
   * Drops the spinner when there was no item to load.
   */
  private final class TrackInfoErrorRunnable implements Runnable {
    private Audio580452 activity;

    TrackInfoErrorRunnable(Audio580452 activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      activity.removeDialog(3);
    }
  }

  /**
   * Receives file metadata: a blank title falls back to the track title, empty album, artist or
   * year hide their sections, and the server section stays empty. Pending state is cleared before
   * posting to the main thread.
   */
  private final class TrackInfoLoadedCallback implements MetadataTask.Listener {
    private Audio580452 activity;
    private AudioItem item;

    TrackInfoLoadedCallback(Audio580452 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void onMetadataLoaded(final String title, final String album,
                                 final String artist, final String year) {
      activity.pendingTask = null;
      activity.pendingItem = null;

      activity.handler.post(new Runnable() {
        @Override
        public void run() {
          activity.removeDialog(3);
          activity.trackInfoTitle =
              title != null && title.length() > 0 ? title : item.title;
          activity.trackInfoAlbum = album;
          activity.trackInfoArtist = artist;
          activity.trackInfoYear = year;
          activity.trackInfoShoutcast = "";
          activity.trackInfoDescription = item.description;
          activity.trackInfoScrollY = 0;
          activity.showingTrackInfo = true;
          activity.showDialog(2);
        }
      });
    }
  }

  /**
   * Forwards remote metadata to showTrackInfo, which does the main-thread work.
   */
  private class TrackLoadListener implements RemoteMetadataTask.Listener {
    private Audio580452 activity;
    private AudioItem item;

    TrackLoadListener(Audio580452 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public void onMetadataLoaded(DownloadResult result) {
      if (activity == null) {
        return;
      }

      activity.showTrackInfo(item, result);
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.example.orgen.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.example.orgen.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and that a ringtone is not being set on a device without telephony,
   * showing a toast for the first failing check. SetRingtoneService then gets the item, the
   * playlist folder and the type.
   */
  private void setRingtone(
          final int trackIndex, final int ringtoneType) {

    String state = Environment.getExternalStorageState();
    if (!(Environment.MEDIA_MOUNTED.equals(state))) {
      Toast.makeText(
              this,
              getString(
                  R.string.unable_to_set_no_external_storage,
                  getRingtoneTypeLabel(ringtoneType)),
              Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {

      AudioItem item = null;
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }

      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(
                  this,
                  getString(
                          R.string.unable_to_set_live_stream,
                          getRingtoneTypeLabel(ringtoneType)),
                  Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() &&
                ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(
                  this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
        } else {
          Intent intent = new Intent(this, SetRingtoneService.class);

          intent.putExtra(
                  "com.example.orgen.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra(
                  "com.example.orgen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra(
                  "com.example.orgen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

          startService(intent);
        }
      } else {
        Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any other
   * value; this screen's callers pass only those three.
   */
  private String getRingtoneTypeLabel(int ringtoneType) {
    int stringId = -1;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(stringId);
  }

  /**
   * Receives playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
   * saved modes and sync it with the service; NOT_LOADED falls back to expanding from resources;
   * only an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {
        // Evaluated before the playlist is replaced, so it tells whether the service had no
        // playlist or the old equivalent one.
        boolean restartPlay = (audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode =
                getRepeatMode();
        Playlist.ShuffleMode shuffleMode =
                getShuffleMode();

        Playlist currentPlaylist =
                Audio580452_PlaylistManager.getCurrentPlaylist();

        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          // The saved repeat and shuffle modes override whatever the loaded file contained.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Writes the adopted playlist back through the manager.
          savePlaylist();

          // restartPlay is true only with a service, so the dereference here does not meet a null
          // service.
          if (restartPlay) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }

          refreshPlayerUi();

          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        expandPlaylist();
      } else if ("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        boolean restartPlay = (audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode =
                getRepeatMode();
        Playlist.ShuffleMode shuffleMode =
                getShuffleMode();

        Playlist currentPlaylist =
                Audio580452_PlaylistManager.getCurrentPlaylist();

        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Same handover as for a load; the expansion was already saved by the manager, so no
          // save is requested here.
          if (restartPlay) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }

        hideRefreshProgress();
      } else if ("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
      } else if ("com.alvelor.orgen.Audio580452.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
        String status = intent.getStringExtra(
            "com.alvelor.orgen.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus =
              PlaylistStatus.valueOf(status);

          if (playlistStatus == PlaylistStatus.ERROR_LOADING) {
          } else if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
            hideRefreshProgress();
          } else if (playlistStatus == PlaylistStatus.ERROR_SAVING) {
          }
        }
      }
    }
  }

  // Updates cache states of the playlist items in the background
  final class SyncTask extends AsyncTask {
    Audio580452 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;

      // Without a playlist or cache service nothing is checked and false is returned.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        String storageState = Environment.getExternalStorageState();
        // Read-only mounted storage still counts, since only file existence is checked.
        boolean storageAvailable = "mounted".equals(storageState) ||
            "mounted_ro".equals(storageState);
        boolean connected = NetworkState.isConnected();

        if (activity.audioService != null) {
          boolean isServicePlaylist =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem;
          // Outside the service's playlist an empty item stands in as the current one.
          if (isServicePlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          changed = false;

          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrentItem;
              if (currentItem != null && audioItem.uri != null &&
                  currentItem.uri != null) {
                // Uris are compared after normalizeUri and case-insensitively, so differing case
                // in the same path still matches.
                isCurrentItem = AudioItem.normalizeUri(audioItem.uri)
                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
              } else {
                isCurrentItem = false;
              }

              if (activity.audioCacheService.isCached(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A downloaded entry whose file is gone, or whose storage is unmounted, loses its
                // keep flag.
                if (cacheItem.downloaded) {
                  if (!(storageAvailable &&
                      activity.cacheFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setKeepFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status ==
                    CacheItem.CacheItemStatus.DOWNLOADED) {
                  if (storageAvailable &&
                      activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setKeepFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(
                        uri, CacheItem.CacheItemStatus.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheItemStatus status = cacheItem.status;
                // While connected, queued downloadable items are started; a PLAYING or STREAMING
                // mark on an item the service is not on becomes STOPPED.
                if (connected && status == CacheItem.CacheItemStatus.QUEUED) {
                  if (audioItem.isDownloadable() &&
                      !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.startDownloadDefault(audioItem.uri);
                  }
                } else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                    status == CacheItem.CacheItemStatus.STREAMING) &&
                    (!isServicePlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setItemStatus(
                      uri, CacheItem.CacheItemStatus.STOPPED);
                  changed = true;
                }
              }

              // The current item takes its status from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and it is left as is in any other state.
              if (isServicePlaylist && isCurrentItem) {
                CacheItem.CacheItemStatus newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newStatus = CacheItem.CacheItemStatus.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheItemStatus.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheItemStatus.PAUSED;
                }
                activity.audioCacheService.setItemStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without the playback service only the downloaded files are reconciled, using the same
          // rules; rows that need no change are skipped with continue.
          int count = activity.playlist.size();
          changed = false;

          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.audioCacheService.isCached(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.downloaded) {
                  if (storageAvailable &&
                      activity.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setKeepFlag(uri, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable &&
                      activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setKeepFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(
                        uri, CacheItem.CacheItemStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }

      // The result is boxed because the raw AsyncTask passes an Object to onPostExecute.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // Rows are redrawn only when the task was not cancelled and some status changed.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With shareAsAction the share item is pinned to the toolbar with its icon, otherwise it is
    // removed.
    if (shareAsAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item exists only for expandable playlists; a spinner requested earlier is shown
    // now that the item can be found.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        updateRefreshItem();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      // Always answers with the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The shuffle items leave handled false, so the superclass also receives them after the mode
      // changes.
      case R.id.shuffle_mode_on:
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat items change the mode only when a playlist exists, otherwise they go to the
        // superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.refresh:
      {
        // The scroll position is saved first so the expanded list can return to it.
        savePlaybackState();
        expandPlaylist();

        analyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.share:
        String extraText = "";

        // A prepared service supplies the now-playing text plus a web link uri; otherwise the
        // local current item is described; failing both, the screen name is shared.
        if (audioService != null && audioService.isPrepared()) {
          String titleText = audioService.getNowPlayingText();

          if (titleText != null && titleText.length() > 0 &&
                  !titleText.equals(getString(R.string.no_track))) {
            extraText = getString(R.string.listening_to, titleText);
          }

          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null && currentItem.isWebLink()) {
            if (extraText.length() > 0) {
              extraText += " ";
            }

            extraText += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          extraText = getListeningToText(playlist.getCurrentItem());
        }

        if (extraText.length() == 0) {
          extraText = getString(R.string.listening_to,
              ActivityNames.getName(this, activityIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, extraText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent =
              new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
    }

    if (!handled) {
      return super.onOptionsItemSelected(item);
    } else {
      return true;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the saved shuffle and repeat modes so the menu mirrors
    // the indicators.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem submenuItem = subMenu.findItem(
            shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        MenuItem submenuItem = null;
        switch (repeatMode) {
          case OFF:
            submenuItem = subMenu.findItem(R.id.repeat_mode_off);
            break;
          case ONE_TRACK:
            submenuItem = subMenu.findItem(R.id.repeat_mode_single);
            break;
          case ALL_TRACKS:
            submenuItem = subMenu.findItem(R.id.repeat_mode_all);
        }
        if (submenuItem != null) {
          submenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept through a configuration change; onPause resets the
    // flag.
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the content ad again into the same layout used in onCreate.
    LinearLayout contentAdLayout =
        findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, contentAdLayout);
  }

  @Override
  public void onTrackSelected(int position) {
    // Negative positions are ignored; any other position starts that track through playTrack.
    if (position < 0) {
      return;
    }
    playTrack(position);

    analyticsEventName();
    getActivityTitleForAnalytics();
  }
}
