/*
 * Tests the playlist screen and its background playlist manager under Robolectric, driving them
 * the way a user and the system would. Three pieces of state link the screen, the manager and
 * these tests: the static loaded playlist on Radio61379_PlaylistManager, the manager status kept
 * in shared preferences, and the JSON playlist file in the app's files directory. setUp clears the
 * static playlist and registers a collector that gathers every manager broadcast into broadcasts.
 * The screen tests move the activity through its lifecycle and call host.settle() after each step,
 * so queued work and broadcasts have finished before anything is asserted. The error tests call
 * onHandleIntent directly on a fresh service, idle the main looper, and check the last broadcast
 * together with the stored status.
 */
package com.mivorio.dev137436.app343878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Name of the playlist file in the app's files directory; saved() resolves it there and the
     * LOAD and SAVE intents pass it as their FILENAME extra.
     */
    private static final String FILE = "Radio61379_playlist.json";
    /**
     * Prefix for the manager's names: action() appends "action." plus a name, and the filter and
     * the assertions append "broadcast." plus a name.
     */
    private static final String A = "com.mivorio.dev137436.app343878.Radio61379.PlaylistManager.";
    /**
     * Prefix for intent extras; the tests use it for FILENAME, MAX_AGE_MILLISECS and STATUS.
     */
    private static final String X = "com.mivorio.dev137436.app343878.PlaylistManager.extra.";
    /**
     * Rows expected when the list is built from the app's resources, in order; index 1 is the row
     * that editSavedFile changes.
     */
    private static final List<String> RESOURCE_TITLES = Arrays.asList("Stand-in Station Live", "Harbour Lights", "Chime");
    /**
     * One day in milliseconds; a created time of now minus DAY minus 60000 makes a file one day
     * and one minute old, which a LOAD without MAX_AGE_MILLISECS reports as STALE.
     */
    private static final long DAY = 86400000L;

    private Host host;
    /**
     * Replaced by open() and by recreate(), because recreate hands back a controller for the new
     * activity.
     */
    private ActivityController<Radio61379> controller;
    /**
     * Filled by the collector registered in setUp; run() and some tests clear it so that last()
     * reads only the newest broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.station();
        host = new Host();
        // The loaded playlist is static, so it lives on between tests in the same JVM unless it is
        // reset here.
        Radio61379_PlaylistManager.setLoadedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // IntentFilter matches exact action strings, so each of the five broadcast actions must be
        // added on its own.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(A + "broadcast." + b);
        }
        // An intent matches a filter only if each of its categories is also in the filter, so
        // broadcasts that carry the default category need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.collect(filter, broadcasts);
    }

    // ---- the jobs, through the screen ----

    @Test
    public void openingShowsResourceTracksThenTheFreshFileButNotAStaleOne() throws Exception {
        // A first opening has no file to load, so the rows come from the resources, and the status
        // and file contents show the list was then saved.
        open();
        assertEquals(RESOURCE_TITLES, rows());
        assertEquals(PlaylistManagerStatus.SAVED, status());
        assertEquals(RESOURCE_TITLES.get(1), savedJson().getJSONArray("items").getJSONObject(1).getString("title"));

        leave();
        // The created time is now, so the edited file counts as fresh and the next open() shows
        // its title.
        editSavedFile("Edited Lights", System.currentTimeMillis());
        open();
        assertEquals("Edited Lights", rows().get(1));

        leave();
        // The file is now a day and a minute old, so opening ignores it, rebuilds from the
        // resources and writes the resource title back to the file.
        editSavedFile("Edited Lights", System.currentTimeMillis() - DAY - 60000L);
        open();
        assertEquals(RESOURCE_TITLES, rows());
        assertEquals("Harbour Lights", savedJson().getJSONArray("items").getJSONObject(1).getString("title"));
    }

    @Test
    public void refreshRebuildsFromResourcesWithSpinnerAndRewritesTheFile() throws Exception {
        // Produces a saved file, then opens again after a fresh edit, so the screen is showing
        // file contents that differ from the resources.
        open();
        leave();
        editSavedFile("Edited Lights", System.currentTimeMillis());
        open();
        assertEquals("Edited Lights", rows().get(1));
        assertFalse(spinning());

        // While the rebuild runs, the refresh item carries an action view, which spinning()
        // detects.
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertTrue(spinning());
        // Lets the rebuild finish; the spinner then goes away, the resource rows return and the
        // file is overwritten with them.
        host.settle();
        assertFalse(spinning());
        assertEquals(RESOURCE_TITLES, rows());
        assertEquals("Harbour Lights", savedJson().getJSONArray("items").getJSONObject(1).getString("title"));
        assertEquals(PlaylistManagerStatus.SAVED, status());
    }

    @Test
    public void leavingSavesAndComingBackReloadsTheSavedFile() throws Exception {
        open();
        // With the file deleted, the assertion after stop() can only pass if stopping wrote a new
        // file.
        assertTrue(saved().delete());
        // pause and stop without destroy, so restart() below brings the same activity back.
        controller.pause().stop();
        host.settle();
        assertTrue(saved().exists());
        assertEquals(PlaylistManagerStatus.SAVED, status());

        editSavedFile("Edited Lights", System.currentTimeMillis());
        // Coming back reloads from the file rather than keeping the rows in memory, so the edited
        // title shows.
        controller.restart().start().resume();
        host.settle();
        assertEquals("Edited Lights", rows().get(1));
    }

    @Test
    public void leavingWhileSavingDoesNotSaveAndComingBackAfterExpandedExpandsAgain() throws Exception {
        open();
        editSavedFile("Edited Lights", System.currentTimeMillis());
        // Keeps the edited bytes so that the same file can be put back after the stop.
        byte[] edited = Files.readAllBytes(saved().toPath());
        assertTrue(saved().delete());
        // With the status set to SAVING, stopping writes no file, which the next assertion checks.
        storeStatus(PlaylistManagerStatus.SAVING);
        controller.pause().stop();
        host.settle();
        assertFalse(saved().exists());

        Files.write(saved().toPath(), edited);
        // With the status EXPANDED, coming back starts a rebuild (the spinner shows at once)
        // instead of loading the restored edited file, so the rows and the file end up with the
        // resource titles.
        storeStatus(PlaylistManagerStatus.EXPANDED);
        controller.restart().start().resume();
        assertTrue(spinning());
        host.settle();
        assertFalse(spinning());
        assertEquals(RESOURCE_TITLES, rows());
        assertEquals("Chime", savedJson().getJSONArray("items").getJSONObject(2).getString("title"));
    }

    @Test
    public void openingAgainInTheSameProcessShowsTheList() throws Exception {
        open();
        // recreate() stands for a configuration change inside the same process, where the static
        // playlist is still set.
        controller = controller.recreate();
        host.settle();
        assertEquals(RESOURCE_TITLES, rows());

        leave();
        open();
        assertEquals(RESOURCE_TITLES, rows());

        // turned while the manager is still loading
        host.app.getSharedPreferences("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        controller = controller.recreate();
        host.settle();
        // Even with the raw LOADING status stored before the recreate, the screen ends with the
        // full resource list.
        assertEquals(RESOURCE_TITLES, rows());
    }

    @Test
    public void savedAndLoadedPlaylistKeepsWhatTheModelHolds() throws Exception {
        Playlist pl = new Playlist();
        pl.id = "pl-7";
        pl.name = "Seven";
        pl.title = "Evening";
        pl.description = "Quiet tracks";
        pl.path = "Radio61379/x";
        pl.expansion = Playlist.Expansion.AUTOMATIC;
        pl.order = Playlist.Order.SHUFFLE;
        pl.repeat = Playlist.Repeat.ALL_TRACKS;
        pl.created = System.currentTimeMillis() - 5000L;
        pl.modified = pl.created + 1000L;
        // One item of each type, with null and non-null optional fields, so the round trip covers
        // both.
        pl.items.add(new AudioItem("http://127.0.0.1:8061/live", "Live", null, null, null, "around the clock", AudioItem.Type.LIVE_STREAM));
        pl.items.add(new AudioItem("chime.wav", "Chime", "Artist", "Album", "2020", "short", AudioItem.Type.ASSET_FILE));
        pl.items.add(new AudioItem("http://h/f.wav", "File", null, null, null, null, AudioItem.Type.REMOTE_FILE));
        // Selects the last of the three items; the check below reads it back through selection().
        pl.setSelection(2);
        Radio61379_PlaylistManager.setLoadedPlaylist(pl);
        // run() saves whatever playlist is static at that moment, so it must be set first.
        run(action("SAVE", "seven.json"));
        assertEquals(PlaylistManagerStatus.SAVED, status());

        // Cleared so that the playlist compared below can only have come from the file.
        Radio61379_PlaylistManager.setLoadedPlaylist(null);
        Intent load = action("LOAD", "seven.json");
        assertEquals(A + "broadcast.PLAYLIST_LOADED", run(load).getAction());
        Playlist back = Radio61379_PlaylistManager.getLoadedPlaylist();
        assertTrue(back.isSameAs(pl));
        // Besides isSameAs, the items and every other field that was set are compared one by one.
        assertEquals(pl.items, back.items);
        assertEquals(Arrays.asList("Seven", "Evening", "Quiet tracks", "Radio61379/x", Playlist.Expansion.AUTOMATIC,
                Playlist.Order.SHUFFLE, Playlist.Repeat.ALL_TRACKS, 2, pl.created, pl.modified),
                Arrays.asList(back.name, back.title, back.description, back.path, back.expansion,
                        back.order, back.repeat, back.selection(), back.created, back.modified));
        // subtitle was never set, so it must come back as null rather than as some default.
        assertNull(back.subtitle);
    }

    // ---- the manager's error paths ----

    @Test
    public void loadErrorsAnswerWithTheirStatus() throws Exception {
        // A missing FILENAME extra and an empty one both end in ERROR with ERROR_LOADING, while a
        // name with no file behind it gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertError(run(action("LOAD", null)), "ERROR", PlaylistManagerStatus.ERROR_LOADING);
        assertError(run(action("LOAD", "")), "ERROR", PlaylistManagerStatus.ERROR_LOADING);
        assertError(run(action("LOAD", FILE)), "PLAYLIST_NOT_LOADED", PlaylistManagerStatus.NOT_FOUND);

        // A file that is not JSON still answers PLAYLIST_NOT_LOADED, but with ERROR_LOADING
        // instead of NOT_FOUND.
        Files.write(saved().toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        assertError(run(action("LOAD", FILE)), "PLAYLIST_NOT_LOADED", PlaylistManagerStatus.ERROR_LOADING);

        Playlist pl = new Playlist();
        pl.id = "old";
        // Saved with a created time just over a day old, so the default LOAD reports STALE.
        pl.created = System.currentTimeMillis() - DAY - 60000L;
        Radio61379_PlaylistManager.setLoadedPlaylist(pl);
        run(action("SAVE", FILE));
        Radio61379_PlaylistManager.setLoadedPlaylist(null);
        assertError(run(action("LOAD", FILE)), "PLAYLIST_NOT_LOADED", PlaylistManagerStatus.STALE);
        Intent anyAge = action("LOAD", FILE);
        // A MAX_AGE_MILLISECS of zero makes the same old file load.
        anyAge.putExtra(X + "MAX_AGE_MILLISECS", 0L);
        assertEquals(A + "broadcast.PLAYLIST_LOADED", run(anyAge).getAction());

        Radio61379_PlaylistManager.setLoadedPlaylist(null);
        // A single manager instance, so that the CANCEL it receives through onStartCommand is seen
        // by its next onHandleIntent; run() would build a fresh manager that never got the cancel.
        Radio61379_PlaylistManager manager = Robolectric.buildService(Radio61379_PlaylistManager.class).create().get();
        manager.onStartCommand(action("CANCEL", null), 0, 1);
        manager.onHandleIntent(action("LOAD", FILE));
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled load reports CANCELLED_LOADING and leaves no playlist loaded.
        assertError(last(), "ERROR", PlaylistManagerStatus.CANCELLED_LOADING);
        assertNull(Radio61379_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void saveAndExpandErrorsAnswerWithTheirStatusAndEndTheSpinner() throws Exception {
        Radio61379_PlaylistManager.setLoadedPlaylist(new Playlist());
        // SAVE needs both a filename and a loaded playlist; missing either gives ERROR_SAVING, and
        // no file is written.
        assertError(run(action("SAVE", null)), "ERROR", PlaylistManagerStatus.ERROR_SAVING);
        Radio61379_PlaylistManager.setLoadedPlaylist(null);
        assertError(run(action("SAVE", FILE)), "ERROR", PlaylistManagerStatus.ERROR_SAVING);
        assertFalse(saved().exists());

        open();
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        assertTrue(spinning());
        // The playlist is removed after the refresh starts and before it runs, so the rebuild has
        // nothing to expand.
        Radio61379_PlaylistManager.setLoadedPlaylist(null);
        // Cleared so that last() returns a broadcast from the failed rebuild and not one from
        // opening.
        broadcasts.clear();
        host.settle();
        assertError(last(), "ERROR", PlaylistManagerStatus.ERROR_EXPANDING);
        // The error still ends the spinner, and the rows already shown stay in place.
        assertFalse(spinning());
        assertEquals(RESOURCE_TITLES, rows());
    }

    // ---- helpers ----

    private void open() {
        // setup() runs create, start, postCreate, resume and visible in order.
        controller = Robolectric.buildActivity(Radio61379.class).setup();
        host.settle();
    }

    private void leave() {
        // Unlike the pause and stop used elsewhere, this destroys the activity, so the next open()
        // builds a new one.
        controller.pause().stop().destroy();
        host.settle();
    }

    private List<String> rows() {
        View decor = controller.get().getWindow().getDecorView();
        // Lays out the window at a fixed pixel size so the RecyclerView has attached rows; only
        // rows that are laid out are read, so all three rows must fit in this height.
        decor.measure(View.MeasureSpec.makeMeasureSpec(822, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1782, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private boolean spinning() {
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
        // The refresh item has an action view only while a rebuild is running.
        return MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.refresh)) != null;
    }

    private PlaylistManagerStatus status() {
        return Radio61379_PlaylistManager.readStatus(host.app);
    }

    private void storeStatus(PlaylistManagerStatus sts) {
        // The same preference file and STATUS key are written with mode 0 elsewhere in this file;
        // commit() writes at once, so the value is there before the next lifecycle step.
        host.app.getSharedPreferences("com.mivorio.dev137436.app343878.Radio61379.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", sts.name()).commit();
    }

    private File saved() {
        return new File(host.app.getFilesDir(), FILE);
    }

    private JSONObject savedJson() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8));
    }

    private void editSavedFile(String title, long created) throws Exception {
        JSONObject json = savedJson();
        // Changes only item 1's title and the created time, which decides whether the next load
        // sees a fresh or a stale file.
        json.getJSONArray("items").getJSONObject(1).put("title", title);
        json.put("created", created);
        Files.write(saved().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Intent action(String name, String filename) {
        // An explicit intent for the manager class, named by its action.
        Intent i = new Intent(A + "action." + name, null, host.app, Radio61379_PlaylistManager.class);
        // A null filename leaves the extra out entirely, which is a different case from passing an
        // empty string.
        if (filename != null) {
            i.putExtra(X + "FILENAME", filename);
        }
        return i;
    }

    /** Runs one intent on a fresh manager, as its worker thread would, and returns its last broadcast. */
    private Intent run(Intent intent) {
        broadcasts.clear();
        Robolectric.buildService(Radio61379_PlaylistManager.class).create().get().onHandleIntent(intent);
        // Broadcasts are delivered through the main looper, so it must idle before the collected
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return last();
    }

    private Intent last() {
        // Fails with a readable message when the manager sent nothing, instead of an index error.
        assertFalse("no broadcast", broadcasts.isEmpty());
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertError(Intent broadcast, String action, PlaylistManagerStatus expected) {
        assertNotNull(broadcast);
        assertEquals(A + "broadcast." + action, broadcast.getAction());
        // The STATUS extra carries the enum name, and the stored status must agree with it.
        assertEquals(expected.name(), broadcast.getStringExtra(X + "STATUS"));
        assertEquals(expected, status());
    }
}
