package com.peldero.gxmtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.peldero.gxmtv.util.MediaCacheManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

public class MediaCacheManagerTest extends TvTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A new process: the next getInstance reads manifest.json again. */
    @Before
    public void newProcess() throws Exception {
        Field instance = MediaCacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void anImageIsDownloadedOnceAndFoundAgainAfterARestart() throws Exception {
        String url = backend.getBaseUrl() + "/media/poster.png";
        File file = MediaCacheManager.getInstance(app).getOrDownload(url);
        assertEquals(file, MediaCacheManager.getInstance(app).getOrDownload(url));
        assertEquals(1, backend.hits("/media/poster.png"));
        newProcess();
        assertEquals(file, MediaCacheManager.getInstance(app).getCachedFile(url));
        assertEquals(1, backend.hits("/media/poster.png"));
    }

    @Test
    public void theOldestEntriesGoWhenTheCapIsPassed() throws Exception {
        File dir = new File(app.getCacheDir(), "media");
        dir.mkdirs();
        File old = sparseFile(new File(dir, "old.mp4"), 500);
        File kept = sparseFile(new File(dir, "kept.mp4"), 12); // together exactly the 512 MB cap
        String manifest = "{" + entry("http://old", old) + "," + entry("http://kept", kept) + "}";
        try (FileOutputStream out = new FileOutputStream(new File(dir, "manifest.json"))) {
            out.write(manifest.getBytes(StandardCharsets.UTF_8));
        }
        MediaCacheManager cache = MediaCacheManager.getInstance(app);
        String url = backend.getBaseUrl() + "/media/clip.wav";
        File wav = cache.getOrDownload(url);
        assertNull(cache.getCachedFile("http://old"));
        assertFalse(old.exists());
        assertEquals(kept, cache.getCachedFile("http://kept"));
        assertEquals(wav, cache.getCachedFile(url));
    }

    /** Sparse, so it takes no disk. */
    private static File sparseFile(File file, long megabytes) throws Exception {
        try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
            sparse.setLength(megabytes * 1024 * 1024);
        }
        return file;
    }

    private static String entry(String url, File file) {
        return "\"" + url + "\":{\"localPath\":\"" + file.getAbsolutePath() + "\",\"size\":" + file.length()
                + ",\"downloadedAt\":1}";
    }
}
