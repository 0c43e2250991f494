/*
 * Robolectric tests that drive the Radio61379 activity through row taps, transport buttons,
 * options and context menus, then check the AudioService state, the local broadcasts it sends,
 * toasts and on-screen text; the last tests call Playlist navigation and TimeFormatter directly.
 * setUp resets static playlist and cache state and registers one receiver that turns each
 * broadcast into a short string in heard, so tests compare whole event sequences. open() builds
 * the activity, settles pending work and clears heard, so assertions see only events caused after
 * the screen is up. Each tap or click then waits 200 ms through host so the service's reaction has
 * run before anything is checked.
 */
package com.mivorio.dev137436.app343878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String LIVE = "http://127.0.0.1:8061/live";
    /**
     * Data source key that ShadowMediaPlayer and the cache map are rigged against below; the
     * failure and cache tests only work while it matches the source the playlist hands the player
     * for row 1.
     */
    private static final String HARBOUR = "http://127.0.0.1:8061/files/harbour_lights.wav";
    /**
     * Prefix of every broadcast action the receiver listens for; the receiver strips it to get the
     * short action name.
     */
    private static final String B = "com.mivorio.dev137436.app343878.broadcast.";
    /**
     * Prefix of the extra keys read from those broadcasts.
     */
    private static final String X = "com.mivorio.dev137436.app343878.extra.";

    /**
     * Used only after open() or in the auto-play test, where the activity is built directly.
     */
    private Host host;
    private ActivityController<Radio61379> controller;
    /**
     * Events in arrival order: a bare state name, "ERROR " plus the message, or "TEXT " plus the
     * now-playing text.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Static state is reset before each test because it would otherwise carry over between
        // tests run in one process.
        Host.station();
        Radio61379_PlaylistManager.setLoadedPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        host = new Host();
        IntentFilter filter = new IntentFilter(B + "STATE_CHANGED");
        filter.addAction(B + "NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(B + "ERROR");
        // Intents that carry no category still match, since only the intent's own categories must
        // all appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example the action B + "ERROR" becomes "ERROR".
                String action = intent.getAction().substring(B.length());
                // A state change records only the state name, so ["Preparing", "TEXT Chime",
                // "Playing"] reads as prepare, title update, start.
                heard.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(X + "STATE")
                        : action.equals("ERROR") ? "ERROR " + intent.getStringExtra(X + "ERROR_MESSAGE")
                        : "TEXT " + intent.getStringExtra(X + "NOW_PLAYING_TEXT"));
            }
        }, filter);
    }

    private void open() {
        // setup() runs create, start, resume and makes the window visible in one call.
        controller = Robolectric.buildActivity(Radio61379.class).setup();
        host.settle();
        // Startup broadcasts are dropped so each test's expected list starts from its first
        // action.
        heard.clear();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private View row(int index) {
        View decor = controller.get().getWindow().getDecorView();
        // A fixed exact size is measured and laid out on every call, since RecyclerView has no
        // view holder for a position until a layout pass has placed it.
        decor.measure(View.MeasureSpec.makeMeasureSpec(822, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1782, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 822, 1782);
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private String status(int index) {
        return ((TextView) row(index).findViewById(R.id.row_status)).getText().toString();
    }

    private void tap(int index) {
        row(index).performClick();
        // The 200 ms wait is part of every time assertion: tap, then idleFor(5500), gives 5700 ms,
        // which shows as "0:05".
        host.idleFor(200);
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        host.idleFor(200);
    }

    private void menu(int id) {
        shadowOf(controller.get()).clickMenuItem(id);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses the row; picks the entry of the group when group != 0. Returns the groups offered. */
    private List<Integer> context(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row(index).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            assertEquals(index, menu.getItem(i).getItemId());
            if (menu.getItem(i).getGroupId() == group) {
                // Selection goes through the activity's own handler, the same path a real
                // long-press would take.
                controller.get().onContextItemSelected(menu.getItem(i));
            }
        }
        host.idleFor(200);
        return groups;
    }

    @Test
    public void tappingARowStreamsItAndCountsTime() {
        open();
        tap(0);
        host.idleFor(5500);
        // A live row broadcasts the preparing state, then its title, then the playing state.
        assertEquals(Arrays.asList("Preparing", "TEXT Stand-in Station Live", "Playing"), heard);
        assertTrue(service().isStreaming());
        assertEquals("Stand-in Station Live", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("0:05", text(R.id.time_current));
        assertEquals("Playing", status(0));
    }

    @Test
    public void pauseBlinksPlayResumesStopClears() {
        open();
        tap(1);
        host.idleFor(2000);
        click(R.id.pause);
        assertEquals("Paused", status(1));
        assertTrue(shown(R.id.play));
        // 2000 ms of play plus the tap's 200 ms gives 2200 ms before pause, shown truncated as
        // "0:02".
        assertEquals("0:02", text(R.id.time_current));
        host.idleFor(500);
        // While paused the elapsed time blinks, hidden after 500 ms and shown again after another
        // 500 ms.
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.time_current).getVisibility());
        host.idleFor(500);
        assertTrue(shown(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        assertEquals("Harbour Lights", text(R.id.track_title));
        host.idleFor(1000);
        // Play resumes from about 2400 ms; with the click's 200 ms and 1000 ms more it reaches
        // about 3600 ms, shown as "0:03".
        assertEquals("0:03", text(R.id.time_current));
        click(R.id.stop);
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        tap(0);
        // The options-menu stop must act the same as the stop button.
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void prevNextAndAFinishedTrackMoveThePlayback() {
        open();
        tap(1);
        click(R.id.next);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("Playing", status(2));
        click(R.id.prev);
        assertEquals("Harbour Lights", text(R.id.track_title));
        // The wait has to outlast the harbour track so its completion, not a button, moves
        // playback on to row 2.
        host.idleFor(10100);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("Playing", status(2));
    }

    @Test
    public void prevNextOnlyMoveTheSelectionWhileTheServicePlaysAnotherPlaylist() {
        Playlist other = new Playlist();
        other.id = "other";
        other.items.add(new AudioItem(LIVE, "Other", null, null, null, null, AudioItem.Type.LIVE_STREAM));
        // The service is given a playlist the activity did not load, so the buttons below must
        // only move the activity's selection.
        service().setPlaylist(other);
        open();
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        // From no selection, three nexts and one prev leave row 1 selected, which is why play then
        // starts Harbour Lights.
        click(R.id.prev);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        // The service's own playlist keeps no selection and nothing is broadcast.
        assertEquals(-1, other.selection());
        assertTrue(heard.isEmpty());
        click(R.id.play);
        assertEquals("Harbour Lights", text(R.id.track_title));
        assertEquals("Playing", status(1));
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchWithAToastAndTheMenuSilently() {
        open();
        String[] toasts = {"Shuffle is on", "Shuffle is off"};
        Playlist.Order[] orders = {Playlist.Order.SHUFFLE, Playlist.Order.SEQUENTIAL};
        for (int i = 0; i < 2; i++) {
            click(R.id.indicator_shuffle);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(orders[i], service().getOrder());
        }
        String[] repeatToasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per click.
        Playlist.Repeat[] repeats = {Playlist.Repeat.ONE_TRACK, Playlist.Repeat.ALL_TRACKS, Playlist.Repeat.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(repeatToasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(repeats[i], service().getPlaylist().repeat);
        }
        int toastCount = ShadowToast.shownToastCount();
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.Order.SHUFFLE, service().getOrder());
        assertEquals(Playlist.Repeat.ALL_TRACKS, service().getPlaylist().repeat);
        // Menu changes must not add a toast, so the count stays the same.
        assertEquals(toastCount, ShadowToast.shownToastCount());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnce() {
        controller = Robolectric.buildActivity(Radio61379.class,
                new Intent(host.app, Radio61379.class).putExtra("AutoPlayTrack", 2)).setup();
        host.idleFor(200);
        assertEquals(Arrays.asList("Preparing", "TEXT Chime", "Playing"), heard);
        controller.pause().stop();
        host.settle();
        // Rebuilding the visible activity must not honour the extra again; heard would then hold a
        // second prepare-play sequence.
        controller.restart().start().resume();
        host.idleFor(200);
        assertEquals(Arrays.asList("Preparing", "TEXT Chime", "Playing"), heard);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("Playing", status(2));
    }

    @Test
    public void aTrackThatCannotBePreparedShowsUnableToPlay() {
        // Preparing this source throws, so the service reports the error instead of playing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(HARBOUR), new IOException());
        open();
        tap(1);
        assertTrue(heard.contains("ERROR Unable to play Harbour Lights"));
        assertFalse(heard.contains("Playing"));
        assertEquals("Unable to play Harbour Lights", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void contextMenuOffersAndRunsTheEntriesThatApply() {
        open();
        assertEquals(Arrays.asList(14, 6), context(0, 0));
        assertEquals(Arrays.asList(14, 11, 12, 6), context(1, 14));
        assertEquals("Harbour Lights", text(R.id.track_title));
        assertEquals(Arrays.asList(16, 17, 11, 12, 6), context(1, 16));
        assertEquals("Paused", status(1));
        assertEquals(Arrays.asList(15, 17, 11, 12, 6), context(1, 15));
        assertEquals("Playing", status(1));
        context(1, 17);
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        // Forty units of cache progress for the harbour source add group 18 to row 1's menu once
        // playback has stopped.
        AudioCacheService.getCacheMap("audio_cache.dat").setProgress(HARBOUR, 40);
        assertEquals(Arrays.asList(14, 11, 12, 18, 6), context(1, 18));
        // Group 0 only reads the offered groups without running any entry.
        assertEquals(Arrays.asList(14, 11, 12, 6), context(1, 0));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachKindOfTrackPlaysFromItsSource() {
        open();
        tap(2);
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        assertFalse(service().isStreaming());
        // Group 12 on row 1 ends with the row marked Downloaded, after which tapping it plays
        // without streaming.
        context(1, 12);
        assertEquals("Downloaded", status(1));
        tap(1);
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        assertFalse(service().isStreaming());
        assertEquals(Arrays.asList(16, 17, 19, 6), context(1, 0));
    }

    @Test
    public void anErrorWhilePlayingOrTheEndOfTheListStopsWithAMessage() {
        // A 10000 ms track that takes 100 ms to prepare, with an error scheduled 1000 ms in; the
        // 1500 ms wait covers both.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 100);
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HARBOUR), info);
        open();
        tap(1);
        host.idleFor(1500);
        assertTrue(heard.contains("ERROR Unable to play Harbour Lights"));
        assertEquals("Unable to play Harbour Lights", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        heard.clear();
        tap(2);
        host.idleFor(10000);
        // Chime plays to its end with repeat off and nothing after it, so the service stops and
        // clears the now-playing text, which the receiver records as "TEXT ".
        assertEquals(Arrays.asList("Preparing", "TEXT Chime", "Playing", "Stopped", "TEXT "), heard);
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void selectFollowingGoesByOrderAndRepeat() {
        Playlist pl = playlist(3);
        // With no selection a manual advance starts at the first track.
        assertEquals(0, pl.selectFollowing(Playlist.Advance.MANUAL));
        pl.setSelection(2);
        // At the last track an automatic advance with repeat off returns -1 and keeps the
        // selection.
        assertEquals(-1, pl.selectFollowing(Playlist.Advance.AUTOMATIC));
        assertEquals(2, pl.selection());
        pl.repeat = Playlist.Repeat.ALL_TRACKS;
        assertEquals(0, pl.selectFollowing(Playlist.Advance.AUTOMATIC));
        pl.repeat = Playlist.Repeat.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on the current track, 0 here.
        assertEquals(0, pl.selectFollowing(Playlist.Advance.AUTOMATIC));
        // A manual advance ignores ONE_TRACK and moves on, yet still stops at the end of the list.
        assertEquals(1, pl.selectFollowing(Playlist.Advance.MANUAL));
        pl.setSelection(2);
        assertEquals(-1, pl.selectFollowing(Playlist.Advance.MANUAL));
        pl.order = Playlist.Order.SHUFFLE;
        for (int i = 0; i < 50; i++) {
            int before = pl.selection();
            int next = pl.selectFollowing(Playlist.Advance.MANUAL);
            // In shuffle every manual advance must stay in range and differ from the track before
            // it.
            assertTrue(next >= 0 && next < 3 && next != before);
        }
        assertEquals(-1, playlist(0).selectFollowing(Playlist.Advance.MANUAL));
    }

    @Test
    public void previousWrapsOnlyWhenAllTracksRepeat() {
        Playlist pl = playlist(3);
        // With no selection, previous starts from the last track.
        assertEquals(2, pl.previous());
        assertEquals(1, pl.previous());
        pl.setSelection(0);
        // At the first track previous wraps only under ALL_TRACKS; otherwise it returns -1 and
        // keeps the selection.
        assertEquals(-1, pl.previous());
        assertEquals(0, pl.selection());
        pl.repeat = Playlist.Repeat.ALL_TRACKS;
        assertEquals(2, pl.previous());
        assertEquals(-1, playlist(0).previous());
    }

    @Test
    public void timeLineShowsMinutesAndHours() {
        // Negative times show as zero, seconds are truncated (65999 ms is 1:05) and hours appear
        // only when needed.
        assertEquals("0:00", TimeFormatter.format(-500));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:00:07", TimeFormatter.format(3607000));
    }

    private static Playlist playlist(int size) {
        Playlist pl = new Playlist();
        for (int i = 0; i < size; i++) {
            // Each item gets its index in its source and title, all of the remote file type.
            pl.items.add(new AudioItem("f" + i, "T" + i, null, null, null, null, AudioItem.Type.REMOTE_FILE));
        }
        return pl;
    }
}
