/*
 * Tests the Track info action of the Radio61379 activity under Robolectric, from the context-menu
 * choice or a pending item, through a progress dialog and the background task held in
 * screen.pendingTask, to the info alert dialog whose title, stream and description texts are read
 * back. Live streams are checked against the local station's 7.html page, and remote files and
 * assets against their own metadata, with asset metadata supplied through
 * ShadowMediaMetadataRetriever. Other tests cover how a failed stats fetch is remembered in
 * lastHtml, cancellation, recreation through the kept controller, and the static parsers called
 * directly. Each test starts from open(), and most steps are followed by host.settle() before
 * results are read.
 */
package com.mivorio.dev137436.app343878;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import static android.media.MediaMetadataRetriever.*;

import android.app.*;
import android.content.DialogInterface;
import android.os.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import java.io.*;
import java.net.*;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * CLOSED points at loopback port 1, which the tests treat as a stream whose stats page cannot
     * be reached.
     */
    private static final String STATION = "http://127.0.0.1:8061/", CLOSED = "http://127.0.0.1:1/live";
    private Host host;
    private ActivityController<Radio61379> controller;
    private Radio61379 screen;

    @Before
    public void open() throws Exception {
        // The playlist is static state, so it is cleared before the activity is built and nothing
        // from a previous test carries over.
        Radio61379_PlaylistManager.setLoadedPlaylist(null);
        Host.station();
        host = new Host();
        // setup() takes the activity through create, start and resume; the controller is kept so
        // tests can recreate it.
        screen = (controller = Robolectric.buildActivity(Radio61379.class).setup()).get();
        host.settle();
    }

    /** Long-press on the row, "Track info": the progress dialog. */
    private Dialog trackInfo(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The item must match both group 6 and the title; if no item matches, the loop ends
            // and the AssertionError below is thrown.
            if (item.getGroupId() == 6 && item.getTitle().toString().equals("Track info")) {
                screen.onContextItemSelected(item);
                Dialog dialog = latest();
                assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
                return dialog;
            }
        }
        throw new AssertionError();
    }

    /** Track info on an item of no row, as the screen asks it. */
    private Dialog trackInfo(String url, String title, String description) {
        screen.pendingItem = new AudioItem(url, title, null, null, null, description,
                url.contains("/") ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.ASSET_FILE);
        screen.showDialog(3);
        // Depending on the item, this is either the progress dialog or, when no fetch is started,
        // the info dialog itself.
        return latest();
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Any visibility other than VISIBLE gives null, so hidden sections compare as null in the
        // arrays.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The info dialog's title, stream section, description (null: hidden). */
    private static String[] shown() {
        Dialog dialog = latest();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.album_text, R.id.year_heading}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
        String stream = text(dialog, R.id.shoutcast_text);
        // The stream heading must be shown exactly when the stream text is.
        assertEquals(stream == null ? View.GONE : View.VISIBLE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        return new String[]{text(dialog, R.id.title_text), stream, text(dialog, R.id.description_text)};
    }

    private static Socket listen() throws IOException {
        Socket socket = new Socket("127.0.0.1", Host.STATION_PORT);
        // No Icy-MetaData header is sent, so the station streams plain audio. Both listeners share
        // one address and User-Agent, so they count as one unique listener.
        socket.getOutputStream().write("GET /live HTTP/1.0\r\nUser-Agent: TrackInfoTest\r\n\r\n".getBytes());
        // The first byte arrives only after the station has counted this listener, so the stats
        // fetched afterwards include it.
        assertTrue(socket.getInputStream().read() > 0); // counted
        return socket;
    }

    private static void assetMetadata(String... values) {
        ShadowMediaMetadataRetriever.reset();
        // Every descriptor maps to the source "asset", the same key addMetadata registers below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        int[] keys = {METADATA_KEY_ARTIST, METADATA_KEY_TITLE, METADATA_KEY_BITRATE};
        // Values are artist, title and bitrate in that order, and a null leaves that key unset. At
        // least three are needed; a fourth is ignored.
        for (int k = 0; k < 3; k++) {
            if (values[k] != null) {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), keys[k], values[k]);
            }
        }
    }

    @Test
    public void liveStreamShowsTheStationsStats() throws Exception {
        // Both listeners stay connected for the whole test, so the page reports at least two
        // current listeners.
        try (Socket one = listen(); Socket two = listen()) {
            Dialog progress = trackInfo(0);
            assertTrue(screen.pendingTask instanceof ListenerStatsTask);
            host.settle();
            assertFalse(progress.isShowing());
            String[] info = shown();
            assertEquals("Stand-in Station Live\n\nHarbour Lights", info[0]);
            // The page is fetched again because its counts change over time. Splitting
            // "<html><body>2,1,2,32,1,128,Harbour Lights</body></html>" on '>' and ',' gives
            // n[2]=current, n[4]=peak and n[6]=unique.
            String[] n = new String(new URL(STATION + "7.html").openStream().readAllBytes()).split("[>,]"); // its figures
            assertTrue(Integer.parseInt(n[2]) >= 2);
            assertEquals("Online\nListeners: " + n[2] + " (" + n[6] + " unique)\nPeak listeners: " + n[4]
                    + "\nMax listeners: 32\nBitrate: 128 kbps", info[1]);
            assertEquals("The station's live stream, around the clock.", info[2]);
            assertNull(screen.pendingTask);
        }
    }

    @Test
    public void remoteFileAndAssetShowTheirOwnMetadata() {
        trackInfo(1);
        assertTrue(screen.pendingTask instanceof ShoutcastFetchTask);
        host.settle();
        assertArrayEquals(new String[]{"Harbour Lights", null,
                "A short recording from the station's archive, to download and keep."}, shown());
        ((AlertDialog) latest()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(screen.showingTrackInfo);

        // A bitrate of 1411000 bps is shown below as 1411 kbps. The title becomes the item title,
        // a blank line, then "artist - title".
        assetMetadata("Crew", "Ding", "1411000");
        trackInfo(2);
        assertTrue(screen.pendingTask instanceof AssetMetadataTask);
        host.settle();
        assertArrayEquals(new String[]{"Chime\n\nCrew - Ding", "Offline\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Max listeners: 0\nBitrate: 1411 kbps", "A short chime that ships with the app."}, shown());

        // The activity is recreated before the asset task is settled, yet the info dialog still
        // opens on the new activity.
        trackInfo(2); // turned while the asset is read
        screen = (controller = controller.recreate()).get();
        host.settle();
        assertEquals("Chime\n\nCrew - Ding", shown()[0]);
    }

    @Test
    public void unreachableStatsPageOpensTheTitleAloneAndIsNotAskedAgain() throws Exception {
        assertTrue(trackInfo(CLOSED, "Closed Station", "Off the air.") instanceof ProgressDialog);
        assertTrue(screen.pendingTask instanceof ListenerStatsTask);
        host.settle();
        assertArrayEquals(new String[]{"Closed Station", null, "Off the air."}, shown());
        // lastHtml remembers the url whose stats page failed, and it survives recreation.
        assertEquals(CLOSED, screen.lastHtml);

        screen = (controller = controller.recreate()).get();
        host.settle();
        assertEquals(CLOSED, screen.lastHtml);
        trackInfo(CLOSED, "Closed Station", "Off the air.");
        // A failed url is not fetched again: no task starts and the title alone is shown.
        assertNull(screen.pendingTask);
        host.settle();
        assertArrayEquals(new String[]{"Closed Station", null, "Off the air."}, shown());
        // Only the url in lastHtml is skipped; row 0's stream still gets a fetch.
        trackInfo(0); // another stream is still asked
        assertTrue(screen.pendingTask instanceof ListenerStatsTask);
        host.settle();
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp") // the info dialog scrolls
    public void cancellingStopsTheFetchAndTheDialogSurvivesRotation() throws Exception {
        Dialog progress;
        // The socket is never accepted, but the backlog lets the connection succeed, so the fetch
        // waits for a reply that never comes until it is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            progress = trackInfo("http://127.0.0.1:" + silent.getLocalPort() + "/live", "Silent", "");
            AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) screen.pendingTask;
            progress.cancel();
            // The task is cancelled and pendingTask cleared only once the main looper has run.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(task.isCancelled());
            assertNull(screen.pendingTask);
        }
        host.settle();
        assertSame(progress, latest());
        assertFalse(progress.isShowing());
        // A cancelled fetch is not recorded as a failure.
        assertNull(screen.lastHtml);

        trackInfo(0);
        host.settle();
        String[] before = shown();
        Dialog old = latest();
        View scroll = old.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        screen = (controller = controller.recreate()).get();
        host.settle();
        assertArrayEquals(before, shown());
        assertNotSame(old, latest());
        assertFalse(old.isShowing());
        // The new dialog restores the 40-pixel scroll position, and the old one is dismissed.
        assertEquals(40, latest().findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statsLinesStreamTitlesAndStatsUrls() throws Exception {
        // Fields are read in order as current, status, peak, max, unique and bitrate. Everything
        // after the sixth comma is the title, including its commas, giving "A, B - C".
        ListenerStats s = ListenerStats.parse("<html><body>3,1,5,32,4,128,A, B - C</body></html>");
        assertEquals("3 1 5 32 4 128 A, B - C", s.currentListeners + " " + s.online + " " + s.peakListeners + " "
                + s.maxListeners + " " + s.listenerTotal + " " + s.bitrate + " " + s.getNowPlaying());
        // Whitespace around the body is tolerated, and six fields with no title give an empty
        // title.
        assertEquals("", ListenerStats.parse(" 0,0,0,0,0,64 ").getNowPlaying());
        // A null input, a page with no numbers, too few fields or a non-numeric field each give
        // null.
        for (String bad : new String[]{null, "<html><body>Not found</body></html>", "1,1,1,32,1", "a,1,1,32,1,128,x"}) {
            assertNull(bad, ListenerStats.parse(bad));
        }

        // The title runs to the last "';", so inner quotes survive. An unterminated value takes
        // the rest of the string, and a missing StreamTitle gives "".
        assertEquals("Rock 'n' Roll, 2", ShoutcastFetchTask.streamTitle("StreamTitle='Rock 'n' Roll, 2';StreamUrl='';"));
        assertEquals("Cut", ShoutcastFetchTask.streamTitle("StreamTitle='Cut"));
        assertEquals("", ShoutcastFetchTask.streamTitle("StreamUrl='x';"));

        // Scheme, host and port are kept, while path and query are replaced by /7.html.
        assertEquals("http://radio.example:8000/7.html", ListenerStatsTask.statsUrl("http://radio.example:8000/a/live?x=1"));
    }

    @Test
    public void fetchersOnOtherAnswersAndFailures() throws Exception {
        // An empty anonymous class compiles only because CacheListener has no abstract methods.
        CacheListener none = new CacheListener() { };
        // doInBackground is called directly on the test thread, without execute().
        ListenerStats icy = new ShoutcastFetchTask(none).doInBackground(STATION + "live"); // ICY metadata
        assertEquals("Harbour Lights 128 1", icy.getNowPlaying() + " " + icy.bitrate + " " + icy.online);
        assertNull(new ShoutcastFetchTask(none).doInBackground(STATION + "files/about.html"));
        assertNull(new ShoutcastFetchTask(none).doInBackground(CLOSED));

        // Each row holds artist, title, bitrate in bps, and the expected "nowPlaying kbps" or
        // null. A missing bitrate gives 0 and 96000 gives 96; without a title or artist the result
        // is null.
        for (String[] c : new String[][]{{null, "Ding", null, "Ding 0"}, {"Crew", null, "96000", "Crew 96"},
                {null, null, "n/a", null}, {null, null, null, null}}) {
            assetMetadata(c);
            ListenerStats read = new AssetMetadataTask(none).doInBackground(screen.getAssets().openFd("chime.wav"));
            assertEquals(c[3], read == null ? null : read.getNowPlaying() + " " + read.bitrate);
        }

        // Without a slash the item is an asset, and a missing asset starts no task, so only the
        // title is shown.
        trackInfo("missing.wav", "Missing", null);
        assertNull(screen.pendingTask);
        host.settle();
        assertArrayEquals(new String[]{"Missing", null, null}, shown());
    }
}
