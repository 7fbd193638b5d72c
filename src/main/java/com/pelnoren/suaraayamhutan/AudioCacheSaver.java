package com.pelnoren.suaraayamhutan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's files
 * dir. Answers SAVED, CANCELLED (when stopped before writing) or ERROR (also when no map is
 * registered), each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started through ContextCompat.startForegroundService, so it goes to the foreground on every
     * start, on the "audio_cache" channel that AudioCacheService creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent info = new Intent("com.pelnoren.suaraayamhutan.AudioCacheSaver.broadcast." + result);
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.pelnoren.suaraayamhutan.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(info);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
