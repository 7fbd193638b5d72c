package com.pelnoren.suaraayamhutan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED for a download that finished after AudioCacheService switched to another
 * cache file: KEY is pinned as DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the one
 * registered with the service, else the file's contents), and the map is saved to that file.
 * Answers SAVED, CANCELLED (when stopped before writing) or ERROR, each with all the request's
 * extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to the service.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started through ContextCompat.startForegroundService, so it goes to the foreground on every
     * start, on the "audio_cache" channel that AudioCacheService creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.KEY");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setFilePath(key, intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.PATH"));
                map.setPinned(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent info = new Intent("com.pelnoren.suaraayamhutan.AudioCacheUpdater.broadcast." + result);
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(info);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
