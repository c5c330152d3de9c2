package com.soldeno.lagudidikempot;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService.findCache gives for FILENAME to the file of that
 * name in the app's files folder, and broadcasts
 * "com.soldeno.lagudidikempot.AudioCacheSaver.broadcast." SAVED, or ERROR when no map is
 * registered under the name or the file cannot be written, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this service with startForegroundService, which from Android O on
     * requires it to go to the foreground soon after.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showWorkNotification(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Puts the service in the foreground (from Android O on) with a quiet notification on the
     * "audio_cache" channel that AudioCacheService creates. The notification goes when the
     * service ends.
     */
    static void showWorkNotification(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.cache_saving_notification))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build();
            service.startForeground(id, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.soldeno.lagudidikempot.extra.FILENAME");
        String result = "ERROR";

        AudioCacheMap map = AudioCacheService.findCache(filename);
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException exc) {
            }
        }

        Intent broadcast = new Intent("com.soldeno.lagudidikempot.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.soldeno.lagudidikempot.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
