package com.solvovel.weymouthNT;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: key (episode url) to CacheItem, at most `size` entries. When a new entry pushes out the least
 * recently used one, that entry's downloaded file is deleted and deleteCallback hears of it. Every status change is
 * told to statusListener. The methods are synchronized: the saver writes the map on its own thread.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String removedKey, String fileName, boolean success);
    }

    /** Stands for "no map"; AudioCacheService replaces it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    PlaylistSource.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= size)
                    return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item)
    {
        if (item.downloaded && (item.fileName.length() > 0)) {
            final String fileName = item.fileName;
            new FileDeleteTask(success -> {
                if (deleteCallback != null)
                    deleteCallback.onDeleted(key, fileName, success);
            }).execute(new File(getCacheFolder(), fileName).getAbsolutePath());
        }
    }

    private CacheItem itemFor(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.CacheStatus status)
    {
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    /**
     * CacheItem.empty() when there is no entry for the key.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String key, CacheItem.CacheStatus status)
    {
        synchronized (this) {
            itemFor(key).status = status;
        }
        statusChanged(key, status);
    }

    public synchronized int getProgress(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress)
    {
        itemFor(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status)
    {
        synchronized (this) {
            CacheItem item = itemFor(key);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(key, status);
    }

    public synchronized boolean isDownloaded(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        itemFor(key).downloaded = downloaded;
    }

    /**
     * The bare name of the item's file in the cache folder; "" when it has none.
     */
    public synchronized String getFileName(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    /**
     * The full path of the item's file; "" when it has none.
     */
    public synchronized String getPath(String key)
    {
        String fileName = getFileName(key);
        return (fileName.length() > 0) ? new File(getCacheFolder(), fileName).getAbsolutePath() : "";
    }

    /**
     * Stores the file name of the given path (the file is in the cache folder).
     */
    public synchronized void setLocalPath(String key, String path)
    {
        itemFor(key).fileName = new File(path).getName();
    }

    /**
     * The app's podcast folder on the external storage (no permission needed).
     */
    public String getCacheFolder()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.solvovel.weymouthNT/files/Podcasts").getAbsolutePath();
    }

    /**
     * A path in the cache folder for the url: its last path segment, made safe, after a hash of the whole url so two
     * feeds' "episode1.mp3" do not meet.
     */
    public String makeLocalPath(String url)
    {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheFolder(), Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes in the other map's entries. Where both have a key, the other's entry wins, except that an entry of the
     * other without a file keeps this one's file and downloaded flag (its status and position are taken).
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                if ((mine != null) && !item.downloaded && (item.fileName.length() == 0)) {
                    mine.status = item.status;
                    mine.progress = item.progress;
                } else {
                    items.put(entry.getKey(), item);
                }
            }
        }
    }

    /**
     * Writes the entries (Java serialization of a LinkedHashMap of key to CacheItem) to the file, through a
     * temporary file so a failed write leaves the old file.
     */
    public synchronized void writeTo(File file) throws IOException
    {
        File tmp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(new LinkedHashMap<>(items));
        }
        if (!tmp.renameTo(file))
            throw new IOException("Unable to write " + file);
    }

    /**
     * Reads a map written by writeTo. FileNotFoundException when there is no such file.
     */
    @SuppressWarnings("unchecked")
    public static AudioCacheMap readFrom(File file) throws IOException, ClassNotFoundException
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        return map;
    }
}
