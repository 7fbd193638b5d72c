package com.pelnoren.suaraayamhutan;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by URI. The screens' cache sync reads and changes it on a
 * background thread, hence the concurrent map. Every state change goes to the status listener,
 * and a cached file that an entry stops pointing at is deleted and reported to the delete
 * listener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String file, String path, boolean deleted);
    }

    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /** Where downloaded files go; AudioCacheService sets it when it is created. */
    static String directory;

    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Reads a map written by save from the app's files dir; FileNotFoundException when there is none. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String filename) throws IOException {
        FileInputStream fileIn = context.openFileInput(filename);
        ObjectInputStream in;
        try {
            in = new ObjectInputStream(fileIn);
        } catch (IOException e) {
            fileIn.close();
            throw e;
        }
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    void save(Context context, String filename) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeObject(items);
        } finally {
            out.close();
        }
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            items.putIfAbsent(uri, new CacheItem());
            item = items.get(uri);
        }
        return item;
    }

    /** The other map's entries are the newer ones, so they replace entries for the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** True when the URI has a pinned file, that is one that finished downloading. */
    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) && item.pinned;
    }

    /** True when the URI has an entry in any state. */
    public boolean isDownloaded(String uri) {
        return items.containsKey(uri);
    }

    /** An unknown URI gives CacheItem.empty(), which is not added to the map. */
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        if (item.state == state) return;
        item.state = state;
        if (statusListener != null) statusListener.setItemStatus(uri, state);
    }

    public void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    public void setProgress(String uri, int percent) {
        item(uri).progress = percent;
    }

    /**
     * The screens pass an entry's stored path here as well as URIs, so a key without an entry is
     * returned as the path itself. An entry without a file gives "".
     */
    public String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null) return key;
        return (item.filePath != null) ? item.filePath : "";
    }

    /** The entry's earlier file, if it exists and differs, is deleted off the main thread. */
    public void setFilePath(final String uri, String path) {
        CacheItem item = item(uri);
        final String old = item.filePath;
        item.filePath = path;
        if ((old != null) && !old.equals(path) && new File(old).exists()) {
            new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    if (deleteListener != null) deleteListener.onDeleteResult(uri, old, success);
                }
            }).execute(old);
        }
    }

    public String getDirectory() {
        return directory;
    }

    /** A new name under the directory, keeping the URI's extension. */
    public String createFilePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return new File(directory, UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "")).getPath();
    }
}
