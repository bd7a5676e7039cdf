/*
 * Drives AudioCacheService under Robolectric against a local HTTP server by calling onStartCommand
 * or the bound controller, then running each service those calls started, so that downloads,
 * deletions, cache saves and loads finish inside the test. A local broadcast receiver appends
 * every AudioCache broadcast to a list, and broadcast() reduces that list to action suffixes and
 * empties it, so each assertion sees only what happened since the previous call. The server is
 * started once and shared by all tests, while each test gets a freshly created service and mounted
 * external storage. Some tests set up state directly through package-visible members such as cache
 * and currentFilename.
 */
package com.weldatro.osmanmusic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What the audio cache does, through AudioCacheService as Android joins it: each service it
 * starts is started from its intent and the broadcasts are delivered.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name in these tests is built from this prefix, so it must match the
     * names the service uses or the filter and the extras find nothing.
     */
    private static final String PREFIX = "com.weldatro.osmanmusic.";
    /**
     * Every response carries these six bytes as its body, the 404 and the HTML page included, so a
     * failed download has to be told apart by status code or content type rather than by an empty
     * body.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0};
    private static HttpServer server;

    /**
     * Filled on the main looper in delivery order, which is why tests idle the looper before
     * reading it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /** Serves audio/mpeg, except a 404 at /missing and text/html at /page. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 leaves
        // the default in place.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path: "/page" gets text/html, "/missing" gets a 404, and
        // anything else, such as "/track.mp3", gets a 200 with audio/mpeg.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is AUDIO.length even for the 404, so the body written next matches the
            // declared length.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // Makes StorageChecker.isAvailable() return true for the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work then runs synchronously on the calling thread instead of on a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Only these seven actions reach the receiver; a broadcast with any other action is never
        // recorded.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts carrying the default category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(receiver, filter);
        // create() runs onCreate but not onStartCommand; tests deliver their intents themselves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .unregisterReceiver(receiver);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * For example, start("DOWNLOAD", "FROM_URI", uri) sends action PREFIX +
     * "AudioCache.action.DOWNLOAD" with extra PREFIX + "extra.FROM_URI", using flags 0 and start
     * id 1, then runs whatever that started.
     */
    private void start(String action, String extra, String value) {
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action)
                .putExtra(PREFIX + "extra." + extra, value), 0, 1);
        runStartedServices();
    }

    /** Starts each service that was started, from its intent, as Android would. */
    private void runStartedServices() {
        // Idling first runs work the caller posted to the main looper, which may itself start
        // services or send broadcasts.
        shadowOf(getMainLooper()).idle();
        Intent intent;
        // A service handled here may start others; they join the same queue, so the loop runs
        // whole chains until nothing is left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                // asSubclass throws ClassCastException if the started component is not an
                // IntentService.
                Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(IntentService.class);
                // handleIntent runs onHandleIntent on this thread, so the work has finished before
                // destroy.
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each service delivers its broadcasts before the next one runs.
            shadowOf(getMainLooper()).idle();
        }
    }

    private List<String> broadcast() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, so "...AudioCache.broadcast.DOWNLOADED" becomes
            // "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        broadcasts.clear();
        return actions;
    }

    /**
     * Marks the key cached under a generated file name and writes AUDIO to the path the service
     * then reports, so the map and the disk agree without a download.
     */
    private String cachedFile(String key) throws Exception {
        service.cache.setFileName(key, service.cache.createFileName(key));
        service.cache.setFlag(key, true);
        File file = new File(service.getItemPath(key));
        // The cache directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        return file.getPath();
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        String uri = url("/track.mp3");
        start("DOWNLOAD", "FROM_URI", uri);

        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.getItemPath(uri).startsWith(service.getCacheDirectory()));
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(new File(service.getItemPath(uri)).toPath())));
        assertTrue(broadcast().contains("DOWNLOADED"));

        // onBind hands back the service itself, here used through its AudioCacheController type.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent());
        // Asking again for a cached URI still returns true, and the service it starts reports
        // ALREADY_IN_CACHE and leaves the foreground.
        assertTrue(((AudioCacheController) binder.getService()).download(uri));
        runStartedServices();
        assertTrue(broadcast().contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() {
        // Covers both failure modes, a 404 and a non-audio content type; the path is the assertion
        // message, so a failure names the case.
        for (String path : new String[] {"/missing", "/page"}) {
            start("DOWNLOAD", "FROM_URI", url(path));
            assertEquals(path, CacheItem.Status.ERROR, service.getItem(url(path)).status);
            assertFalse(service.isCached(url(path)));
            assertTrue(broadcast().contains("ERROR"));
        }
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        String path = cachedFile("http://example.invalid/a.mp3");
        start("DELETE", "FROM_URI", "http://example.invalid/a.mp3");

        assertFalse(new File(path).exists());
        assertFalse(service.isCached("http://example.invalid/a.mp3"));
        // After deletion the key reports READY rather than disappearing.
        assertEquals(CacheItem.Status.READY, service.getItem("http://example.invalid/a.mp3").status);
        assertTrue(broadcast().contains("DELETED"));
    }

    @Test
    public void savedCacheComesBackWhenSwitchedTo() {
        service.setItemFlag("k", true);
        start("SAVE_CACHE", "FILENAME", "saved.cache");
        assertTrue(broadcast().contains("SAVED"));
        AudioCacheService.putCache("saved.cache", null); // as in a new process

        // Right after switchCache the item is absent, and it turns up only after the started
        // services run, so the switch itself does not read the file.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent());
        ((AudioCacheService) binder.getService()).switchCache("saved.cache", false);
        assertFalse(service.hasItem("k"));
        runStartedServices();

        assertTrue(broadcast().contains("LOADED"));
        assertTrue(service.isCached("k"));
    }

    @Test
    public void loadingAMissingFileIsAnError() {
        start("LOAD_CACHE", "FILENAME", "missing.cache");
        // The result is exactly one ERROR broadcast, with no LOADED alongside it.
        assertEquals(List.of("ERROR"), broadcast());
    }

    @Test
    public void mergeAndDeleteTakesInAnotherFile() throws Exception {
        service.currentFilename = "current.cache";
        service.setItemFlag("mine", true);
        // A map with room for four items, written to a separate file to be merged in.
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setFlag("theirs", true);
        try (OutputStream out = new FileOutputStream(service.getFileStreamPath("other.cache"))) {
            other.write(out);
        }
        // Runs AudioCacheLoader directly; with MERGE_AND_DELETE both keys end up cached and the
        // other file is removed.
        Robolectric.buildIntentService(AudioCacheLoader.class, new Intent()
                .putExtra(PREFIX + "extra.FILENAME", "other.cache")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true)).create().handleIntent();
        shadowOf(getMainLooper()).idle();

        assertTrue(service.isCached("mine"));
        assertTrue(service.isCached("theirs"));
        assertFalse(service.getFileStreamPath("other.cache").exists());
        assertTrue(broadcast().contains("LOADED"));
    }

    @Test
    public void downloadEndingAfterASwitchUpdatesItsOwnFile() throws Exception {
        String uri = url("/late.mp3");
        service.switchCache("first.cache", false);
        runStartedServices();
        // Only queues the download; the switch to second.cache happens before it runs.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD")
                .putExtra(PREFIX + "extra.FROM_URI", uri), 0, 1);
        service.switchCache("second.cache", false);
        // Discards the broadcasts from both switches and the queued start.
        broadcast();
        runStartedServices();

        assertTrue(broadcast().contains("DOWNLOADED"));
        // The finished download lands in first.cache, the file current when it was requested, not
        // in the map now in use.
        assertFalse(service.hasItem(uri));
        AudioCacheMap first = new AudioCacheMap(4, null);
        try (InputStream in = service.openFileInput("first.cache")) {
            first.read(in);
        }
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(uri).status);
    }

    @Test
    public void controllerChangesBroadcastStatus() {
        AudioCacheController cache = (AudioCacheController)
                ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        // Three calls give two STATUS_CHANGE broadcasts: the last repeats DOWNLOADING, which
        // setProgressWithStatus already set, and the test expects none for it.
        cache.setItemStatus("k", CacheItem.Status.QUEUED);
        cache.setProgressWithStatus("k", 40, CacheItem.Status.DOWNLOADING);
        cache.setItemStatus("k", CacheItem.Status.DOWNLOADING);
        shadowOf(getMainLooper()).idle();

        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE"), broadcast());
        assertEquals(40, cache.getItem("k").progress);
        assertFalse(cache.isCached("k"));
        assertEquals(CacheItem.Status.READY, cache.getItem("unknown").status);
    }

    @Test
    public void leastRecentlyUsedItemGoesFirst() {
        // Worked case with room for two: a and b are added, reading a leaves b least recently
        // used, so adding c evicts b.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("b", CacheItem.Status.QUEUED);
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.QUEUED);

        assertTrue(map.hasItem("a"));
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("c"));
    }

    @Test
    public void evictionReportsEachDeletedFile() throws Exception {
        String gone = cachedFile("old");
        // The stuck path is replaced by a non-empty directory, so deleting it fails and must be
        // reported.
        String stuck = cachedFile("stuck");
        new File(stuck).delete();
        new File(stuck, "inside").mkdirs();
        // Adding defaultCacheSize() new keys after the two cached ones is expected to push both
        // out.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus("new" + i, CacheItem.Status.QUEUED);
        }
        shadowOf(getMainLooper()).idle();

        assertFalse(service.hasItem("old"));
        assertFalse(new File(gone).exists());
        List<String> errors = new ArrayList<>();
        boolean deleted = false;
        for (Intent intent : broadcasts) {
            // |= keeps the flag true once any DELETED broadcast names the deleted file's path.
            deleted |= intent.getAction().endsWith(".DELETED")
                    && gone.equals(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
            if (intent.getAction().endsWith(".ERROR")) {
                errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }
        assertTrue(deleted);
        // Exactly one ERROR is expected, naming the path that could not be removed.
        assertEquals(List.of("Unable to delete " + stuck), errors);
    }
}
