package com.alvelor.orgen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Applies a finished download to a cache file that is not the current one. For action
 * SET_DOWNLOADED it marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the one
 * registered under that name, else the file's), saves that file and broadcasts SAVED; CANCELLED
 * when neither exists, ERROR when reading or writing fails. Each carries the request's extras,
 * KEY, PATH and the AUTOPLAY ones among them. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 7002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        if ("com.example.orgen.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.example.orgen.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.example.orgen.extra.KEY");
            String path = intent.getStringExtra("com.example.orgen.extra.PATH");
            String result;
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                if (cacheMap == null) {
                    cacheMap = AudioCacheMap.read(this, fileName);
                }
                cacheMap.setPath(key, path);
                cacheMap.setKeep(key, true);
                cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                cacheMap.write(this, fileName);
                result = "SAVED";
            } catch (FileNotFoundException e) {
                result = "CANCELLED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
            Intent broadcast = new Intent("com.example.orgen.AudioCacheUpdater.broadcast." + result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
            broadcast.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        stopForeground(true);
    }
}
