package com.soldeno.lagudidikempot;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH marks KEY downloaded at PATH in that cache: in the map
 * registered under the name, else in the map read from the file (a new one when there is no
 * file), and writes the map back to the file. It broadcasts
 * "com.soldeno.lagudidikempot.AudioCacheUpdater.broadcast." SAVED, CANCELLED when the file at
 * PATH is gone, or ERROR when the cache file cannot be read or written,
 * each with KEY, PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * AudioCacheService starts this service with startForegroundService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showWorkNotification(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.soldeno.lagudidikempot.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.soldeno.lagudidikempot.extra.KEY");
        String path = intent.getStringExtra("com.soldeno.lagudidikempot.extra.PATH");
        String result;

        if (!new File(path).exists()) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException exc) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                map.setFlag(key, true);
                map.setPath(key, path);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException exc) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.soldeno.lagudidikempot.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras (KEY, PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT) go back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
