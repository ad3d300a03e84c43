package com.alvelor.orgen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME from the app's files and registers the map under that
 * name with AudioCacheService. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (no name given) or
 * ERROR, each with FILENAME and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.orgen.extra.FILENAME");
        String result;
        if ((fileName == null) || (fileName.length() == 0)) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.example.orgen.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.orgen.extra.FILENAME", fileName);
        broadcast.putExtra("com.example.orgen.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.orgen.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
