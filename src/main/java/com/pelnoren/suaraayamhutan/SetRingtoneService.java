package com.pelnoren.suaraayamhutan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to external storage through the MediaStore, flags it there as a ringtone,
 * notification or alarm sound, and makes it the default sound of that type. Answers with the local broadcast
 * RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.pelnoren.suaraayamhutan.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        String result = PREFIX + "ERROR";
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the public folder for the sound type.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try {
                        copy(item, folder, getContentResolver().openOutputStream(uri));
                    } catch (IOException | RuntimeException e) {
                        // A failed copy leaves no row behind that is flagged as a sound.
                        getContentResolver().delete(uri, null, null);
                        throw e;
                    }
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                copy(item, folder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Reported by the ERROR broadcast below.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Copies a bundled asset (relative to the playlist folder when one is set), a local file or a
     * remote file to the given stream, and closes both, the stream also when the source can't be
     * opened.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        InputStream in;
        try {
            if (item.isAsset()) {
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            } else if (new File(item.uri).isFile()) {
                in = new FileInputStream(item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }
        } catch (IOException | RuntimeException e) {
            out.close();
            throw e;
        }
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                target.write(buffer, 0, count);
            }
        }
    }
}
