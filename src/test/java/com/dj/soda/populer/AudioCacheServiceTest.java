/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that answers every
 * path with the same 50,000-byte body, typed text/html when the path ends in ".html" and audio/wav
 * otherwise. Each test sends action intents to the service through its ServiceController.
 * Robolectric only records the helper services the cache starts, such as the downloader, loader
 * and saver, so each test runs them by hand with runStarted. It then polls for the broadcast names
 * the receiver collects. tearDown destroys the service and calls registerCache with null, the same
 * step the save-and-load test takes before building a second instance.
 */
package com.dj.soda.populer;

import static com.dj.soda.populer.ScreenTests.idle;
import static com.dj.soda.populer.ScreenTests.localServer;
import static com.dj.soda.populer.ScreenTests.serverUrl;
import static com.dj.soda.populer.ScreenTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix for action, extra and broadcast names. The receiver strips P +
     * "AudioCache.broadcast." so received holds bare names such as "DOWNLOADED", which await and
     * its failure message compare against.
     */
    private static final String P = "com.dj.soda.populer.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    /**
     * Response body for every request; setUp sets byte 7 to 42 so the body is not all zeros, and a
     * downloaded file of zeros with the right length would fail assertArrayEquals.
     */
    private final byte[] song = new byte[50000];
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = localServer();
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/wav");
            // Sends song.length as the fixed content length, so the client sees the body end when
            // the 50,000 bytes are written.
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.start();
        base = serverUrl(server);
        song[7] = 42;
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void send(String action, String fromUri) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra.FROM_URI", fromUri);
        // Each command gets a fresh, increasing start id instead of reusing one value.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the helper service AudioCacheService started last (Robolectric does not run them). */
    private void runStarted(Class<? extends Service> expected) {
        // Pops the oldest recorded start request, so a helper started in a different order fails
        // the class-name assertion instead of being run by mistake.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Robolectric.buildService(expected, next).create().startCommand(0, 1);
    }

    private void await(String broadcast) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, calling idle() before each
        // check so queued main-thread work can deliver broadcasts.
        for (int i = 0; i < 500; i++) {
            idle();
            if (received.contains(broadcast))
                return;
            Thread.sleep(10);
        }
        fail("no " + broadcast + " in " + received);
    }

    private File download(String uri) throws Exception {
        send("DOWNLOAD", uri);
        runStarted(FileDownloader.class);
        await("DOWNLOADED");
        // The path comes from the service's own uri-to-file mapping, so the test checks the same
        // file the service wrote.
        return new File(service.getFilePath(uri));
    }

    @Test
    public void downloadMarksTheItemDownloadedAndDeleteRemovesTheFile() throws Exception {
        String uri = base + "song.wav";
        File file = download(uri);
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(service.getCacheItem(uri).pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        // asked again, the file is already there: nothing is downloaded and no download notification stays
        send("DOWNLOAD", uri);
        // A repeated DOWNLOAD for a file already present must leave the service out of the
        // foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DELETE", uri);
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(uri).pinned);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void unreachableOrUnacceptableDownloadsEndInError() throws Exception {
        int closedPort;
        // Binds a free loopback port and closes it at once, leaving a port with no listener so the
        // first URI fails to connect; the ".html" URI connects but is served as text/html.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        for (String uri : new String[] {"http://127.0.0.1:" + closedPort + "/song.wav", base + "page.html"}) {
            // Cleared each round so await waits for this URI's ERROR, not the previous one.
            received.clear();
            send("DOWNLOAD", uri);
            runStarted(FileDownloader.class);
            await("ERROR");
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cacheMapIsSavedLoadedBackAndAnotherFileMerged() throws Exception {
        String uri = base + "song.wav";
        service.selectFile("audio_cache.dat");
        runStarted(AudioCacheLoader.class);
        // The loader reports ERROR because audio_cache.dat does not exist before the first save.
        await("ERROR"); // no file yet
        download(uri);
        runStarted(AudioCacheSaver.class); // saved when the last download ends
        await("SAVED");
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // a new service instance in a new process loads the file back
        controller.destroy();
        // Clearing the registration and the recorded starts makes the new instance's loader the
        // next started service that runStarted sees.
        AudioCacheService.registerCache("audio_cache.dat", null);
        shadowOf(app).clearStartedServices();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.selectFile("audio_cache.dat");
        runStarted(AudioCacheLoader.class);
        await("LOADED");
        assertTrue(service.getCacheItem(uri).pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);

        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setItemStatus(base + "other.wav", CacheItem.CacheState.QUEUED);
        // Writes a second map holding only a QUEUED entry; merging it must add that entry while
        // keeping the DOWNLOADED one.
        AudioCacheSaver.save(app, "Audio550057_cache.dat", other);
        received.clear();
        service.mergeCache("Audio550057_cache.dat");
        runStarted(AudioCacheLoader.class);
        await("LOADED");
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(base + "other.wav").state);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        // The merged source file is removed asynchronously, so the test waits for it to vanish
        // before asserting.
        waitFor(() -> !app.getFileStreamPath("Audio550057_cache.dat").exists(), 500, 0);
        assertFalse(app.getFileStreamPath("Audio550057_cache.dat").exists());
    }
}
