/*
 * Writes one registered cache map to its file on the IntentService worker and reports SAVED or
 * ERROR as a local broadcast. Because it is started with startForegroundService, it goes into the
 * foreground in onStartCommand before the request is queued. Its static notification builder is
 * also used by AudioCacheUpdater, so both services post the same low-importance "saving cache"
 * notification on one channel.
 */
package com.solvovel.weymouthNT;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files dir and
 * broadcasts SAVED or ERROR with FILENAME. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    static final String BROADCAST_SAVED = "com.solvovel.weymouthNT.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.solvovel.weymouthNT.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the cache's foreground services, on AudioCacheService's "audio_cache" channel.
     */
    static Notification buildNotification(Service service)
    {
        // Notification channels exist only from Android O. Creating a channel that already exists
        // with the same values does nothing, so calling this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Before O the channel id is ignored. The play-store download-done icon and the service
        // category mark this as background work.
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The notification is posted on every start, before the request is queued. This meets the
        // startForegroundService requirement even while earlier requests are still being handled.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The map must already be registered under this name. If it is not, the result stays ERROR
        // and the file is not touched.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                // writeTo writes to a ".tmp" file and then renames it, so a failed write leaves
                // the previous file in place.
                map.writeTo(getFileStreamPath(fileName));
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        // This broadcast carries only the file name, unlike the loader's, which also carries the
        // merge flag.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
