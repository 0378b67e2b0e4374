package com.Raltatra.BTS.airplanepartOffline;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache state of tracks, one CacheItem per uri. The screen's sync task and the updater use
 * maps off the main thread, so the items are kept in a ConcurrentHashMap. Saved as a JSON object
 * from uri to item in the app's private files.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String cacheKey, String localPath, boolean isSuccess);
    }

    /**
     * Stands for "no map". It has no listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Set by initDirectory. Maps are made without a context, so the directory is shared.
     */
    private static String directory = "";

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    /**
     * Told of every setStatus call.
     */
    DownloadHolder.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Downloads go to the app's external music folder, where the player and the sound settings
     * can read them, or to its private files when there is no external storage.
     */
    static void initDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        directory = dir.getAbsolutePath();
    }

    /**
     * Reads a map saved by save. Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        finally {
            in.close();
        }

        AudioCacheMap cacheMap = new AudioCacheMap(null);
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject itemJson = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            try {
                item.status = CacheItem.Status.valueOf(itemJson.optString("status", "NONE"));
            }
            catch (IllegalArgumentException e) {
                throw new JSONException("Unknown status for " + key);
            }
            item.localPath = itemJson.optString("localPath", "");
            item.downloaded = itemJson.optBoolean("downloaded");
            item.progress = itemJson.optInt("progress");
            item.pinned = itemJson.optBoolean("pinned");
            cacheMap.items.put(key, item);
        }
        return cacheMap;
    }

    void save(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject itemJson = new JSONObject();
            itemJson.put("status", item.status.name());
            itemJson.put("localPath", item.localPath);
            itemJson.put("downloaded", item.downloaded);
            itemJson.put("progress", item.progress);
            itemJson.put("pinned", item.pinned);
            json.put(entry.getKey(), itemJson);
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }

    /**
     * The item for key, added when missing. A null key gets a throwaway item.
     */
    private CacheItem obtainItem(String key) {
        if (key == null) {
            return CacheItem.empty();
        }
        CacheItem item = new CacheItem();
        CacheItem existing = items.putIfAbsent(key, item);
        return existing != null ? existing : item;
    }

    private CacheItem findItem(String key) {
        return key != null ? items.get(key) : null;
    }

    public void setStatus(String key, CacheItem.Status status) {
        obtainItem(key).status = status;
        DownloadHolder.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public CacheItem.Status getStatus(String key) {
        CacheItem item = findItem(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    public void setDownloaded(String key, boolean isDownloaded) {
        obtainItem(key).downloaded = isDownloaded;
    }

    public boolean isDownloaded(String key) {
        CacheItem item = findItem(key);
        return item != null && item.downloaded;
    }

    /**
     * Returns "" when the key has no local path.
     */
    public String getLocalPath(String key) {
        CacheItem item = findItem(key);
        return item != null ? item.localPath : "";
    }

    public void setLocalPath(String key, String localPath) {
        obtainItem(key).localPath = localPath;
    }

    public boolean isInCache(String key) {
        return findItem(key) != null;
    }

    /**
     * Returns CacheItem.empty() for a key not in the map.
     */
    public CacheItem getItem(String key) {
        CacheItem item = findItem(key);
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A file in the download directory named by the uri's last path segment, with characters
     * other than letters, digits, '.', '-' and '_' replaced, after the uri's hash, so different
     * uris with the same last segment do not share a file.
     */
    public String buildLocalPath(String uri) {
        String name = uri;
        int end = name.length();
        int queryPos = name.indexOf('?');
        if (queryPos >= 0) {
            end = queryPos;
        }
        int fragmentPos = name.indexOf('#');
        if (fragmentPos >= 0 && fragmentPos < end) {
            end = fragmentPos;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes in other's items, which replace this map's items for the same uri. An item that is not
     * downloaded keeps the downloaded file this map knows of for its uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem old = items.get(entry.getKey());
            if (old != null && old.downloaded && !item.downloaded) {
                item.downloaded = true;
                item.localPath = old.localPath;
            }
            items.put(entry.getKey(), item);
        }
    }
}
