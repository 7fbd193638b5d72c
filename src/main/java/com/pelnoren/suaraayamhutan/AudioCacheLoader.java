package com.pelnoren.suaraayamhutan;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files dir and registers the map with
 * AudioCacheService under that name. Answers LOADED, FILE_NOT_FOUND, CANCELLED (when stopped
 * before it could register the map) or ERROR, each with FILENAME and MERGE_AND_DELETE as sent.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.pelnoren.suaraayamhutan.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent info = new Intent("com.pelnoren.suaraayamhutan.AudioCacheLoader.broadcast." + result);
        info.addCategory(Intent.CATEGORY_DEFAULT);
        info.putExtra("com.pelnoren.suaraayamhutan.extra.FILENAME", filename);
        info.putExtra("com.pelnoren.suaraayamhutan.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.pelnoren.suaraayamhutan.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(info);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
