/*
 * Keeps downloaded media files in a media folder under the app cache directory and tracks them in
 * a JSON manifest that maps each URL to its local path, size and download time. getCachedFile
 * answers from the in-memory manifest and drops records whose file is missing or empty.
 * getOrDownload and prefetch fall back to downloadAndCache, which streams the body to a temp file,
 * renames it into place, records it, trims the cache and rewrites the manifest. The manifest map
 * is shared by callers and two worker threads, so each read or change of it, and each manifest
 * write, happens while holding its monitor. One instance per process is built lazily by
 * getInstance and loads the saved manifest once at construction.
 */
package com.peldero.gxmtv.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 视频/图片本地缓存管理器。
 *
 * 功能：
 * 1. 通过 URL MD5 哈希将远程素材缓存到本地文件系统
 * 2. 维护 manifest.json 索引文件，记录 URL → 本地文件路径映射
 * 3. 提供缓存大小限制（512 MB），超限时按插入顺序淘汰最早的条目
 * 4. 提供异步预下载接口
 * 5. manifest 访问加锁同步
 */
public final class MediaCacheManager {

    private static final String TAG = "MediaCacheManager";
    private static final String CACHE_DIR_NAME = "media";
    private static final String MANIFEST_FILE = "manifest.json";
    /**
     * Trimming removes entries, oldest first, until the sum of recorded sizes is at or below this.
     * For example, 600 MB recorded leads to removals until at most 536,870,912 bytes remain.
     */
    private static final long MAX_CACHE_BYTES = 512L * 1024 * 1024; // 512 MB

    /**
     * volatile so the double-checked read in getInstance sees a fully constructed object.
     */
    private static volatile MediaCacheManager instance;

    private final File cacheDir;
    private final File manifestFile;
    private final Gson gson;
    private final OkHttpClient httpClient;
    /**
     * Two fixed threads, so at most two prefetch downloads run at once and the rest wait in the
     * queue.
     */
    private final ExecutorService executor;
    /**
     * Insertion-ordered map from URL to entry, guarded by its own monitor. The order is the
     * eviction order, and put on an existing URL replaces the value but keeps its place.
     */
    private final Map<String, CacheEntry> manifest = new LinkedHashMap<>();

    // ==================== 初始化 ====================

