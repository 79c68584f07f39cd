/*
 * Robolectric tests of the audio cache. AudioCacheService is driven with commands, and the
 * IntentServices it asks for (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater) are taken from the application's started-service queue and run by hand. A
 * local HttpServer answers by path, so the tests can cover a full download, an HTTP error, a
 * refused content type and a download cancelled halfway. Every cache and loader broadcast lands in
 * broadcasts, and await takes them out one at a time. tearDown undoes setUp: it releases the held
 * response, destroys each started service and registers null under each cache name, so every test
 * starts empty.
 */
package com.ZalbeRel.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the cache's actions and broadcasts: actions are CACHE + "action." + name, and
     * broadcasts are CACHE + "broadcast." + status.
     */
    private static final String CACHE = "com.ZalbeRel.music.AudioCache.";
    private static final String FROM_URI = "com.ZalbeRel.music.extra.FROM_URI";
    private static final String FILENAME = "com.ZalbeRel.music.extra.FILENAME";
    /**
     * The loader's own LOADED broadcast, which is separate from the cache's LOADED: the LOAD_CACHE
     * path answers with this one, while mergeCache answers with the cache's.
     */
    private static final String LOADER_LOADED = "com.ZalbeRel.music.AudioCacheLoader.broadcast.LOADED";
    /**
     * Every cache file name a test switches to; tearDown registers null under each, so no map
     * registered under a name reaches the next test.
     */
    private static final String[] CACHE_FILES = {"a.cache", "b.cache", "c.cache", "d.cache"};
    /**
     * 20000 zero bytes; /slow.mp3 sends them as two halves of 10000 bytes.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by receiver on the main looper; await removes what it matches, so the same action can
     * be awaited again.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Counted down by the server thread once the first half of /slow.mp3 is flushed, so the cancel
     * lands mid-transfer.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds back the second half of /slow.mp3; tearDown counts it down too, so a test that fails
     * early leaves no handler waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * A cached pool lets the /slow.mp3 handler block on release while other requests are still
     * answered.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Robolectric reports external storage as mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url reads it back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/", this::serve);
        server.start();
        IntentFilter filter = new IntentFilter(LOADER_LOADED);
        // Each cache status gets its own action; a status left out here would make its await time
        // out.
        for (String status : new String[] {"SAVED", "LOADED", "ERROR", "STATUS_CHANGE", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(CACHE + "broadcast." + status);
        }
        // An intent with no categories still matches this filter, so adding DEFAULT only lets
        // intents that carry that category through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Released before the services are destroyed, so a /slow.mp3 handler still waiting can
        // finish.
        release.countDown();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (String name : CACHE_FILES) {
            AudioCacheService.registerCache(name, null);
        }
        // stop(0) closes at once; shutdownNow interrupts any handler still blocked, and serve
        // swallows the InterruptedException.
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /**
     * The response depends on the path: /missing.mp3 gets a 404 with no body (length -1),
     * /page.mp3 gets 200 typed text/html, /slow.mp3 sends half of AUDIO and waits for release, and
     * any other path gets all of AUDIO typed audio/mpeg.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            boolean page = path.equals("/page.mp3");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // Every 200 reply declares the full 20000 bytes, so a /slow.mp3 reply cut off after
            // the first half is short of its declared length.
            exchange.sendResponseHeaders(200, AUDIO.length);
            if (path.equals("/slow.mp3")) {
                out.write(AUDIO, 0, AUDIO.length / 2);
                out.flush();
                halfSent.countDown();
                // Waits at most 10 s and ignores the result, so the second half is written even
                // after a timeout.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            } else {
                out.write(AUDIO);
            }
        } catch (InterruptedException | IOException ignored) {
            // The client went away (a cancelled download)
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs create and onStartCommand with the START action and startId 1; keeping the controller
     * in services lets tearDown destroy it.
     */
    private ServiceController<AudioCacheService> startCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(CACHE + "action.START")).create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    /** Hands an intent to the running service as startService would. */
    private static void command(ServiceController<?> service, Intent intent) {
        // withIntent swaps the controller's intent and calls onStartCommand again on the same
        // instance, so the service keeps its state between commands.
        service.withIntent(intent).startCommand(0, 2);
    }

    private static Intent download(String uri) {
        return new Intent(CACHE + "action.DOWNLOAD").putExtra(FROM_URI, uri);
    }

    /** The next service the app started, after checking its class. */
    private Intent nextStarted(Class<?> serviceClass) {
        // Polls while idling the main looper, since the start request can depend on work posted to
        // it.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // getNextStartedService removes the intent from the queue, so each started intent is
        // handed out only once.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts a service the app asked for, as the system would; it works on its own thread. */
    private <T extends IntentService> ServiceController<T> run(Class<T> serviceClass) {
        return run(serviceClass, nextStarted(serviceClass));
    }

    private <T extends IntentService> ServiceController<T> run(Class<T> serviceClass, Intent intent) {
        // The controller is recorded so tearDown destroys this service as well.
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Up to 1000 rounds of 10 ms, about 10 s; each round idles the main looper so posted
        // broadcasts are delivered, and the assert below fails if the condition never holds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for and takes the first broadcast of the action (CACHE + "broadcast." + a short name). */
    private Intent await(String action) {
        // A dotted action is used as it stands, such as LOADER_LOADED; a short name such as
        // "ERROR" becomes CACHE + "broadcast.ERROR".
        String full = action.contains(".") ? action : CACHE + "broadcast." + action;
        waitFor(() -> broadcasts.stream().anyMatch(intent -> full.equals(intent.getAction())));
        Intent found = broadcasts.stream().filter(intent -> full.equals(intent.getAction())).findFirst().get();
        // Taking the broadcast out lets a test await the same action again, as the merge test does
        // with ERROR three times.
        broadcasts.remove(found);
        return found;
    }

    private static String describe(CacheItem item) {
        // Joins every field the reload test compares, so an item read back from a file must match
        // its key, file name, size, status and stored flag.
        return item.key + "|" + item.fileName + "|" + item.size + "|" + item.status + "|" + item.stored;
    }

    @Test
    public void downloadStoresTheFileThenAnswersAlreadyInCacheAndDeleteRemovesIt() throws IOException {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        String uri = url("/a.mp3");
        command(controller, download(uri));
        // Runs the FileDownloader that the DOWNLOAD command asked for.
        run(FileDownloader.class);
        assertEquals(uri, await("DOWNLOADED").getStringExtra(FROM_URI));
        // The stored file must sit directly in the cache directory and hold all of AUDIO, and the
        // temp file must be gone.
        File file = new File(cache.getCachePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertTrue(cache.isStored(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem(uri).status);

        // A second DOWNLOAD of a stored address answers ALREADY_IN_CACHE with the path in TO_PATH,
        // starts no downloader and stops foreground.
        command(controller, download(uri));
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra("com.ZalbeRel.music.extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        command(controller, new Intent(CACHE + "action.DELETE").putExtra(FROM_URI, uri));
        assertEquals(uri, await("DELETED").getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertFalse(cache.isStored(uri));
    }

    @Test
    public void httpErrorRefusedTypeAndCancelEndWithoutAFile() throws InterruptedException {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        // Both the 404 and the text/html reply must end with ERROR status and no file at the cache
        // path.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String uri = url(path);
            command(controller, download(uri));
            run(FileDownloader.class);
            await("ERROR");
            assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getCacheItem(uri).status);
            assertFalse(new File(cache.getCachePath(uri)).exists());
        }

        String uri = url("/slow.mp3");
        command(controller, download(uri));
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        // Cancelling only after the first half has been flushed makes the cancel arrive
        // mid-transfer.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // cancelDownload starts FileDownloader again; command hands that intent to the downloader
        // that is already running, not to a new one.
        cache.cancelDownload(uri);
        command(downloader, nextStarted(FileDownloader.class));
        // The held half is then released; the item must still end CANCELLED, and the temp file
        // must be removed.
        release.countDown();
        // Polled, because the downloader works on its own thread.
        waitFor(() -> cache.getCacheItem(uri).status == CacheItem.CacheItemStatus.CANCELLED);
        waitFor(() -> !new File(cache.getTempPath(uri)).exists());
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertFalse(cache.isStored(uri));
    }

    @Test
    public void savedCacheLoadsIntoANewServiceSwitchingSavesTheOldFileAndMergeDeletesTheOther() throws IOException {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService first = controller.get();
        // Switching to a.cache makes the service start AudioCacheLoader for it.
        first.setCurrentFile("a.cache");
        run(AudioCacheLoader.class); // no file yet
        await("ERROR");
        // u1 gets size 10, DOWNLOADED status and the flag that isStored reports; u2 gets only an
        // ERROR status.
        first.setItemSizeAndStatus("u1", 10, CacheItem.CacheItemStatus.DOWNLOADED);
        first.setItemFlag("u1", true);
        first.setItemStatus("u2", CacheItem.CacheItemStatus.ERROR);
        // SAVE_CACHE starts AudioCacheSaver, which reports SAVED with the file name.
        command(controller, new Intent(CACHE + "action.SAVE_CACHE"));
        run(AudioCacheSaver.class);
        assertEquals("a.cache", await("SAVED").getStringExtra(FILENAME));
        // The descriptions are taken before the first service is destroyed, so the second service
        // can be compared against them.
        String u1 = describe(first.getCacheItem("u1"));
        String u2 = describe(first.getCacheItem("u2"));
        // destroy returns the same controller, so it leaves services and tearDown does not destroy
        // it twice.
        services.remove(controller.destroy());
        // Clears the name's registration before the second service starts.
        AudioCacheService.registerCache("a.cache", null);

        controller = startCache();
        AudioCacheService second = controller.get();
        // LOAD_CACHE is answered by the loader's own LOADED broadcast, not the cache's.
        command(controller, new Intent(CACHE + "action.LOAD_CACHE").putExtra(FILENAME, "a.cache"));
        run(AudioCacheLoader.class);
        await(LOADER_LOADED);
        // Makes a.cache current, so the switch below saves the map into it.
        second.setCurrentFile("a.cache");
        assertEquals(u1, describe(second.getCacheItem("u1")));
        assertEquals(u2, describe(second.getCacheItem("u2")));

        // u3 is only in memory until the switch saves it.
        second.setItemStatus("u3", CacheItem.CacheItemStatus.QUEUED);
        // A switch runs the saver for the old file first, then the loader for the new one.
        second.setCurrentFile("b.cache");
        run(AudioCacheSaver.class);
        await("SAVED");
        // read returns the file's map directly, which shows that u3 reached a.cache.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, AudioCacheLoader.read(app, "a.cache").getItem("u3").status);
        run(AudioCacheLoader.class); // b.cache: no file yet
        await("ERROR");
        // Loading the missing b.cache leaves a map without u1.
        assertFalse(second.containsItem("u1"));

        // The stored copy of an item wins the merge, whichever map holds it.
        second.setItemStatus("u1", CacheItem.CacheItemStatus.ERROR);
        // In memory u1 is ERROR while a.cache has it stored, and u2 is stored in memory while
        // a.cache has it as ERROR; both must come out stored.
        second.setItemFlag("u2", true);
        second.setItemStatus("u4", CacheItem.CacheItemStatus.QUEUED);
        // mergeCache starts a loader for a.cache, which answers with the cache's LOADED broadcast
        // and the file name.
        second.mergeCache("a.cache");
        run(AudioCacheLoader.class);
        assertEquals("a.cache", await("LOADED").getStringExtra(FILENAME));
        assertTrue(second.isStored("u1") && second.isStored("u2"));
        assertTrue(second.containsItem("u3") && second.containsItem("u4"));
        // The merged file is deleted afterwards, off the test thread.
        waitFor(() -> !app.getFileStreamPath("a.cache").exists());
        // Merging a file that no longer exists starts no service.
        second.mergeCache("a.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishedAfterASwitchIsMarkedInTheOldFile() throws IOException {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        cache.setCurrentFile("c.cache");
        run(AudioCacheLoader.class);
        await("ERROR");
        String uri = url("/a.mp3");
        command(controller, download(uri));
        // The download request is taken but not run yet.
        Intent request = nextStarted(FileDownloader.class);
        // Switching before the download runs saves c.cache with the queued item, then finds no
        // d.cache.
        cache.setCurrentFile("d.cache");
        run(AudioCacheSaver.class);
        await("SAVED");
        run(AudioCacheLoader.class);
        await("ERROR");

        // The finished download starts AudioCacheUpdater, which marks the item in c.cache, the
        // file it belonged to, and not in the current d.cache map.
        run(FileDownloader.class, request);
        run(AudioCacheUpdater.class);
        assertEquals(uri, await("DOWNLOADED").getStringExtra(FROM_URI));
        AudioCacheMap saved = AudioCacheLoader.read(app, "c.cache");
        assertTrue(saved.isStored(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, saved.getStatus(uri));
        assertTrue(new File(saved.getCachePath(uri)).exists());
        assertFalse(cache.containsItem(uri));
    }

    @Test
    public void mapPastItsCapacityDropsTheOldestItemAndDeletesItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each deleted file's from and success, for example "u1
        // true".
        AudioCacheMap map = new AudioCacheMap(2, (from, to, successful) -> deleted.add(from + " " + successful));
        // u1 gets a file name made from its address and the stored flag, and its file is created
        // on disk.
        map.setFileName("u1", map.createFileName("http://host/u1.mp3"));
        map.setFlag("u1", true);
        File file = new File(map.getCachePath("u1"));
        // mkdirs returns false when the directory already exists, so this assert needs a fresh
        // cache directory.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        map.setStatus("u2", CacheItem.CacheItemStatus.QUEUED);
        assertTrue(map.containsItem("u1"));
        // A third item goes past the capacity and drops u1, the first one added.
        map.setStatus("u3", CacheItem.CacheItemStatus.QUEUED);
        assertFalse(map.containsItem("u1"));
        assertTrue(map.containsItem("u2") && map.containsItem("u3"));
        // The file is deleted off the test thread, so the test polls until the listener has been
        // called.
        waitFor(() -> !deleted.isEmpty());
        assertEquals("u1 true", deleted.get(0));
        assertFalse(file.exists());
    }
}
