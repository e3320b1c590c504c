/*
 * Drives the cache service's jobs end to end under Robolectric. A test sends an intent through
 * onStartCommand, takes the intents of the worker services it started (FileDownloader,
 * AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) off the app's started-service queue with
 * nextStarted, and runs each by calling onHandleIntent. idle then runs what the workers posted to
 * the main looper, where replies and broadcasts are handled. A local HTTP server serves a binary
 * song and an HTML page, and a local receiver collects every cache broadcast for received to
 * filter. Order matters: nextStarted drops the intents it skips.
 */
package net.ixlerel.dev423122.app651274;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The cache service's jobs, run through the real services against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "net.ixlerel.dev423122.app651274.AudioCache.broadcast.";
    /**
     * The song's body, filled in setUp; downloaded files are compared with it byte by byte.
     */
    private static final byte[] AUDIO = new byte[3000];

    private HttpServer server;
    private String songUri;
    private String pageUri;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver receiver;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            // Each byte is its index cut to 8 bits, so a shifted or truncated copy does not match.
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back below to build the URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.createContext("/page.html", exchange -> {
            final byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
            // The page answers 200 with an HTML type and body, so the refusal the test expects
            // cannot come from the status code.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        songUri = base + "/song.mp3";
        pageUri = base + "/page.html";

        // AsyncTasks run their work in line on the calling thread; what they post back still waits
        // for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        // Every cache broadcast the tests look for; the updater's CANCELLED has another prefix and
        // is added separately.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "SAVED", "DELETED", "STATUS_CHANGE", "ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        filter.addAction("net.ixlerel.dev423122.app651274.AudioCacheUpdater.broadcast.CANCELLED");
        // Lets broadcasts that carry the default category match too; intents without categories
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs onCreate; after that, the tests drive the service by calling
        // onStartCommand directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives a test, so its receivers are taken out.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    @Test
    public void downloadStoresTheFileAtTheMapPathThroughQueuedDownloadingDownloaded() throws Exception {
        download(songUri, null);

        final String path = service.getFilePath(songUri);
        assertTrue(path.startsWith(service.getCacheDirectory()) && path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isCachedComplete(songUri));
        final List<String> states = new ArrayList<>();
        // The STATUS_CHANGE broadcasts, in order, trace the item from queued through downloading
        // to downloaded.
        for (Intent intent : received("STATUS_CHANGE")) {
            states.add(intent.getStringExtra(AudioCacheService.ExtraStatus));
        }
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
        assertEquals(path, received("DOWNLOADING").get(0).getStringExtra(AudioCacheService.ExtraToPath));
        assertEquals(path, received("DOWNLOADED").get(0).getStringExtra(AudioCacheService.ExtraToPath));
    }

    @Test
    public void autoplayDownloadSendsItsPendingIntent() throws Exception {
        final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        download(songUri, play);

        boolean sent = false;
        // A PendingIntent broadcast goes through the app's ordinary broadcasts, not the local
        // manager, so it is looked for there.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent |= "test.PLAY".equals(intent.getAction());
        }
        assertTrue(sent);
    }

    @Test
    public void htmlPageIsRefusedWithAnErrorAndNoFile() throws Exception {
        download(pageUri, null);

        assertEquals(1, received("ERROR").size());
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(pageUri).state);
        assertFalse(service.isCachedComplete(pageUri));
        // list() gives null when the directory does not exist, which counts as no files.
        final String[] files = new File(service.getCacheDirectory()).list();
        assertEquals(0, files == null ? 0 : files.length);
    }

    @Test
    public void secondDownloadOfTheSameKeyAnswersAlreadyInCache() throws Exception {
        download(songUri, null);

        start(new Intent(AudioCacheService.ActionDownload).putExtra(AudioCacheService.ExtraFromUri, songUri));

        assertEquals(service.getFilePath(songUri), received("ALREADY_IN_CACHE").get(0).getStringExtra(AudioCacheService.ExtraToPath));
        // Returning null means the whole queue was drained without finding a new downloader
        // request.
        assertNull(nextStarted(FileDownloader.class));
        assertEquals(CacheItem.State.READY, service.getCacheItem(songUri).state);
        // Nothing was queued, so the downloading notification is not shown again.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        download(songUri, null);
        final String path = service.getFilePath(songUri);

        start(new Intent(AudioCacheService.ActionDelete).putExtra(AudioCacheService.ExtraFromUri, songUri));

        assertFalse(new File(path).exists());
        assertEquals(path, received("DELETED").get(0).getStringExtra(AudioCacheService.ExtraToPath));
        assertFalse(service.isCachedComplete(songUri));
        // Deleting the file keeps the key in the map, back at READY.
        assertEquals(CacheItem.State.READY, service.getCacheItem(songUri).state);
    }

    @Test
    public void saveCacheThenLoadCacheGivesBackTheSameItems() throws Exception {
        download(songUri, null);
        // Pinned, with a size, plus a second item in ERROR, so the round trip covers every
        // compared field.
        service.setPinned(songUri, true);
        service.setArchiveFileSize(songUri, AUDIO.length);
        service.setState(pageUri, CacheItem.State.ERROR);

        start(new Intent(AudioCacheService.ActionSaveCache).putExtra(AudioCacheService.ExtraFilename, "saved_cache.dat"));
        final AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        saver.onHandleIntent(nextStarted(AudioCacheSaver.class));
        idle();
        // The map held for that file name after the save; kept to prove that the load below builds
        // a new one.
        final AudioCacheMap savedMap = AudioCacheService.getCacheMap("saved_cache.dat");
        assertEquals(1, received("SAVED").size());

        start(new Intent(AudioCacheService.ActionLoadCache).putExtra(AudioCacheService.ExtraFilename, "saved_cache.dat"));
        final AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        loader.onHandleIntent(nextStarted(AudioCacheLoader.class));
        idle();

        final AudioCacheMap loaded = AudioCacheService.getCacheMap("saved_cache.dat");
        // A new object with the same field values shows the load read the file rather than reusing
        // the map in memory.
        assertNotSame(savedMap, loaded);
        for (String key : new String[] {songUri, pageUri}) {
            final CacheItem expected = service.getCacheItem(key);
            final CacheItem actual = loaded.getItem(key);
            assertEquals(expected.path, actual.path);
            assertEquals(expected.fileName, actual.fileName);
            assertEquals(expected.size, actual.size);
            assertEquals(expected.state, actual.state);
            assertEquals(expected.downloaded, actual.downloaded);
            assertEquals(expected.pinned, actual.pinned);
        }
    }

    @Test
    public void changeMadeWhileTheCacheIsSavedCountsAsUnsaved() throws Exception {
        // Switching first ties this cache file to the download; the saver run below is the one
        // started after it.
        service.switchCache("changed_cache.dat");
        download(songUri, null);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(nextStarted(AudioCacheSaver.class));
        Thread.sleep(5);
        // Made after the saver wrote the file, a few milliseconds after the save started, and
        // before its SAVED reply is handled.
        service.setState(pageUri, CacheItem.State.ERROR);
        // Only now is the SAVED reply handled, after the change was made.
        idle();
        assertEquals(1, received("SAVED").size());

        // With this extra, the test expects a saver to start only when the map changed since its
        // last save, and the change above must count as one.
        start(new Intent(AudioCacheService.ActionSaveCache).putExtra("net.ixlerel.dev423122.app651274.extra.ONLY_IF_CHANGED", true));

        assertNotNull(nextStarted(AudioCacheSaver.class));
    }

    @Test
    public void downloadStampedForAnotherCacheFileIsWrittenIntoItByTheUpdater() throws Exception {
        @SuppressWarnings("unchecked")
        final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).serviceReference.get();
        assertSame(service, bound);
        bound.switchCache("first_cache.dat");
        start(new Intent(AudioCacheService.ActionDownload).putExtra(AudioCacheService.ExtraFromUri, songUri));
        // The request is taken before the switch, while first_cache.dat is current.
        final Intent request = nextStarted(FileDownloader.class);
        bound.switchCache("second_cache.dat");

        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(request);
        idle();
        // The item is not in the second cache, which is now the current one.
        assertFalse(bound.containsItem(songUri));
        final AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class).create().get();
        // The downloader's result reaches an AudioCacheUpdater, which writes it into
        // first_cache.dat rather than the current map.
        updater.onHandleIntent(nextStarted(AudioCacheUpdater.class));
        idle();

        final AudioCacheMap first = new AudioCacheMap();
        first.load(app, "first_cache.dat", new CacheTaskImpl());
        assertTrue(first.isDownloaded(songUri));
        assertEquals(CacheItem.State.DOWNLOADED, first.getState(songUri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getPath(songUri)).toPath()));
        assertEquals(songUri, received("DOWNLOADED").get(0).getStringExtra(AudioCacheService.ExtraFromUri));
    }

    @Test
    public void updaterCancelledWhileItLoadsOrSavesReportsItAndKeepsTheFile() throws Exception {
        final AudioCacheMap other = new AudioCacheMap();
        // one unrelated item that must survive both cancelled updates.
        other.setPath(pageUri, "/kept.mp3");
        other.save(app, "other_cache.dat", new CacheTaskImpl());
        final Intent request = new Intent("net.ixlerel.dev423122.app651274.AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(AudioCacheService.ExtraDownloadFilename, "other_cache.dat")
                .putExtra(AudioCacheService.ExtraKey, songUri).putExtra(AudioCacheService.ExtraPath, "/song.mp3");

        // The first updater is cancelled as it opens the cache file to load it, and the second as
        // it asks for the .tmp file to save; each run uses a new instance.
        for (String cancelAt : new String[] {"other_cache.dat", "other_cache.dat.tmp"}) {
            final CancelledUpdater updater = Robolectric.buildService(CancelledUpdater.class).create().get();
            updater.cancelAt = cancelAt;
            updater.onHandleIntent(request);
        }
        idle();

        final AudioCacheMap kept = new AudioCacheMap();
        kept.load(app, "other_cache.dat", new CacheTaskImpl());
        // Neither run wrote: the old item is there and songUri is not.
        assertEquals("/kept.mp3", kept.getPath(pageUri));
        assertFalse(kept.contains(songUri));
        int cancelled = 0;
        for (Intent intent : broadcasts) {
            cancelled += "net.ixlerel.dev423122.app651274.AudioCacheUpdater.broadcast.CANCELLED".equals(intent.getAction()) ? 1 : 0;
        }
        assertEquals(2, cancelled);
    }

    @Test
    public void cancelOfAQueuedDownloadIsNotHandledAsABrokenDownload() {
        start(new Intent(AudioCacheService.ActionDownload).putExtra(AudioCacheService.ExtraFromUri, songUri));
        // Starts FileDownloader a second time, with a cancel request.
        service.cancelDownload(songUri);
        // Skips the first start, which is the download request itself.
        nextStarted(FileDownloader.class);
        final Intent cancel = nextStarted(FileDownloader.class);

        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(cancel);
        idle();

        assertEquals(0, received("ERROR").size());
        // The cancel handled on its own leaves the item QUEUED and sends no ERROR.
        assertEquals(CacheItem.State.QUEUED, service.getCacheItem(songUri).state);
    }

    @Test
    public void cancelWithoutExtrasStopsTheDownloader() {
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();

        downloader.onStartCommand(new Intent("net.ixlerel.dev423122.app651274.FileDownloader.action.CANCEL"), 0, 1);

        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void transferStoppedByItsListenerLeavesNoFile() throws Exception {
        final File file = new File(app.getFilesDir(), "stopped.mp3");
        final long[] total = new long[1];

        final boolean complete = FileTransfer.download(songUri, file, null, null, new FileTransfer.TransferListener() {
            @Override
            public int getChunkSize() {
                // The 3000-byte body is read in 1000-byte chunks.
                return 1000;
            }

            @Override
            public void setTotalBytes(final long totalBytes) {
                total[0] = totalBytes;
            }

            @Override
            public boolean reportProgress(final long progressBytes) {
                // The test expects true to stop the transfer, leaving it incomplete.
                return true;
            }
        });

        assertFalse(complete);
        // The total comes from the 3000-byte Content-Length, which is known before the stop.
        assertEquals(AUDIO.length, total[0]);
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    private void download(final String key, final PendingIntent autoplayIntent) {
        final Intent intent = new Intent(AudioCacheService.ActionDownload).putExtra(AudioCacheService.ExtraFromUri, key);
        if (autoplayIntent != null) {
            // Autoplay needs both extras: the flag and the intent to send.
            intent.putExtra(AudioCacheService.ExtraAutoplay, true).putExtra(AudioCacheService.ExtraAutoplayIntent, autoplayIntent);
        }
        start(intent);
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(nextStarted(FileDownloader.class));
        idle();
    }

    private void start(final Intent intent) {
        // Flags 0 and start id 1 for every start; idle then handles what the service posted.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        // Runs every task waiting on the main looper, including replies that the worker services
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(final Class<?> serviceClass) {
        Intent intent;
        // Each call takes intents off the queue and drops those for other services, so a later
        // call cannot see them; null means none is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && serviceClass.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private List<Intent> received(final String action) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((PREFIX + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** An updater that gets a CANCEL start, and the destroy its stopSelf leads to, when it opens the named file. */
    public static class CancelledUpdater extends AudioCacheUpdater {
        String cancelAt;

        @Override
        public FileInputStream openFileInput(final String name) throws FileNotFoundException {
            // Cancels before the real open, so the updater meets the cancel as it starts loading.
            cancelIfAt(name);
            return super.openFileInput(name);
        }

        @Override
        public File getFileStreamPath(final String name) {
            cancelIfAt(name);
            return super.getFileStreamPath(name);
        }

        private void cancelIfAt(final String name) {
            if (name.equals(cancelAt)) {
                // Cleared first, so the cancel fires only once even if the name is asked for
                // again.
                cancelAt = null;
                onStartCommand(new Intent("net.ixlerel.dev423122.app651274.AudioCacheUpdater.action.CANCEL"), 0, 2);
                onDestroy();
            }
        }
    }
}
