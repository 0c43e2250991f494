/*
 * Drives the offline cache end to end under Robolectric. Each test opens the Radio61379 screen and
 * works it through its row context menus by group id. Host then runs the services and tasks this
 * sets going. The test checks the cache service, the saved cache files, the files on disk, the
 * local broadcasts collected into got, and the text of the row status. Downloads come from the
 * local station server that Host starts on its port, or from an HttpServer a test starts itself.
 * setUp clears static registries before a fresh host starts, and start() is called again where a
 * test restarts the process.
 */
package com.mivorio.dev137436.app343878;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {

    /**
     * Served by the local station from stubs/station, so tests compare the download's length with
     * that file's length.
     */
    private static final String URL = "http://127.0.0.1:8061/files/harbour_lights.wav";
    private static final String CACHE = "com.mivorio.dev137436.app343878.AudioCache.broadcast.";
    /**
     * Prefix of the extras that cache and downloader broadcasts carry, such as TO_PATH, FROM_URI
     * and ERROR_MESSAGE.
     */
    private static final String X = "com.mivorio.dev137436.app343878.extra.";

    private Host host;
    private ActivityController<Radio61379> controller;
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears the loaded playlist and the cache maps registered under each name the tests use,
        // so a map left by an earlier test in the same sandbox can't answer this one.
        Radio61379_PlaylistManager.setLoadedPlaylist(null);
        for (String name : new String[] {"audio_cache.dat", "Radio61379_cache.dat", "other.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        // Starts the station once per JVM; later calls return at once.
        Host.station();
        start();
    }

    /** Starts the app process (Host gives it fresh services and broadcasts); open() opens the screen. */
    private void start() {
        // A new Host resets the broadcast manager, so the receiver below has to be registered
        // after it, and it hears only this run.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String a : "DOWNLOADED DELETED ERROR".split(" ")) {
            filter.addAction(CACHE + a);
        }
        filter.addAction("com.mivorio.dev137436.app343878.FileDownloader.broadcast.CANCELLED");
        // The filter lists the default category, which broadcasts that carry it need in order to
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.collect(filter, got);
    }

    private void open() {
        controller = Robolectric.buildActivity(Radio61379.class).setup();
        host.settle();
    }

    private Intent got(String action) {
        // Searches newest first, so after repeated actions the latest broadcast of an action is
        // returned. It gives null when none came, which tests assert for actions that must not
        // happen.
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).getAction().endsWith(action)) {
                return got.get(i);
            }
        }
        return null;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private RecyclerView list() {
        View decor = controller.get().getWindow().getDecorView();
        // Rows exist only after a layout pass; without one, findViewHolderForAdapterPosition gives
        // null. Laying out on each call also picks up adapter changes made since the last call.
        decor.measure(View.MeasureSpec.makeMeasureSpec(822, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1782, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 822, 1782);
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    private View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private String status(int index) {
        return ((TextView) row(index).findViewById(R.id.row_status)).getText().toString();
    }

    private ContextMenuBuilder menu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        // Fills the menu through the row's context-menu listener, so it holds the adapter's
        // entries and whatever the screen adds.
        row(index).createContextMenu(menu);
        return menu;
    }

    /**
     * Group ids are the ones PlaylistAdapter gives: 11 download and play, 12 download, 13 cancel,
     * 18 reset, 19 delete. A missing entry fails the test, so each pick also checks that the
     * current state offers it.
     */
    private void pick(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                controller.get().onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no entry of group " + group);
    }

    private void pick(int index, int group) {
        pick(menu(index), group);
    }

    /** Adds a downloadable track of the test's own as the last row, and returns its index. */
    private int addTrack(String url) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.file = url;
        // Edits the adapter's playlist in place and redraws. The item has only a file, so its row
        // shows the URL as its title.
        Playlist playlist = ((PlaylistAdapter) list().getAdapter()).playlist;
        playlist.items.add(builder.build());
        list().getAdapter().notifyDataSetChanged();
        return playlist.size() - 1;
    }

    private AudioCacheMap readCache(String name) throws Exception {
        // Reads what was written to private storage, not the service's live map, so it checks what
        // a save really put in the file.
        try (DataInputStream in = new DataInputStream(host.app.openFileInput(name))) {
            return AudioCacheMap.read(in, null);
        }
    }

    @Test
    public void downloadShowsDownloadedAndPlaysTheLocalFile() {
        open();
        // Before settling, the download has only been set going, so the cache service runs in the
        // foreground with a notification.
        pick(1, 12);
        assertFalse(shadowOf(cache()).isForegroundStopped());
        assertNotNull(shadowOf(cache()).getLastForegroundNotification());
        host.settle();
        File file = new File(cache().getFilePath(URL));
        assertEquals(new AudioCacheMap(null).getDirectory(), file.getParent());
        assertEquals(new File("stubs/station/harbour_lights.wav").length(), file.length());
        assertTrue(cache().isDownloaded(URL));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getItem(URL).status);
        assertEquals(file.getPath(), got("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals("Downloaded", status(1));
        // Once the download is done, the foreground ends and the download notification is removed.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
        row(1).performClick();
        // 200 ms covers the 100 ms preparation Host gives every source, so the player reaches
        // Playing.
        host.idleFor(200);
        assertTrue(host.service(AudioService.class).isPlaying());
        // Not streaming, so the player took the downloaded copy rather than the URL.
        assertFalse(host.service(AudioService.class).isStreaming());
        assertEquals("Playing", status(1));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
        open();
        // One pick both downloads and then plays; settle finishes the download, and idleFor covers
        // the preparation.
        pick(1, 11);
        host.settle();
        host.idleFor(200);
        AudioService audio = host.service(AudioService.class);
        assertTrue(new File(cache().getFilePath(URL)).isFile());
        assertEquals(URL, audio.getCurrentItem().file);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals("Playing", status(1));
    }

    @Test
    public void downloadAndPlayHasThePlaylistLoadedWhenTheServiceHoldsNone() {
        open();
        String id = ((PlaylistAdapter) list().getAdapter()).playlist.id;
        // With no playlist in the audio service, playing has to load the screen's playlist by id
        // first.
        host.service(AudioService.class).setPlaylist(null);
        pick(1, 11);
        host.settle();
        host.idleFor(200);
        AudioService audio = host.service(AudioService.class);
        assertEquals(id, audio.getPlaylist().id);
        assertEquals(URL, audio.getCurrentItem().file);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
    }

    @Test
    public void downloadAndPlayHasThePlaylistRebuiltWhenItsFileIsGone() {
        open();
        host.service(AudioService.class).setPlaylist(null);
        // The saved playlist file is gone as well, so the playlist has to be built again before
        // playing.
        assertTrue(host.app.deleteFile("Radio61379_playlist.json"));
        pick(1, 11);
        host.settle();
        host.idleFor(200);
        AudioService audio = host.service(AudioService.class);
        assertEquals(URL, audio.getCurrentItem().file);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void deleteRemovesTheDownload() {
        open();
        pick(1, 12);
        host.settle();
        String path = cache().getFilePath(URL);
        pick(1, 19);
        host.settle();
        assertFalse(new File(path).exists());
        assertFalse(cache().isDownloaded(URL));
        assertEquals(URL, got("DELETED").getStringExtra(X + "FROM_URI"));
        // With the flag gone, the row falls back to the track's description.
        assertEquals("A short recording from the station's archive, to download and keep.", status(1));
    }

    @Test
    public void deleteFailsOnAnUndeletablePathAndWorksUnboundThroughTheDeleteIntent() throws Exception {
        open();
        pick(1, 12);
        host.settle();
        File file = new File(cache().getFilePath(URL));
        // A non-empty directory in the file's place cannot be deleted, which forces the error
        // path.
        assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());
        pick(1, 19);
        host.settle();
        assertEquals("Unable to delete " + file.getPath(), got("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertNull(got("DELETED"));
        assertTrue(cache().isDownloaded(URL));
        assertTrue(new File(file, "x").delete());
        // The menu is built while the screen is open and the screen is then stopped, so the delete
        // is picked with no screen in the foreground and has to go through its intent.
        ContextMenuBuilder menu = menu(1);
        controller.pause().stop();
        pick(menu, 19);
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache().isDownloaded(URL));
        assertNotNull(got("DELETED"));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneIsStillRecorded() {
        open();
        pick(1, 12);
        host.settle();
        AudioCacheService service = cache();
        String path = service.getFilePath(URL);
        pick(1, 19);
        controller.pause().stop();
        // The service is destroyed while the delete is pending, and the result must still reach
        // the static map registered under audio_cache.dat.
        service.onDestroy(); // Android ends the service while the file is deleted
        host.settle();
        assertFalse(new File(path).exists());
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isDownloaded(URL));
        assertNotNull(got("DELETED"));
    }

    @Test
    public void resetPutsTheProgressBackAndRedrawsTheRows() {
        open();
        // Progress above 0 is what makes the reset entry appear.
        cache().setDownloadProgress(URL, 40);
        final int[] redraws = {0};
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        pick(1, 18);
        assertEquals(0, cache().getItem(URL).progress);
        // Exactly one redraw of the whole list, with the progress back to 0 before any settling.
        assertEquals(1, redraws[0]);
    }

    @Test
    public void downloadsOutliveARestartOfTheApp() throws Exception {
        open();
        pick(1, 12);
        host.settle();
        assertTrue(readCache("audio_cache.dat").isDownloaded(URL));
        // Acts as a new process: the screen is destroyed, the static registries are cleared and a
        // fresh Host starts, so only the saved file can carry the download over.
        controller.pause().stop().destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        Radio61379_PlaylistManager.setLoadedPlaylist(null);
        start();
        open();
        assertTrue(cache().isDownloaded(URL));
        assertEquals("Downloaded", status(1));
    }

    @Test
    public void connectingMergesTheScreensOldCacheFileAndDeletesIt() throws Exception {
        // The old per-screen cache file points at a copy in the cache directory. Opening must
        // merge it, delete the old file and record the notfound_ mark in preferences.
        File copy = new File(new AudioCacheMap(null).getDirectory(), "old.wav");
        assertTrue(copy.getParentFile().mkdirs() && copy.createNewFile());
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName(URL, "old.wav");
        old.setDownloaded(URL, true);
        old.setStatus(URL, CacheItem.CacheStatus.DOWNLOADED);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Radio61379_cache.dat", 0))) {
            old.write(out);
        }
        open();
        assertEquals(copy.getPath(), cache().getFilePath(URL));
        assertEquals("Downloaded", status(1));
        assertFalse(host.app.getFileStreamPath("Radio61379_cache.dat").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio61379_cache.dat", false));
    }

    @Test
    public void switchingCacheFilesKeepsTheOldFilesEntriesAndItsDownloads() throws Exception {
        open();
        controller.pause().stop();
        AudioCacheService service = cache();
        // While the screen is stopped, the service is switched to other.dat, and an entry and a
        // download go to that map.
        service.selectCache("other.dat", false);
        service.setItemStatus("http://elsewhere/a.wav", CacheItem.CacheStatus.CANCELLED);
        service.queueDownload(URL);
        controller.restart().start().resume();
        // Resuming the screen selects audio_cache.dat again. The finished download must be written
        // to other.dat, not to the current map.
        host.settle();
        assertEquals("audio_cache.dat", service.currentFilename);
        AudioCacheMap other = readCache("other.dat");
        assertEquals(CacheItem.CacheStatus.CANCELLED, other.statusOf("http://elsewhere/a.wav"));
        assertTrue(other.isDownloaded(URL));
        assertTrue(new File(other.getFilePath(URL)).isFile());
        assertFalse(service.isDownloaded(URL));
        assertEquals(URL, got("DOWNLOADED").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNext() throws Exception {
        open();
        AudioCacheService service = cache();
        Intent save = new Intent("com.mivorio.dev137436.app343878.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true);
        service.setItemStatus(URL, CacheItem.CacheStatus.QUEUED);
        service.onStartCommand(save, 0, 1);
        // The sleep and short idle let the save hand its work on. AudioCacheSaver is then started
        // and run by hand, so the next change lands between its write and its reply.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MILLISECONDS);
        host.start(shadowOf(host.app).getNextStartedService());
        shadowOf((Looper) ReflectionHelpers.getField(host.service(AudioCacheSaver.class), "mServiceLooper")).idle();
        service.setItemStatus(URL, CacheItem.CacheStatus.CANCELLED); // after the write, before the reply
        host.settle();
        // The second save only if changed must still see the CANCELLED change as unsaved and write
        // it.
        service.onStartCommand(save, 0, 2);
        host.settle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, readCache("audio_cache.dat").statusOf(URL));
    }

    @Test
    public void cacheSyncDropsTheFlagOfAVanishedFile() {
        open();
        pick(1, 12);
        host.settle();
        controller.pause().stop();
        // The download vanishes while the screen is stopped, and resuming must notice this and
        // drop the flag.
        assertTrue(new File(cache().getFilePath(URL)).delete());
        controller.restart().start().resume();
        host.settle();
        assertFalse(cache().isDownloaded(URL));
        assertEquals("A short recording from the station's archive, to download and keep.", status(1));
    }

    @Test
    public void cacheSyncFlagsPresentFilesAndResetsStaleMarksOnConnectAndOnANewPlaylist() {
        open();
        pick(1, 12);
        host.settle();
        String live = "http://127.0.0.1:8061/live";
        String gone = "http://127.0.0.1:8061/files/gone.wav";
        addTrack(gone);
        controller.pause().stop();
        AudioCacheService service = cache();
        // Three stale marks: a present file without its flag, a live stream marked playing, and a
        // finished status with no file.
        service.setItemFlag(URL, false);
        service.setItemStatus(live, CacheItem.CacheStatus.PLAYING);
        service.setItemStatus(gone, CacheItem.CacheStatus.DOWNLOADED);
        controller.restart().start().resume();
        host.settle();
        assertTrue(service.isDownloaded(URL));
        assertEquals("Downloaded", status(1));
        // After resume, the flag is back, PLAYING has become STOPPED, and DOWNLOADED without a
        // file has become NONE.
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getItem(live).status);
        assertEquals(CacheItem.CacheStatus.NONE, service.getItem(gone).status);
        service.setItemFlag(URL, false);
        // The same sync must run again from the refresh menu item.
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        host.settle();
        assertTrue(service.isDownloaded(URL));
        assertEquals("Downloaded", status(1));
    }

    @Test
    public void aPageInsteadOfAudioFailsTheDownload() {
        open();
        // A page URL instead of audio; its download must end in ERROR and show Download failed.
        int row = addTrack("http://127.0.0.1:8061/files/about.html");
        pick(row, 12);
        host.settle();
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getItem("http://127.0.0.1:8061/files/about.html").status);
        assertFalse(cache().isDownloaded("http://127.0.0.1:8061/files/about.html"));
        assertNotNull(got("ERROR"));
        assertEquals("Download failed", status(row));
    }

    @Test
    public void missingFilesDownServersAndNoNetworkDownloadNothing() throws Exception {
        open();
        // A file the station does not have, and a port with no server: both must end in ERROR with
        // no file left.
        for (String url : new String[] {"http://127.0.0.1:8061/files/missing.wav", "http://127.0.0.1:1/down.wav"}) {
            got.clear();
            int row = addTrack(url);
            pick(row, 12);
            host.settle();
            assertEquals(CacheItem.CacheStatus.ERROR, cache().getItem(url).status);
            assertFalse(new File(cache().getFilePath(url)).exists());
            assertNotNull(got("ERROR"));
            assertEquals("Download failed", status(row));
        }
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the download is refused before any service is started, and the
        // status stays NONE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pick(1, 12);
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.settle();
        assertEquals(CacheItem.CacheStatus.NONE, cache().getItem(URL).status);
        assertFalse(cache().isDownloaded(URL));
        assertEquals("A short recording from the station's archive, to download and keep.", status(1));
        // The refused download leaves no notification, and the next one still ends in a save.
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        pick(1, 12);
        host.settle();
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // Once the network is back, the same download completes, is saved to the cache file and
        // leaves no notification.
        assertTrue(readCache("audio_cache.dat").isDownloaded(URL));
    }

    @Test
    public void fileDownloaderNamesAFolderTargetAfterTheRemoteFileAndTakesNoCancelAsADownload() throws Exception {
        List<Intent> downloader = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.ACTION_BROADCAST_DOWNLOADED);
        filter.addAction(FileDownloader.ACTION_BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.collect(filter, downloader);
        File folder = host.app.getDir("downloads", 0);
        // FileDownloader is used directly with a folder as target, and it must name the file after
        // the remote one.
        host.start(new Intent(host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, URL).putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath()));
        // A cancel for another URL must not stop this download or be reported as a download; the
        // list ends with a single broadcast.
        host.start(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1:8061/files/other.wav"));
        host.settle();
        File file = new File(folder, "harbour_lights.wav");
        assertEquals(1, downloader.size());
        assertEquals(file.getPath(), downloader.get(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(new File("stubs/station/harbour_lights.wav").length(), file.length());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Sends half of a declared 200000-byte body and then waits for release, so the download is
        // midway when the cancel arrives.
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 200000);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[100000]);
                body.flush();
                sent.countDown();
                release.await(10, TimeUnit.SECONDS);
                body.write(new byte[100000]);
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.start();
        try {
            open();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.wav";
            int row = addTrack(url);
            pick(row, 12);
            // Intents are handed in one at a time instead of through settle, so nothing waits for
            // the whole download.
            host.start(shadowOf(host.app).getNextStartedService());
            assertTrue(sent.await(10, TimeUnit.SECONDS));
            // Runs only the main thread, to deliver the progress that sets the row to Downloading.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Downloading", status(row));
            pick(row, 13);
            host.start(shadowOf(host.app).getNextStartedService());
            // The server sends the rest only after the cancel has been handed in.
            release.countDown();
            host.settle();
            assertEquals(url, got("CANCELLED").getStringExtra(X + "FROM_URI"));
            assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getItem(url).status);
            assertFalse(cache().isDownloaded(url));
            assertFalse(new File(cache().getFilePath(url)).exists());
            assertEquals("Download cancelled", status(row));
        } finally {
            // Stopped even when an assertion fails, so the port is freed.
            server.stop(0);
        }
    }
}