    private MediaCacheManager(Context context) {
        // Only the resulting File is kept, built from the application context's cache dir, so
        // contexts passed to later getInstance calls are ignored.
        cacheDir = new File(context.getApplicationContext().getCacheDir(), CACHE_DIR_NAME);
        // A failed mkdirs is only logged; downloads into the folder then fail with an IOException
        // from createTempFile.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            Log.w(TAG, "创建媒体缓存目录失败: " + cacheDir.getAbsolutePath());
        }
        manifestFile = new File(cacheDir, MANIFEST_FILE);
        // OkHttp's read timeout applies to each read of the body, so a long video download keeps
        // going as long as data arrives within 120 s.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        gson = new Gson();
        executor = Executors.newFixedThreadPool(2);
        // Runs last, after manifestFile and gson are set, since it reads both.
        loadManifest();
    }

    /**
     * Double-checked locking: the unsynchronized first check skips the lock once the instance
     * exists.
     */
    public static MediaCacheManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaCacheManager.class) {
                if (instance == null) {
                    instance = new MediaCacheManager(context);
                }
            }
        }
        return instance;
    }

    // ==================== 公共 API ====================

    /**
     * 根据远程 URL 获取本地缓存文件。
     * 如果缓存命中，直接返回本地文件；未命中返回 null。
     */
    public File getCachedFile(String url) {
        if (TextUtils.isEmpty(url)) return null;
        synchronized (manifest) {
            CacheEntry entry = manifest.get(url);
            if (entry == null) return null;
            File file = new File(entry.localPath);
            // A zero-length file is treated like a missing one, so its record is dropped and the
            // caller sees a miss.
            if (file.exists() && file.length() > 0) {
                return file;
            }
            // 文件丢失，清理 manifest 记录
            manifest.remove(url);
            // Persisting here keeps the stale record from coming back on the next loadManifest.
            saveManifestLocked();
            return null;
        }
    }

    /**
     * 同步下载并缓存指定 URL 的资源。已缓存则直接返回本地文件。
     *
     * @param url 远程资源地址
     * @return 本地文件对象
     * @throws IOException 下载失败时抛出
     */
    public File getOrDownload(String url) throws IOException {
        File cached = getCachedFile(url);
        if (cached != null) {
            return cached;
        }
        // On a miss the download runs on the calling thread and blocks on the network, so on
        // Android this must not be called from the main thread, where network access throws
        // NetworkOnMainThreadException.
        return downloadAndCache(url);
    }

    /**
     * 异步预下载指定 URL 到本地缓存。
     */
    public void prefetch(String url) {
        if (TextUtils.isEmpty(url)) return;
        // The hit check happens before queuing, so a URL already cached costs no task.
        File existing = getCachedFile(url);
        if (existing != null) return; // 已缓存

        executor.execute(() -> {
            try {
                downloadAndCache(url);
            } catch (IOException e) {
                // Failures are only logged; the URL stays uncached and a later call can try again.
                Log.w(TAG, "预下载失败: " + url, e);
            }
        });
    }

    /**
     * 批量预下载。
     */
    public void prefetchAll(Iterable<String> urls) {
        if (urls == null) return;
        for (String url : urls) {
            prefetch(url);
        }
    }

    /**
     * 清空全部缓存。
     */
    public void clearAll() {
        // The in-memory map and manifest file are cleared under the lock; the file deletion below
        // runs after the lock is released.
        synchronized (manifest) {
            manifest.clear();
            if (manifestFile.exists() && !manifestFile.delete()) {
                Log.w(TAG, "删除 manifest 失败");
            }
        }
        // Removes every file and subfolder inside cacheDir but not the folder itself; the mkdirs
        // below recreates it if it went missing.
        deleteDirContents(cacheDir);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    // ==================== 内部实现 ====================

    private File downloadAndCache(String url) throws IOException {
        // Request.Builder.url throws IllegalArgumentException, not IOException, for text that is
        // not an http or https URL.
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // execute blocks until the headers arrive; the finally below closes the response on every
        // path, including each throw.
        Response response = httpClient.newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("下载失败 HTTP " + response.code() + ": " + url);
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("下载响应体为空: " + url);
            }

            String ext = resolveExtension(url, body.contentType() != null
                    ? body.contentType().toString() : null);
            // The same URL always maps to the same target name, so a repeat download replaces the
            // earlier file.
            String fileName = hashUrl(url) + ext;
            File target = new File(cacheDir, fileName);
            // Data goes to a .tmp file of its own first, so a partial download never sits under the
            // name the manifest points to and two downloads of one URL never share a file.
            File tmpFile = File.createTempFile(fileName, ".tmp", cacheDir);

            // 写入临时文件
            try (InputStream inputStream = body.byteStream();
                 FileOutputStream fos = new FileOutputStream(tmpFile)) {
                // Copied in 8 KB chunks so a large video is never held in memory whole.
                byte[] buf = new byte[8192];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
            } catch (IOException e) {
                // Its name is its own, so no later download would overwrite the partial file.
                tmpFile.delete();
                throw e;
            }

            // tmp → target: renameTo replaces an earlier file in one step, so a download of the same
            // URL that has already returned that file never finds it missing.
            // renameTo reports failure only through its return value; throwing here keeps the
            // manifest from recording a file that was not written.
            if (!tmpFile.renameTo(target)) {
                tmpFile.delete();
                throw new IOException("写入缓存文件失败: " + target.getAbsolutePath());
            }

            // 更新 manifest
            synchronized (manifest) {
                // size is the renamed file's length, the bytes written. A URL already present
                // keeps its old position in eviction order.
                manifest.put(url, new CacheEntry(
                        target.getAbsolutePath(), target.length(),
                        System.currentTimeMillis()));
                // Trimming runs after the put, so the new entry counts toward the total.
                trimCacheLocked();
                saveManifestLocked();
            }

            Log.d(TAG, "已缓存: " + url);
            return target;
        } finally {
            response.close();
        }
    }

    /** 淘汰旧条目，确保总缓存不超过 MAX_CACHE_BYTES */
    private void trimCacheLocked() {
        // 计算当前总大小
        long total = 0;
        // The total is the sum of recorded sizes, not a scan of the folder, so files absent from
        // the manifest are not counted.
        for (CacheEntry entry : manifest.values()) {
            total += entry.size;
        }
        if (total <= MAX_CACHE_BYTES) return;

        // LinkedHashMap 按插入顺序排列，先删最早的条目
        List<String> keys = new ArrayList<>(manifest.keySet());
        for (String key : keys) {
            // Example with the 512 MB cap: entries of 300, 200 and 100 MB total 600; removing the
            // first drops the total to 300 and the loop stops.
            if (total <= MAX_CACHE_BYTES) break;
            CacheEntry entry = manifest.get(key);
            File file = new File(entry.localPath);
            // The entry counted toward the total even if its file is already gone.
            total -= entry.size;
            if (file.exists()) {
                if (!file.delete()) {
                    Log.w(TAG, "LRU 删除失败: " + file.getName());
                }
            }
            manifest.remove(key);
        }
        saveManifestLocked();
    }

    /**
     * Runs only from the constructor, before the instance is published, so no download can run
     * alongside it.
     */
    private void loadManifest() {
        if (!manifestFile.exists()) return;
        try {
            Scanner scanner = new Scanner(manifestFile, "UTF-8");
            // \A matches only at the input start, so next() returns the whole file as one token.
            scanner.useDelimiter("\\A");
            String json = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            Type type = new TypeToken<Map<String, CacheEntry>>() {}.getType();
            Map<String, CacheEntry> loaded = gson.fromJson(json, type);
            if (loaded != null) {
                synchronized (manifest) {
                    manifest.clear();
                    manifest.putAll(loaded);
                }
            }
        } catch (Exception e) {
            // On any read or parse error the cache starts empty; files already on disk stay but
            // are untracked until clearAll removes them.
            Log.w(TAG, "读取 manifest 失败", e);
        }
    }

    /**
     * Must be called while holding the manifest monitor, since Gson walks the map. It truncates
     * and rewrites the whole file, and a failed write is only logged.
     */
    private void saveManifestLocked() {
        try (FileOutputStream fos = new FileOutputStream(manifestFile)) {
            fos.write(gson.toJson(manifest).getBytes("UTF-8"));
        } catch (IOException e) {
            Log.w(TAG, "保存 manifest 失败", e);
        }
    }

    /** 根据 URL 和 Content-Type 确定扩展名 */
    private static String resolveExtension(String url, String contentType) {
        // 从 URL 路径识别
        String lower = url.toLowerCase();
        // Checks run in this order over the whole lowercase URL, query included, and the first
        // match wins: "clip.mp4?poster.png" gives ".mp4" and "a.jpeg" gives ".jpg".
        if (lower.contains(".mp4")) return ".mp4";
        if (lower.contains(".webm")) return ".webm";
        if (lower.contains(".png")) return ".png";
        if (lower.contains(".gif")) return ".gif";
        if (lower.contains(".webp")) return ".webp";
        if (lower.contains(".jpg") || lower.contains(".jpeg")) return ".jpg";

        // 从 Content-Type 识别
        if (contentType != null) {
            // Any video type maps to .mp4, so "video/webm" gives ".mp4".
            if (contentType.contains("video")) return ".mp4";
            if (contentType.contains("png")) return ".png";
            if (contentType.contains("gif")) return ".gif";
            if (contentType.contains("webp")) return ".webp";
        }
        // With no URL hint and a null or unmatched Content-Type, .jpg is used.
        return ".jpg";
    }

    /** URL → MD5 文件名 */
    private static String hashUrl(String url) {
        try {
            // The MD5 digest is 16 bytes, formatted as 32 lowercase hex digits. %02x prints a
            // negative byte as its unsigned value, so -1 gives "ff" and 10 gives "0a".
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the decimal String hashCode is used instead, which
            // can begin with a minus sign.
            return String.valueOf(url.hashCode());
        }
    }

    /**
     * Depth-first: each subfolder is emptied before its own delete. Returns false if any delete
     * failed, but keeps going through the rest.
     */
    private static boolean deleteDirContents(File dir) {
        if (dir == null || !dir.exists()) return true;
        boolean success = true;
        File[] files = dir.listFiles();
        // listFiles returns null when the path cannot be listed; this counts as success.
        if (files == null) return true;
        for (File f : files) {
            if (f.isDirectory()) {
                success &= deleteDirContents(f);
            }
            if (!f.delete()) success = false;
        }
        return success;
    }

    // ==================== 数据结构 ====================

    private static final class CacheEntry {
        /**
         * Absolute path of the cached file. Gson uses these field names as the JSON keys.
         */
        String localPath;
        /**
         * Bytes on disk when cached; trimming sums these.
         */
        long size;
        long downloadedAt;

        // Gson 反序列化需要无参构造
        CacheEntry() {}

        CacheEntry(String localPath, long size, long downloadedAt) {
            this.localPath = localPath;
            this.size = size;
            this.downloadedAt = downloadedAt;
        }
    }
}
