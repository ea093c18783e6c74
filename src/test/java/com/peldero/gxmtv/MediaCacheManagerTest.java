/*
 * Tests MediaCacheManager's disk cache against the backend and a private MockWebServer. The cases
 * are: one download per URL, still found after the singleton is reset; eviction once the size cap
 * is passed; two simultaneous downloads of one URL; and a download that breaks off. The @Before
 * method clears the static instance by reflection, so the next getInstance, in each test or after
 * a mid-test newProcess call, builds a new manager that reads manifest.json again. The eviction
 * test writes its own manifest.json into cacheDir/media, the folder whose entries the manager is
 * expected to load.
 */
package com.peldero.gxmtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.peldero.gxmtv.util.MediaCacheManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public class MediaCacheManagerTest extends TvTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A new process: the next getInstance reads manifest.json again. */
    @Before
    public void newProcess() throws Exception {
        // The reflected field name must match the manager's private static field; if that field is
        // renamed, every test here fails with NoSuchFieldException.
        Field instance = MediaCacheManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void anImageIsDownloadedOnceAndFoundAgainAfterARestart() throws Exception {
        String url = backend.getBaseUrl() + "/media/poster.png";
        File file = MediaCacheManager.getInstance(app).getOrDownload(url);
        // The second call returns the same file while the backend's hit count stays at 1, so it
        // was answered from the cache.
        assertEquals(file, MediaCacheManager.getInstance(app).getOrDownload(url));
        assertEquals(1, backend.hits("/media/poster.png"));
        // After the reset, getCachedFile finds the file from the reloaded manifest without another
        // request; the count stays at 1.
        newProcess();
        assertEquals(file, MediaCacheManager.getInstance(app).getCachedFile(url));
        assertEquals(1, backend.hits("/media/poster.png"));
    }

    @Test
    public void theOldestEntriesGoWhenTheCapIsPassed() throws Exception {
        File dir = new File(app.getCacheDir(), "media");
        dir.mkdirs();
        // Sizes are in MB: gone 500, old 500, kept 12, so old plus kept is exactly 512.
        File gone = sparseFile(new File(dir, "gone.mp4"), 500);
        File old = sparseFile(new File(dir, "old.mp4"), 500);
        File kept = sparseFile(new File(dir, "kept.mp4"), 12); // old and kept: exactly the 512 MB cap
        // entry reads file.length() when the string is built, which is why the manifest is built
        // before gone is deleted. A deleted file would report length 0 instead of 500 MB.
        String manifest = "{" + entry("http://gone", gone) + "," + entry("http://old", old) + ","
                + entry("http://kept", kept) + "}";
        assertTrue(gone.delete()); // its file was cleared by the system; its 500 MB count still
        try (FileOutputStream out = new FileOutputStream(new File(dir, "manifest.json"))) {
            out.write(manifest.getBytes(StandardCharsets.UTF_8));
        }
        MediaCacheManager cache = MediaCacheManager.getInstance(app);
        String url = backend.getBaseUrl() + "/media/clip.wav";
        // The download takes the manifest's total over the cap. The assertions pin the result: old
        // leaves the manifest and the disk, while kept and the new wav remain.
        File wav = cache.getOrDownload(url);
        assertNull(cache.getCachedFile("http://old"));
        assertFalse(old.exists());
        assertEquals(kept, cache.getCachedFile("http://kept"));
        assertEquals(wav, cache.getCachedFile(url));
    }

    @Test
    public void twoDownloadsOfOneUrlAtOnceBothGiveTheWholeFileAndABrokenOneLeavesNoPart() throws Exception {
        // 256 KiB of seeded random bytes, so the content comparison would catch any mixing or
        // truncation between the two downloads.
        byte[] body = new byte[256 * 1024];
        new java.util.Random(1).nextBytes(body);
        try (MockWebServer slow = new MockWebServer()) {
            for (int i = 0; i < 2; i++) {
                // Two responses are queued in case each call makes its own request. At 32 KiB per
                // 50 ms the body takes about 8 × 50 = 400 ms, long enough for the two calls to
                // overlap.
                slow.enqueue(new MockResponse().setBody(new Buffer().write(body))
                        .throttleBody(32 * 1024, 50, TimeUnit.MILLISECONDS));
            }
            String url = slow.url("/clip.mp4").toString();
            MediaCacheManager cache = MediaCacheManager.getInstance(app);
            ExecutorService two = Executors.newFixedThreadPool(2);
            Future<File> first = two.submit(() -> cache.getOrDownload(url));
            Future<File> second = two.submit(() -> cache.getOrDownload(url));
            // Each future must return the whole body, whether it waited for the other download or
            // fetched its own copy.
            assertArrayEquals(body, Files.readAllBytes(first.get().toPath()));
            assertArrayEquals(body, Files.readAllBytes(second.get().toPath()));
            two.shutdown();

            // DISCONNECT_DURING_RESPONSE_BODY cuts the connection partway through the body, so
            // getOrDownload must throw an IOException.
            slow.enqueue(new MockResponse().setBody(new Buffer().write(body))
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
            try {
                cache.getOrDownload(slow.url("/broken.mp4").toString());
                fail("the body broke off");
            } catch (IOException expected) {
                // no partial file stays behind
            }
            // After the broken download, the cache folder may hold only manifest.json and the
            // clip's file: no temporary or partial file from either the concurrent downloads or
            // the broken one.
            assertEquals(new HashSet<>(Arrays.asList("manifest.json", first.get().getName())),
                    new HashSet<>(Arrays.asList(first.get().getParentFile().list())));
        }
    }

    /** Sparse, so it takes no disk. */
    private static File sparseFile(File file, long megabytes) throws Exception {
        // setLength extends the file without writing data, so length() reports megabytes ×
        // 1,048,576 (500 MB is 524,288,000 bytes). On filesystems that support sparse files, no
        // blocks are allocated.
        try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
            sparse.setLength(megabytes * 1024 * 1024);
        }
        return file;
    }

    private static String entry(String url, File file) {
        // Builds one manifest member: the URL as the key, then localPath, the file's current
        // length as size, and a fixed downloadedAt of 1.
        return "\"" + url + "\":{\"localPath\":\"" + file.getAbsolutePath() + "\",\"size\":" + file.length()
                + ",\"downloadedAt\":1}";
    }
}
