package com.alvelor.orgen;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the map AudioCacheService has registered under FILENAME to that file among the app's
 * files. Started as a foreground service. Broadcasts SAVED, CANCELLED (no map registered under
 * the name) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 7001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        String fileName = intent.getStringExtra("com.example.orgen.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result;
        if (cacheMap == null) {
            result = "CANCELLED";
        } else {
            try {
                cacheMap.write(this, fileName);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.orgen.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.orgen.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    /** The notification a cache file service shows while in the foreground, on "audio_cache". */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }
}
