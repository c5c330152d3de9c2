package com.soldeno.lagudidikempot;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers it with
 * AudioCacheService.registerCache under that name, and broadcasts
 * "com.soldeno.lagudidikempot.AudioCacheLoader.broadcast." LOADED, FILE_NOT_FOUND when there is
 * no such file, or ERROR when it cannot be read, each with FILENAME and MERGE_AND_DELETE as
 * given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.soldeno.lagudidikempot.extra.MERGE_AND_DELETE", false);
        String result;

        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            AudioCacheService.registerCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException exc) {
            result = "FILE_NOT_FOUND";
        } catch (IOException exc) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.soldeno.lagudidikempot.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.soldeno.lagudidikempot.extra.FILENAME", filename);
        broadcast.putExtra("com.soldeno.lagudidikempot.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
