/*
 * Drives AudioCacheService through the context menu of the Audio580452 screen, against a local
 * HttpServer whose path prefix picks how it answers. Each test points playlist track 2 at one
 * path, triggers menu groups with select and polls the item's status with await while idling the
 * main looper. The assertions cover the downloaded bytes and path, the DOWNLOADED broadcast, the
 * saved cache file, cancelling, error answers, deleting and resetting, and how a per-activity
 * cache file is merged into the main one. A release latch holds slow answers until a test lets
 * them finish.
 */
package com.alvelor.orgen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The file the service saves to and loads from. Tests read it back with AudioCacheMap.read to
     * check what was stored.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * A per-activity cache file. If it is present at launch, it is merged into the main cache,
     * deleted and then marked as not found.
     */
    private static final String ALT = "Audio580452_cache.dat";
    private static final byte[] AUDIO = new byte[20000];

    static {
        // A fixed seed gives the same 20000 bytes on every run, so a downloaded file can be
        // compared byte for byte.
        new Random(1).nextBytes(AUDIO);
    }

    /**
     * Holds /slow answers after their first 100 bytes. tearDown counts it down so that a stalled
     * handler always ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private Audio580452 activity;
    private AudioCacheService cache;
    private String uri;

    /**
     * /missing* answers 404, /page* text/html, /slow* stalls after 100 bytes until released;
     * anything else is the audio file.
     */
    @Before
    public void setUp() throws Exception {
        // Every track is reported as lasting 5000 ms, with no preparation delay, so playback after
        // a download can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Port 0 lets the system pick a free port, which serve reads back to build each address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Every answer carries the same audio body, so a 404 or an html answer differs from a
            // good one only in its status or content type.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = 0;
                if (path.startsWith("/slow")) {
                    // The first 100 bytes are flushed so that the client sees data and the item
                    // can reach DOWNLOADING before the stall.
                    out.write(AUDIO, 0, sent = 100);
                    out.flush();
                    // The wait gives up after 5 s, so a test that never counts the latch down
                    // still ends.
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(AUDIO, sent, AUDIO.length - sent);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // The latch is released before stopping, because stop(0) does not wait for a handler still
        // stalled in /slow.
        release.countDown();
        server.stop(0);
    }

    /** Opens the screen with track 2 served from the local server at path. */
    private void launch(String path) {
        host = new Host();
        activity = host.launch();
        // The cache service whose items and paths the tests inspect.
        cache = host.service(AudioCacheService.class);
        serve(path);
    }

    /**
     * Points the adapter's playlist item 2 at the local server. Keeping the address in uri lets
     * the cache lookups use the same key. Calling it again repoints the same row without a
     * relaunch.
     */
    private void serve(String path) {
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.getItem(2).uri = uri;
    }

    /** Picks a context menu group on track 2, runs what it started; gives the first service started. */
    private Intent select(int group) {
        // The item id is 2 and the group picks the action. As the tests show: 11 downloads then
        // plays, 12 downloads, 13 cancels, 14, 16 and 17 start PLAY, PAUSE and STOP, 18 resets
        // progress and 19 deletes.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // The intent is only peeked, not removed, before host.run.
        Intent started = shadowOf(activity.getApplication()).peekNextStartedService();
        host.run();
        return started;
    }

    /** Lets the download threads report until track 2 has the status, for at most 10 s. */
    private CacheItem await(CacheItem.CacheItemStatus status) throws InterruptedException {
        // Allows at most 1000 rounds of 10 ms, which is 10 s. Idling the main looper each round
        // lets status reports posted by the download threads arrive. The loop stops as soon as the
        // status matches, and the assert then reports the last status seen if it never did.
        for (int i = 0; i < 1000 && cache.getCacheItem(uri).status != status; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(status, cache.getCacheItem(uri).status);
        return cache.getCacheItem(uri);
    }

    @Test
    public void downloadLandsInTheCacheAndIsSaved() throws Exception {
        launch("/night_drone.mp3");
        List<String> downloaded = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.example.orgen.AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaded.add(intent.getStringExtra("com.example.orgen.extra.TO_PATH"));
            }
        }, filter);

        select(12);
        assertTrue(await(CacheItem.CacheItemStatus.DOWNLOADED).downloaded);
        String path = cache.getCachedPath(uri);
        // The path must lie under the cache map's folder and hold exactly the served bytes.
        assertTrue(path.startsWith(cache.cacheMap.getCacheDir()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(List.of(path), downloaded);

        host.run();
        // The cache file is read from storage rather than memory, so this checks what a restart
        // would find.
        assertTrue(AudioCacheMap.read(activity, CACHE).getItem(uri).downloaded);

        // asked again, the copy in the cache is announced and the service leaves the foreground
        select(12);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception {
        launch("/night_drone.mp3");
        select(11);
        await(CacheItem.CacheItemStatus.DOWNLOADED);
        host.run();

        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);
        // The player has the track's uri but is not streaming, so it is playing the cached file.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsItsFile() throws Exception {
        launch("/slow.mp3");
        // /slow keeps the item in DOWNLOADING, because only 100 of the 20000 bytes have arrived.
        select(12);
        await(CacheItem.CacheItemStatus.DOWNLOADING);

        // The cancel is sent before the latch is released, so it lands while bytes are still
        // pending. Releasing afterwards lets the server's handler finish.
        select(13);
        release.countDown();
        await(CacheItem.CacheItemStatus.CANCELLED);
        // The partly written file must be gone once the download is CANCELLED.
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void htmlOrErrorAnswersAreDownloadErrors() throws Exception {
        launch("/page.mp3");
        select(12);
        await(CacheItem.CacheItemStatus.ERROR);
        assertFalse(new File(cache.getCachedPath(uri)).exists());

        serve("/missing.mp3");
        select(12);
        await(CacheItem.CacheItemStatus.ERROR);
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void deleteAndResetClearTheEntryAndPlayControlsReachTheService() throws Exception {
        launch("/night_drone.mp3");
        select(12);
        await(CacheItem.CacheItemStatus.DOWNLOADED);
        String path = cache.getCachedPath(uri);

        // Deleting removes the file, clears the downloaded flag and puts the item back to READY.
        select(19);
        assertFalse(new File(path).exists());
        assertFalse(cache.getCacheItem(uri).downloaded);
        assertEquals(CacheItem.CacheItemStatus.READY, cache.getCacheItem(uri).status);

        cache.setProgress(uri, 40);
        // Resetting sets a progress of 40 back to 0.
        select(18);
        assertEquals(0, cache.getCacheItem(uri).progress);

        // These groups only start the audio service, which is checked by the action of the intent
        // they send.
        assertEquals("com.example.orgen.audio.action.PLAY", select(14).getAction());
        assertEquals("com.example.orgen.audio.action.PAUSE", select(16).getAction());
        assertEquals("com.example.orgen.audio.action.STOP", select(17).getAction());
    }

    @Test
    public void cacheFileRoundTripsThroughSaveAndLoad() throws Exception {
        launch("/night_drone.mp3");
        // No per-activity file existed before launch, so it is already marked as not found.
        assertTrue(AudioCacheService.isMarkedNotFound(activity, ALT));
        cache.setKeepFlag(uri, true);
        cache.setProgress(uri, 40);

        // The keep flag and progress 40 are saved. After the in-memory map is emptied and dropped
        // from registration, loading must bring both back, with the kept item reading as
        // downloaded.
        start("SAVE_CACHE");
        // A restart: nothing of the cache is left in memory.
        AudioCacheService.registerCacheMap(CACHE, null);
        cache.cacheMap = new AudioCacheMap(null);
        start("LOAD_CACHE");
        assertTrue(cache.getCacheItem(uri).downloaded);
        assertEquals(40, cache.getCacheItem(uri).progress);

        // a load by another file's name makes that file current
        AudioCacheMap other = new AudioCacheMap(null);
        other.setKeep("http://127.0.0.1/other.mp3", true);
        other.write(activity, "other.dat");
        // The FILENAME extra makes the load read other.dat, and that file's entries become the
        // ones the service answers from.
        activity.startService(new Intent("com.example.orgen.AudioCache.action.LOAD_CACHE", null, activity,
                AudioCacheService.class).putExtra("com.example.orgen.extra.FILENAME", "other.dat"));
        host.run();
        assertTrue(cache.getCacheItem("http://127.0.0.1/other.mp3").downloaded);
    }

    @Test
    public void perActivityCacheIsMergedAndDeleted() throws Exception {
        // A per-activity file with one kept item is written before launch, so the launch finds and
        // merges it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setKeep("http://127.0.0.1/old.mp3", true);
        old.write(RuntimeEnvironment.getApplication(), ALT);

        launch("/night_drone.mp3");
        assertTrue(cache.getCacheItem("http://127.0.0.1/old.mp3").downloaded);
        // The merged item appears both in the service's map and in the map registered under CACHE.
        assertTrue(AudioCacheService.getCacheMap(CACHE).getItem("http://127.0.0.1/old.mp3").downloaded);
        assertFalse(activity.getFileStreamPath(ALT).exists());
        assertTrue(AudioCacheService.isMarkedNotFound(activity, ALT));
    }

    /**
     * Sends the cache service an action named by its suffix, then runs what it started.
     */
    private void start(String action) {
        activity.startService(new Intent("com.example.orgen.AudioCache.action." + action, null, activity,
                AudioCacheService.class));
        host.run();
    }
}
